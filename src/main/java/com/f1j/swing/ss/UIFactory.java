/*
 * Backs a JBook's context menus and command tools. showPopupMenu picks the row and column menu ids
 * from the popup kind, builds the menu and looks up an undoable-edit listener. handleCommand then
 * runs commands on the book directly when there is no listener, and otherwise forwards most of
 * them to it. updateTool sets each tool's enabled and default state from the selection, sheet
 * protection, hyperlinks and report ranges. The popup fields set by showPopupMenu are read later
 * by these handlers, so showPopupMenu must run first.
 */
package com.f1j.swing.ss;

import com.f1j.mvc.ActionStateHandler;
import com.f1j.mvc.EditSink;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.BookViewInfo;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.SelectionModel;
import com.f1j.spreadsheet.SheetAction;
import com.f1j.spreadsheet.SheetEdit;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.report.ReportRangeCollection;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ActionHandler;
import com.f1j.swing.tools.KeyBinding;
import com.f1j.swing.tools.MenuBuilder;
import com.f1j.swing.tools.MnemonicPopupMenu;
import com.f1j.swing.tools.ToolSpec;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Enumeration;

public class UIFactory extends Obj implements ActionHandler, ActionStateHandler, Constants {
   /**
    * Set by createPopupMenu. When it is non-null, handleCommand forwards commands to it through an
    * ActionHandler cast, and createAction asks it before creating an edit.
    */
   private EditSink undoListener;
   private JBook book;
   private MnemonicPopupMenu popupMenu;
   /**
    * Both ids are set by showPopupMenu from the popup kind; -1000 means none.
    */
   private int rowMenuId;
   private int columnMenuId;
   private int popupKind;
   /**
    * The limits are the screen size minus 10%, rounded down: a width of 1920 gives 1920 -
    * floor(192.0) = 1728.
    */
   private int maxPopupWidth;
   private int maxPopupHeight;
   Resources resources;
   private Point popupLocation;

   public UIFactory(JBook book) {
      this.book = book;
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      this.maxPopupWidth = screenSize.width;
      this.maxPopupHeight = screenSize.height;
      // popups are kept within 90% of the screen size
      this.maxPopupWidth = (int)(this.maxPopupWidth - Math.floor(this.maxPopupWidth * 0.1D));
      this.maxPopupHeight = (int)(this.maxPopupHeight - Math.floor(this.maxPopupHeight * 0.1D));
      this.resources = Resources.forGroup(this.book.getBook().getGroup());
   }

   public int getMaxItems(int groupId) {
      return 0;
   }

   public void prepareCommand(int groupId) {
   }

   public void releaseCommand(int groupId) {
   }

   public KeyBinding getKeyBinding() {
      return null;
   }

