/*
 * Base class for the format dialog's tabs. It caches the dialog's book, passes a page id range to
 * the base component, and gives subclasses empty load and store hooks plus access to the dialog's
 * current Format. After release drops the book references, the book fields are null.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentBase;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Format;

public abstract class FormatTab extends ComponentBase {
   JBook book;
   BookModel bookModel;

   public FormatTab(SheetDialog dialog) {
      super(dialog);
      this.book = dialog.book;
      // The same JBook object is held twice: once as a JBook and once through its BookModel type.
      this.bookModel = this.book;
   }

   public FormatTab(SheetDialog dialog, int firstId, int lastId) {
      this(dialog);
      this.setPageIds(firstId, lastId);
   }

   public FormatTab(SheetDialog dialog, int id) {
      // A single page id is passed as both the first and the last id of the range.
      this(dialog, id, id);
   }

   protected void load() throws Throwable {
   }

   protected void store() throws Throwable {
   }

   protected void release() {
      super.release();
      this.book = null;
      this.bookModel = null;
   }

   void throwError(short code) throws F1Exception {
      throw new F1Exception(code);
   }

   Format getFormat() {
      return ((SheetDialog)super.dialog).getFormat();
   }

   CellFormat getCellFormat() {
      // Throws ClassCastException when the dialog's format is not a CellFormat, and returns null
      // when no format has been set.
      return (CellFormat)((SheetDialog)super.dialog).getFormat();
   }
}
