/*
 * Small dialog, opened from a label text page, that takes a name and a value text and stores them
 * in the chart model as a named range reference. It then selects the last category in the page and
 * updates the page's buttons.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.F1Exception;

import javax.swing.JComponent;
import javax.swing.JTextField;

class LabelTextDialog extends ChartDialog {

    private TextControl valueSelector;
    private JTextField nameField;
    private LabelTextPage parentPage;

    public LabelTextDialog(LabelTextPage parentPage) throws F1Exception {
        
        super(((WizardPage)parentPage).chart, true, 126);
        this.parentPage = parentPage;
    }
    
    protected void createControls() {
        
        super.createControls();
        nameField = getTextField(218);
        valueSelector = getTextControl(235);
    }
    
    protected JComponent getInitialFocus() {
        
        return nameField;
    }
    
    protected void applyValues() throws Throwable {
        
        try {
            ((WizardPage)parentPage).chartModel.setNamedRangeRef(nameField.getText(), valueSelector.getText());
            parentPage.selectItem(((WizardPage)parentPage).chartModel.getCategoryCount() - 1);
            parentPage.updateButtons();
        }
        catch (Throwable ex) {
            
            // Any failure, including one in the page updates, is reported against the name field
            // with message id 127.
            throw new ComponentException(nameField, 127);
        }
    }
}
