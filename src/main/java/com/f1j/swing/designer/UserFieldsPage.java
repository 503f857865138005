package com.f1j.swing.designer;

import javax.swing.JTextField;

/**
 * Settings page of the user's own paths: the program that shows help documents and the location
 * of the help documents. The page, its title, the fields and their labels come from the page's
 * resource description.
 */
class UserFieldsPage extends DesignerDialogBase {

   public static final long serialVersionUID = 1L;

   private JTextField browserField;
   private JTextField helpPathField;

   UserFieldsPage(DesignerBaseDialog designer) {
      super(designer, 263);
   }

   protected void createControls() {
      super.createControls();
      // The ids refer to text fields in the page's resource description.
      browserField = getTextField(317);
      helpPathField = getTextField(319);
   }

   protected void loadSettings() {
      AppSettings as = Designer.getSettings();
      browserField.setText(as.getBrowser());
      helpPathField.setText(as.getHelpFilePath());
   }

   protected void saveSettings() throws Throwable {
      AppSettings as = Designer.getSettings();
      // Trimmed on save but shown untrimmed on load.
      as.setBrowser(browserField.getText().trim());
      as.setHelpFilePath(helpPathField.getText().trim());
   }
}
