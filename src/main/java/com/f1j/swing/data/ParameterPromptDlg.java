package com.f1j.swing.data;

import com.f1j.swing.JBook;

/**
 * Asks for the report parameter values before a report is run.
 */
public class ParameterPromptDlg extends PromptParametersDialog {
    /**
     * Only passes the book on; PromptParametersDialog does the work.
     */
    public ParameterPromptDlg(JBook book) {
        super(book);
    }
}
