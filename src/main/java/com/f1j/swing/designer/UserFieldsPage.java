package com.f1j.swing.designer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Settings page of the user's own paths: the program that shows help documents and the location
 * of the help documents.
 */
class UserFieldsPage extends DesignerDialogBase {

   public static final long serialVersionUID = 1L;

   private JTextField browserField = new JTextField(30);
   private JTextField helpPathField = new JTextField(30);

   UserFieldsPage(DesignerBaseDialog designer) {
      super(designer);
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(4, 4, 4, 4);
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridy = 0;
      add(new JLabel("Help viewer:"), c);
      c.weightx = 1;
      add(browserField, c);
      c.gridy = 1;
      c.weightx = 0;
      add(new JLabel("Help files:"), c);
      c.weightx = 1;
      add(helpPathField, c);
      browserField.getDocument().addDocumentListener(this);
      helpPathField.getDocument().addDocumentListener(this);
      setTitle("User");
   }

   protected void loadSettings() {
      AppSettings as = Designer.getSettings();
      browserField.setText(as.getBrowser());
      helpPathField.setText(as.getHelpFilePath());
   }

   protected void saveSettings() throws Throwable {
      AppSettings as = Designer.getSettings();
      as.setBrowser(browserField.getText().trim());
      as.setHelpFilePath(helpPathField.getText().trim());
   }
}
