package com.f1j.swing.designer;

import javax.swing.JCheckBox;

/**
 * Settings page of on/off options: text files read and written as UTF-8, UTF-16 text in big-endian
 * order, and workbook windows opened maximized. The page, its title and its check boxes come from
 * the page's resource description.
 */
class ToggleOptionsPage extends DesignerDialogBase {

   public static final long serialVersionUID = 1L;

   private JCheckBox utf8Box;
   private JCheckBox bigEndianBox;
   private JCheckBox maximizedBox;

   ToggleOptionsPage(DesignerBaseDialog designer) {
      super(designer, 257);
   }

   protected void createControls() {
      super.createControls();
      // The ids refer to check boxes in the page's resource description.
      utf8Box = getCheckBox(312);
      bigEndianBox = getCheckBox(313);
      maximizedBox = getCheckBox(314);
   }

   protected void loadSettings() {
      // Settings are read from the shared Designer settings on every load, not cached.
      AppSettings as = Designer.getSettings();
      utf8Box.setSelected(as.isUtf8());
      bigEndianBox.setSelected(as.isBigEndian());
      maximizedBox.setSelected(as.isChildMax());
   }

   protected void saveSettings() throws Throwable {
      AppSettings as = Designer.getSettings();
      // Written straight to the shared settings object that every page uses.
      as.setUtf8(utf8Box.isSelected());
      as.setBigEndian(bigEndianBox.isSelected());
      as.setChildMax(maximizedBox.isSelected());
   }
}
