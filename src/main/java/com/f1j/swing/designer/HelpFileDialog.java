package com.f1j.swing.designer;

import com.f1j.swing.Dialog;
import com.f1j.swing.GridBagHelper;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Asks for the location of the help documents, and keeps it in the settings. The user types the
 * path or picks it with a file chooser; isAccepted tells whether OK was pressed.
 */
class HelpFileDialog extends Dialog {

    public static final long serialVersionUID = 1L;

    private JTextField pathField;
    private JButton browseButton;

    HelpFileDialog(Designer designer) {
        // Starts from the stored help document path.
        this(designer, Designer.getSettings().getHelpDocument());
    }

    HelpFileDialog(Designer designer, String path) {
        super(designer, null, designer.resources, designer.getAppTitle(), true);
        // A null path shows as an empty field.
        pathField = new JTextField(path == null ? "" : path, 30);
        browseButton = new JButton("...");
        Container panel = getContentPane();
        GridBagHelper h = getGridHelper();
        h.addToLayout(this, panel, pathField, 0, 0, 1, 1, 1, 0, 0, 0, new Insets(10, 10, 5, 5), GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        h.addToLayout(this, panel, browseButton, 1, 0, 1, 1, 0, 0, 0, 0, new Insets(10, 0, 5, 10), GridBagConstraints.NONE, GridBagConstraints.WEST);
        h.addToLayout(this, panel, okButton, 2, 0, 1, 1, 0, 0, 0, 0, new Insets(10, 5, 5, 10), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        h.addToLayout(this, panel, cancelButton, 2, 1, 1, 1, 0, 0, 0, 0, new Insets(0, 5, 10, 10), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    }

    public boolean isAccepted() {
        return !wasCanceled();
    }

    /** Keeps the chosen path. */
    protected void store(String path) {
        Designer.getSettings().setHelpDocument(path);
    }

    public boolean onOk() {
        // Stored trimmed; an empty field is stored as an empty string, not null.
        store(pathField.getText().trim());
        return true;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == browseButton) {
            JFileChooser chooser = new JFileChooser();
            String path = pathField.getText().trim();
            // With an empty path the chooser opens at its default directory.
            if (path.length() > 0) {
                chooser.setSelectedFile(new File(path));
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The absolute path replaces the text; cancelling the chooser leaves the field
                // unchanged.
                pathField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        } else {
            // OK and Cancel go to the base dialog's handling.
            super.actionPerformed(e);
        }
    }
}
