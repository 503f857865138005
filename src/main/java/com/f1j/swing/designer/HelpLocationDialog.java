package com.f1j.swing.designer;

/**
 * Asks for the program that shows the help documents, and keeps it in the settings.
 */
class HelpLocationDialog extends HelpFileDialog {

    public static final long serialVersionUID = 1L;

    HelpLocationDialog(Designer designer) {
        // Starts from the stored help application rather than the help document.
        super(designer, Designer.getSettings().getHelpApplication());
    }

    /**
     * Writes the help application setting; onOk passes the trimmed text.
     */
    protected void store(String path) {
        Designer.getSettings().setHelpApplication(path);
    }
}
