/*
 * A formula token for one cell, whose row and column are each absolute or relative to the cell
 * being evaluated. Evaluation and display add the base row and column to the relative parts, then
 * push or print the resulting reference. Sheets come from rangeRef: one sheet gives a plain
 * reference, a span of sheets a 3-D reference. A null book or a negative sheet index yields error
 * 4 when evaluated. Equality and hashing add row, column and both relative flags to what the base
 * class covers.
 */
package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.VersionInfo;

public class RelRefPtg extends RefBase {
   public short col;
   public int row;
   public boolean rowRelative;
   public boolean colRelative;
   /**
    * Cached from isValueClass by both the constructor and setTokenClass, so it follows the token's
    * class.
    */
   public boolean valueClass;

   ExternalRef getBook() {
      return this.rangeRef;
   }

   public int getCol1() {
      return this.col;
   }

   public int getRow1() {
      return this.row;
   }

   public ParsedToken copy(CopyContext context) {
      return new RelRefPtg(this.resolveBook(context), this.row, this.col, this.rowRelative, this.colRelative, this.getTokenType(), this.position());
   }

   public boolean isEqual(ParsedToken token) {
      if (!super.isEqual(token)) {
         return false;
      }
      RelRefPtg other = (RelRefPtg)token;
      return this.row == other.row && this.col == other.col && this.rowRelative == other.rowRelative && this.colRelative == other.colRelative;
   }

   public void pushValue(EvalContext context) throws InterruptedException {
      context.nextToken = this.next;
      BookImpl book = this.rangeRef.bookRef.book;
      if (book != null) {
         // relative parts are offset from the evaluated cell and wrap at the sheet limits
         int row = this.rowRelative ? this.row + context.baseRow & 1073741823 : this.row;
         // For example, a relative row 5 evaluated at base row 1073741822 gives (5 + 1073741822) &
         // 1073741823 = 3; columns wrap the same way at 32768.
         int col = this.colRelative ? this.col + context.baseCol & 32767 : this.col;
         short firstSheet = this.rangeRef.firstSheet;
         short lastSheet = this.rangeRef.lastSheet;
         // A negative sheet index pushes error 4 in place of a reference.
         if (firstSheet < 0 || lastSheet < 0) {
            context.pushCell().setError((short)4);
            return;
         }

         // A single sheet gets a plain cell reference; a span of sheets gets a 3-D reference to
         // the same cell on each sheet.
         if (firstSheet == lastSheet) {
            SheetImpl sheet = book.sheets[firstSheet];
            if (this.valueClass) {
               context.pushValue(sheet, row, col);
            } else {
               context.pushValue(sheet, row, col);
            }
         } else {
            context.push3dRef(book, firstSheet, row, col, lastSheet, row, col);
         }

         return;
      }

      context.pushCell().setError((short)4);
   }

   // 128: row and column relative, 64: both absolute, 192: mixed
   public int getFlags() {
      return this.rowRelative & this.colRelative ? 128 : (this.rowRelative | this.colRelative ? 192 : 64);
   }

   public void accept(CalcEngine engine) {
      engine.fixupRef(this);
   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      formula.mixHash(this.col);
      formula.mixHash(this.row);
   }

   public void setTokenClass(short tokenClass) {
      super.setTokenClass(tokenClass);
      this.valueClass = this.isValueClass();
   }

   /**
    * Resolves the cell the same way as pushValue but pushes it through pushAltRef and sets
    * positionCursor; it pushes nothing at all when the book is null or a sheet index is negative.
    */
   public void pushPosition(EvalContext context) throws InterruptedException {
      context.positionCursor = this.next;
      BookImpl book = this.rangeRef.bookRef.book;
      if (book != null) {
         int row = this.rowRelative ? this.row + context.baseRow & 1073741823 : this.row;
         int col = this.colRelative ? this.col + context.baseCol & 32767 : this.col;
         short firstSheet = this.rangeRef.firstSheet;
         short lastSheet = this.rangeRef.lastSheet;
         if (firstSheet < 0 || lastSheet < 0) {
            return;
         }

         if (firstSheet == lastSheet) {
            SheetImpl sheet = book.sheets[firstSheet];
            context.pushAltRef(sheet, row, col);
         } else {
            context.pushAlt3dRef(book, firstSheet, row, col, lastSheet, row, col);
         }

         return;
      }

   }

   void setRow1(int row) {
      this.row = row;
   }

   void setCol1(int col) {
      // Columns are stored as a short, so the cast keeps only the low 16 bits of col.
      this.col = (short)col;
   }

   void setExternalRef(ExternalRef book) {
      this.rangeRef = book;
   }

   public boolean isRef() {
      return true;
   }

   public boolean isCol1Relative() {
      return this.colRelative;
   }

   public boolean isRow1Relative() {
      return this.rowRelative;
   }

   public RelRefPtg(ExternalRef book, int row, int col, boolean rowRelative, boolean colRelative, short tokenCode, int position) {
      super(book, tokenCode, position);
      this.row = row;
      this.col = (short)col;
      this.rowRelative = rowRelative;
      this.colRelative = colRelative;
      this.valueClass = this.isValueClass();
   }

   public void encodeTo(BiffWriter writer) {
      super.encodeTo(writer);
      writer.writeCellRef(this.row, this.col, this.rowRelative, this.colRelative, writer.extended ? -3 : -15, (short)60);
   }

   public void renderTo(FormatContext context) {
      super.renderTo(context);
      // Prints the resolved cell with the same offset and wrapping as pushValue; the absolute
      // flags passed are the inverse of the relative ones.
      VersionInfo.formatCellRef(this.rowRelative ? this.row + context.getBaseRow() & 1073741823 : this.row, this.colRelative ? this.col + context.getBaseCol() & 32767 : this.col, !this.rowRelative, !this.colRelative, context.buffers[context.top]);
   }
}
