/*
 * Keeps the books of one group in the inherited Array storage and decides which CalcEngine serves
 * them. getCalcEngine loads the first class in m_calcEngines that resolves, creates it and calls
 * init with this cache and its group. If none loads, the cache serves as its own engine, whose
 * calculation methods do nothing, return null or false, or throw F1Exception. Most engine calls on
 * Cache forward to m_calcEngine only when that field is set and is not the cache itself, so they
 * do nothing before getCalcEngine has run.
 */
package com.f1j.spreadsheet;

import com.grid.calc.CalcEngineCallback;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Mapper;
import com.calnodor.util.WeightTableBase;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;

/**
*  Cache
*  Holds the books of a group and forwards calculation calls
*  to the loaded CalcEngine.
*/
public class Cache extends Array implements CalcEngine
{
	/**
	 * Supplies pooled StringParser objects for name lookups and is handed to the engine's init.
	 */
	Group group;
	Rgn tmpRgn = new Rgn();
	Rgn tmpRgn2 = new Rgn();
	BookListener currentBookListener;

	/**
	 * Borrows a parser from the group for the search and releases it before returning, so the
	 * parser is never kept past this call.
	 */
	public BookImpl findBook(String bookName)
	{
		StringParser searchName = group.getStringParser(bookName);
		BookImpl book = findBook(searchName);

		group.release(searchName);
		return book;
	}

	public boolean contains(BookImpl bImpl)
	{
		boolean rValue = false;
		int i = getSize();

		// Walks from the last index down to zero and compares by identity, so an equal but
		// distinct BookImpl is not found.
		while(i-- > 0)
		{
			if(bImpl == getBook(i))
			{
				rValue = true;
				break;
			}
		}
		return rValue;
	}

	/**
	 * Returns the first book in list order that matches, skipping books with excludedFromSearch
	 * set, or null when neither pass matches or the list is empty. The flagged pass covers the
	 * whole list first. So with books A then B, where A matches only without the flag and B only
	 * with it, B is returned.
	 */
	public BookImpl findBook(StringParser name)
	{
		boolean trySmallSnakes;
		int current, last;

		// Set up the loop: a first pass with the flag set, then a second without it.
		last = getSize();
		trySmallSnakes = true;
		current = 0;

		for(;;)
		{
			for(; current < last; ++current)
			{
				BookImpl book = getBook(current);
				if(book.excludedFromSearch)
				{
					continue;
				}
				if(book.matchesName(name, trySmallSnakes))
				{
					return book;
				}
			}
			// After the first full pass, restart at index 0 with the flag cleared. The second pass
			// falls through to break.
			if(trySmallSnakes)
			{
				trySmallSnakes = false;
				current = 0;
				continue;
			}
			break;
		}
		return null;
	}

	public BookImpl getBook(int number)
	{
		// Reads the inherited items storage directly and casts the entry to BookImpl.
		return (BookImpl)items[number];
	}

	public BookListener getCurrentBookListener()
	{
		return currentBookListener;
	}

	public void setCurrentBookListener(BookListener currentBookListener)
	{
		this.currentBookListener = currentBookListener;
	}

	public void update(BookImpl book, boolean bQuiet) throws InterruptedException
	{
		// Reads the field rather than calling getCalcEngine, so nothing is checked until an engine
		// has been obtained. It passes true for bCheckInvokeLater.
		CalcEngine ce = m_calcEngine;
		if(ce != null)
		{
			ce.checkRecalc(book, bQuiet, true);
		}
	}

	void remove(BookImpl book)
	{
		// Deletes only the first entry identical to book. invalidateSupBooks and scheduleGC run
		// whether or not it was found.
		for(int i = 0; i < getSize(); i++)
		{
			if(book == getBook(i))
			{
				delete(i, 1);
				break;
			}
		}
		invalidateSupBooks();
		scheduleGC();
	}

	///////////////////////////////////////////////////////////////////////////
	// CalcEngine interface

	static String[] m_calcEngines =
		{
			Mapper.m_strMap[12],
			Mapper.m_strMap[13],
		};

	/**
	 * Static, so it is shared by every Cache instance. Once set, later getCalcEngine calls skip
	 * the reflective search. It holds the cache's own class when no candidate loaded, which marks
	 * the fallback.
	 */
	static Class m_calcEngineClass;
	/**
	 * Per-cache engine. It is null until getCalcEngine runs, then either a loaded engine or this
	 * cache.
	 */
	CalcEngine m_calcEngine;

