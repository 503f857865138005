/*
 * Base for spreadsheet dialogs. It keeps the owning JBook, its BookModel view, and one Format that
 * all its tabs share through setFormat and getFormat. On construction and on each window
 * activation it tells the book that a child is active, inside a beginUpdate/endUpdate pair. On
 * close it clears the book references, after which refreshActive does nothing.
 */
package com.f1j.swing.ss;

import com.f1j.mvc.Edit;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.SheetEdit;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.DialogBase;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Format;

import java.awt.event.WindowEvent;

public abstract class SheetDialog extends DialogBase implements Constants {
   JBook book;
   public BookModel bookModel;
   private Format format = null;

   public SheetDialog(JBook book, boolean modal, int dialogId) {
      super(book, book.getAdapter(), Resources.forGroup(book.getBook().getGroup()), modal, dialogId);
      this.book = book;
      this.bookModel = book;
      this.refreshActive();
   }

   public void windowActivated(WindowEvent event) {
      this.refreshActive();
   }

   public void windowClosed(WindowEvent event) {
      super.windowClosed(event);
      this.book = null;
      this.bookModel = null;
   }

   /**
    * Both bounds are inclusive: with min 1 and max 10, a value of 10 passes and 11 throws error
    * code 2.
    */
   void checkRange(int min, int value, int max) throws F1Exception {
      if(value < min || value > max) {
         this.throwError((short)2);
      }

   }

   void checkProtection() throws F1Exception {
      if(this.bookModel.isEnableProtection()) {
         this.throwError((short)29);
      }

   }

   void throwError(short code) throws F1Exception {
      throw new F1Exception(code);
   }

   Edit createAction(int type) throws F1Exception {
      // The edit gets null for both middle arguments and takes the dialog title as its title.
      return new SheetEdit(this.bookModel.getSSController(), null, null, type, this.getTitle());
   }

   void setFormat(Format format) {
      this.format = format;
   }

   Format getFormat() {
      return this.format;
   }

   private void refreshActive() {
      if(this.book != null) {
         // endUpdate sits in finally, so an exception from childIsActive still closes the update
         // pair.
         this.beginUpdate();

         try {
            this.book.childIsActive();
         } finally {
            this.endUpdate();
         }
      }

   }
}
