package com.f1j.swing.ss;

import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.swing.CompactButton;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/** Find dialog
This class implements a Find dialog. You can search the cells of the book for a string;
each search button press selects the next cell that holds it.
 */
public class FindDlg extends Dialog {
	protected JTextField findField;
	protected CompactButton searchButton;
	protected JCheckBox matchCaseBox;
	protected JCheckBox entireCellsBox;
	protected JCheckBox byColumnsBox;
	protected JCheckBox inFormulasBox;
	/** The cell the last search found, or null. */
	protected FindReplaceInfo foundCell;
	/**
	 * Static, so the last find text and options are shared by every instance and restored on the
	 * next open.
	 */
	private static String lastFindText = "";
	/**
	 * A bit set of FindReplaceInfo flags, as built by getSearchOptions; 0 leaves every box clear.
	 */
	private static int lastOptions = 0;

	public FindDlg(JBook book) {
		// Subclasses pass their own dialog id through the protected constructor.
		this(book, 579);
	}

	protected FindDlg(JBook book, int dialogId) {
		super(book, false, dialogId);
	}

	/**
	 * The search controls, from the description; the options start as the last search left them.
	 */
	protected void createControls() {
		super.createControls();
		findField = createTextField(408);
		searchButton = createButton(409);
		matchCaseBox = createCheckBox(412);
		entireCellsBox = createCheckBox(413);
		byColumnsBox = createCheckBox(414);
		inFormulasBox = createCheckBox(415);
		findField.setText(lastFindText);
		// Each box is set from its own bit of the kept options, the reverse of getSearchOptions.
		matchCaseBox.setSelected((lastOptions & FindReplaceInfo.kMatchCase) != 0);
		entireCellsBox.setSelected((lastOptions & FindReplaceInfo.kMatchEntireCells) != 0);
		byColumnsBox.setSelected((lastOptions & FindReplaceInfo.kByColumns) != 0);
		inFormulasBox.setSelected((lastOptions & FindReplaceInfo.kInFormulas) != 0);
		// An exact class test, not instanceof, so subclasses keep the replace controls visible.
		if (getClass() == FindDlg.class) {
			// The description is the replace dialog's; a plain find has no replace controls.
			JComponent replaceField = getControl(410);
			JComponent replaceButton = getControl(411);
			// Either control may be absent from the description, so each is checked for null.
			if (replaceField != null) {
				replaceField.setVisible(false);
			}
			if (replaceButton != null) {
				replaceButton.setVisible(false);
			}
		}
		// Enter in the find field runs a search.
		getRootPane().setDefaultButton(searchButton);
	}

	public void actionPerformed(ActionEvent event) {
		// Every other source, such as OK or Close, is handled by the base dialog.
		if (event.getSource() == searchButton) {
			findAndReplace();
		} else {
			super.actionPerformed(event);
		}
	}

	/** The search button: selects the next match. The replace dialog replaces here. */
	void findAndReplace() {
		// Any failure, including the empty-text error from prepareSearch, is shown as a message
		// and does not leave the event handler.
		try {
			prepareSearch();
			if (findNext()) {
				selectFound();
			} else {
				showMessage(getString(525));
			}
		} catch (Throwable t) {
			showError(t);
		}
	}

	/** Keeps the find text and options for the next dialog. */
	void saveSettings() {
		lastFindText = findField.getText();
		lastOptions = getSearchOptions();
	}

	/** Checks that there is something to find and keeps the settings. */
	protected void prepareSearch() throws F1Exception {
		if (findField.getText().length() == 0) {
			throwError((short) 2);
		}
		saveSettings();
	}

	/** Starts the next search at the active cell again. */
	protected void resetSearch() {
		foundCell = null;
	}

	protected int getSearchOptions() {
		int options = 0;
		if (matchCaseBox.isSelected()) {
			options |= FindReplaceInfo.kMatchCase;
		}
		if (entireCellsBox.isSelected()) {
			options |= FindReplaceInfo.kMatchEntireCells;
		}
		if (byColumnsBox.isSelected()) {
			options |= FindReplaceInfo.kByColumns;
		}
		if (inFormulasBox.isSelected()) {
			options |= FindReplaceInfo.kInFormulas;
		}
		return options;
	}

	/** Finds the next cell after the active one that holds the find text; false when there is none. */
	protected boolean findNext() throws F1Exception {
		// The options are read from the boxes on each press, so a changed box takes effect without
		// reopening.
		foundCell = bookModel.findNext(findField.getText(), getSearchOptions());
		return foundCell != null;
	}

	/** Makes the found cell the active one. */
	protected void selectFound() throws F1Exception {
		// Called only after findNext returned true, so foundCell is not null here.
		bookModel.setActiveCell(foundCell.getRow(), foundCell.getCol());
	}


}
