/*
 * Copies, cuts and pastes spreadsheet selections through an AWT clipboard, keeping the full cell
 * or object content in one shared headless workbook and putting only the range text into the
 * transferable. copySelection fills sheet 0 of that internal workbook and places a ClipboardData
 * on the clipboard as both contents and owner. pasteFromClipboard reads back from sheet 0 when the
 * private flavor is offered, or pastes plain text otherwise. The static state (clipboard, flavor
 * list, internal book, lockDepth and the BookImpl sheet fields) is read and written under the
 * single static lock, and lockDepth decides when lostOwnership clears the internal book.
 */
package com.f1j.awt;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.SelectionModel;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.View;
import com.calnodor.util.F1Exception;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardData extends StringSelection implements Transferable,
        ClipboardOwner
{
        /**
         * Holds the Class used as the private flavor's representation class, filled once by the
         * static initialiser.
         */
        static Class classCache;
        /**
         * Private flavor that marks clipboard contents as coming from this class; its presence
         * means the real data sits in the internal book.
         */
        private static DataFlavor dataFlavor;
        private static Clipboard clipboard;
        /**
         * Single monitor guarding the static fields; Java monitors are reentrant, so cutSelection
         * can call copySelection while already holding it.
         */
        private static Object                 lock             = new Object();
        private static DataFlavor[]           flavors;
        private static BookImpl               book;
        /**
         * Count of outstanding clipboard ownerships of the internal book: each successful copy
         * nets +1 and each lostOwnership call subtracts 1, and the book is cleared on reaching 0.
         */
        private static int                    lockDepth;


        static
        {
            Class flavorClass;
            // Resolves this class by name; classForName turns a missing class into
            // NoClassDefFoundError, so class initialisation fails instead of building a flavor
            // with a null class.
            if (classCache == null)
                flavorClass = classCache = classForName("com.f1j.awt.ClipboardData");
            else
                flavorClass = classCache;
            // The human-readable name is only a label; flavor equality used by
            // isDataFlavorSupported and getTransferData compares MIME types, which here derive
            // from the representation class.
            dataFlavor = new DataFlavor(flavorClass,
                    "Formula One 7.0 Workbook");
            clipboard = null;
            flavors = null;
            book = null;
            lockDepth = 0;
        }
        

        public ClipboardData(String text)
        {
            super(text);
        }

        public static void copySelection(Controller controller)
                throws F1Exception
        {
            synchronized (lock)
            {
                // While a cell is being edited, the copy is handed to the cell editor and the
                // internal book is left untouched.
                if (controller.isEditing())
                {
                    controller.getCurCellEdit().copy(getClipboard());
                    return;
                }
                Book sourceBook = controller.getBook();
                SelectionModel selection = controller.getSelection();
                // Recalculation is brought up to date first so that copied values and the range
                // text reflect current formulas.
                sourceBook.checkRecalc();
                // Clears activeSheet and records the source sheet as scratchSheet;
                // pasteFromClipboard later hands both to pasteRange, and cutSelection overwrites
                // them after clearing.
                BookImpl.activeSheet = null;
                BookImpl.scratchSheet = (SheetImpl) controller.getSheet();
                // Rejects ambiguous selections before anything is written to the internal book.
                checkSelection(controller);
                Clipboard target = getClipboard();
                if (target == null)
                {
                    throw new F1Exception((short) 27);
                }
                else
                {
                    Book internal = getInternalBook();
                    try
                    {
                        // The internal book is locked for the whole refill; canPasteInternal,
                        // pasteFromClipboard and lostOwnership take the same lock.
                        internal.getLock();
                        try
                        {
                            // Together with the increment after setContents and the decrement in
                            // finally, a successful copy nets lockDepth +1 (0 -> 1 -> 2 -> 1),
                            // while a failure before setContents nets 0.
                            lockDepth++;
                            // Empties the internal book so that nothing from an earlier copy
                            // survives into this one.
                            internal.initBook();
                            SheetImpl internalSheet = (SheetImpl) internal.getSheet(0);
                            GRObject grobject = selection.firstObject();
                            String text = "";
                            if( grobject != null )
                            {
                                // When graphic objects are selected they are copied instead of
                                // cells, and the clipboard text stays the empty string.
                                controller.copySelectedObjectsToSheet( internalSheet );
                            }
                            else
                            {
                                // The selection is copied as well, so a paste can later read the
                                // source range back from the internal sheet's own selection.
                                internalSheet.getSheetState().getSelection().copyFrom( selection );
                                CellRange range = selection.rangeAt(0);
                                SheetImpl sourceSheet = (SheetImpl) controller
                                        .getSheet();
                                // The range is copied to the same coordinates in the internal
                                // sheet; pasteFromClipboard then finds it through
                                // sourceSelection.rangeAt(0).
                                internalSheet.copyRange( range,
                                        sourceSheet, 
                                        range,
                                        null,
                                        (short)0,
                                        false, (short)7 );
                                // The plain text of the range goes into the StringSelection so
                                // that other applications and text-only pastes receive readable
                                // content.
                                text = sourceSheet.getRangeText( range.getLeft(),
                                        range.getTop(), range.getRight(),
                                        range.getBottom(), false );
                            }
                            ClipboardData transferable = new ClipboardData(text);
                            // The transferable is registered as its own owner, so lostOwnership is
                            // called on it when other contents replace it.
                            getClipboard().setContents(transferable,
                                    transferable);
                            ++lockDepth;
                        }
                        finally
                        {
                            --lockDepth;
                            internal.releaseLock();
                        }
                    }
                    catch (F1Exception f1exception)
                    {
                        // On failure the internal book is reset before rethrowing, so a partly
                        // filled copy is not left behind for a later paste.
                        internal.initBook();
                        throw f1exception;
                    }
                    return;
                }
            }
        }

        public static void cutSelection(Controller controller) throws F1Exception
        {
            synchronized (lock)
            {
                if (controller.isEditing())
                {
                    controller.getCurCellEdit().cut(getClipboard());
                    return;
                }
                // Validation runs before the action starts, so an invalid selection throws without
                // starting the action or clearing anything.
                checkSelection(controller);
                controller.getAction().start( (short) 7 );
                copySelection( controller );
                // Content is cleared only after copySelection has returned normally; an exception
                // from the copy leaves the sheet as it was.
                controller.editClear( (short) 3, (short) 0 );
                // After a cut both static sheet fields point to the source sheet, unlike after a
                // plain copy where activeSheet is null, and pasteRange receives them as given.
                BookImpl.activeSheet = (SheetImpl) controller.getSheet();
                BookImpl.scratchSheet = BookImpl.activeSheet;
            }
        }

        public static Clipboard getClipboard()
        {
            synchronized (lock)
            {
                if (clipboard == null)
                {
                    // The system clipboard is tried only outside the offscreen environment. Any
                    // failure there, or the offscreen environment, falls back to a private
                    // clipboard, kept until setClipboard() replaces it.
                    if (!Environment.getInstance().isOffscreen())
                    {
                        try
                        {
                            // Any Throwable from the system clipboard, including security errors,
                            // leaves the field null so the private fallback below is used.
                            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        }
                        catch (Throwable throwable)
                        {
                        }
                    }
                    if (clipboard == null)
                        clipboard = new Clipboard("com.f1j");
                }
                return clipboard;
            }
        }

        public Object getTransferData(DataFlavor flavor)
                throws IOException, UnsupportedFlavorException
        {
            // Index 0 of the flavor list is always the private flavor, so a request for it returns
            // this object; callers then read the actual content from the internal book.
            if (flavor.equals(getTransferDataFlavors()[0]))
            {
                return this;
            }
            else
            {
                return super.getTransferData(flavor);
            }
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            synchronized (lock)
            {
                // The list is built once and shared by every instance, so all instances report the
                // same flavors.
                if (flavors == null)
                {
                    DataFlavor superFlavors[] = super.getTransferDataFlavors();
                    flavors = new DataFlavor[superFlavors.length + 1];
                    // The StringSelection flavors are shifted right by one to leave index 0 for
                    // the private flavor; for n text flavors the result has n + 1 entries.
                    System.arraycopy(superFlavors, 0, flavors, 1,
                            superFlavors.length);
                    flavors[0] = dataFlavor;
                }
                return flavors;
            }
        }

        public static boolean canPaste(Controller controller)
        {
            // Decides pastability in order: while editing only text matters; contents with the
            // private flavor defer to canPasteInternal; text from elsewhere needs exactly one
            // selected range.
            Transferable transferable = getClipboard().getContents(controller);
            boolean pastable = false;
            if (transferable != null)
            {
                boolean hasText = transferable
                        .isDataFlavorSupported(DataFlavor.stringFlavor);
                if (controller.isEditing())
                    pastable = hasText;
                else if (transferable.isDataFlavorSupported(dataFlavor))
                    pastable = canPasteInternal(controller);
                else if (hasText)
                    pastable = controller.getSelection().size() == 1;
            }
            return pastable;
        }

        public static boolean canPasteInternal(Controller controller)
        {
            boolean pastable = false;
            try
            {
                // Any failure while reading the contents, including a cast or lock problem, is
                // swallowed below and reported as false.
                Transferable transferable = getClipboard().getContents(controller);
                if (transferable != null && transferable.isDataFlavorSupported(dataFlavor))
                {
                    ClipboardData readInfo = (ClipboardData) transferable
                            .getTransferData(dataFlavor);
                    book.getLock();
                    try
                    {
                        // While editing, internal content is never pastable; otherwise it is if
                        // the internal sheet holds objects or the target selection is a single
                        // range.
                        if (!controller.isEditing())
                            pastable = book.getSheet(0).getFirstGRObject() != null
                                    || controller.getSelection().size() == 1;
                    }
                    finally
                    {
                        book.releaseLock();
                    }
                }
            }
            catch (Throwable throwable)
            {
            }
            return pastable;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            // A linear scan over the shared flavor list returns true on the first equal flavor,
            // and false if none match.
            DataFlavor transferFlavors[] = getTransferDataFlavors();
            boolean supported = false;
            for (int i = 0; i < transferFlavors.length; i++)
            {
                if (!transferFlavors[i].equals(flavor))
                    continue;
                supported = true;break;
            }
            return supported;
        }

        public void lostOwnership(Clipboard clipboard, Transferable contents)
        {
            synchronized (lock)
            {
                // Reaching lockDepth 0 means no clipboard entry still refers to the internal book,
                // so its content is dropped; while other copies are outstanding it is kept.
                book.getLock();
                try
                {
                    --lockDepth;
                    if(lockDepth == 0)
                       book.clear();
                }
                finally
                {
                    book.releaseLock();
                }
            }
        }

        public static void pasteFromClipboard(short flags, Controller controller) throws F1Exception
        {
            try
            {
                View ssView = controller.getSSView();
                // Editing pastes go straight to the cell editor, outside the lock and without the
                // pastability checks.
                if (controller.isEditing() )
                {
                    controller.getCurCellEdit().paste( getClipboard() );
                    return;
                }
                synchronized (lock)
                {
                    boolean pastable;
                    // Flags 7 accept either private or text contents through canPaste; any other
                    // value goes through canPasteInternal, which rejects text-only contents.
                    if (flags == 7)
                        pastable = canPaste( controller );
                    else
                        pastable = canPasteInternal( controller );
                    if (!pastable)
                        throw new F1Exception((short) 15);
                    Transferable transferable = getClipboard()
                            .getContents(controller);
                    if (transferable == null)
                        throw new F1Exception((short) 15);
                    NameExpression targetSelection = controller.getSelection();
                    if (transferable.isDataFlavorSupported(dataFlavor))
                    {
                        ClipboardData readInfo = (ClipboardData) transferable
                                .getTransferData(dataFlavor);
                        // Content is read from the internal book's sheet 0 rather than from the
                        // transferable, which only carries text.
                        SheetImpl internalSheet = book.sheets[0];
                        NameExpression sourceSelection = internalSheet.getSheetState().getSelection();
                        // Check for objects in sheet 0 and paste them in
                        // if this returns true, it found objects and pasted them in
                        if( !controller.copyAllObjectsFromSheet( internalSheet ) )
                        {
                            // Else, paste it in ...
                            if (targetSelection.size() != 1)
                                throw new F1Exception((short) 14);
                            // Cell pasting needs exactly one target range; objects copied by
                            // copyAllObjectsFromSheet above skip this check.
                            book.getLock();
                            try
                            {
                                ((SheetImpl) ssView.getSheet()).pasteRange(
                                                          targetSelection.rangeAt(0),
                                                          internalSheet,
                                                          sourceSelection.rangeAt(0),
                                                          BookImpl.activeSheet,
                                                          BookImpl.scratchSheet,
                                                          (short) 7, true,
                                                          flags );
                            }
                            finally
                            {
                                book.releaseLock();
                            }
                        }
                        // activeSheet is cleared after any internal paste, so a cut's source sheet
                        // is passed to pasteRange only on the first paste after it.
                        BookImpl.activeSheet = null;
                    }
                    else if (transferable
                            .isDataFlavorSupported(DataFlavor.stringFlavor))
                    {
                        String text = (String) transferable
                                .getTransferData(DataFlavor.stringFlavor);
                        // The range starts as the active cell; after pasteText, the selection is
                        // set to whatever rows and columns rangeref then holds, with the active
                        // cell at its top-left.
                        RangeRef rangeref = new RangeRef(ssView
                                .getActiveRow(), ssView.getActiveCol());
                        ((SheetImpl) ssView.getSheet()).pasteText(text,
                                rangeref, flags == 2);
                        ssView.getSelection().select(rangeref.getRow1(),
                                rangeref.getCol1(), rangeref.getRow2(), rangeref
                                        .getCol2(), rangeref.getRow1(),
                                rangeref.getCol1(), rangeref.getRow1(),
                                rangeref.getCol1());
                    }
                }
            }
            catch (UnsupportedFlavorException unsupportedflavorexception)
            {
                // Both flavor errors are reported to callers as the same F1Exception.
                throw new F1Exception((short) 15);
            }
            catch (IOException ioexception)
            {
                throw new F1Exception((short) 15);
            }
        }

        /**
         * Replacing the clipboard does not touch lockDepth or the internal book; passing null
         * makes the next getClipboard call choose a clipboard again.
         */
        public static void setClipboard(Clipboard newClipboard)
        {
            synchronized (lock)
            {
                clipboard = newClipboard;
            }
        }

        private static void checkSelection(Controller controller)
                throws F1Exception
        {
            // Accepts either at most one range with no object or no range with an object: 1 range
            // and no object gives false == true, which passes; no range and no object gives true
            // == true, which throws, as does 1 range with an object (false == false); 2 ranges
            // always throw.
            if (!controller.isEditing())
            {
                SelectionModel selection = controller.getSelection();
                GRObject grobject = selection.firstObject();
                int rangeCount = selection.size();
                if (rangeCount > 1
                        || (rangeCount == 0) == (grobject == null))
                {
                    throw new F1Exception((short) 14);
                }
            }
        }

        private static Book getInternalBook()
        {
            // Created lazily on the first copy and reused after that; headless is set because the
            // book is never displayed.
            if (book == null)
            {
                book = new BookImpl();
                book.headless = true;
            }
            return book;
        }

        static Class classForName(String className)
        {
            try
            {
                return Class.forName(className);
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
        }
}
