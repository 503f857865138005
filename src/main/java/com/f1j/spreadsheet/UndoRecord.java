/*
 * Records enough of a book's state to switch between the states before and after an edit. The
 * constructor copies the view's book and sheet view info, gathers ranges from the selection, and
 * captureState takes what the flags ask for. That can be a whole book copy, copies of the selected
 * or active sheet (whole, or only ranges, row and column runs, page setup and view info), recalc
 * settings, or selected drawing objects. recordChange and recordObject add cell and object entries
 * later. execute and rollback both run swapState, which exchanges each saved piece with the live
 * book, so each call flips the book between the two states.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Edit;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

//==============================================================================
/**
 *   A Group Edit containing a collection of cell-changing commands
 *   undoable/redoable together.
 */
public class UndoRecord extends Obj implements Edit, FixupContext, Restorable
{
    /**
     * Sheet that was current before the edit; swapState exchanges it with BookImpl.activeSheet,
     * so calls alternate between the two.
     */
    private SheetImpl sheet;  // sheet active prior to execute

    /**
     * Source of the view that swapState works on; null after cancel.
     */
    private Controller controller;
    /**
     * View info at construction; rollback copies it back into the view.
     */
    private BookViewInfo bookViewInfo;
    /**
     * View info of the other state, captured by the first swap; execute restores it and then
     * clears it.
     */
    private BookViewInfo altBookViewInfo;
    private SheetViewInfo sheetViewInfo;
    private SheetViewInfo altSheetViewInfo;
    /**
     * Ranges whose cells go into sheet copies; null until a range is added.
     */
    private NameExpression rangeSet;
    /**
     * Sheet copies; after each swap they hold the other state.
     */
    private SheetImpl[] sheets;
    /**
     * Whole-book copy when flag 0x20000000 is set; exchanged with the live book on each swap.
     */
    private BookImpl bookCopy;
    /**
     * Bit set choosing what is captured; its low 12 bits also choose the name.
     */
    private int flags;
    /**
     * Name; built from resources on first use when null.
     */
    private String name;
    
    /**
     * These six recalc settings are captured only with flag 0x40000 and swap with the book's on
     * each swap.
     */
    private boolean savedAutoRecalc; 
    private boolean savedPrecisionAsDisplayed; 
    private boolean savedRecalcOnChange; 
    private boolean savedIterationEnabled;
    private int savedMaxIterations;
    private double savedIterationMaxChange;
    /**
     * Object that each swap either removes from its sheet's list or puts back.
     */
    private GRObject objectRef;
    /**
     * Cell changes, newest first; each holds the value of the state not currently shown.
     */
    ChangeEntry entries;
    /**
     * Object snapshots, newest first; each copy holds the state not currently shown.
     */
    ObjectUndoEntry objectEntries;
    /**
     * True when needsFullCopy found that the ranges call for whole-sheet copies.
     */
    boolean rangeCopied;
    
    /**
     * Pushes the target and its current value onto entries. With the 0x400000 flag, a target on a
     * sheet of this record's book that already has a copy in sheets is skipped.
     */
    public void recordChange(ChangeTarget target, CachedRange formula) {
        // changes on sheets that are snapshotted whole need no entry
        if ((flags & 0x400000) != 0 && sheets != null) {
            SheetImpl targetSheet = target.getSheet();

            // Sheets are matched by sheet number, and only within this record's book.
            if (targetSheet != null && targetSheet.getBook() == bookViewInfo.book) {
                int i = sheets.length;
                while (i-- > 0)
                    if (targetSheet.getSheetNumber() == sheets[i].getSheetNumber())
                        return;
            }
        }
                
        // New entries go to the front, so swapState exchanges them newest first.
        ChangeEntry entry = new ChangeEntry();
        entry.change = target;
        entry.value = target.getValue();
        entry.next = entries;
        entries = entry;
        
    }
    
    //============================================================================
    /**
     *   Releases the book, views and sheet copies held by this record.
     */
    public void cancel()
    {
        ((BookImpl) bookViewInfo.book).removeChangeListener(this);

        controller = null;

        altBookViewInfo = null;
        bookViewInfo = null;
        altSheetViewInfo = null;
        sheetViewInfo = null;
        sheets = null;

        if (null != bookCopy) {
            // The book copy's group lock is held while the copy is released and is freed in
            // finally; bookCopy becomes null even if the release throws.
            bookCopy.getLock();
            Group group = bookCopy.getGroup();

            try {
                bookCopy.releaseGroupRef();
            } finally {
                bookCopy = null;
                group.releaseLock();
            }
        }
    }

