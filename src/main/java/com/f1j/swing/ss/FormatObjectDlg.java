package com.f1j.swing.ss;

import com.f1j.mvc.Edit;
import com.f1j.spreadsheet.GRObject;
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

   public FormatObjectDlg(JBook book) throws F1Exception {
      super(book, true, 384);
      GRObject object = book.getSelectedObject(0);
      addPage(new PatternTab(this));
      addPage(new ObjectNamePage(this, object));
   }

   protected Edit buildModel() throws F1Exception {
      return null;
   }

   protected int getInitialPage() {
      return selectedPage;
   }

   protected void storePage(int index) {
      selectedPage = index;
   }
}