	public final CalcEngine getCalcEngine()
	{
		if(m_calcEngine != null)
		{
			return m_calcEngine;
		}
		else
		{
			/*
			 *  Lock on the Class
			 */
			synchronized(getClass())
			{
				if(m_calcEngineClass == null)
				{
					// Candidates are tried in array order and the first that Class.forName
					// resolves is kept. Any Throwable, linkage errors included, moves on to the
					// next name.
					for(int i = 0; i < m_calcEngines.length; i++)
					{
						try
						{
							m_calcEngineClass = Class.forName(m_calcEngines[i]);
							break;
						}
						catch(Throwable t)
						{
							// try the next engine
						}
					}
					if(m_calcEngineClass == null)
					{
						// Storing the cache's own class records that no engine was found, so later
						// calls fall back at once without retrying the names.
						m_calcEngineClass = this.getClass();
					}
				}
				// Only a class other than the cache's own is instantiated, which needs a public
				// no-argument constructor. Any Throwable from construction or init is swallowed.
				if(m_calcEngineClass != this.getClass())
				{
					try
					{
						m_calcEngine = (CalcEngine)m_calcEngineClass.newInstance();
						m_calcEngine.init(this, group);
					}
					catch(Throwable ignore)
					{
					}
				}
				if(m_calcEngine == null)
				{
					// Reached when no engine instance was created, so this cache answers engine
					// calls itself.
					m_calcEngine = this;
				}
			}
		}
		return m_calcEngine;
	}

	/**
	 * Fallback engine methods start here. init, gc, checkGC, both recalc forms, checkRecalc and
	 * the fixup calls are empty, and isNeedsRecalc reports false.
	 */
	public void init(Cache ws, Group g)
	{
	}

	public void gc()
	{
	}

	public void checkGC(boolean bDirectCall)
	{
	}

	public void recalc(BookImpl book, boolean bQuiet, boolean bCheckInvokeLater) throws InterruptedException
	{
	}

	public void checkRecalc(BookImpl book, boolean bQuiet, boolean bCheckInvokeLater) throws InterruptedException
	{
	}

	public boolean isNeedsRecalc(BookImpl book)
	{
		return false;
	}

	public void invalidateOrder(BookImpl book)
	{
	}

	public void invalidateRecalc(BookImpl book)
	{
	}

	public void scheduleGC()
	{
		CalcEngine ce = m_calcEngine;
		// Skipping the call when ce is this cache prevents endless recursion into this same
		// method. Every forwarding method below uses the same guard.
		if((ce != null) && (ce != this))
		{
			ce.scheduleGC();
		}
	}