    //============================================================================
    /**
     Returns the name of this undo record.
     @return The name of this undo object.

     **/
    public String getName()
    {
        // Computed once and cached. For example, flags 33554456 is 0x2000018, whose low 12 bits
        // are 24, giving index 51; codes with no case use 39.
        if (name == null) {

            int index = 39;

            switch (flags & 0xfff)
            {
            case 0:
                index = 40;
                break;
            case 1:
                index = 41;
                break;
            case 2:
                index = 42;
                break;
            case 3:
                index = 43;
                break;
            case 4:
                index = 47;
                break;
            case 5:
                index = 48;
                break;
            case 6:
                index = 49;
                break;
            case 7:
                index = 50;
                break;
            case 10:
                index = 45;
                break;
            case 11:
                index = 46;
                break;
            case 16:
                index = 44;
                break;
            case 18:
                index = 52;
                break;
            case 24:
                index = 51;
                break;
            case 25:
                index = 53;
                break;
            default:
                break;
            }
            
            // Resources come from the book copy's group when there is one, otherwise from a null
            // group.
            name = Resources.getResources((null == bookCopy) ? null : bookCopy.getGroup()).getString(index);
        }

        return name;
    }

    //============================================================================
 /**
  *   Executes the undo record changes.
  */
    public void execute() throws F1Exception
    {
        // Goes to the other state captured by swapState and clears it.
        swapState(true);
    }

    //============================================================================
 /**
  *   Rollback the undo record changes.
  */
    public void rollback() throws F1Exception
    {
        // Returns to the state captured at construction.
        swapState(false);
    }

    //============================================================================
    public UndoRecord(Controller controller, int flags) throws F1Exception
    {
        // Records with no range, selection or name.
        this(controller, null, null, flags, null);
    }

    //============================================================================
    public UndoRecord(Controller controller, CellRange range, SelectionModel selection, int flags, String name) throws F1Exception
    {
        // Constructor saves current state into bookViewInfo, sheetViewInfo
        this.controller = controller;

        View ssView = controller.getSSView();

        // The view saves its info first, so the copies below match what is on screen.
        ssView.saveViewInfo();

        BookViewInfo bookViewInfo =  ssView.getBookViewInfo();
        SheetViewInfo sheetViewInfo = ssView.getSheetViewInfo();

        // Copies are kept, so later changes to the view's own info do not alter the record.
        this.bookViewInfo = new BookViewInfo(bookViewInfo.book, null);
        this.bookViewInfo.copyFrom(bookViewInfo);
        this.sheetViewInfo = new SheetViewInfo(sheetViewInfo.sheet);
        this.sheetViewInfo.copyFrom(sheetViewInfo);

        this.flags = flags;
        this.name = name;

        // The current selection's ranges are gathered before the saved view state takes the given
        // selection; captureState later gathers the given selection's ranges too.
        if (null != selection) {
            addRangesFrom(this.sheetViewInfo.viewState);
            this.sheetViewInfo.viewState.copyFrom(selection);
        }

        if (this.sheetViewInfo.viewState.objectHead != null)
            ssView.saveGRSelections();

        // The explicit range is added in left, top, right, bottom order.
        if (null != range)
            addRange(range.getLeft(), range.getTop(), range.getRight(), range.getBottom());

        // captureState runs last, because sheet copies read the finished rangeSet.
        captureState();
    }

    //============================================================================
    public UndoRecord(Controller controller, CellRange range, SelectionModel selection, int flags) throws F1Exception
    {
        this(controller, range, selection, flags, null);
    }

    //============================================================================
    public UndoRecord(Controller controller, int flags, GRObject object) throws F1Exception
    {
        this(controller, flags);
        // objectRef is set after captureState has run.
        objectRef = object;
    }

    //============================================================================
    public UndoRecord(Controller controller, int flags, GRObject object, String name) throws F1Exception
    {
        this(controller, flags, object);
        this.name = name;
    }

    //============================================================================
    private void addRange(int left, int top, int right, int bottom)
    {
        // Created on first use, so rangeSet stays null when no range applies.
        if (rangeSet == null) {
            rangeSet = new NameExpression();        
        }
        
        rangeSet.addRange(left, top, right, bottom);
    }

    //============================================================================
    private void addRangesFrom(SelectionModel selection)
    {
        // every selected range
        if ((flags & 0x10000000) != 0) {
            for (int i = 0; i < selection.size(); i++) {
                CellRange range = selection.rangeAt(i);

                addRange(range.getLeft(), range.getTop(), range.getRight(), range.getBottom());
            }
        }

        // the anchor cell only
        if ((flags & 0x8000000) != 0) {
            // The selection's start cell is added as a one-cell range.
            int row = selection.getStartRow();
            int col = selection.getStartCol();

            addRange(row, col, row, col);
        }
    }

