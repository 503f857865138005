/*
 * Page of a data range dialog that sets how query results are written to the sheet. Four radio
 * buttons choose the cell formatting mode, checkboxes choose field names, row numbers, column
 * width adjustment and fill-down, and an optional XSLT document is chosen with a browse button.
 * loadData copies the range's settings into the controls, or defaults when there is no range.
 * saveData writes back only enabled controls. updateControlStates ties control availability to the
 * XSLT box and the query's handler type, and it runs after every action. accept saves on first
 * acceptance, and saves again whenever applied has been cleared.
 */
package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.data.query.DataQuery;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.Dialog;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class ReportRangePage
	extends DataRangePageBase
{
	
	private JRadioButton rawRadio;
	private JRadioButton formulaRadio;
	private JRadioButton valuesRadio;
	private JRadioButton textRadio;
	private JCheckBox fieldNamesCheck;
	private JCheckBox rowNumbersCheck;
	private JCheckBox adjustWidthCheck;
	private JCheckBox fillDownCheck;
	private JCheckBox xsltCheck;
	private JButton browseButton;

	public ReportRangePage(DataRangeDialog dlg) {
		super(dlg, 839);
	}
	
	protected void initControls() {
		// isModified is read before the base initialisation. If it was set, the page is saved only
		// after every control field below is assigned, because saveData reads them.
		boolean converted = isModified();
		super.initControls();
		xsltCheck = getCheckBox(746);
		valuesRadio = getRadioButton(749);
		textRadio = getRadioButton(750);
		rawRadio = getRadioButton(747);
		fieldNamesCheck = getCheckBox(753);
		rowNumbersCheck = getCheckBox(754);
		adjustWidthCheck = getCheckBox(755);
		fillDownCheck = getCheckBox(756);
		formulaRadio = getRadioButton(748);
		browseButton = getButton(751);
		if (converted) {
			setModified(true);
			saveChanges();
		}
	}
	
	protected void loadData() throws Throwable {
		super.loadData();
		DataRange dr = getDataRange();
		if (dr == null) {
			xsltCheck.setSelected(false);
			valuesRadio.setSelected(true);
			fieldNamesCheck.setSelected(false);
			rowNumbersCheck.setSelected(false);
			adjustWidthCheck.setSelected(false);
			fillDownCheck.setSelected(false);
		} else {
			// The XSLT box is ticked when the document's source type is nonzero. 0 is the value
			// saveData stores when the box is cleared.
			xsltCheck.setSelected(dr.getXSLTDocument().getSourceType() != 0);
			// Modes 4 and 5 both select the raw option, and unknown modes select values. A range
			// loaded with mode 4 is therefore saved back as mode 5.
			switch (dr.getCellFormattingMode()) {
			case 1:
				textRadio.setSelected(true);
				break;
			case 2:
				formulaRadio.setSelected(true);
				break;
			case 3:
				valuesRadio.setSelected(true);
				break;
			case 4:
			case 5:
				rawRadio.setSelected(true);
				break;
			default:
				valuesRadio.setSelected(true);
				break;
			}
			fieldNamesCheck.setSelected(dr.isIncludeFieldNames());
			rowNumbersCheck.setSelected(dr.isIncludeRowNumbers());
			adjustWidthCheck.setSelected(dr.isAdjustColWidth());
			fillDownCheck.setSelected(dr.isFillDownFormulasAdjacentToRange());
		}
		updateFieldNamesLabel();
		updateControlStates();
	}
	
	protected void saveData() throws Throwable {
		super.saveData();
		DataRange dr = getDataRange();
		
		// A disabled checkbox leaves the range's stored setting unchanged.
		if (adjustWidthCheck.isEnabled()) {
			dr.setAdjustColWidth(adjustWidthCheck.isSelected());
		}

		if (fieldNamesCheck.isEnabled()) {
			dr.setIncludeFieldNames(fieldNamesCheck.isSelected());
		}
		
		if (rowNumbersCheck.isEnabled()) {
			dr.setIncludeRowNumbers(rowNumbersCheck.isSelected());
		}
		
		if (fillDownCheck.isEnabled()) {
			dr.setFillDownFormulasAdjacentToRange(fillDownCheck.isSelected());
		}
		
		// Mode 6 remains when no enabled radio is selected. Otherwise the first enabled, selected
		// radio wins, in the order formula, values, raw, text.
		dr.setCellFormattingMode((short)6);
		if (formulaRadio.isEnabled() && formulaRadio.isSelected()) {
			dr.setCellFormattingMode((short)2);
		} else if (valuesRadio.isEnabled() && valuesRadio.isSelected()) {
			dr.setCellFormattingMode((short)3);
		} else if (rawRadio.isEnabled() && rawRadio.isSelected()) {
			dr.setCellFormattingMode((short)5);
		} else if (textRadio.isEnabled() && textRadio.isSelected()) {
			dr.setCellFormattingMode((short)1);
		}

		// A ticked box with no document throws a ComponentException tied to the browse button with
		// message 841. The settings above have already been written to the range by then.
		if (xsltCheck.isSelected()) {
			if (dr.getXSLTDocument().getSourceType() == 0) {
				throw new ComponentException(browseButton, 841);
			}
		} else {
			dr.getXSLTDocument().setSourceType((short)0);
		}
		
	}
	
	// enables the controls according to the XSLT option and query type
	private void updateControlStates() {
		// With XSLT, raw is enabled and chosen if no other mode is selected, and it disables the
		// field-name, row-number and fill-down boxes. Without XSLT, raw is available only for
		// handler type 3, and a raw selection otherwise switches to formula.
		if (xsltCheck.isSelected()) {
			browseButton.setEnabled(true);
			rawRadio.setEnabled(true);
			if (formulaRadio.isSelected() || valuesRadio.isSelected() || textRadio.isSelected()) {
				// leave it alone
			} else {
				rawRadio.setSelected(true);
			}
			fieldNamesCheck.setEnabled(!rawRadio.isSelected());
			rowNumbersCheck.setEnabled(!rawRadio.isSelected());
			fillDownCheck.setEnabled(!rawRadio.isSelected());
		} else {
			browseButton.setEnabled(false);
			if (rawRadio.isSelected() && getQueryType() != 3) {
				formulaRadio.setSelected(true);
			}
			rawRadio.setEnabled(getQueryType() == 3);
			if (valuesRadio.isSelected() || textRadio.isSelected() || rawRadio.isSelected()) {
				// leave it alone
			} else {
				formulaRadio.setSelected(true);
			}
			fieldNamesCheck.setEnabled(true);
			rowNumbersCheck.setEnabled(true);
			fillDownCheck.setEnabled(true);
		}
	}

	private int getQueryType() {
		// Returns 0 when there is no range or the range has no query.
		DataQuery dq = getDataRange() == null? null : getDataRange().getQuery();
		return dq == null? 0 : dq.getDataHandlerType();
	}
	
	private void updateFieldNamesLabel() {
		// The values option's label switches between resources 843 and 844, following the
		// field-names box.
		valuesRadio.setText(getString(fieldNamesCheck.isSelected()? 844 : 843));
	}
	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == browseButton) {
			// The button stays disabled while the file dialog's show call runs.
			browseButton.setEnabled(false);
			XsltFileDialog dlg = new XsltFileDialog(getJBook(), getDataRange());
			dlg.setDefaultFilePath(getRangeDialog().getDefaultFilePath());
			dlg.show();
			browseButton.setEnabled(true);
		} else if (source == fieldNamesCheck) {
			updateFieldNamesLabel();
		}
		super.actionPerformed(e);
		updateControlStates();
	}
	
    protected boolean accept() {
		// On first acceptance the page is saved and its changes cleared. The modified flag then
		// follows whether the range is editable, and the Apply button's earlier state is restored.
		// Because applied is set here, the branch below does not save a second time in the same
		// call.
		if (!accepted) {
			applied = true;
			accepted = true;

			// saving must not change the state of the apply button
			JComponent applyButton = owner.getApplyButton();
			boolean wasEnabled = applyButton.isEnabled();
			if (!saveChanges()) return false;
			changesSaved();

			boolean editable = ((DataRangeDialog)getDataDlg()).isRangeEditable();
			setModified(editable);
			applyButton.setEnabled(wasEnabled);
		}
		// Runs when applied has been cleared since the last accept, for example by
		// setApplied(false). It saves again but keeps the modified flag the page had before.
		if (!applied) {
			applied = true;
			boolean wasModified = isModified();
			if (!saveChanges()) return false;
			changesSaved();
			setModified(wasModified);
		}
		return true;
    }
	
}
