/*
 * Parses the reference part of formula text: an optional book and sheet prefix ending in '!', then
 * a cell reference read into tokens through nameRef, or a defined name. parseReference tries the
 * prefixed form, a bare cell reference, then a defined name, in that order. Results land in book,
 * sheet, sheet2 and sheetRef, which clear resets, so they hold only the latest call's outcome.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.WeightTableBase;

public class ReferenceParser extends Obj {
	public BookImpl book;
	public SheetImpl sheet;
	public SheetImpl sheet2;
	public DefinedName sheetRef;
	public CellRefParser nameRef = new CellRefParser();
	public TextBuffer stringBuf = new TextBuffer();
	public CellRange tokens = new CellRange();

	public boolean parseReference(NumberParser parser, SheetImpl sheet, boolean create) {
		this.clear();
		return this.parseQuotedBook(parser, sheet.book, create) || this.parseName(parser) || this.parseDefinedName(parser, sheet.book, sheet, create);
	}

	public void clear() {
		this.book = null;
		this.sheet2 = null;
		this.sheet = null;
		this.sheetRef = null;
	}

	/**
	 * Returns the first sheet whose name matches here and is followed by the end or ':'; a match
	 * followed by anything else is undone and the search goes on.
	 */
	public SheetImpl findSheet(NumberParser parser, BookImpl book) {
		int start = parser.pos;
		int sheetCount = book.getSheetCount();

		for(int i = 0; i < sheetCount; ++i) {
			SheetImpl candidate = book.sheets[i];
			if(parser.matchesName(candidate.getName())) {
				if(parser.atEnd() || parser.peek() == 58) {
					return candidate;
				}

				parser.pos = start;
			}
		}

		return null;
	}

	/**
	 * Reads an optional bracketed book name, then a sheet or a 'first:last' sheet range; when no
	 * sheet matches and nothing was consumed, the whole text is tried as a book name. sheet ends
	 * up with the lower sheet number.
	 */
	public BookImpl parseBookPrefix(NumberParser parser, BookImpl book) {
		int start = parser.pos;
		WeightTableBase charTable = parser.charTable;
		Cache cache = book.cache;
		if (parser.peek() == 91) {
			parser.advance();
			int end = parser.indexOf((short) 93);
			if (end < 0) {
				return null;
			}

			Group group = book.getGroup();
			StringParser bookParser = group.getStringParser(parser.text, parser.pos, end);
			book = cache.findBook(bookParser);
			group.release(bookParser);
			if (book == null) {
				return null;
			}

			this.book = book;
			parser.pos = end + 1;
		}

		SheetImpl first = this.findSheet(parser, book);
		if (first == null) {
			BookImpl found;
			if (parser.pos == start && (found = cache.findBook(parser.toString())) != null) {
				this.book = found;
				return found;
			}

			return null;
		}

		SheetImpl last = first;
		// findSheet stops only at the end or at ':', so this advance skips the colon.
		if (!parser.atEnd()) {
			parser.advance();
			if ((last = this.findSheet(parser, book)) == null) {
				return null;
			}
		}

		this.sheet = first;
		int sheetNumber = first.getSheetNumber();
		this.sheet2 = last;
		if (sheetNumber > last.getSheetNumber()) {
			SheetImpl swap = this.sheet;
			this.sheet = this.sheet2;
			this.sheet2 = swap;
		}

		return book;
	}

	public boolean parseName(NumberParser parser) {
		return this.nameRef.parseInto(parser, this.tokens, true);
	}

	/**
	 * Gathers the prefix up to '!' into stringBuf; inside quotes a doubled quote stands for one
	 * and the closing quote must precede '!'. A cell reference must follow, or a defined name when
	 * sheet and sheet2 match (one sheet, or none for a bare book); on failure fields clear and the
	 * position rewinds.
	 */
	boolean parseQuotedBook(NumberParser parser, BookImpl book, boolean create) {
		boolean found = false;
		WeightTableBase charTable = parser.charTable;
		Cache cache = book.cache;
		int start = parser.pos;
		boolean quoted = parser.accept((short) 39);
		this.stringBuf.clear();

		while (true) {
			short ch = parser.next();
			if (quoted && ch == 39) {
				ch = parser.next();
				if (ch == 39) {
					this.stringBuf.appendChar('\'');
					continue;
				}

				if (ch != 33) {
					break;
				}

				quoted = false;
			}

			if (!quoted) {
				if (ch == 33) {
					Group group = book.getGroup();
					NumberParser prefixParser = group.getStringParser(this.stringBuf);
					BookImpl prefixBook = this.parseBookPrefix(prefixParser, book);
					group.release(prefixParser);
					if (prefixBook != null) {
						found = this.parseName(parser) || this.sheet == this.sheet2 && this.parseDefinedName(parser, prefixBook, this.sheet, create);
					}
					break;
				}

				if (charTable.needsQuotes(ch)) {
					break;
				}
			}

			if (ch == 0) {
				break;
			}

			this.stringBuf.appendChar(parser.charAt(-1));
		}

		if (!found) {
			this.clear();
			parser.pos = start;
		}

		return found;
	}

	public boolean parseDefinedName(NumberParser parser, BookImpl book, SheetImpl sheet, boolean create) {
		boolean found = false;
		WeightTableBase charTable = parser.charTable;
		int length = 0;
		short first = parser.peek();
		// A name starts with '_', a backslash or a letter and runs over letters, digits, '_', '.',
		// backslash, '?' and combining marks, up to 255 characters; for 'Tax_2.x+1' length ends at
		// 7.
		if (first == 95 || first == 92 || charTable.isLetter(first)) {
			short ch;
			do {
				++length;
				ch = parser.peekAt(length);
			} while ((charTable.isLetterOrDigit(ch) || ch == 95 || ch == 46 || ch == 92 || ch == 63 || charTable.isCombiningChar(ch))
					&& length < 255);
		}

		if (length != 0) {
			Group group = book.getGroup();
			String name = new String(parser.text, parser.pos, length);
			this.sheetRef = book.findDefinedName(name, sheet);
			// An unknown name is defined on demand when create is set and looked up again; a
			// failed definition leaves sheetRef null.
			if (this.sheetRef == null && create) {
				try {
					book.setDefinedNameInternal(null, null, 0, 0, name, null, group.getBasicLocaleInfo(536870912));
					this.sheetRef = book.findDefinedName(name, sheet);
				} catch (F1Exception e) {
				}
			}

			// The parser advances only over a name that was found.
			if (this.sheetRef != null) {
				parser.skip(length);
				found = true;
			}
		}

		return found;
	}
}