	public void checkSharedFields()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.checkSharedFields();
		}
	}

	public void checkSupBooks()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.checkSupBooks();
		}
	}

	public void checkEverything()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.checkEverything();
		}
	}

	public void invalidateSupBooks()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.invalidateSupBooks();
		}
	}

	public void recalc(SheetImpl sheet, int row, int col)
	{
	}

	public void checkInvokeLater(BookImpl book)
	{
	}

	public void fixupSheets(BookImpl book, int bpos, int step, int count, FixupContext ctx)
	{
	}

	public void fixup(
		BookImpl oldDoc,
		int oldCol1,
		int oldRow1,
		int oldCol2,
		int oldRow2,
		int newSheet,
		int coldelta,
		BookImpl newDoc,
		int newColl,
		int newRow,
		int oldSheet,
		int rowdelta,
		int sheetdelta,
		int hiddencols,
		int hiddenrows,
		FixupContext ctx)
	{
	}

	public void fixupRefsTo(DefinedName refName)
	{
	}

	public EvalResult evaluate(CachedRange formula, SheetImpl sheet, int row, int col, boolean scalar)
	{
		// Without an engine, evaluation, getValue, unparse, getReader and getWriter all return
		// null, so callers must allow for null.
		return null;
	}

	public EvalResult evaluate(CachedRange formula, SheetImpl sheet, int row, int col, boolean lvalue, boolean scalar)
	{
		return null;
	}

	public EvalResult evaluate(
		String text,
		SheetImpl sheet,
		int row,
		int col,
		boolean scalar,
		BasicLocaleInfo locale)
		throws F1Exception
	{
		return null;
	}

	public EvalResult getValue()
	{
		return null;
	}

	public void release(EvalResult item)
	{
	}

	public FormulaCell2 getFormulaCell(SheetImpl sheet, CellFormat2 format, int row, int col, CachedRange formula)
	{
		// The fallback builds a plain FormulaCell2 from sheet and format only; row, col and
		// formula are ignored.
		return new FormulaCell2(sheet, format);
	}

	public void release(FormulaCell2 item)
	{
	}

	public Reader2 getReader(BookImpl book, short version)
	{
		return null;
	}

	public void release(Reader2 reader)
	{
	}

	public Writer getWriter(BookImpl book, short version)
	{
		return null;
	}

	public void release(Writer writer)
	{
	}

	public RelatedBooks getRelatedBooks(BookImpl book)
	{
		// Builds a new RelatedBooks on each call.
		return new RelatedBooks(book);
	}

	public TextBuffer unparse(CachedRange formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo locale)
	{
		return null;
	}

	public TextBuffer unparse(
		CachedRange formula,
		BookImpl book,
		SheetImpl sheet,
		int row,
		int col,
		BasicLocaleInfo locale,
		int flags)
	{
		return null;
	}

	public TextBuffer unparse(
		CachedRange formula,
		BookImpl book,
		SheetImpl sheet,
		int row,
		int col,
		BasicLocaleInfo locale,
		int flags,
		TextSerializable tsi)
	{
		return null;
	}

	public CachedRange parse(String text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale)
		throws F1Exception
	{
		// Without an engine, parsing and every conversion to CachedRange fail with F1Exception
		// code 4 instead of returning null.
		throw new F1Exception((short)4);
	}

	public CachedRange parse(StringParser input, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale)
		throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public CachedRange parse(
		TextBuffer text,
		BookImpl book,
		SheetImpl sheet,
		int row,
		int col,
		int flags,
		BasicLocaleInfo locale)
		throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public CachedRange numberToFormula(double value) throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public CachedRange regionToFormula(NameExpression nrgn) throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public CachedRange regionToFormula(SheetImpl sheet, BookImpl book, NameExpression region) throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public CachedRange rangeToFormula(CellRange range) throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public CachedRange rangeToFormula(SheetImpl sheet, BookImpl book, CellRange range) throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	/**
	 * Delegates to the loaded calc engine; false if there is none.
	 */
	public final boolean isValidNameFirstChar(WeightTableBase table, short ch)
	{
		CalcEngine ce = m_calcEngine;
		return (((ce != null) && (ce != this)) ? ce.isValidNameFirstChar(table, ch) : false);
	}

	/**
	 * Delegates to the loaded calc engine; false if there is none.
	 */
	public final boolean isValidNameChar(WeightTableBase table, short ch)
	{
		CalcEngine ce = m_calcEngine;
		return (((ce != null) && (ce != this)) ? ce.isValidNameChar(table, ch) : false);
	}

	/**
	 * Implementors override this method.
	 */
	public void invalidateSharedFields()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.invalidateSharedFields();
		}

	}

	/**
	 * Implementors override this method.
	 */
	public void invalidateSharedGroupings()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.invalidateSharedGroupings();
		}

	}

	/**
	 * Implementors override this method.
	 */
	public void invalidateSharedVirtualNames()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.invalidateSharedVirtualNames();
		}

	}

	/**
	 * Implementors can override this method.
	 */
	public void invalidateAllDataExtensions()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.invalidateAllDataExtensions();
		}
	}

	/**
	 * Implementors can override this method.
	 */
	public void setEverythingToUnused()
	{
		CalcEngine ce = m_calcEngine;
		if((ce != null) && (ce != this))
		{
			ce.setEverythingToUnused();
		}
	}

	/**
	 * Implementors can override this method.
	 */
	public NameSource makeNewFieldSource(NameSource oldSource)
	{
		// The fallback hands back the caller's source unchanged. The grouping and virtual-name
		// variants below do the same.
		return oldSource;
	}

	/**
	 * Implementors can override this method.
	 */
	public NameSource makeNewGroupingSource(NameSource oldSource)
	{
		return oldSource;
	}

	/**
	 * Implementors can override this method.
	 */
	public NameSource makeNewVirtualNameSource(NameSource oldSource)
	{
		return oldSource;
	}

	/**
	 * Implementors can override this method.
	 */
	public VirtualReference[] getUsedVirtualReferences()
	{
		// The fallback reports no used virtual references as null, not as an empty array.
		return null;
	}

	/**
	 * Implementors can override this method.
	 */
	public void beginVirtualRefResolution(CalcEngineCallback cecb, NameSource smallSource, NameSource bigSource)
	{
	}

	/**
	 * Implementors can override this method.
	 */
	public void endVirtualRefResolution()
	{
	}

	/**
	 * Implementors can override this method.
	 */
	public boolean isResolvingVirtualRefs()
	{
		// Always false, since the fallback's begin and end methods keep no state.
		// isFixingUpDataExtensions behaves the same way.
		return false;
	}

	/**
	 * Implementors can override this method.
	 */
	public void beginDataExtensionFixup(
		NameSource fieldSource,
		NameSource groupingSource,
		NameSource virtualNameSource)
	{
	}

	/**
	 * Implementors can override this method.
	 */
	public void endDataExtensionFixup()
	{
	}

	/**
	 * Implementors can override this method.
	 */
	public boolean isFixingUpDataExtensions()
	{
		return false;
	}

	///////////////////////////////////////////////////////////////////////////

}