   /**
    * Always returns true. Any Throwable from a command is caught below and ignored, so a failed
    * command gives no signal to the menu.
    */
   public boolean handleCommand(int code, int index, Component owner) {
      try {
         if(this.undoListener == null) {
            switch(code) {
            case 311:
               this.book.editCut();
               break;
            case 312:
               this.book.editCopy();
               break;
            case 313:
               this.book.editPaste();
               break;
            case 314:
               (new PasteSpecialDlg(this.book)).setVisible(true);
               break;
            case 315:
               // Format paint starts when isFormatPaintMode is false and is cancelled
               // otherwise. This is a toggle on the controller's state.
               if(!this.book.getSSController().isFormatPaintMode()) {
                  this.book.getSSController().startFormatPaint();
               } else {
                  this.book.getSSController().cancelFormatPaint();
               }
               break;
            case 324:
               // Each range of the selection is cleared in turn.
               for(int i = 0; i < this.book.getSSView().getSelection().getRangeCount(); ++i) {
                  this.book.getSSController().getAction().clearRange(this.book.getSSView().getSelection().getRange(i), false, (short)6, (short)2, true);
               }
               break;
            case 325:
               // On a protected selected sheet this throws error 29; the outer catch absorbs it,
               // so no object is removed.
               if(this.book.getSSController().isSelectedSheetProtected()) {
                  Obj.throwF1Exception((short)29);
               }

               GRObject object;
               // Objects are removed one by one until nextSelectedObject returns null.
               while((object = this.getCurrentSelection().nextSelectedObject()) != null) {
                  this.getActiveSheet().removeGRObject(object);
               }
               break;
            case 350:
            case 476:
               (new HyperlinkDlg(this.book)).setVisible(true);
               break;
            case 368:
               (new FormatCellsDlg(this.book)).setVisible(true);
               break;
            case 384:
               (new FormatObjectDlg(this.book)).setVisible(true);
               break;
            case 385:
               this.book.getSSController().getAction().bringToFront();
               break;
            case 386:
               this.book.getSSController().getAction().sendToBack();
               break;
            case 474:
               // Acts on the rowMenuId set by showPopupMenu: 483 inserts cells with shift mode 4,
               // 484 inserts with shift mode 3, and 485 opens the insert dialog. -1000 does
               // nothing.
               switch(this.rowMenuId) {
               case 483:
                  this.applyFormatToSelection(this.rowMenuId, true, 71303182, (short)4);
                  break;
               case 484:
                  this.applyFormatToSelection(this.rowMenuId, true, 71303181, (short)3);
                  break;
               case 485:
                  (new InsertDlg(this.book)).setVisible(true);
               }
               break;
            case 475:
               // For columnMenuId, 486 and 487 delete cells with shift modes 4 and 3, and 488
               // opens the delete dialog.
               switch(this.columnMenuId) {
               case 486:
                  this.applyFormatToSelection(this.columnMenuId, false, 71303191, (short)4);
                  break;
               case 487:
                  this.applyFormatToSelection(this.columnMenuId, false, 71303191, (short)3);
                  break;
               case 488:
                  (new DeleteDlg(this.book)).setVisible(true);
               }
               break;
            case 477:
               int row = this.book.getActiveRow();
               int col = this.book.getActiveCol();
               String linkText = null;
               int linkType = -1;

               try {
                  // If reading the link fails, the text stays null and the type stays -1, and both
                  // are still passed to followHyperlink.
                  linkText = this.getActiveSheet().getHyperlinkText(row, col);
                  linkType = this.getActiveSheet().getHyperlinkType(row, col);
               } catch (Exception e) {
                  ;
               }

               this.book.getSSView().followHyperlink(row, col, linkText, linkType);
               break;
            case 478:
               row = this.book.getActiveRow();
               col = this.book.getActiveCol();
               // The link is removed only from the active cell, as a one-cell range.
               this.getActiveSheet().removeHyperlink(row, col, row, col);
            }
         } else {
            // With a listener, 474 forwards a mapped id (483 to 346, 484 to 345, 485 to 344,
            // anything else to 0). 475 still deletes cells locally for 486 and 487 but forwards
            // 325 for 488. Every other code is forwarded unchanged.
            switch(code) {
            case 474:
               int forwardedId = 0;
               switch(this.rowMenuId) {
               case 483:
                  forwardedId = 346;
                  break;
               case 484:
                  forwardedId = 345;
                  break;
               case 485:
                  forwardedId = 344;
               }

               ((ActionHandler)this.undoListener).handleCommand(forwardedId, index, owner);
               break;
            case 475:
               switch(this.columnMenuId) {
               case 486:
                  this.applyFormatToSelection(this.columnMenuId, false, 71303191, (short)4);
                  break;
               case 487:
                  this.applyFormatToSelection(this.columnMenuId, false, 71303191, (short)3);
                  break;
               case 488:
                  ((ActionHandler)this.undoListener).handleCommand(325, index, owner);
               }
               break;
            default:
               ((ActionHandler)this.undoListener).handleCommand(code, index, owner);
            }
         }
      } catch (Throwable e) {
         ;
      }

      return true;
   }

