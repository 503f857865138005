package com.f1j.swing.ss;

import com.f1j.mvc.Edit;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

import java.util.Vector;

/**
 * Edits the conditional formats of the selected cells, up to three conditions. The pages show the
 * selected condition; Apply writes all conditions back.
 */
public class FormatConditionalDlg extends SheetDialog {

   /**
    * Static, so the last chosen page is reopened in every later instance.
    */
   static int selectedPage = 0;

   private Vector conditions = new Vector();
   /**
    * -1 means no condition is selected; getCondition then gives the blank one.
    */
   private int selected = -1;
   /** Shown on the pages while there is no condition. */
   private ConditionalFormat blank;

   public FormatConditionalDlg(JBook book) throws F1Exception {
      super(book, true, 389);
      ConditionalFormat[] formats = book.getConditionalFormats();
      for (int i = 0; formats != null && i < formats.length; i++) {
         conditions.addElement(formats[i]);
      }
      blank = new ConditionalFormat(book.getSSView().getSheet());
      // No store, since the pages hold no edits yet, and no reload, since no page has been added.
      selectCondition(conditions.size() > 0 ? 0 : -1, false, false);
      addPage(new ConditionalFormatPage(this));
      addPage(new BorderPage(this));
      addPage(new PatternPage(this));
   }

   int getCount() {
      return conditions.size();
   }

   int getSelectedIndex() {
      return selected;
   }

   /** The selected condition, or null when there is none. */
   ConditionalFormat getCondition() {
      // Index -1 yields the blank condition, never null.
      return selected < 0 ? blank : (ConditionalFormat) conditions.elementAt(selected);
   }

   /**
    * Selects a condition; store keeps the pages' changes in the condition shown so far, reload
    * shows the new one on the pages.
    */
   void selectCondition(int index, boolean store, boolean reload) {
      // If the shown condition's edits cannot be stored, the selection stays where it was.
      if (store && !storeCondition()) {
         return;
      }
      selected = index;
      setFormat(getCondition().getCellFormat());
      if (reload) {
         resetPages();
      }
   }

   /** Adds a condition after the others and selects it. */
   void addCondition() {
      // At most three conditions. The shown one is stored first, so its edits survive the reload.
      if (conditions.size() < 3 && storeCondition()) {
         conditions.addElement(new ConditionalFormat(book.getSSView().getSheet()));
         selectCondition(conditions.size() - 1, false, true);
      }
   }

   /** Removes the selected condition and selects the one before it. */
   void removeCondition() {
      if (selected >= 0) {
         // The removed condition's page edits are dropped, not stored.
         conditions.removeElementAt(selected);
         selected = -1;
         // The first remaining condition is selected, or none once the list is empty.
         selectCondition(conditions.size() > 0 ? 0 : -1, false, true);
      }
   }

   /** Writes the pages' changes and their style into the condition shown so far. */
   private boolean storeCondition() {
      if (!applyChangedPages()) {
         return false;
      }
      try {
         getCondition().setCellFormat((CellFormat) getFormat());
      } catch (F1Exception e) {
         showError(e);
         return false;
      }
      return true;
   }

   protected Edit buildModel() throws F1Exception {
      return null;
   }

   /** Writes the conditions to the selected cells. */
   protected void onApplied() {
      // The array holds the same condition objects, so writing the shown condition's format after
      // the copy still reaches it. With no condition the format goes to blank, which is not in the
      // array.
      ConditionalFormat[] formats = new ConditionalFormat[conditions.size()];
      conditions.copyInto(formats);
      try {
         getCondition().setCellFormat((CellFormat) getFormat());
         bookModel.setConditionalFormats(formats);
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