    //============================================================================
    private void captureState() throws F1Exception
    {
        // The active sheet at capture time is kept for swapState to exchange with
        // BookImpl.activeSheet.
        this.sheet = BookImpl.activeSheet;

        BookImpl book = (BookImpl) bookViewInfo.book;
        SheetImpl sheet = (SheetImpl) sheetViewInfo.sheet;
        SelectionModel selection = sheetViewInfo.viewState;

        addRangesFrom(sheetViewInfo.viewState);

        if ((flags & 0x20000000) != 0) {   // copy of the whole book
            // The copy is counted as a listener before copying; if copyFrom throws, it is released
            // and set to null, and the exception carries on.
            bookCopy = new BookImpl(book.getGroup(), true);

            bookCopy.incrementListeners();

            boolean ok = false;
            try 
            {
                bookCopy.copyFrom(book);
                ok = true;
            } finally {
                if (!ok) {
                    bookCopy.releaseGroupRef();
                    bookCopy = null;
                }
            }
        } else {
            // Without the whole-sheet flag, needsFullCopy decides from rangeSet whether the copies
            // below take whole sheets.
            if ((flags & 0x400000) == 0)
                if (null != rangeSet)
                    rangeCopied = sheet.needsFullCopy(rangeSet);

            if ((flags & 0x4000000) != 0) {   // all selected sheets
                // Slots fill in sheet order; with sheets 0 and 2 selected, sheets[0] copies sheet
                // 0 and sheets[1] copies sheet 2.
                sheets = new SheetImpl[bookViewInfo.countSelected()];

                int i = 0;

                for (int sheetIm = 0; sheetIm < bookViewInfo.getSheetCount(); sheetIm++) {
                    if (bookViewInfo.isSelected(sheetIm)) {
                        sheets[i] = new SheetImpl(book, sheetIm, true);
                        sheets[i++].prepare();
                        copySheetContents(book.sheets[sheetIm], sheets[i - 1]);
                    }
                }
            } else {
                if ((flags & 0x2000000) != 0) {   // active sheet only
                    sheets = new SheetImpl[1];
                    // With flags 35651602 (0x2200012), this branch copies the active sheet, and
                    // the object branch below also runs.
                    sheets[0] = new SheetImpl(book, sheet.getSheetNumber(),true);
                    copySheetContents(sheet, sheets[0]);
                }
            }

            if ((flags & 0x40000) != 0) {   // recalc settings
                savedAutoRecalc = book.autoRecalc; 
                savedPrecisionAsDisplayed = book.precisionAsDisplayed; 
                savedRecalcOnChange = book.recalcOnChange; 
                savedIterationEnabled = book.iterationEnabled;
                savedMaxIterations = book.iterationMax;
                savedIterationMaxChange = book.iterationMaxChange;
            }

            if ((flags & 0x200000) != 0) {   // selected drawing objects
                // Every selected drawing object gets an entry through recordObject.
                GRObject object = selection.firstObject();
                while (null != object) {
                    recordObject(object);
                    object = selection.nextObject();
                }
            }
        }

        // Registered on the book as a Restorable; cancel removes the registration.
        book.addChangeListener((Restorable) this);
    }

    //============================================================================
    public void recordObject(Obj object)
    {
        // Each call pushes an entry to the front; the sheet number is kept only for drawing
        // objects.
        ObjectUndoEntry entry = new ObjectUndoEntry();
            entry.target = object;
            if (object instanceof GRObject) {
                entry.sheetNumber = ((GRObject) object).sheet.getSheetNumber();
            }

        try
        {
            // If cloning throws, the entry is still added, with its copy left null.
            entry.copy = object.clone(BookImpl.sharedState);
        } catch (java.lang.Throwable t) {}
 
        entry.next = objectEntries;
        objectEntries = entry;
    }

    //============================================================================
    private void copySheetContents(SheetImpl source, SheetImpl target) throws F1Exception
    {
        // Whole sheets are copied with the whole-sheet flag or when rangeCopied is set. Otherwise
        // only the flagged parts are copied; for example, 0x5000002 copies the ranges and the row
        // runs.
        if (((flags & 0x400000) != 0) || rangeCopied) {
            // copy the whole sheet
            CopyContext copyContext = new CopyContext(target, source);

            copyContext.incrementDepth();
            target.copy(source, copyContext);
        } else {
            if (null != rangeSet) {
                for (int i = 0; i < rangeSet.size(); i++) {
                    CellRange range = rangeSet.rangeAt(i); 
                    // Each range is copied to the same cells in the target.
                    target.copyRange(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), 
                          source, range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), (short) 0x07); 
                }
            }

