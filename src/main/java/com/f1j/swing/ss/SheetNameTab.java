/*
 * Edits the current sheet's name and the book's evaluation-mode setting held by lotusBox: load
 * reads both from the book model, and store writes the name first, then the setting.
 */
package com.f1j.swing.ss;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

class SheetNameTab extends FormatTab {

   private JTextField     nameField;
   private JCheckBox      lotusBox;

   SheetNameTab(SheetDialog dlg) {
      super(dlg, 624);
   }

   protected void initControls() {
      super.initControls();
      nameField  = getTextField(218);
      lotusBox   = getCheckBox(513);
   }

   // Overrides ---------------------------------------------------------------

   protected JComponent getFocusComponent() {
      return nameField;
   }

   protected void load()
      throws Throwable
   {
      nameField.setText( bookModel.getSheetName(bookModel.getSheet()) );
      lotusBox.setSelected( bookModel.isLotusEvaluation() );
   }

   protected void store()
      throws Throwable
   {
      // If renaming throws, the evaluation-mode setting is not written.
      bookModel.setSheetName(bookModel.getSheet(), nameField.getText());
      bookModel.setLotusEvaluation( lotusBox.isSelected() );
   }
}
