/*
 * Edits one rule of a conditional format held by a FormatConditionalDlg, which owns the list of
 * conditions and the selected one. Three radio buttons pick condition 0, 1 or 2, and the add and
 * remove buttons change the list; after each event updateControls enables controls by the
 * condition count. load copies the selected rule into the fields, and store writes them back. A
 * rule of type 1 goes with the cell value radio and uses an operator and two entries; a rule of
 * type 2 goes with the formula radio and uses one entry.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.LabeledLinePanel;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

// *****************************************************************************
/**
 * Property tab page for conditional formatting.
 */
class ConditionalFormatPage extends FormatTab
{
	// variables ---------------------------------------------------------
	private JPanel typePanel;
	private LabeledLinePanel rangeSelector;
	private JTextField formula1Field;
	private JTextField formula2Field;
	private JTextField textFormulaField;
	private JRadioButton equalRadio;
	private JRadioButton greaterRadio;
	private JRadioButton lessRadio;
	private JRadioButton cellValueRadio;
	private JRadioButton formulaRadio;
	private JComboBox operatorBox;
	private LabelControl formulaLabel;
	private JButton addButton;
	private JButton removeButton;
	
	ConditionalFormatPage(SheetDialog dialog)
	{
		super(dialog, 621);
	}
	
	// Initializes controls
	protected void initControls()
	{
		super.initControls();
		typePanel = createPanel(487);
		rangeSelector = createLabeledLinePanel(484);
		formula1Field = createTextField(489);
		formula2Field = createTextField(491);
		textFormulaField = createTextField(390);
		equalRadio = createRadioButton(481);
		equalRadio.setSelected(true);
		greaterRadio = createRadioButton(482);
		lessRadio = createRadioButton(483);
		cellValueRadio = createRadioButton(485);
		formulaRadio = createRadioButton(486);
		operatorBox = createComboBox(488);
		addButton = createButton(272);
		removeButton = createButton(242);
		formulaLabel = createLabelControl(490);
	}
	
	/**
	 * After add or remove, the radios are resynced to the dialog's selected index; every event
	 * then refreshes the controls and is passed on to FormatTab.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if (o == equalRadio)
		{
			getDialog().selectCondition(0, true, true);
		}
		else if (o == greaterRadio)
		{
			getDialog().selectCondition(1, true, true);
		}
		else if (o == lessRadio)
		{
			getDialog().selectCondition(2, true, true);
		}
		else if (o == addButton)
		{
			getDialog().addCondition();
			selectRadio(getDialog().getSelectedIndex());
		}
		else if (o == removeButton)
		{
			getDialog().removeCondition();
			selectRadio(getDialog().getSelectedIndex());
		}
		updateControls();
		super.actionPerformed(e);
	}
	
	protected void updateControls()
	{
		// Enabling follows the condition count: with 2 conditions the first two radios are
		// enabled, the third is disabled, and add stays enabled because it only turns off at 3.
		int count = getDialog().getCount();
		final boolean hasRules = count > 0;
		equalRadio.setEnabled(hasRules);
		greaterRadio.setEnabled(count > 1);
		lessRadio.setEnabled(count > 2);
		addButton.setEnabled(count < 3);
		removeButton.setEnabled(hasRules);
		ComponentBase.enableComponent(rangeSelector, hasRules);
		// The type-dependent controls are refreshed only when at least one rule exists.
		if (hasRules)
		{
			ComponentBase.enableComponent(typePanel, cellValueRadio.isSelected());
			textFormulaField.setEnabled(formulaRadio.isSelected());
		}
		// The second entry and its label show only for combo indexes 0 and 1, which are operators
		// 1 and 2.
		int operator = operatorBox.getSelectedIndex();
		formula2Field.setVisible(operator <= 1);
		formulaLabel.setVisible(operator <= 1);
	}
	
	/**
	 * Copies attributes from current format to page controls.
	 */
	protected void load() throws Throwable
	{
		loadRule();
	}
	
	/**
	 * Copies attributes from Page controls into conditional format.
	 */
	protected void store() throws Throwable
	{
		saveRule();
	}
	
	/** returns conditional format from associated dialog. */
	private ConditionalFormat getConditionalFormat()
	{
		return getDialog().getCondition();
	}
	
	private FormatConditionalDlg getDialog()
	{
		// The page must belong to a FormatConditionalDlg; any other dialog makes this cast throw
		// ClassCastException.
		return (FormatConditionalDlg) dialog;
	}
	
	/** Selects one and only one of the condition radio buttons. */
	private void selectRadio(int index)
	{
		equalRadio.setSelected(index == 0);
		greaterRadio.setSelected(index == 1);
		lessRadio.setSelected(index == 2);
	}
	
	/** Loads conditional format into page controls */
	private void loadRule()
	{
		ConditionalFormat format = getConditionalFormat();
		final short type = format.getType();
		cellValueRadio.setSelected(type == 1);
		formulaRadio.setSelected(type == 2);
		// The operator is stored starting at 1 and the combo index starts at 0, so operator 3
		// selects index 2.
		operatorBox.setSelectedIndex(format.getOperator() - 1);
		final int row = super.bookModel.getActiveRow();
		final int col = super.bookModel.getActiveCol();
		formula1Field.setText(format.getFormula1Local(row, col));
		formula2Field.setText(format.getFormula2Local(row, col));
		// The formula field gets the same first formula, so both views agree whichever type is
		// chosen later; all formulas are produced for the active cell.
		textFormulaField.setText(format.getFormula1Local(row, col));
	}
	
	/** Writes the page controls into the conditional format */
	private void saveRule() throws F1Exception
	{
		ConditionalFormat format = getConditionalFormat();
		final int row = super.bookModel.getActiveRow();
		final int col = super.bookModel.getActiveCol();
		// If neither type radio is selected, nothing is written.
		if (cellValueRadio.isSelected())
		{
			format.setType((short) 1);
			format.setOperator((short) (operatorBox.getSelectedIndex() + 1));
			format.setEntry1(formula1Field.getText(), row, col);
			format.setEntry2(formula2Field.getText(), row, col);
		}
		else if (formulaRadio.isSelected())
		{
			format.setType((short) 2);
			format.setEntry1(textFormulaField.getText(), row, col);
		}
	}
}
// *** End of class ConditionalFormatPage ***************************************
