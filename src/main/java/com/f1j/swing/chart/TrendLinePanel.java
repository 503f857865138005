/*
 * Edits the trend line of the selected series. createControls fetches the widgets by resource id,
 * and loadValues copies the series format into them. updateControls enables or disables rows to
 * match the chosen trend line type, and storeValues writes the enabled fields back. Every action
 * event runs updateControls before the base handling, so the enabled state follows the combo and
 * check boxes as the user edits. Fields that are disabled at store time are not written, so their
 * old values stay in the series format.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.LabeledLinePanel;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * TrendLinePanel supports editing the properties of a trendline for the selected chart series.
 */

class TrendLinePanel extends PropertyPanel {

    private LabeledLinePanel interceptRow;
    private LabeledLinePanel forecastRow;

    private JTextField periodField;
    private JTextField orderField;
    private JTextField forecastForwardField;
    private JTextField forecastBackwardField;
    private JTextField trendTextField;
    private JTextField interceptField;
    private JCheckBox  showEquationCheck;
    private JCheckBox  showRSquaredCheck;
    private JCheckBox  automaticTextCheck;
    private JCheckBox  automaticInterceptCheck;

    private JComboBox typeCombo;
    private LabelControl  periodRow;
    private LabelControl orderRow;


    TrendLinePanel(ChartDialogBase dialog) {
        super(dialog, 124);
    }
    
    public void actionPerformed(ActionEvent e) {
        
        updateControls();
        super.actionPerformed(e);
    }



    protected void createControls() {
        super.createControls();

	typeCombo = getComboBox(202);

	orderField = getTextField(205);
	periodField = getTextField(207);
	forecastForwardField = getTextField(212);
	forecastBackwardField = getTextField(214);
	trendTextField  = getTextField(218);
	interceptField  = getTextField(221);
      
	periodRow = getLabelControl(206);
	orderRow = getLabelControl(204);
	interceptRow = getLabeledLine(219);
	forecastRow = getLabeledLine(210);
       
	showEquationCheck = getCheckBox(208); 
	showRSquaredCheck = getCheckBox(209);
	automaticTextCheck = getCheckBox(217);
	automaticInterceptCheck= 
            getCheckBox(220);
    }

    /**
     * Combo index 0 maps to type -1, meaning no trend line. For example, index 5 gives type 4,
     * which enables only the period row, disables the order and intercept rows, and disables the
     * forecast row.
     */
    protected void updateControls() {

       try {

	    // retrieve the trendline type
	    // Note: add one to trendline code to convert to Combo index
	    short trendLineType = (short)(typeCombo.getSelectedIndex() - 1);

	    boolean none = (trendLineType == -1);
	    boolean linearRegression =
		trendLineType == 0;
	    boolean movingAverage =
		(trendLineType == 4);

	    ComponentBase.enableLabeledField(periodRow, periodField,
		movingAverage);
	    ComponentBase.enableLabeledField(orderRow, orderField, linearRegression);
	    ComponentBase.enableRow(interceptRow, none || (linearRegression) 
		|| (trendLineType == 1));
	    // The intercept field is editable only while its row is enabled and the automatic
	    // intercept box is clear.
	    if (interceptRow.isEnabled()) {
		interceptField.setEnabled(
		    !automaticInterceptCheck.isSelected());
	    }
	    ComponentBase.enableRow(forecastRow, !movingAverage);
	    // The equation and R-squared boxes are always hidden, though loadValues and storeValues
	    // still copy their checked state.
	    showEquationCheck.setVisible(false);
	    showRSquaredCheck.setVisible(false);
	    trendTextField.setEnabled(!automaticTextCheck.isSelected());
        } 
        catch (Throwable ex) {
        }
    }


    /**
     * The trend line type is held one below its combo index, so it gets one added here. Numbers
     * are shown in Java's default integer and double text forms, for example 2.0 for an intercept
     * of two.
     */
    protected void loadValues() throws Throwable {

	periodField.setText(Integer.toString(seriesFormat.
	    getTrendLinePeriod()));
	orderField.setText(Integer.toString(seriesFormat.
	    getTrendLineOrder()));
	forecastForwardField.setText(Double.toString(seriesFormat.
	    getTrendLineForecastForward()));
	forecastBackwardField.setText(Double.toString(seriesFormat.
	    getTrendLineForecastBackward()));
	interceptField.setText(Double.toString(seriesFormat.
	    getTrendLineIntercept()));

	trendTextField.setText(seriesFormat.getTrendLineText());

	typeCombo.setSelectedIndex(seriesFormat.getTrendLineType() + 1);
	showEquationCheck.setSelected(seriesFormat.isTrendLineEquationShown());
	showRSquaredCheck.setSelected(seriesFormat.isTrendLineRSquaredShown());
	automaticTextCheck.setSelected(seriesFormat.isTrendLineAutomaticText());
	automaticInterceptCheck.setSelected(seriesFormat.isTrendLineAutomaticIntercept());
	}

    protected void storeValues() throws Throwable {

        // Each setError call names the field about to be parsed before the parse happens. So when
        // getIntValue, getDoubleValue or a setter throws F1Exception, the rethrown validation
        // exception points at that field and its message id.
        ComponentException excp = createValidationException();
        
        try {
            // Only rows or fields that are enabled are validated and stored, which follows the
            // same type rules as updateControls.
            if (interceptRow.isEnabled()) {
                excp.setError(interceptField, 34);
                seriesFormat.setTrendLineIntercept(getDoubleValue(interceptField),
                    automaticInterceptCheck.isSelected());
            }
            if (periodField.isEnabled()) {
                excp.setError(periodField, 62);
                seriesFormat.setTrendLinePeriod(getIntValue(periodField));
            }
            if (orderField.isEnabled()) {
                excp.setError(orderField, 63);
                seriesFormat.setTrendLineOrder(getIntValue(orderField));
            }
            if (forecastRow.isEnabled()) {
                excp.setError(forecastForwardField, 64);
                seriesFormat.setTrendLineForecastForward(getDoubleValue(forecastForwardField));
                excp.setError(forecastBackwardField, 64);
                seriesFormat.setTrendLineForecastBackward(getDoubleValue(forecastBackwardField));
            }
        }
        catch (F1Exception ex) {
            throw excp;
        }

	// The type, check boxes and text are written only after every enabled numeric field has
	// passed. A parse error therefore leaves them unchanged in the series format.
	seriesFormat.setTrendLineType((short)(typeCombo.getSelectedIndex() - 1));
	seriesFormat.setTrendLineEquationShown(showEquationCheck.isSelected());
	seriesFormat.setTrendLineRSquaredShown(showRSquaredCheck.isSelected());
	seriesFormat.setTrendLineText(trendTextField.getText(), 
		automaticTextCheck.isSelected());

    }


}
