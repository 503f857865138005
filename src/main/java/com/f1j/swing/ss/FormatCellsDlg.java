package com.f1j.swing.ss;

import com.f1j.mvc.Edit;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

/**
 * Formats the selected cells: number format, alignment, borders, pattern, protection and
 * validation pages edit one CellFormat of the selection, which Apply writes back.
 */
public class FormatCellsDlg extends SheetDialog {

   /**
    * Static, so the last chosen page is reopened in every later instance.
    */
   static int selectedPage = 0;

   public FormatCellsDlg(JBook book) throws F1Exception {
      super(book, true, 368);
      // The selection's format is set first; every page added below edits this one object.
      setFormat(book.getCellFormat());
      addPage(new ValueFormatTab(this));
      addPage(new AlignmentTab(this));
      addPage(new BorderPage(this));
      addPage(new PatternPage(this));
      addPage(new ProtectionPage(this));
      addPage(new ValidationPage(this));
   }

   protected Edit buildModel() throws F1Exception {
      // The format is written in one step by onApplied; no edit model is built first.
      return null;
   }

   /** Writes the edited format to the selected cells. */
   protected void onApplied() {
      try {
         // getFormat holds the CellFormat set in the constructor, so the cast holds.
         bookModel.setCellFormat((CellFormat) getFormat());
      } catch (F1Exception e) {
         showError(e);
      }
   }

   protected int getInitialPage() {
      return selectedPage;
   }

   protected void storePage(int index) {
      // The index is kept across instances, so the next dialog opens on this page.
      selectedPage = index;
   }
}
