package com.f1j.swing.chart.wizard;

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
    
    protected void createComponents() {
        
        super.createComponents();
        nameField = findTextField(218);
        valueSelector = findTextControl(235);
    }
    
    protected JComponent getInitialFocus() {
        
        return nameField;
    }
    
    protected void applyValue() throws Throwable {
        
        try {
            ((WizardPage)parentPage).chartModel.setNamedRangeRef(nameField.getText(), valueSelector.getValue());
            parentPage.selectRow(((WizardPage)parentPage).chartModel.getCategoryCount() - 1);
            parentPage.updateControls();
        }
        catch (Throwable ex) {
            
            showFieldError(nameField, 127);
        }
    }
}
