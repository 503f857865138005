package com.f1j.swing.designer;

import com.f1j.swing.tools.PasswordTextField;
import com.calnodor.util.ControlInfo;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Sets the passwords of the active workbook: the one to open it, the one to save changes to it,
 * and the kind of encryption. The caller sets the fields before showing the dialog and reads them
 * afterwards; they change only when the user presses OK. An empty password field means none.
 * The dialog, its title, labels and encryption choices come from its resource description; the
 * description asks for the two password boxes as custom controls.
 */
class PasswordDialog extends DesignerDialog {

    public static final long serialVersionUID = 1L;

    String openPassword;
    String savePassword;
    short encryption;

    private PasswordTextField openField;
    private PasswordTextField saveField;
    private JComboBox encryptionBox;

    PasswordDialog(Designer designer) {
        super(designer, true, 277);
    }

    /** The password boxes, made for the description's custom controls. */
    public JComponent createCustomControl(ControlInfo ci) {
        // Ids 321 and 323 are the description's two custom controls; other ids go to the
        // superclass.
        switch (ci.controlId) {
        case 321:
            openField = new PasswordTextField(20);
            return openField;
        case 323:
            saveField = new PasswordTextField(20);
            return saveField;
        default:
            return super.createCustomControl(ci);
        }
    }

    protected void createControls() {
        super.createControls();
        encryptionBox = getComboBox(325);
    }

    /** Shows the fields' current values. */
    protected void loadValues() throws Throwable {
        // A null password shows as an empty field.
        openField.setText(openPassword == null ? "" : openPassword);
        saveField.setText(savePassword == null ? "" : savePassword);
        // Clamped to the list's range: 5 with three choices gives 2, and a negative value gives 0.
        // With no choices it gives -1, which clears the selection.
        encryptionBox.setSelectedIndex(Math.min(encryptionBox.getItemCount() - 1, Math.max(0, encryption)));
    }

    /**
     * Takes the entered values; an unchanged password keeps its String, so the caller can tell
     * by reference whether it changed.
     */
    protected void applyValues() throws Throwable {
        String open = new String(openField.getPassword());
        String save = new String(saveField.getPassword());
        // null compares as empty, so an untouched field keeps the same String reference.
        if (!open.equals(openPassword == null ? "" : openPassword)) {
            // An emptied field stores null, meaning no password.
            openPassword = open.length() == 0 ? null : open;
        }
        if (!save.equals(savePassword == null ? "" : savePassword)) {
            savePassword = save.length() == 0 ? null : save;
        }
        // Stores -1 when nothing is selected.
        encryption = (short) encryptionBox.getSelectedIndex();
    }
}
