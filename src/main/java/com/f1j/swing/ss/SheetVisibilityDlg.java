/*
 * Lists each sheet whose hidden state isn't 2 as a check box, checked when its state is 0. On OK
 * it sets checked sheets to state 0 and unchecked ones to state 1. Sheets in state 2 are left out
 * of the list and never changed. The sheets vector holds the listed sheets in list order, so check
 * box i maps to element i.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.Sheet;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.CheckBoxList;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Vector;

import javax.swing.JComponent;

public class SheetVisibilityDlg extends Dialog {
	private CheckBoxList sheetList;
	private Vector sheets = new Vector();

	public SheetVisibilityDlg(JBook book) throws F1Exception {
		super(book, true, 594);
	}

	public JComponent createCustomControl(ControlInfo controlInfo) {
		if (controlInfo.id == 427) {
			return sheetList = createCheckBoxList(4);
		}
		return super.createCustomControl(controlInfo);
	}

	protected JComponent getFocusComponent() {
		return sheetList;
	}

	protected void loadValues() {
		Book book = bookModel.getBook();
		int count = book.getSheetCount();
		for (int i = 0; i < count; ++i) {
			Sheet sheet = book.getSheet(i);
			if (sheet.getHiddenState() != 2) {
				sheets.addElement(sheet);
			}
		}
		count = getSheetCount();
		for (int i = 0; i < count; ++i) {
			Sheet sheet = getSheet(i);
			sheetList.addCheckBox(sheet.getName());
			sheetList.setSelected2(i, sheet.getHiddenState() == 0);
		}
		sheetList.clear();
	}

	protected void applyValues() throws Throwable {
		Vector hiddenSheets = getSheetsByState(false);
		// Hiding every listed sheet is refused with error 56 before any state changes.
		if (hiddenSheets.size() == getSheetCount()) {
			Obj.throwF1Exception((short) 56);
		}
		Vector visibleSheets = getSheetsByState(true);
		int count = visibleSheets.size();
		for (int i = 0; i < count; ++i) {
			((Sheet)visibleSheets.elementAt(i)).setHiddenState((short) 0);
		}
		count = hiddenSheets.size();
		for (int i = 0; i < count; ++i) {
			((Sheet)hiddenSheets.elementAt(i)).setHiddenState((short) 1);
		}
	}

	private int getSheetCount() {
		return sheets.size();
	}

	private Sheet getSheet(int index) {
		return (Sheet)sheets.elementAt(index);
	}

	/**
	 * Returns the listed sheets whose box is checked when isShow is true, or unchecked when it is
	 * false, in list order.
	 */
	private Vector getSheetsByState(boolean isShow) {
		Vector vector = new Vector();
		int count = getSheetCount();
		for (int i = 0; i < count; ++i) {
			boolean isShowState = sheetList.isSelected2(i);
			if (isShow) {
				if (isShowState) {
					vector.addElement(getSheet(i));
				}
			} else {
				if (!isShowState) {
					vector.addElement(getSheet(i));
				}
			}
		}
		return vector;
	}
}
