package com.f1j.swing.ss;

import com.f1j.mvc.Edit;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.ObjectFormatSpec;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

/**
 * Formats the selected drawing object: its line and fill pattern and its name.
 */
public class FormatObjectDlg extends SheetDialog {

   /**
    * Static, so the last chosen page is reopened in every later instance.
    */
   static int selectedPage = 0;

   private GRObject object;

   public FormatObjectDlg(JBook book) throws F1Exception {
      super(book, true, 384);
      // Only the first selected object is formatted.
      object = book.getSelectedObject(0);
      // the pages edit the object's own format, which Apply writes back
      setFormat(object.getObjectFormat());
      addPage(new PatternTab(this));
      addPage(new ObjectNamePage(this, object));
   }

   protected Edit buildModel() throws F1Exception {
      // No edit model; onApplied writes the format directly.
      return null;
   }

   protected void onApplied() {
      try {
         // This is the object taken when the dialog opened; a later change of selection does not
         // move it.
         object.setObjectFormat((ObjectFormatSpec) getFormat());
      } catch (F1Exception e) {
         showError(e);
      }
   }

   protected int getInitialPage() {
      return selectedPage;
   }

   protected void storePage(int index) {
      selectedPage = index;
   }
}