   /**
    * Holds the book lock around creating the edit and changing the range, and finally releases it
    * even on an exception. Works on the first range of the selection model: insert true inserts
    * cells over that rectangle and false deletes them. The edit may be null when the listener
    * declines, and it is passed on as is.
    */
   private void applyFormatToSelection(int menuId, boolean insert, int editType, short shiftMode) throws F1Exception {
      this.book.getLock();

      try {
         SheetEdit edit = this.createActionForResource(editType, menuId);
         CellRange range = ((BookModelImpl)this.book.getBookModel()).getSelectionModel().getRange(0);
         if(insert) {
            ((BookModelImpl)this.book.getBookModel()).getRangeEditor().insertCells(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), shiftMode, edit);
         } else {
            ((BookModelImpl)this.book.getBookModel()).getRangeEditor().deleteCells(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), shiftMode, edit);
         }
      } finally {
         this.book.releaseLock();
      }

   }

   /**
    * Sets spec.selectable, and for some kinds defaultSelected or text, for each command kind.
    * Unknown kinds leave spec unchanged. A caught Throwable leaves whatever was set before it.
    * Always returns true.
    */
   public boolean updateTool(ToolSpec spec, Component item) {
      try {
         switch(spec.kind) {
         case 311:
            com.f1j.spreadsheet.ActionHandler action = this.book.getSSController().getAction();
            CellFormat format = new CellFormat(action);
            // Enabled when a cell range or an object is selected, and either no selected sheet is
            // protected or the format built from the current action has attribute 33 defined and
            // is not locked.
            spec.selectable = (this.getSelectionCount() > 0 || this.getCurrentSelection().getObjectCount() > 0) && (!this.isSheetProtected() || !format.isUndefined((short)33) && !format.isLocked());
            break;
         case 312:
            spec.selectable = this.getSelectionCount() > 0 || this.getCurrentSelection().getObjectCount() > 0;
            break;
         case 313:
            spec.selectable = this.book.isCanEditPaste();
            break;
         case 314:
            spec.selectable = this.book.isCanEditPasteSpecial();
            break;
         case 315:
            spec.selectable = this.getSelectionCount() == 1 && !this.isSheetProtected();
            break;
         case 324:
            spec.selectable = this.getSelectionCount() > 0 && !this.isSheetProtected();
            break;
         case 325:
            spec.selectable = !this.isSheetProtected() && this.getCurrentSelection().getObjectCount() > 0;
            break;
         case 350:
            SelectionModel selection = this.getCurrentSelection();
            CellRange range;
            // Default-selected when the top-left cell of the first range has no hyperlink. When
            // there are no ranges, it is default-selected only in a cell-context popup. Being
            // selectable also needs no protected selected sheet.
            if(selection.hasRanges()) {
               range = selection.getRange(0);
               spec.defaultSelected = !this.getActiveSheet().isHyperlink(range.getLeft(), range.getTop());
            } else {
               spec.defaultSelected = this.popupKind == Constants.eContextCell;
            }

            spec.selectable = spec.defaultSelected && !this.isSheetProtected();
            break;
         case 368:
            action = this.book.getSSController().getAction();
            format = new CellFormat(action);
            spec.selectable = (this.getSelectionCount() > 0 || this.getCurrentSelection().hasTextObjectSelected() || this.getCurrentSelection().hasControlSelected() || this.getCurrentSelection().hasShapeSelected()) && (!this.isSheetProtected() || !format.isUndefined((short)33) && !format.isLocked());
            break;
         case 384:
            spec.selectable = !this.isSheetProtected() && this.getCurrentSelection().getObjectCount() == 1;
            break;
         case 385:
         case 386:
            spec.selectable = this.getCurrentSelection().getObjectCount() == 1;
            break;
         case 474:
            spec.selectable = this.getSelectionCount() == 1 && !this.isSheetProtected();
            spec.text = this.resources.getString(this.rowMenuId);
            break;
         case 475:
            spec.selectable = this.getSelectionCount() == 1 && !this.isSheetProtected();
            spec.text = this.resources.getString(this.columnMenuId);
            break;
         case 476:
         case 477:
         case 478:
            selection = this.getCurrentSelection();
            if(selection.hasRanges()) {
               range = selection.getRange(0);
               // A cell counts as a link only when the top-left cell is unlocked and holds a
               // hyperlink. Command 477 ignores protection, while 476 and 478 also need no
               // protected selected sheet.
               boolean isLink = !this.getActiveSheet().isCellLocked(range.getLeft(), range.getTop()) && this.getActiveSheet().isHyperlink(range.getLeft(), range.getTop());
               if(spec.kind == 477) {
                  spec.defaultSelected = isLink;
                  spec.selectable = isLink;
               } else {
                  spec.selectable = spec.defaultSelected = isLink && !this.isSheetProtected();
               }
            } else {
               spec.defaultSelected = false;
               spec.selectable = false;
            }
            break;
         case 407:
         case 408:
         case 410:
         case 411:
         case 412:
         case 413:
            // These commands are enabled only when the active cell lies in an editable report
            // range.
            if(this.isActiveInReportRange()) {
               spec.selectable = true;
               spec.defaultSelected = true;
            } else {
               spec.selectable = false;
               spec.defaultSelected = false;
            }
         }
      } catch (Throwable e) {
         ;
      }

      return true;
   }

   /**
    * popupLocation is relative to the book. When the menu would pass the width limit, it is moved
    * left by its own width, and likewise upward for height; the point is then converted to screen
    * coordinates. Example: book at x 100, location 1600, width 200, limit 1728: 1900 > 1728, so x
    * becomes 1400 and the screen x becomes 1500.
    */
   public void positionPopup(int index) {
      Point screenLocation = this.book.getLocationOnScreen();
      Dimension popupSize = this.popupMenu.getPreferredSize();
      if(screenLocation.x + this.popupLocation.x + popupSize.width > this.maxPopupWidth) {
         this.popupLocation.x -= popupSize.width;
      }

      if(screenLocation.y + this.popupLocation.y + popupSize.height > this.maxPopupHeight) {
         this.popupLocation.y -= popupSize.height;
      }

      // The stored Point is the same object passed to showPopupMenu, so the caller's Point is
      // changed in place.
      this.popupLocation.x += screenLocation.x;
      this.popupLocation.y += screenLocation.y;
      this.popupMenu.setLocation(this.popupLocation);
   }

   public void clear() {
      if(this.popupMenu != null) {
         this.popupMenu.removeAll();
         this.popupMenu.setInvoker(null);
         this.popupMenu = null;
      }

      // After this the book field is null, so methods that read it cannot run.
      this.book = null;
   }

   /**
    * Kinds other than cell, column and row give -1000 for both ids. The menu is shown relative to
    * the book only if one was built.
    */
   public void showPopupMenu(Point location, Integer kind) {
      this.popupKind = kind.intValue();
      switch(this.popupKind) {
      case Constants.eContextCell:
         this.rowMenuId = 485;
         this.columnMenuId = 488;
         break;
      case Constants.eContextColumn:
         this.rowMenuId = 483;
         this.columnMenuId = 486;
         break;
      case Constants.eContextRow:
         this.rowMenuId = 484;
         this.columnMenuId = 487;
         break;
      default:
         this.rowMenuId = -1000;
         this.columnMenuId = -1000;
      }

      this.createPopupMenu();
      this.popupLocation = location;
      if(this.popupMenu != null) {
         this.popupMenu.show(this.book, location.x, location.y);
      }

   }

   private boolean isActiveInReportRange() {
      // Only report mode 1 is checked. The first range that contains the active cell decides the
      // result through its editable flag; no such range, or an F1Exception, gives false.
      if(this.book.getReportMode() == 1) {
         try {
            int row = this.book.getActiveRow();
            int col = this.book.getActiveCol();
            Enumeration ranges = ((ReportRangeCollection)this.book.getDataRangeCollection(this.book.getSheet())).elements();

            while(ranges.hasMoreElements()) {
               ReportRange range = (ReportRange)ranges.nextElement();
               if(range.intersects(row, col)) {
                  return range.isEditable();
               }
            }
         } catch (F1Exception e) {
            ;
         }
      }

      return false;
   }

   private void createPopupMenu() {
      MenuBuilder builder = new MenuBuilder(this.book.getAdapter().getGroup());
      switch(this.popupKind) {
      case Constants.eContextCell:
         // A cell context inside an editable report range uses menu 481 to 482 and returns early.
         // Otherwise it falls through to the row and column case, where rowMenuId 485 is not
         // -1000, so menu 479 to 482 is built.
         if(this.isActiveInReportRange()) {
            this.popupMenu = builder.buildPopupMenu(this, 481, 482);
            this.undoListener = this.book.findUndoableEditListener();
            return;
         }
      case Constants.eContextColumn:
      case Constants.eContextRow:
         if(this.rowMenuId != -1000) {
            this.popupMenu = builder.buildPopupMenu(this, 479, 482);
         }
         break;
      case 1003:
         this.popupMenu = builder.buildPopupMenu(this, 480, 482);
         break;
      default:
         this.popupMenu = null;
      }

      // The listener is looked up on every path, including those that build no menu.
      this.undoListener = this.book.findUndoableEditListener();
   }

   SheetEdit createAction(int type, String title) throws F1Exception {
      SheetEdit edit = null;
      if(this.undoListener != null) {
         // With a listener, an edit is created only when tryHandle returns true, and it is then
         // passed to onCommand; otherwise null is returned. Without a listener, an edit is always
         // created.
         if(this.undoListener.tryHandle()) {
            edit = new SheetEdit(this.book.getSSController(), null, null, type, title);
            this.undoListener.onCommand(edit);
         }
      } else {
         edit = new SheetEdit(this.book.getSSController(), null, null, type, title);
      }

      return edit;
   }

   protected SheetEdit createActionForResource(int type, int titleId) throws F1Exception {
      return this.createAction(type, this.resources.getPlainString(titleId));
   }

   SelectionModel getCurrentSelection() {
      return this.book.getSSView().getSelection();
   }

   int getSelectionCount() {
      return this.getCurrentSelection().getRangeCount();
   }

   /**
    * True when any selected sheet of the view's book has protection enabled, not only the active
    * sheet.
    */
   boolean isSheetProtected() {
      Book viewBook = this.book.getSSView().getBook();
      BookViewInfo viewInfo = this.book.getSSView().getBookViewInfo();
      int sheetCount = viewBook.getSheetCount();

      for(int index = 0; index < sheetCount; ++index) {
         if(viewInfo.isSheetSelected(index) && viewBook.getSheet(index).isEnableProtection()) {
            return true;
         }
      }

      return false;
   }

   SheetImpl getActiveSheet() {
      return (SheetImpl)this.book.getSSView().getSheet();
   }
}
