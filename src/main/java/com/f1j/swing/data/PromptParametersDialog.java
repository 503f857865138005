package com.f1j.swing.data;

import com.f1j.spreadsheet.BookModel;
import com.f1j.swing.JBook;
import com.f1j.swing.ss.Dialog;
import com.calnodor.util.ControlInfo;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Defines the prompt query parameter dialog box.
 *
 * @see Dialog
 */
public class PromptParametersDialog extends Dialog {

    /**
     * Initializes a new instance of the prompt dialog box.
     *
     * @param parent The parent book.
     */
    public PromptParametersDialog(JBook parent) {
        super(parent, true, 760);
    }

    /** Populates the controls. */
    protected void initControls() {
        super.initControls();

        // The parameter panel is not made here; createCustomControl builds it for control 647.
        m_promptCheckBox = getCheckBox(648);
    }

    /** Creates a custom control for the dialog box. */
    public JComponent createCustomControl(ControlInfo control) {
        switch (control.id) {
            case 647:
                m_parameterPanel = new ParameterPanel(this, getBook5(),
                                             false, false);
                return m_parameterPanel;

            default:
                return super.createCustomControl(control);
        }
    }

    /** Updates the user interface to match the book model. */
    protected void loadFromModel() {
        try {
            BookModel book = getBookModel();
            m_promptCheckBox.setSelected(book.getPromptForReportParameters());
            // Errors are shown to the user, not thrown.
            m_parameterPanel.loadParameters();
        } catch (Throwable t) {
            showError(t);
        }
    }

    /** Updates the book model to match the user interface. */
    protected void applyChanges() throws Throwable {
        BookModel book = getBookModel();

        // The book setting is changed only when the check box is shown and enabled; otherwise it
        // is left as it was.
        if ((m_promptCheckBox != null) && m_promptCheckBox.isVisible()
          && m_promptCheckBox.isEnabled())
            book.setPromptForReportParameters(m_promptCheckBox.isSelected());

        // Parameters are applied whether or not the check box was.
        m_parameterPanel.applyParameters(book);
    }
    
    /**
     * Blocks the OK button while required parameters are missing.
     *
     * @param e The action event.
     */
    public void actionPerformed(ActionEvent e) {
        // The cast reaches okButton in com.f1j.swing.Dialog. Returning early skips
        // super.actionPerformed, so OK does nothing while required parameters are missing.
        if (e.getSource() == ((com.f1j.swing.Dialog) this).okButton) {
            if (!m_parameterPanel.validateRequired()) {
                return;
            }
        }
        super.actionPerformed(e);
    }

    /** The check box the user can use to choose whether to prompt. */
    private JCheckBox m_promptCheckBox;

    /** The parameter panel. */
    private ParameterPanel m_parameterPanel;
}
