package com.f1j.swing.designer;

import java.awt.GridLayout;

import javax.swing.JCheckBox;

/**
 * Settings page of on/off options: text files read and written as UTF-8, UTF-16 text in big-endian
 * order, and workbook windows opened maximized.
 */
class ToggleOptionsPage extends DesignerDialogBase {

   public static final long serialVersionUID = 1L;

   private JCheckBox utf8Box = new JCheckBox("UTF-8");
   private JCheckBox bigEndianBox = new JCheckBox("UTF-16 (big-endian)");
   private JCheckBox maximizedBox = new JCheckBox("Maximized");

   ToggleOptionsPage(DesignerBaseDialog designer) {
      super(designer);
      setLayout(new GridLayout(0, 1));
      add(utf8Box);
      add(bigEndianBox);
      add(maximizedBox);
      utf8Box.addActionListener(this);
      bigEndianBox.addActionListener(this);
      maximizedBox.addActionListener(this);
      setTitle("Options");
   }

   protected void loadSettings() {
      AppSettings as = Designer.getSettings();
      utf8Box.setSelected(as.isUtf8());
      bigEndianBox.setSelected(as.isBigEndian());
      maximizedBox.setSelected(as.isChildMax());
   }

   protected void saveSettings() throws Throwable {
      AppSettings as = Designer.getSettings();
      as.setUtf8(utf8Box.isSelected());
      as.setBigEndian(bigEndianBox.isSelected());
      as.setChildMax(maximizedBox.isSelected());
   }
}
