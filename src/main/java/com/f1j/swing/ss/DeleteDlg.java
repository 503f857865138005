/*
 * Delete-cells dialog that requires an unprotected book and exactly one selected range, checked at
 * construction. The chosen option becomes a direction code. deleteRange creates an undo record,
 * adds it to the undo history, and then deletes the cells with that record.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.UndoRecord;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

import javax.swing.JComponent;

public class DeleteDlg extends Dialog {
   
   public DeleteDlg ( JBook book ) throws F1Exception {
      this( book, 574);   
      }

   protected DeleteDlg ( JBook book, int dialogId ) throws F1Exception {
      // 572 goes in the dialog id slot and dialogId in the help id slot.
      super(book, true, 572, dialogId);
      checkNotProtected();
      checkSingleSelection();
      }
      
   protected JComponent getInitialFocus () {
 	   return getRadioButton(395);
		};
			
	protected void loadValues () {
		 // Option 1 is preselected on each load.
		 controls.selectOption( 394, 1 );
	   }
	   
	protected void applyValues () throws Throwable {
      // Map the selected option to a delete direction.
      
      int dir;
      // Options 0, 1 and 2 give directions 1, 2 and 3; any other value gives 4.
      switch (controls.getSelectedOption(394)) {
        case 0:
          dir = 1;
          break;
        case 1:
          dir = 2;
          break;
        case 2:
          dir = 3;
          break;
        default:
          dir = 4;
          break;
        }

      // Only the first range is used; the constructor already required exactly one.
      deleteRange(((BookModelImpl)book.getBookModel()).getSelections().getRange(0), (short)dir);
      }

   void deleteRange(CellRange cr, short dir) throws F1Exception {
      
      // createTransaction returns null when the dialog cannot modify the book; addUndoEdit ignores
      // null, and that null is still passed to deleteCells.
      UndoRecord record = createTransaction(71303191);


     this.addUndoEdit(record);

      ((BookModelImpl)book.getBookModel()).getEditor().deleteCells(cr.getLeft(), cr.getTop(), cr.getRight(),
                                      cr.getBottom(), dir, record);


      }


}
