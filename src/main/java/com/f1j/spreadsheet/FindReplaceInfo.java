/*
 * Walks the cells of a set of rectangles on one or more sheets, looking for text in cell values or
 * formula text and optionally rewriting it. The constructors build the rectangles and pick the
 * first sheet. matchCurrentCell loads the cursor cell's text into valueBuffer, matchesAt tests it,
 * and advance moves the row/col cursor in row or column order until a non-empty cell loads. The
 * cursor, buffers and counters persist between calls, so replace acts on the match the last find
 * left. A search ends when the cursor returns to the start cell after having visited it once.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Rgn;
import com.f1j.paint.Bounds;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.WeightTable;
import com.calnodor.util.TextBuffer;

public class FindReplaceInfo extends Rgn {
  /**
   * Option bits. kByRows and kInValues are zero, so they mean the absence of kByColumns and
   * kInFormulas.
   */
  public static final int kByRows = 0;
  public static final int kMatchCase = 1;
  public static final int kMatchEntireCells = 2;
  public static final int kByColumns = 4;
  public static final int kInValues = 0;
  public static final int kInFormulas = 8;
  public static final int kReplaceAll = 16;
  public static final int kMatchWidth = 32;
  BookImpl book;
  SheetImpl sheet;
  FormulaCell2 cell;
  CachedRange match;
  boolean matchIsFormula;
  int rectIndex;
  int sheetIndex;
  int sheetNumber;
  int row;
  int col;
  int flags;
  int maxRow;
  int maxCol;
  CellRange sheetSize = new CellRange();
  int startSheet;
  int startRow;
  int startCol;
  /**
   * Set by matchCurrentCell when the cursor sits on the start cell. advance stops only on a later
   * arrival there, so the start cell is examined once.
   */
  boolean wrapped;
  SheetImpl[] sheets;
  /**
   * Running totals. No method here resets them, so they keep growing over repeated find and
   * replace calls.
   */
  long foundCount;
  long replacedCount;
  int matchOffset;
  /**
   * One-element array, so that matchPattern can hand back the match length alongside the offset it
   * returns.
   */
  int[] matchLength = new int[1];
  FormatBuffer valueBuffer = new FormatBuffer();
  TextBuffer findBuffer = new TextBuffer();
  TextBuffer replaceBuffer = new TextBuffer();
  /**
   * Bounding box of all rectangles. The column-order scan uses its top, left and right edges.
   */
  Bounds bounds = new Bounds();

  /**
   * With restart, the cursor and start position go back to the first rectangle on the first sheet,
   * and the wrap marker is cleared. Returns this object, positioned on a match, or null when the
   * scan came round to the start without one.
   */
  public FindReplaceInfo find(String text, int options, boolean restart, boolean skipCurrent) {
    this.findBuffer.assignString(text);
    this.flags = options;
    if (restart) {
      this.rectIndex = 0;
      Bounds rect;

      // when searching by columns, skip rectangles that start right of the region's left edge
      for (rect = this.getRect(0); (options & 4) != 0 && rect.left > this.bounds.left; rect = this.getRect(++this.rectIndex)) {
      }

      this.startRow = this.row = rect.top;
      this.startCol = this.col = rect.left;
      // startSheet is taken from the sheet that selectSheet picked, index 0 of sheets.
      this.selectSheet(0);
      this.startSheet = this.sheetNumber;
      this.wrapped = false;
    }

    // && binds tighter than ||. With skipCurrent false, a non-empty current cell is tested first.
    // Otherwise advance must reach a non-empty cell before findNext checks it.
    return !skipCurrent && this.matchCurrentCell() || this.advance() ? this.findNext() : null;
  }

  public FindReplaceInfo(SelectionModel selection) {
    this.book = (this.sheet = (SheetImpl) selection.view.sheet).book;
    this.sheets = new SheetImpl[1];
    this.sheets[0] = this.sheet;
    this.startSheet = this.sheet.getSheetNumber();
    this.row = this.startRow = selection.getStartRow();
    this.col = this.startCol = selection.getStartCol();
    int rangeCount = selection.getRangeCount();
    if (rangeCount != 0 && !selection.isMergedSelection()) {
      for (int index = 0; index < rangeCount; ++index) {
        CellRange range = selection.getRange(index);
        // Rectangle edges are exclusive, hence the +1 on the last row and column.
        this.add(range.getTop(), range.getLeft(), range.getBottom() + 1, range.getRight() + 1);
      }
    } else {
      this.add(0, 0, 32768, 1073741824);
    }

    this.selectSheet(0);

    // Leaves rectIndex on the first rectangle that holds the start cell, so that advance continues
    // within that rectangle.
    while (!this.getRect(this.rectIndex).contains(this.col, this.row)) {
      ++this.rectIndex;
    }

    this.getRgnBox(this.bounds);
  }

  /**
   * Searches book sheets firstSheet through lastSheet in one rectangle, inclusive of lastRow and
   * lastCol. startSheet holds the book index, which is later compared with sheet numbers.
   */
  public FindReplaceInfo(BookImpl book, int firstSheet, int row, int col, int lastSheet, int lastRow, int lastCol) {
    this.book = book;
    this.sheets = new SheetImpl[lastSheet - firstSheet + 1];

    for (int index = 0; index < this.sheets.length; ++index) {
      this.sheets[index] = book.sheets[firstSheet + index];
    }

    this.startSheet = firstSheet;
    this.row = this.startRow = row;
    this.col = this.startCol = col;
    this.add(col, row, lastCol + 1, lastRow + 1);
    this.getRgnBox(this.bounds);
    this.selectSheet(0);
  }

  public int getCol() {
    return this.col;
  }

  public long getFoundCount() {
    return this.foundCount;
  }

  public long getReplacedCount() {
    return this.replacedCount;
  }

  public int getRow() {
    return this.row;
  }

  public int getSheet() {
    return this.sheetNumber;
  }

  /**
   * kInFormulas is always forced on. Without kReplaceAll, only the current cell changes, and only
   * if it matches. With kReplaceAll, the order is forced to rows and the search restarts from the
   * first rectangle, replacing in each matching cell until the scan wraps. Returns whether
   * anything was replaced.
   */
  public boolean replace(String findText, String replaceText, int options) throws F1Exception {
    this.findBuffer.assignString(findText);
    this.replaceBuffer.assignString(replaceText);
    if ((options & 16) != 0) {
      options &= -5;
    }

    this.flags = options |= 8;
    boolean currentMatches = this.matchCurrentCell() && this.matchesAt(0);
    if ((options & 16) != 0) {
      if (this.find(findText, options, true, false) == null) {
        return false;
      } else {
        if (currentMatches) {
          --this.foundCount;
        }

        do {
          this.replace();
        } while (this.advance() && this.findNext() != null);

        return true;
      }
    } else if (currentMatches) {
      this.replace();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Replaces every occurrence in the current cell's text, then writes the text back. Example:
   * value "aXaXa", find "X", replace "YY". The match at 1 gives "aYYaXa". The search resumes at
   * 1+2=3 and finds offset 4, giving "aYYaYYa". The search from 6 fails.
   */
  public void replace() throws F1Exception {
    do {
      this.valueBuffer.replaceRangeWith(this.matchOffset, this.matchLength[0], this.replaceBuffer);
    } while (this.findBuffer.length() > 0 && this.matchesAt(this.matchOffset + this.replaceBuffer.length()) && this.matchLength[0] > 0);

    // An array formula is written once, from its top-left cell, over its whole range. Other cells
    // of the array leave the sheet unchanged.
    if (this.matchIsFormula) {
      int firstRow = this.match.getFirstRow();
      int firstCol = this.match.getFirstCol();
      if (this.row == firstRow && this.col == firstCol) {
        this.sheet.setArrayFormula(null, firstRow, firstCol, this.match.getLastRow(), this.match.getLastCol(), this.valueBuffer);
      }
    } else if (this.match != null) {
      // a formula's text comes without its '=', so it goes back as a formula
      this.sheet.setFormula(this.row, this.col, this.valueBuffer.toString());
    } else if (this.valueBuffer.length() > 0 && this.valueBuffer.charAt(0) == '\'') {
      // a cell's own text keeps its leading ', which setEntry would take as the entry mark
      this.sheet.setText(this.row, this.col, this.valueBuffer.toString());
    } else {
      this.sheet.setEntry(null, this.book.getGroup().getBasicLocaleInfo(), this.row, this.col, this.valueBuffer);
    }

    ++this.replacedCount;
  }

  /**
   * Loads the cursor cell into valueBuffer and reports whether there is anything to search. A null
   * cell, or an empty cell without a formula, returns false and leaves valueBuffer as it was.
   * Formula text is read when kInFormulas is set, otherwise getCellText's text.
   */
  boolean matchCurrentCell() {
    if (this.row == this.startRow && this.col == this.startCol && this.sheetNumber == this.startSheet) {
      this.wrapped = true;
    }

    this.cell = this.sheet.getCell(this.row, this.col);
    this.match = null;
    this.matchIsFormula = false;
    if (this.cell != null && (!this.cell.isEmpty() || this.cell.isFormula())) {
      if ((this.flags & kInFormulas) == kInFormulas) {
        this.match = this.cell.getFormula();
        if (this.match != null) {
          this.matchIsFormula = this.match.isArrayFormula();
        }

        this.sheet.getFormulaText(this.row, this.col, false, this.valueBuffer);
      } else {
        this.sheet.getCellText(this.row, this.col, false, this.valueBuffer);
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Makes sheets[index] current and reads its used area into maxRow and maxCol, which cap every
   * scan on that sheet. Negative values are raised to 0.
   */
  void selectSheet(int index) {
    this.sheetIndex = index;
    this.sheetNumber = (this.sheet = this.sheets[this.sheetIndex]).getSheetNumber();
    this.sheet.getUsedRange(this.sheetSize);
    if ((this.maxRow = this.sheetSize.getRight()) < 0) {
      this.maxRow = 0;
    }

    if ((this.maxCol = this.sheetSize.getBottom()) < 0) {
      this.maxCol = 0;
    }

    // pull a start position beyond the used area back into it
    if (this.sheetNumber == this.startSheet && (this.startRow > this.maxRow || this.startCol > this.maxCol)) {
      int rectNumber = 0;

      while (true) {
        if (rectNumber == this.getNrRects()) {
          Bounds last = this.getRect(rectNumber);
          this.startRow = last.top;
          this.startCol = last.left;
          break;
        }

        Bounds rect = this.getRect(rectNumber);
        // Example: start row 500, in a rectangle with top 10 and maxRow 40, becomes row 40. If the
        // rectangle's top were 60, the row would be raised back to 60, so the start stays inside
        // its rectangle.
        if (rect.contains(this.startCol, this.startRow)) {
          if (this.startRow > this.maxRow) {
            this.startRow = this.maxRow;
          }

          if (this.startCol > this.maxCol) {
            this.startCol = this.maxCol;
          }

          if (this.startRow < rect.top) {
            this.startRow = rect.top;
          }

          if (this.startCol < rect.left) {
            this.startCol = rect.left;
          }
          break;
        }

        ++rectNumber;
      }
    }

  }

  /**
   * Moves to the next cell that matchCurrentCell accepts and returns true, or returns false on
   * coming back to the start cell after wrapping.
   */
  boolean advance() {
    int rectCount = this.getNrRects();
    Bounds rect;
    // Row order: left to right within a rectangle, then down, then the next rectangle, then the
    // next sheet, wrapping from the last sheet to the first. Cells past maxCol or maxRow are
    // skipped. Example: with rectangle columns 0 to 9 and maxCol 1, columns 0 and 1 are visited,
    // then column 0 of the next row.
    if ((this.flags & kByColumns) == 0) {
      do {
        rect = this.getRect(this.rectIndex);
        if (++this.col >= rect.right || this.col > this.maxCol) {
          this.col = rect.left;
          if (++this.row >= rect.bottom || this.row > this.maxRow) {
            if (++this.rectIndex == rectCount) {
              this.rectIndex = 0;
              if (++this.sheetIndex == this.sheets.length) {
                this.sheetIndex = 0;
              }

              this.selectSheet(this.sheetIndex);
            }

            Bounds next = this.getRect(this.rectIndex);
            this.row = next.top;
            this.col = next.left;
          }
        }

        // The start cell ends the scan only after wrapped was set by visiting it, so the first
        // arrival is searched normally.
        if (this.sheetNumber == this.startSheet && this.row == this.startRow && this.col == this.startCol && this.wrapped) {
          return false;
        }
      } while (!this.matchCurrentCell());
    } else {
      // Column order: down the column, on through later rectangles covering the same column, then
      // the next column of the region box, and after its right edge the next sheet.
      do {
        rect = this.getRect(this.rectIndex);
        if (++this.row >= rect.bottom || this.row > this.maxRow) {
          while (true) {
            ++this.rectIndex;
            if (this.rectIndex >= rectCount) {
              // No rectangle is left for this column, so the row is pushed past maxRow to force a
              // move to the next column.
              this.row = this.maxRow + 1;
              break;
            }

            Bounds next = this.getRect(this.rectIndex);
            // look on until a rectangle covers the current column
            if ((this.row = next.top) <= this.maxRow && (next.left > this.col || next.right <= this.col)) {
              continue;
            }
            break;
          }
        }

        // Each new column restarts at the box top with rectangle 0.
        if (this.row > this.maxRow) {
          this.row = this.bounds.top;
          this.rectIndex = 0;
          if (++this.col == this.bounds.right || this.col > this.maxCol) {
            this.col = this.bounds.left;
            if (++this.sheetIndex == this.sheets.length) {
              this.sheetIndex = 0;
            }

            this.selectSheet(this.sheetIndex);
          }
        }

        if (this.sheetNumber == this.startSheet && this.row == this.startRow && this.col == this.startCol && this.wrapped) {
          return false;
        }
      } while (!this.matchCurrentCell());
    }

    return true;
  }

  /**
   * Searches valueBuffer from start and sets matchOffset and matchLength. An empty find text
   * matches only an empty value. Case is ignored unless kMatchCase is set, and character width
   * unless kMatchWidth is set. With kMatchEntireCells, the match must start at 0 and cover the
   * whole value.
   */
  boolean matchesAt(int start) {
    if (this.findBuffer.length() == 0) {
      if (this.valueBuffer.length() == 0) {
        this.matchLength[0] = 0;
        this.matchOffset = 0;
        return true;
      }
    } else if ((this.matchOffset = this.valueBuffer.matchPattern(WeightTable.getInstance(this.book.getGroup()), start, this.findBuffer, 0, (this.flags & kMatchCase) == 0, (this.flags & kMatchWidth) == 0, (this.flags & kMatchEntireCells) != 0, this.matchLength)) >= 0 && ((this.flags & kMatchEntireCells) == 0 || this.matchOffset == 0 && this.matchLength[0] == this.valueBuffer.length())) {
      return true;
    }

    return false;
  }

  /**
   * Tests valueBuffer as already loaded for the cursor cell, then advances. A hit raises
   * foundCount and returns this, with the cursor left on the matching cell.
   */
  FindReplaceInfo findNext() {
    do {
      if (this.matchesAt(0)) {
        ++this.foundCount;
        return this;
      }
    } while (this.advance());

    return null;
  }
}
