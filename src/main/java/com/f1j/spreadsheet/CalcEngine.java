/*
 * Contract for the pluggable calculation engine behind a Cache. It covers recalculation and
 * garbage-collection scheduling, reference fixup when sheets or cells move, and formula parsing,
 * evaluation and unparsing. It also covers bookkeeping for shared fields, groupings, virtual names
 * and data extensions. Cache implements this contract itself as a fallback and forwards many calls
 * to a loaded implementation. Each method therefore behaves one of two ways, depending on whether
 * an engine class was found.
 */
package com.f1j.spreadsheet;

import com.grid.calc.CalcEngineCallback;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.ParseConstants;
import com.calnodor.util.WeightTableBase;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;

/**
 *  The public CalcEngine interface.
 */
public interface CalcEngine extends ParseConstants
{
	/**
	 * Cache.getCalcEngine calls this once, straight after creating the engine by reflection and
	 * before any other method. It passes the owning cache and its group.
	 */
	void init(Cache ws, Group g);

	void gc();

	/**
	 * checkGC, recalc and checkRecalc may throw InterruptedException. Cache.update always passes
	 * true for bCheckInvokeLater to checkRecalc.
	 */
	void checkGC(boolean bDirectCall) throws InterruptedException;

	void recalc(BookImpl book, boolean bQuiet, boolean bCheckInvokeLater) throws InterruptedException;

	void checkRecalc(BookImpl book, boolean bQuiet, boolean bCheckInvokeLater) throws InterruptedException;

	void invalidateOrder(BookImpl book);

	void invalidateRecalc(BookImpl book);

	void scheduleGC();

	void checkSharedFields();

	void checkSupBooks();

	void checkEverything();

	void invalidateSupBooks();

	void recalc(SheetImpl sheet, int row, int col);

	void checkInvokeLater(BookImpl book);

	void fixupSheets(BookImpl book, int bpos, int step, int count, FixupContext ctx);

	/**
	 * The old corners are given column before row, while the new position is newColl then newRow,
	 * with oldSheet after them. Since every position argument is an int, callers must match this
	 * order exactly.
	 */
	void fixup(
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
		FixupContext ctx);

	void fixupRefsTo(DefinedName refName);

	/* General Evaluation */
	EvalResult evaluate(CachedRange formula, SheetImpl sheet, int row, int col, boolean scalar);

	EvalResult evaluate(CachedRange formula, SheetImpl sheet, int row, int col, boolean lvalue, boolean scalar);

	EvalResult evaluate(String text, SheetImpl sheet, int row, int col, boolean scalar, BasicLocaleInfo locale)
		throws F1Exception;

	EvalResult getValue();

	FormulaCell2 getFormulaCell(SheetImpl sheet, CellFormat2 format, int row, int col, CachedRange formula);

	Reader2 getReader(BookImpl book, short version);

	Writer getWriter(BookImpl book, short version);

	RelatedBooks getRelatedBooks(BookImpl book);

	TextBuffer unparse(CachedRange formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo locale);

	TextBuffer unparse(
		CachedRange formula,
		BookImpl book,
		SheetImpl sheet,
		int row,
		int col,
		BasicLocaleInfo locale,
		int flags,
		TextSerializable tsi);

	/**
	 * The three parse overloads differ only in the input type. Cache's fallback throws F1Exception
	 * from each, as it does from numberToFormula, regionToFormula and rangeToFormula.
	 */
	CachedRange parse(
		String text,
		BookImpl book,
		SheetImpl sheet,
		int row,
		int col,
		int flags,
		BasicLocaleInfo locale)
		throws F1Exception;

	CachedRange parse(
		StringParser input,
		BookImpl book,
		SheetImpl sheet,
		int row,
		int col,
		int flags,
		BasicLocaleInfo locale)
		throws F1Exception;

	CachedRange parse(
		TextBuffer text,
		BookImpl book,
		SheetImpl sheet,
		int row,
		int col,
		int flags,
		BasicLocaleInfo locale)
		throws F1Exception;

	CachedRange numberToFormula(double value) throws F1Exception;

	CachedRange regionToFormula(SheetImpl sheet, BookImpl book, NameExpression region) throws F1Exception;

	CachedRange rangeToFormula(SheetImpl sheet, BookImpl book, CellRange range) throws F1Exception;

	/**
	 * Cache answers false for both of these when no engine other than itself is loaded.
	 */
	boolean isValidNameFirstChar(WeightTableBase table, short ch);

	boolean isValidNameChar(WeightTableBase table, short ch);

	void invalidateSharedFields();

	void invalidateSharedGroupings();

	void invalidateSharedVirtualNames();

	void invalidateAllDataExtensions();

	void setEverythingToUnused();

	NameSource makeNewFieldSource(NameSource preferredSource);

	NameSource makeNewGroupingSource(NameSource preferredSource);

	NameSource makeNewVirtualNameSource(NameSource preferredSource);

	VirtualReference[] getUsedVirtualReferences();

	/**
	 * Declared as a begin/end pair, like the data-extension fixup pair below. Cache adds
	 * isResolvingVirtualRefs and isFixingUpDataExtensions, which are not part of this interface.
	 */
	void beginVirtualRefResolution(CalcEngineCallback pcb, NameSource smallSource, NameSource bigSource);

	void endVirtualRefResolution();

	void beginDataExtensionFixup(NameSource fieldSource, NameSource groupSource, NameSource vnrSource);

	void endDataExtensionFixup();
}
