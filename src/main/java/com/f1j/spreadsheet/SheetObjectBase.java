/*
 * Rewrites cell formats through a subclass's applyCell, mapping either one format or every format
 * used in a range to its changed, stored equivalent. lookupCell records each mapping on the source
 * format's new index and reuses it while isDefined reports one. computeCells marks all formats
 * unused before each pass. calculate maps one format held in targetHolder, while calculateRange
 * walks the range's runs and cells and then reports the change. curRow, curCol and curCell are
 * updated as the passes proceed, so applyCell can see where it works.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

abstract class SheetObjectBase extends Obj {
   BookImpl book;
   SheetImpl sheet;
   /**
    * Makes lookupCell rebuild a mapping even when one is recorded.
    */
   boolean forceNew;
   /**
    * When set, lookupCell returns fixedTarget for every format.
    */
   boolean useFixed;
   /**
    * True during the per-cell walk of computeCells; its finally block resets it on failure too.
    */
   boolean recalculating;
   CellFormat2 fixedTarget;
   CellRange range;
   int curRow;
   int curCol;
   FormulaCell2 curCell;
   boolean sheetMode;
   /**
    * Non-null only inside calculate; computeCells then maps this one format and returns it instead
    * of walking a range.
    */
   CellFormat2[] targetHolder;

   SheetObjectBase() {
      this.range = new CellRange();
   }

   SheetObjectBase(SheetImpl p_sheet, CellRange p_range) {
      this.range = new CellRange(p_range);
      this.sheet = p_sheet;
      this.book = p_sheet.book;
      this.sheetMode = true;
   }

   /**
    * targetHolder is cleared only after computeCells returns, because computeCells still reads it
    * in its finally block and its return.
    */
   CellFormat2 calculate(SheetImpl sheet, CellFormat2 target, boolean adjustStyles) throws F1Exception {
      this.sheet = sheet;
      this.book = sheet.book;
      this.targetHolder = new CellFormat2[1];
      this.targetHolder[0] = target;
      this.sheetMode = true;

      CellFormat2 result;
      try {
         result = this.computeCells(adjustStyles);
      } finally {
         this.targetHolder = null;
      }

      return result;
   }

   /**
    * Sets the range before the pass; targetHolder is not set here, so computeCells walks this
    * range.
    */
   void calculateRange(SheetImpl sheet, int top, int left, int bottom, int right, boolean adjustStyles) throws F1Exception {
      this.range.setBounds(top, left, bottom, right);
      this.sheet = sheet;
      this.book = sheet.book;
      this.sheetMode = true;
      this.computeCells(adjustStyles);
   }

   /**
    * Walks lists in chunks, each ending at its run's end or at bottom; for example, top 0, bottom
    * 10 and runs ending at 4 and 20 give 0–4 and 5–10. For each listx run, target maps the
    * combined chunk and run formats, and cmp combines the mapped chunk format with the run. target
    * is written over their intersection only where the two differ. The flag swaps the combination
    * order and which axis the chunk spans.
    */
   void fillRows(int top, int bottom, RunList lists, RunList listx, boolean adjustStyles) throws F1Exception {
      CellRange cellRange = new CellRange();
      int nextRow;

      for(int y = top; y <= bottom; y = nextRow + 1) {
         FormatRun listy = lists.findRun(y);
         nextRow = Math.min(bottom, listy.getEnd());
         CellFormat2 format = listy.getFormat();
         CellFormat2 base = this.lookupCell(format);

         for(FormatRun run = listx.getFirstRun(); run != null; run = run.next) {
            CellFormat2 style = run.getFormat();
            CellFormat2 target;
            CellFormat2 cmp;
            if (adjustStyles) {
               target = this.lookupCell(this.sheet.combineFormats(style, format, BookImpl.sharedState));
               cmp = this.sheet.combineFormats(style, base, BookImpl.sharedState);
            } else {
               target = this.lookupCell(this.sheet.combineFormats(format, style, BookImpl.sharedState));
               cmp = this.sheet.combineFormats(base, style, BookImpl.sharedState);
            }

            if (target != cmp) {
               if (adjustStyles) {
                  cellRange.setBounds(run.getStart(), y, run.getEnd(), nextRow);
               } else {
                  cellRange.setBounds(y, run.getStart(), nextRow, run.getEnd());
               }

               target.setNewIndexToUnused();
               this.sheet.setFormatRange(cellRange.getLeft(), cellRange.getTop(), cellRange.getRight(), cellRange.getBottom(), target);
            }
         }
      }

   }

   /**
    * Returns the mapped format in single-format mode and null in range mode. Whole rows or columns
    * are first handled as runs on runsX or runsY; after either of those passes, the row iterator
    * replaces the column iterator.
    */
   CellFormat2 computeCells(boolean adjustStyles) throws F1Exception {
      boolean success = false;

      try {
         this.curCell = null;
         this.book.formatList.flush();
         // no format keeps the mapping an earlier write gave it
         this.book.formatList.markAllUnused();
         if (this.targetHolder != null) {
            this.targetHolder[0] = this.lookupCell(this.targetHolder[0]);
         } else {
            boolean checkedRun = this.sheetMode;
            boolean cleared = false;
            boolean fullRows = this.range.isFullRows();
            boolean fullCols = this.range.isFullColumns();
            // whole sheet of a single-sheet book: update every stored format from index 21 on
            if (fullRows && fullCols && this.book.getSheetCount() == 1) {
               this.curRow = this.curCol = 1;

               // Stored formats are changed in place here, not through lookupCell, skipping the
               // sheet's three reserved formats.
               for(int col = 21; col < this.book.getFormatCount(); ++col) {
                  CellFormat2 fmt = this.book.getFormatAt(col);
                  if (fmt != this.sheet.reservedFormat1 && fmt != this.sheet.reservedFormat2 && fmt != this.sheet.reservedFormat3) {
                     this.applyCell(fmt);
                  }
               }
            }

            if (fullCols) {
               if (!fullRows) {
                  // fillRows gets true when sweeping runsY and false when sweeping runsX, whatever
                  // adjustStyles computeCells itself received.
                  this.fillRows(this.range.getTop(), this.range.getBottom(), this.sheet.runsY, this.sheet.runsX, true);
               }

               checkedRun = false;
               this.curRow = this.range.getLeft() + 1;
               this.curCol = this.range.getTop();
               int h = this.range.getRowCount();
               // With top 3, bottom 7 and a row count of 5, runsY is mapped over 3, then 4 to 6,
               // then 7, with curCol holding the first index of each part.
               this.sheet.runsY.mapFormats(this.curCol, this.curCol, this);
               if (h > 2) {
                  this.sheet.runsY.mapFormats(++this.curCol, this.range.getBottom() - 1, this);
               }

               if (h > 1) {
                  this.curCol = this.range.getBottom();
                  this.sheet.runsY.mapFormats(this.curCol, this.range.getBottom(), this);
               }
            }

            if (fullRows) {
               if (!fullCols) {
                  this.fillRows(this.range.getLeft(), this.range.getRight(), this.sheet.runsX, this.sheet.runsY, false);
               }

               checkedRun = false;
               this.curRow = this.range.getLeft();
               this.curCol = this.range.getTop() + 1;
               int w = this.range.getColumnCount();
               this.sheet.runsX.mapFormats(this.curRow, this.curRow, this);
               if (w > 2) {
                  this.sheet.runsX.mapFormats(++this.curRow, this.range.getRight() - 1, this);
               }

               if (w > 1) {
                  this.curRow = this.range.getRight();
                  this.sheet.runsX.mapFormats(this.curRow, this.range.getRight(), this);
               }
            }

            this.recalculating = true;
            boolean recalc = false;
            boolean precisionAsDisplayed = this.book.isPrecisionAsDisplayed();
            // The column iterator runs only when sheetMode is set and neither run pass ran.
            if (checkedRun) {
               ColumnFillIterator it = new ColumnFillIterator(this.sheet, this.range);
               if (it.start()) {
                  do {
                     this.curRow = it.row;
                     this.curCol = it.col;
                     this.curCell = it.cell;
                     CellFormat2 oldFmt = it.cell.formulaRef;
                     CellFormat2 newFmt = this.lookupCell(oldFmt);
                     it.cell.setFormulaRef(newFmt);
                     boolean calculate = false;
                     // A style change marks the book for recalculation; under precision as
                     // displayed, numeric cells also have the new style applied.
                     if (oldFmt.style != newFmt.style) {
                        recalc = true;
                        calculate = precisionAsDisplayed && it.cell.isNumber();
                     }

                     // Cells not flagged by isFlag13 that are empty and left on the default format
                     // are cleared from the iterator's targets, and compactRange is called over
                     // the range afterwards.
                     if (!it.cell.isFlag13()) {
                        if (it.cell.isEmpty() && it.cell.formulaRef == this.book.getDefaultFormat()) {
                           it.targets.clear(this.curCol);
                           cleared = true;
                        } else if (calculate) {
                           newFmt.style.applyTo(this.book.getGroup(), it.cell);
                        }
                     }
                  } while(it.advance());
               }
            } else {
               // Same per-cell steps as the column walk above.
               RowFillIterator it = new RowFillIterator(this.sheet, this.range);
               if (it.start()) {
                  do {
                     this.curRow = it.row;
                     this.curCol = it.col;
                     this.curCell = it.cell;
                     CellFormat2 oldFmt = it.cell.formulaRef;
                     CellFormat2 newFmt = this.lookupCell(oldFmt);
                     it.cell.setFormulaRef(newFmt);
                     boolean calculate = false;
                     if (oldFmt.style != newFmt.style) {
                        recalc = true;
                        calculate = precisionAsDisplayed && it.cell.isNumber();
                     }

                     if (!it.cell.isFlag13()) {
                        if (it.cell.isEmpty() && it.cell.formulaRef == this.book.getDefaultFormat()) {
                           it.targets.clear(this.curCol);
                           cleared = true;
                        } else if (calculate) {
                           newFmt.style.applyTo(this.book.getGroup(), it.cell);
                        }
                     }
                  } while(it.advance());
               }
            }

            if (recalc) {
               this.book.invalidateRecalc();
            }

            this.recalculating = false;
            if (cleared) {
               this.sheet.compactRange(this.range.getLeft(), this.range.getRight());
            }
         }

         success = true;
      } finally {
         this.recalculating = false;
         // A failure triggers shrinkAndGC. Either way the change is announced: invalidateAll(144)
         // for a single format, or recordRangeChange over the range otherwise.
         if (!success) {
            this.book.shrinkAndGC();
         }

         if (this.targetHolder != null) {
            this.book.invalidateAll(144);
         } else {
            this.sheet.recordRangeChange(this.range.getLeft(), this.range.getRight(), 2080, 3, false, adjustStyles);
         }

      }

      return this.targetHolder != null ? this.targetHolder[0] : null;
   }

   /**
    * useFixed overrides everything. Otherwise a recorded mapping is reused unless forceNew is set.
    * Failing that, a clone of fmt is changed by applyCell, getStyleOrDefault gives the stored
    * equivalent, and its formatList index is recorded on fmt for later lookups.
    */
   CellFormat2 lookupCell(CellFormat2 fmt) throws F1Exception {
      if (this.useFixed) {
         return this.fixedTarget;
      } else if (fmt.isDefined() && !this.forceNew) {
         return this.book.getFormatAt(fmt.getNewIndex());
      } else {
         CellFormat2 temp = (CellFormat2)fmt.clone(BookImpl.sharedState);
         this.applyCell(temp);
         CellFormat2 nwXf = this.book.getStyleOrDefault(temp);
         fmt.setNewIndex(this.book.formatList.find(nwXf));
         return nwXf;
      }
   }

   /**
    * Changes format in place; it receives clones from lookupCell and, in the whole-sheet pass, the
    * stored formats themselves.
    */
   abstract void applyCell(CellFormat2 format) throws F1Exception;
}
