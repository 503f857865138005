package com.f1j.swing.ss;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.Sheet;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.F1Exception;

import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Go To dialog. It lists the book's defined names; OK selects the reference or name typed in the
 * field (a picked name is copied there), switching sheets when the reference names another one, and
 * scrolls it into view.
 */
public class GotoDlg extends Dialog implements ListSelectionListener {
	private SortedListPane nameList;
	private JTextField referenceField;

	public GotoDlg(JBook book) {
		super(book, true, 582);
	}

	protected void createControls() {
		super.createControls();
		nameList       = getListPane(1);
		referenceField = getTextField(2);
		nameList.setSorting(true, true, getGroup());
		// One pick at a time, so the field holds a single name.
		nameList.getList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * Lists the same names as the defined name dialog's first tab: those shown in dialogs that are
	 * neither parameters nor virtual names.
	 */
	protected void loadValues() throws F1Exception {
		int count = bookModel.getDefinedNameCount();
		// The count is only a capacity; the filters below may keep fewer names.
		Vector names = new Vector(count);
		// Defined-name indexes are 1-based.
		for (int i = 1; i <= count; i++) {
			if (bookModel.isShowDefinedNameInDlg(i)
					&& !bookModel.isParameter(i)
					&& !bookModel.isVirtualDefinedName(i)) {
				names.addElement(bookModel.getDefinedName(i));
			}
		}
		nameList.setItemsFromVector(names);
		// Cleared on every load, so a reference from the last use is not offered again.
		referenceField.setText("");
	}

	/** A picked name becomes the reference to go to. */
	public void valueChanged(ListSelectionEvent e) {
		// Waits until the selection settles, so the field is set once per pick rather than at each
		// drag step.
		if (!e.getValueIsAdjusting()) {
			String name = nameList.getSelectedItem();
			// A cleared selection leaves the typed text alone.
			if (name != null) {
				referenceField.setText(name);
			}
		}
	}

	protected void applyValues() throws Throwable {
		String reference = referenceField.getText().trim();
		if (reference.length() == 0) {
			// An empty or all-blank reference is rejected at the field.
			rejectInput(referenceField);
		}
		// A text that is no range reference raises the book's error.
		RangeRef range = bookModel.formulaToRangeRefLocal(reference);
		Sheet sheet = range.getSheet1();
		// A reference without a sheet stays on the active sheet.
		if (sheet != null && sheet.getSheetNumber() != bookModel.getSheet()) {
			bookModel.setSheet(sheet.getSheetNumber());
		}
		// Set after any sheet switch, so the selection lands on the referenced sheet.
		bookModel.setSelection(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
		// As a followed hyperlink is shown: the far corner of a range is scrolled into view first,
		// then its top-left cell, which stays the active cell.
		if (range.getRow1() != range.getRow2() || range.getCol1() != range.getCol2()) {
			bookModel.setActiveCell(range.getRow2(), range.getCol2());
			bookModel.showActiveCell();
			bookModel.setActiveCell(range.getRow1(), range.getCol1());
		}
		bookModel.showActiveCell();
	}
}
