package com.f1j.swing.ss;

import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.UndoRecord;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

/** Insert cells dialog
This class implements Excel's Insert Cells dialog. Clicking on OK
inserts the cells.
 */
public class InsertDlg extends DeleteDlg {

	public InsertDlg(JBook book) throws F1Exception {
		super(book, 573);
	}

	/** Insert the cells into a Book.
	@param cellRange the insert range for the cells.
	@param direction the direction to shift the cells.
	@exception F1Exception thrown if an error occurs.
	 */
	void insertCells(CellRange cellRange, short direction) throws F1Exception {
		// The insertion itself is done by the book model implementation.
		UndoRecord record = createTransaction(71303191);
		// The undo edit is registered before the insert and passed into it, so the model records
		// the change into that same edit.
		addUndoEdit(record);
		BookModelImpl bookModelImpl = (BookModelImpl)book.getBookModel();
		// The shift direction is passed through unchanged to the editor of the active sheet.
		bookModelImpl.getEditor().insertCells(cellRange.getRow1(), cellRange.getCol1(), cellRange.getRow2(), cellRange.getCol2(), direction, record);
	}
}
