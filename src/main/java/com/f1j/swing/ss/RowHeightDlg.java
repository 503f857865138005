package com.f1j.swing.ss;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/** Height Dialog.
This class handles display of a dialog for changing row heights
of the selected rows.
 */
public class RowHeightDlg extends DefRowHeightDlg {
	private JCheckBox useDefaultBox;
	private JButton defaultsButton;

	public RowHeightDlg(JBook book) throws F1Exception {
		super(book, 571);
		initDialog();
	}

	public void actionPerformed(ActionEvent Event) {
		// beginUpdate and endUpdate bracket the whole handler, and finally keeps them paired even
		// when an exception is thrown.
		beginUpdate();
		try {
			boolean handled = false;
			Object source = Event.getSource();
			if (source == useDefaultBox) {
				if (useDefaultBox.isSelected()) {
					// Checking Use Default reloads the default height values into the controls.
					super.loadValues();
				}
				handled = true;
			} else if (source == super.fixedRadio || source == super.automaticRadio) {
				useDefaultBox.setSelected(false);
			} else if (source == defaultsButton) {
				// display the dialog
				(new DefRowHeightDlg(book)).setVisible(true);
				// After the defaults dialog closes, the defaults are reloaded only if this dialog
				// still follows them.
				if (useDefaultBox.isSelected()) {
					super.loadValues();
				}
				handled = true;
			}
			if (!handled) {
				super.actionPerformed(Event);
			}
		} finally {
			endUpdate();
		}
	}

	/** Create the controls
	 */
	protected void createControls() {
		super.createControls();
		useDefaultBox     = createCheckBox(375);
		defaultsButton    = createButton(376);
	}

	/**
	 * Typing a height switches to a custom height and clears Use Default.
	 */
	protected void onFocusInText() {
		if (getFocusOwner() instanceof JTextField) {
			useDefaultBox.setSelected(false);
			super.fixedRadio.setSelected(true);
		}
	}

	protected void loadValues() {
		try {
			units = heightFormatter.getUnits();
			int curRow = bookModel.getSelStartRow();
			// Only the first selected row decides what the dialog shows.
			boolean autofit = bookModel.isRowHeightAutomatic(curRow);
			if (autofit) {
				super.automaticRadio.setSelected(true);
				useDefaultBox.setSelected(bookModel.isDefaultRowHeightAutomatic());
				heightField.setText("");
			} else {
				int units = bookModel.getRowHeight(curRow);
				super.fixedRadio.setSelected(true);
				useDefaultBox.setSelected(units==bookModel.getDefaultRowHeight());
				// convert to local units and set the height field.
				heightField.setText(heightFormatter.format(units, this.units, (short) 3));
			}
			// Unit indexes start at 1 while combo positions start at 0.
			unitsCombo.setSelectedIndex(units-1);
		} catch (F1Exception e) {
		}
	}

	/** Apply a new row height.
	@exception Throwable thrown if an invalid height value was entered.
	 */
	protected void applyValues() throws Throwable {
		boolean autofit = super.automaticRadio.isSelected();
		int rowHeight;
		if (autofit) {
			// Under autofit the default height is passed, with the autofit flag set as well.
			rowHeight = bookModel.getDefaultRowHeight();
		} else {
			// reject a typed height that can't be parsed or lies outside 0 to 8180
			if (!heightFormatter.parse(heightField.getText(), units, (short) 3)
			|| heightFormatter.value < 0. || heightFormatter.value > 8180.) {
				rejectInput(heightField);
			}
			// Any fraction of the parsed height is dropped.
			rowHeight = (int)heightFormatter.value;
		}
		int selCount = bookModel.getSelectionCount();
		for (int i = 0; i < selCount; i++) {
			RangeRef selection = bookModel.getSelection(i);
			// The height is applied to every selected range, not only the first.
			bookModel.setRowHeight(selection.getRow1(), selection.getRow2(), rowHeight, false, autofit);
		}
		// remember the current unit type for next time
		heightFormatter.setUnits(units);
	}
}
