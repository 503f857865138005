package com.f1j.swing.ss;

import com.f1j.swing.GridBagHelper;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;

/**
 * Turns the protection of the active sheet on or off, with an optional password. Its few
 * controls are laid out here rather than read from a dialog description.
 */
public class ProtectSheetDlg extends Dialog {

   public static final long serialVersionUID = 1L;

   private JCheckBox protectBox;
   private JPasswordField passwordField;

   public ProtectSheetDlg(JBook book) {
      super(book, true, 395);
      setTitle(getString(395));
   }

   protected void initialize() {
      // The checkbox is labelled with the dialog's title.
      protectBox = new JCheckBox(getTitle());
      passwordField = new JPasswordField(16);
      Container panel = getContentPane();
      GridBagHelper h = getGridHelper();
      h.addToLayout(this, panel, protectBox, 0, 0, 1, 1, 0, 0, 0, 0,
            new Insets(10, 10, 5, 10), GridBagConstraints.NONE, GridBagConstraints.WEST);
      h.addToLayout(this, panel, passwordField, 0, 1, 1, 1, 1, 0, 0, 0,
            new Insets(0, 10, 10, 10), GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      h.addToLayout(this, panel, okButton, 1, 0, 1, 1, 0, 0, 0, 0,
            new Insets(10, 0, 5, 10), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
      h.addToLayout(this, panel, cancelButton, 1, 1, 1, 1, 0, 0, 0, 0,
            new Insets(0, 0, 10, 10), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
   }

   protected void loadValues() throws F1Exception {
      int sheet = book.getSheet();
      protectBox.setSelected(book.isEnableProtection(sheet));
      // Editable when the sheet is unprotected, to set a password, or protected with one, to give
      // it back; a sheet protected without a password needs none.
      passwordField.setEnabled(!book.isEnableProtection(sheet) || book.isPasswordProtected(sheet));
   }

   /** Writes the protection of the active sheet. */
   protected void applyValues() throws F1Exception {
      // The password arrives as a char array; an empty one becomes null below.
      String password = new String(passwordField.getPassword());
      // An unchanged state is left alone, so the password of a protected sheet stays.
      if (protectBox.isSelected() != book.isEnableProtection(book.getSheet())) {
         // An empty password protects, or unprotects, without one. When the box is unchanged, a
         // typed password is ignored.
         book.setEnableProtection(book.getSheet(), protectBox.isSelected(), password.length() == 0 ? null : password);
      }
   }
}