            if ((flags & 0x1000000) != 0)   // row sizes and states (row resize, hide)
                target.rowRuns.copyFrom(source.rowRuns, BookImpl.sharedState);
    
            if ((flags & 0x800000) != 0)    // column sizes and states (column resize, hide, autofit)
                target.columnRuns.copyFrom(source.columnRuns, BookImpl.sharedState);
    
            if ((flags & 0x100000) != 0) 
                target.pageSetup.copyFrom(source.pageSetup);
    
            if ((flags & 0x80000) != 0)
                target.copyViewInfo(source, BookImpl.sharedState);
        }
    }

    //============================================================================
    public void restore(boolean fail) throws InterruptedException
    {
        // Each sheet copy gets the fail flag.
        if (null != sheets) {
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].restoreState(fail);
            }
        }

        // Cell values, object copies and objectRef that hold formulas are marked used.
        for (ChangeEntry next = entries; next != null; next = next.next)
            if (next.value instanceof CachedRange) ((CachedRange) next.value).setUsed();

        for (ObjectUndoEntry entry = objectEntries; entry != null; entry = entry.next) {
            if (entry.copy instanceof GRObject)
                ((GRObject) entry.copy).markFormulasUsed();
        }

        if (null != objectRef)
            objectRef.markFormulasUsed();
    }

    //============================================================================
    private void swapSheetContents(SheetImpl s1, SheetImpl s2) throws F1Exception
    {
        // Three copies through a scratch sheet swap only the parts that copySheetContents takes
        // for these flags.
        SheetImpl scratch = new SheetImpl((BookImpl) bookViewInfo.book, 0, true);
        scratch.prepare();
        
        copySheetContents(s1, scratch);
        copySheetContents(s2, s1);
        copySheetContents(scratch, s2);
    }

    //============================================================================
    private void swapState(boolean toAltState) throws F1Exception
    {
        View ssView = controller.getSSView();

        // The view stays locked for the whole swap and is released in finally.
        ssView.getLock();

        try
        {
            BookImpl book = (BookImpl) bookViewInfo.book;

            // The book's contents and the view change only when the view still shows this book;
            // otherwise only the active sheet is exchanged.
            if (book == ssView.getBook()) {
                // The first swap after construction or after an execute captures the current view
                // as the other state. A rollback captures it, and the next execute restores and
                // clears it.
                if (null == altBookViewInfo) {
                    ssView.saveViewInfo();

                    BookViewInfo bookView = ssView.getBookViewInfo();
                    SheetViewInfo sheetView = ssView.getSheetViewInfo();

                    altBookViewInfo = new BookViewInfo(book, null);
                    altBookViewInfo.copyFrom(bookView);
                    altSheetViewInfo = new SheetViewInfo(ssView.getSheet());
                    altSheetViewInfo.copyFrom(sheetView);
                }

                // The sheet to show is chosen from the target view info before any contents are
                // swapped.
                ssView.setSheet(book.getSheet(toAltState ? altBookViewInfo.activeSheet : bookViewInfo.activeSheet));

                if (null != bookCopy) {
                    // Three copies through a scratch book exchange the live book with bookCopy;
                    // the scratch book is released in finally.
                    BookImpl bookScratch = new BookImpl(book.getGroup(), true);

                    bookScratch.incrementListeners();
                    try
                    {
                        bookScratch.copyFrom(book);
                            book.copyFrom(bookCopy);
                                bookCopy.copyFrom(bookScratch);
                    } finally {
                        bookScratch.releaseGroupRef();
                    }
                }

                // Swap the saved recalc settings with the book's
                if ((flags & 0x40000) != 0) { 
                    // The book's settings are kept here before the saved ones are applied, then
                    // stored for the next swap.
                    boolean
                        oldAutoRecalc = book.autoRecalc, 
                        oldPrecisionAsDisplayed = book.precisionAsDisplayed, 
                        oldRecalcOnChange = book.recalcOnChange, 
                        oldIterationEnabled = book.iterationEnabled;
    
                    int oldMaxIterations = book.iterationMax;
                    double oldIterationMaxChange = book.iterationMaxChange;

                    book.autoRecalc = this.savedAutoRecalc; 
                    // Precision-as-displayed goes through its setter, unlike the other settings.
                    book.setPrecisionAsDisplayed(this.savedPrecisionAsDisplayed); 
                    book.recalcOnChange = this.savedRecalcOnChange; 
                    book.iterationEnabled = this.savedIterationEnabled;
                    book.iterationMax = this.savedMaxIterations;
                    book.iterationMaxChange = this.savedIterationMaxChange;

                    this.savedAutoRecalc = oldAutoRecalc; 
                    this.savedPrecisionAsDisplayed = oldPrecisionAsDisplayed; 
                    this.savedRecalcOnChange = oldRecalcOnChange; 
                    this.savedIterationEnabled = oldIterationEnabled;
                    this.savedMaxIterations = oldMaxIterations;
                    this.savedIterationMaxChange = oldIterationMaxChange;
                }

                // Each copy is swapped with the live sheet that has the same number.
                if (null != this.sheets)
                    for (int i = 0; i < sheets.length; i++)
                        swapSheetContents(sheets[i], book.sheets[sheets[i].getSheetNumber()]);

                if (null != entries) {
                    ChangeEntry  next = entries;

                    do {
                        ChangeTarget c = next.change;

                        // An IndexedRange entry is swapped through the cell now at its row and
                        // column on its sheet.
                        if (c instanceof IndexedRange) {
                            IndexedRange cRef = (IndexedRange) c;

                            c = (ChangeTarget) cRef.getSheet().getCell(
                                cRef.getRow(), cRef.getCol());
                            } 

                        // exchangeValue puts the stored value in and returns the old one, which
                        // the entry keeps for the next swap.
                        next.value = c.exchangeValue(next.value);
                    } while ((next = next.next) != null);

                    // Calculation order is invalidated only when some cell value changed.
                    book.invalidateOrder();
                }

                for (ObjectUndoEntry entry = objectEntries; entry != null; entry = entry.next) {
                    Obj copy = entry.copy;
                    
                    if (copy instanceof GRObject) {
                        // The target is found again by ID in the saved sheet's list.
                        entry.target = book.sheets[entry.sheetNumber].objects.findById(((GRObject) copy).getID());
                    }

                    // The live object is cloned before the saved copy is applied, so the entry
                    // then holds the other state.
                    entry.copy = entry.target.clone(BookImpl.sharedState);
                    entry.target.copy(copy, BookImpl.sharedState);
                }

                // if objectRef is in the sheet's list, remove it;
                // otherwise remove any of its children still in the list and re-insert it
                if (null != objectRef) {
                    // The list comes from the sheet of sheets[0], so a record with objectRef needs
                    // a sheet copy; flags 33554456 include the active-sheet flag.
                    GRObjectList list = book.sheets[sheets[0].getSheetNumber()].objects;

                    GRObject object = list.findById(objectRef.getID());

                    // A present object is removed with its group's children and an absent one is
                    // put back, so rollback and execute toggle a newly created object.
                    if (null != object) {
                        if (object.getType() == GRObject.eGroup) {
                            // recursively delete (to free other resources)

                            object.removeAllObjects(null, false);
                        }

                        list.remove(object);
                    } else {
                        if (objectRef.getType() == GRObject.eGroup) {
                            for (int i = 0; i < objectRef.getNumObjects(); i++) {
                                GRObject child = list.findById(objectRef.getObject(i).getID());

                                if (null != child) {
                                    list.remove(child);
                                }
                            }
                        }

                        // Any of the group's children still in the list are removed first.
                        list.append(objectRef);          // re-insert with id
                    }
                }

                BookViewInfo bookInfo = ssView.getBookViewInfo();
                SheetViewInfo sheetInfo = ssView.getSheetViewInfo();

                // Going to the other state uses the later view info and then drops it; going back
                // uses the construction-time info.
                if (toAltState) {
                    bookInfo.copyFrom(altBookViewInfo);
                    sheetInfo.copyFrom(altSheetViewInfo);

                    altBookViewInfo = null;
                    altSheetViewInfo = null;
                } else {
                    bookInfo.copyFrom(bookViewInfo);
                    sheetInfo.copyFrom(sheetViewInfo);
                }

                // The painter, display, pagination and the view's undo fixups are refreshed after
                // the contents change.
                ssView.invalidatePainter();
                ssView.invalidateAll();

                book.paginate();

                ssView.fixupUndo();
            }

            // The active sheet is exchanged on every call, even when the view shows another book.
            SheetImpl sheet = this.sheet;
            this.sheet = BookImpl.activeSheet;
            BookImpl.activeSheet = sheet;

        } finally {
            ssView.releaseLock();
        }
    }
}
