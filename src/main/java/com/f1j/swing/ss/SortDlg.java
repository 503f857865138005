/*
 * A modal sort dialog that offers up to 256 columns or 2000 rows of the first selection as sort
 * keys. For each key it stores a signed entry in sortOrder: the magnitude is the selected index in
 * the column list, and the sign gives the direction. Radio and combo events keep that array in
 * step with the controls. Switching between rows and columns rebuilds both lists. applySort passes
 * the leading nonzero entries to the book's sort inside an edit.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.SheetEdit;
import com.f1j.spreadsheet.VersionInfo;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

public class SortDlg extends Dialog {
   private JRadioButton byColumnsRadio;
   private JRadioButton byRowsRadio;
   private JRadioButton ascendingRadio;
   private JRadioButton descendingRadio;
   private JComboBox keyCombo;
   private JComboBox columnCombo;
   private boolean sortByColumns = true;
   /**
    * One entry per key. 0 means no column is chosen, a positive value is ascending and a negative
    * one descending, and the absolute value is the columnCombo index; for example -3 sorts
    * descending on item 3.
    */
   private int[] sortOrder;
   private FormatBuffer textBuffer;

   public SortDlg(JBook book) throws F1Exception {
      super(book, true, 595);
      this.initDialog();
      this.textBuffer = new FormatBuffer();
   }

   public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      // Events from anything other than a radio button or combo box go to the base dialog.
      if(!(source instanceof JRadioButton) && !(source instanceof JComboBox)) {
         super.actionPerformed(event);
      } else if(source != this.byColumnsRadio && source != this.byRowsRadio) {
         // sortOrder is null until fillKeyLists succeeds, and fillKeyLists sets it to null first,
         // so events fired while the lists are rebuilt are ignored.
         if(this.sortOrder != null) {
            int keyIndex = this.keyCombo.getSelectedIndex();
            int order = this.sortOrder[keyIndex];
            if(source == this.ascendingRadio) {
               // Only the sign changes: an entry of -3 becomes 3 when ascending is picked, and an
               // entry of 0 stays 0 in either direction.
               this.sortOrder[keyIndex] = Math.abs(order);
            } else if(source == this.descendingRadio) {
               this.sortOrder[keyIndex] = -Math.abs(order);
            } else if(source == this.keyCombo) {
               // Choosing a key shows its stored state: an entry of -2 selects descending and item
               // 2 of the column list.
               if(order < 0) {
                  this.descendingRadio.setSelected(true);
               } else {
                  this.ascendingRadio.setSelected(true);
               }

               this.columnCombo.setSelectedIndex(Math.abs(order));
            } else if(source == this.columnCombo) {
               order = this.columnCombo.getSelectedIndex();
               // Picking index 0, the leading inserted item, stores 0, and that entry then ends
               // the key list in applySort.
               this.sortOrder[keyIndex] = this.ascendingRadio.isSelected()?order:-order;
            }
         }

      } else {
         // The lists are rebuilt between beginUpdate and endUpdate, and the rebuild resets every
         // key.
         this.sortByColumns = source == this.byColumnsRadio;
         this.beginUpdate();

         try {
            this.fillKeyLists();
         } finally {
            this.endUpdate();
         }

      }
   }

   protected void createControls() {
      super.createControls();
      this.byColumnsRadio = this.getRadioButton(348);
      this.byRowsRadio = this.getRadioButton(349);
      this.ascendingRadio = this.getRadioButton(435);
      this.descendingRadio = this.getRadioButton(436);
      this.keyCombo = this.getComboBox(431);
      this.columnCombo = this.getComboBox(433);
      // By columns is the initial mode, matching the default of sortByColumns.
      this.byColumnsRadio.setSelected(true);
   }

   protected void fillKeyLists() {
      try {
         this.sortOrder = null;
         RangeRef selection = super.bookModel.getSelection(0);
         int firstCol = selection.getCol1();
         int labelId = 0;
         int count = 0;
         int size;
         if(this.sortByColumns) {
            // The count is inclusive: columns 2 to 5 give 4 keys, and the result is then capped at
            // 256.
            size = selection.getCol2() - selection.getCol1() + 1;
            labelId = 598;
            count = Math.min(size, 256);
         } else {
            size = selection.getRow2() - selection.getRow1() + 1;
            labelId = 597;
            count = Math.min(size, 2000);
         }

         if(this.keyCombo.getItemCount() > 0) {
            this.keyCombo.removeAllItems();
         }

         if(this.columnCombo.getItemCount() > 0) {
            this.columnCombo.removeAllItems();
         }

         Object[] keyItems = new Object[count];
         Object[] columnItems = new Object[count];

         for(int index = 0; index < count; ++index) {
            String text = Integer.toString(index + 1);
            keyItems[index] = super.resources.formatString(596, text);
            if(this.sortByColumns) {
               // Uses the column's header text. When it is null, a generated column name is built
               // instead, in the shared textBuffer, which is cleared first so an earlier name does
               // not remain.
               text = super.bookModel.getColText(firstCol + index);
               if(text == null) {
                  this.textBuffer.clear();
                  VersionInfo.formatColumnName(firstCol + index, this.textBuffer);
                  text = this.textBuffer.toString();
               }
            } else {
               text = Integer.toString(index + 1);
            }

            columnItems[index] = super.resources.formatString(labelId, text);
         }

         this.keyCombo.setModel(new DefaultComboBoxModel(keyItems));
         this.columnCombo.setModel(new DefaultComboBoxModel(columnItems));
         // Inserting at index 0 shifts the named items to indexes 1 to count, so index k means the
         // k-th column or row of the selection.
         this.columnCombo.insertItemAt(this.getString(599), 0);
         this.ascendingRadio.setSelected(true);
         this.sortOrder = new int[count];
         // Every key starts at 0 except the first, which is 1: ascending on the first column or
         // row.
         this.sortOrder[0] = 1;
      } catch (F1Exception e) {
         ;
      }

   }

   /** The base dialog fills the controls through loadValues and applies through applyValues. */
   protected void loadValues() {
      this.fillKeyLists();
   }

   protected void applyValues() throws Throwable {
      this.applySort();
   }

   protected void applySort() throws Throwable {
      int keyCount;
      // count the leading keys that have a column chosen
      for(keyCount = 0; keyCount < this.sortOrder.length && this.sortOrder[keyCount] != 0; ++keyCount) {
         ;
      }

      if(keyCount > 0) {
         int[] keys = new int[keyCount];
         System.arraycopy(this.sortOrder, 0, keys, 0, keyCount);
         RangeRef selection = super.bookModel.getSelection(0);
         SheetEdit edit = this.beginEdit(301989900);
         // Orientation is read from the radio button, which actionPerformed keeps in step with
         // sortByColumns.
         super.bookModel.sort(selection.getRow1(), selection.getCol1(), selection.getRow2(), selection.getCol2(), this.byColumnsRadio.isSelected(), keys);
         this.endEdit(edit);
      } else {
         // When the first entry is 0 there are no keys, so no edit is made and a message is shown
         // instead.
         this.showMessage(getString(600));
      }

   }
}
