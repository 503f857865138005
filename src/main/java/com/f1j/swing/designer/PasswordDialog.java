package com.f1j.swing.designer;

import com.f1j.swing.Dialog;
import com.f1j.swing.GridBagHelper;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Sets the passwords of the active workbook: the one to open it, the one to save changes to it,
 * and the kind of encryption. The caller sets the fields before showing the dialog and reads them
 * afterwards; they change only when the user presses OK. An empty password field means none.
 */
class PasswordDialog extends Dialog {

    public static final long serialVersionUID = 1L;

    String openPassword;
    String savePassword;
    short encryption;

    private JPasswordField openField = new JPasswordField(20);
    private JPasswordField saveField = new JPasswordField(20);
    private JComboBox encryptionBox = new JComboBox(new Object[] {"0", "1", "2"});

    PasswordDialog(Designer designer) {
        super(designer, null, designer.resources, designer.getString(275), true);
        Container panel = getContentPane();
        GridBagHelper h = getGridHelper();
        Insets gap = new Insets(5, 10, 0, 10);
        int fill = GridBagConstraints.HORIZONTAL;
        int west = GridBagConstraints.WEST;
        h.addToLayout(this, panel, new JLabel(designer.getString(278)), 0, 0, 1, 1, 0, 0, 0, 0, gap, fill, west);
        h.addToLayout(this, panel, openField, 0, 1, 1, 1, 1, 0, 0, 0, gap, fill, west);
        h.addToLayout(this, panel, new JLabel(designer.getString(279)), 0, 2, 1, 1, 0, 0, 0, 0, gap, fill, west);
        h.addToLayout(this, panel, saveField, 0, 3, 1, 1, 1, 0, 0, 0, gap, fill, west);
        h.addToLayout(this, panel, encryptionBox, 0, 4, 1, 1, 0, 0, 0, 0, new Insets(5, 10, 10, 10), GridBagConstraints.NONE, west);
        h.addToLayout(this, panel, okButton, 1, 0, 1, 1, 0, 0, 0, 0, gap, fill, GridBagConstraints.NORTH);
        h.addToLayout(this, panel, cancelButton, 1, 1, 1, 1, 0, 0, 0, 0, gap, fill, GridBagConstraints.NORTH);
    }

    /** Shows the fields' current values. */
    public void show() {
        openField.setText(openPassword == null ? "" : openPassword);
        saveField.setText(savePassword == null ? "" : savePassword);
        encryptionBox.setSelectedIndex(Math.max(0, Math.min(2, encryption)));
        super.show();
    }

    /**
     * Takes the entered values; an unchanged password keeps its String, so the caller can tell
     * by reference whether it changed.
     */
    public boolean onOk() {
        String open = new String(openField.getPassword());
        String save = new String(saveField.getPassword());
        if (!open.equals(openPassword == null ? "" : openPassword)) {
            openPassword = open.length() == 0 ? null : open;
        }
        if (!save.equals(savePassword == null ? "" : savePassword)) {
            savePassword = save.length() == 0 ? null : save;
        }
        encryption = (short) encryptionBox.getSelectedIndex();
        return true;
    }
}
