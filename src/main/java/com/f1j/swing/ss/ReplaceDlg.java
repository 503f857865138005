package com.f1j.swing.ss;

import com.f1j.spreadsheet.UndoRecord;
import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

/** Find/Replace dialog
This class implements a Replace dialog. You can search for a string in
the cells of the book and replace it with a replace string.

You can also use the replace all button to replace all occurrences of the
find string with a replace string.
 */

public class ReplaceDlg extends FindDlg {
	private JTextField replaceField;
	private JButton replaceButton;
	/**
	 * Static, so the last replace text is shared by every instance and restored on the next open.
	 */
	private static String lastReplaceText = "";

	public ReplaceDlg(JBook book) {
		super(book, 579);
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == replaceButton) {
			replaceAll();
		} else {
			super.actionPerformed(event);
		}
	}

	protected void createControls() {
		super.createControls();
		searchButton.setLabel(getString(581));
		searchButton.setMnemonic(resources.getMnemonic(581));
		replaceField = createTextField(410);
		replaceButton = createButton(411);
		replaceField.setText(lastReplaceText);
	}

	void saveSettings() {
		lastReplaceText = replaceField.getText();
		super.saveSettings();
	}

	void findAndReplace() {
		try {
			prepareSearch();
			resetSearch();
			String findStr = findField.getText();
			int options = getSearchOptions();
			int row = bookModel.getActiveRow();
			int col = bookModel.getActiveCol();
			bookModel.getSheet();
			foundCell = bookModel.find(findStr, options);
			if (foundCell != null) {
				// Replacement only happens when the match is at the active cell; a match elsewhere
				// is treated as not found.
				if (foundCell.getRow() != row || foundCell.getCol() != col) {
					foundCell = null;
				}
			}
			if (foundCell != null) {
				UndoRecord record = createTransaction(536870933);
				bookModel.replace(findStr, replaceField.getText(), options, foundCell);
				addUndoEdit(record);
				// After replacing, moves on to and selects the next match.
				if (findNext()) {
					selectFound();
				}
			} else {
				showMessage(getString(525));
			}
		} catch (Throwable t) {
			showError(t);
		}
	}

	private void replaceAll() {
		try {
			prepareSearch();
			if (findNext()) {
				UndoRecord record = createTransaction(536870933);
				// Flag 0x10 is added to the search options so that the single call replaces every
				// match.
				bookModel.replace(findField.getText(), replaceField.getText(), getSearchOptions() | 0x10, foundCell);
				addUndoEdit(record);
			} else {
				showMessage(getString(525));
			}
		} catch (Throwable t) {
			showError(t);
		}
	}
}
