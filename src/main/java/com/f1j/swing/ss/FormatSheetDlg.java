package com.f1j.swing.ss;

import com.f1j.mvc.Edit;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

/**
 * Formats the active sheet: its name, view, view flags, colors and view options.
 */
public class FormatSheetDlg extends SheetDialog {

   /**
    * Static, so the last chosen page is reopened in every later instance.
    */
   static int selectedPage = 0;

   public FormatSheetDlg(JBook book) throws F1Exception {
      super(book, true, 382);
      // selectedPage indexes this order, so reordering the pages changes which one reopens.
      addPage(new SheetNameTab(this));
      addPage(new SheetViewTab(this));
      addPage(new ViewFlagsTab(this));
      addPage(new ColorsTab(this));
      addPage(new ViewOptionsTab(this));
   }

   protected Edit buildModel() throws F1Exception {
      return null;
   }

   protected int getInitialPage() {
      return selectedPage;
   }

   /**
    * Kept across instances, so the next dialog opens on this page.
    */
   protected void storePage(int index) {
      selectedPage = index;
   }
}
