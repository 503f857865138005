package com.f1j.swing.ss;

import com.f1j.mvc.EditSink;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.SheetEdit;
import com.f1j.spreadsheet.UndoRecord;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

import java.awt.Component;
import java.awt.event.WindowEvent;

public abstract class Dialog  extends com.f1j.swing.tools.Dialog implements Constants {

   /** Constructs a new Dialog. */
   public Dialog ( JBook book, boolean modal, int dialogId) {
      // The book also serves as the parent component.
      this(book, book, modal, dialogId);
      }
   public Dialog ( Component component, JBook book, boolean modal, int dialogId) {
      this(component, book, modal, dialogId, dialogId);
      }
   public Dialog ( JBook book, boolean modal, int dialogId, int helpId) {
      this(book, book, modal, dialogId, helpId);
      }  
   public Dialog ( Component component, JBook book, boolean modal, int dialogId, int helpId) {
      // Resources are looked up through the book's group.
      super(component, book.getAdapter(), Resources.getResources(book.getBook().getGroup()), modal, dialogId, helpId);
      this.book = book;
      // The JBook itself serves as the BookModel.
      this.bookModel = book;
      notifyChildActive();
      }

	/** Creates a transaction to perform an undoable action. */
	public UndoRecord createTransaction (int type) {
	   // Returns null when modifying is not allowed, or when the record cannot be built (after
	   // showing the error). Callers must handle null.
	   if (canModify()) {
			beginUpdate();
			try {
				try {
					return new UndoRecord(bookModel.getSSController(), null, null, type, this.getTitle());
					}
				catch (F1Exception ex) {
					showError(ex);
					}
				}
			finally {
			  endUpdate();
				}
			}
		return null;
		}

	/** Ends a transaction begun with createTransaction: its record goes to the undo history. */
	protected void endTransaction (UndoRecord record) {
	   addUndoEdit(record);
	   }

	/** Applies the dialog's values through applyChanges. */
	protected void applyValues () throws Throwable {
	   applyChanges();
	   }

	/** Subclasses write the dialog's values to the book here. */
	protected void applyChanges () throws Throwable {
	   }


       

	/** Hands the undo record of a finished change to the book's undo history; null is ignored. */
	void addUndoEdit (UndoRecord record) {
	   if (record != null && book != null) {
	      EditSink history = book.findUndoableEditListener();
	      if (history != null) {
	         history.onCommand(record);
	         }
	      }
	   }

	/** Starts an undoable edit of the given type, named after the dialog. */
	SheetEdit beginEdit (int type) throws F1Exception {
	   return new SheetEdit(bookModel.getSSController(), null, null, type, getTitle());
	   }

	/** Hands a finished edit to the book's undo history. */
	void endEdit (SheetEdit edit) {
	   if (edit != null && book != null) {
	      EditSink history = book.findUndoableEditListener();
	      if (history != null) {
	         history.onCommand(edit);
	         }
	      }
	   }

	/** Gets BookModel. */
	protected BookModel getBookModel () {
	   return bookModel;
		}
       

	/** Gets JBook. */
	public JBook getBook () {
	   return book;
		}

	/** Gets JBook (the name the data dialogs use). */
	public JBook getBook5 () {
	   return book;
		}

	public JBook getJBook () {
	   return book;
		}
       

	/** Handles window events. */
	public void windowActivated ( WindowEvent e ) {
	   notifyChildActive();
		}

	/** Releases the book references when the window closes. */
	public void windowClosed ( WindowEvent e ) {
	   super.windowClosed( e);
	   // Cleared after closing, so getBook then returns null and notifyChildActive does nothing.
	   book = null;
	   bookModel = null;
		}
       

	/** Ensures selection is not empty. */
	void checkSelectionNotEmpty () throws F1Exception {
	   if (bookModel.getSelectionCount() == 0) {
			throwError ( (short)35);
			}
		}
       

	/** Ensures selection is a single range. */
	void checkSingleSelection () throws F1Exception {
	   if (bookModel.getSelectionCount() != 1) {
			throwError ( (short)14);
			}
		}
       

	/** Ensures workbook is not protected. */
	void checkNotProtected () throws F1Exception {
	   if (bookModel.isEnableProtection()) {
			throwError ( (short)29);
			}
		}
       

	/** Throws an error. */
	void throwError ( short errorCode ) throws F1Exception {
	   throw new F1Exception ( errorCode);
	   }
       
       
       

	/** Tells the book that a child window is active. */
	private void notifyChildActive () {
	   // Guards against the book being cleared in windowClosed.
	   if (book != null) {
			beginUpdate();
				try {
				book.childIsActive();
				}
				finally {
				  endUpdate();
				  }
				}
		}
	
	/** BookModel interface for operating on Cells. */
	BookModel bookModel;
	
	/** JBook this dialog applies to. */
	JBook book;
	
}
