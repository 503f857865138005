/*
 * Turns keyboard, mouse and focus events on a spreadsheet view into cell edits, selection moves,
 * object copies, clears and format painting. The controller holds one cell edit state (editInfo,
 * which curEditInfo points to while an edit is open) and at most one object text editor
 * (m_taEdit), and pickMouser chooses among its mouse tools. startEdit opens an in-cell editor at
 * the active cell. endEdit closes any object text editor first, then endSSEdit restores the sheet
 * and selection the edit began on and checkEnterValue writes the text through ActionHandler.
 * Registered ShapeListeners can veto starting or ending an edit, and UndoRecords built around each
 * change are dispatched to the command listeners.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.mvc.MouseInteraction;
import com.f1j.mvc.TabController;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.paint.Point2;
import com.f1j.ss.report.ReportRange;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.MultiFontTextAreaControl;
import com.f1j.ui.TextAreaControl;
import com.f1j.ui.TextAreaSizer;
import com.f1j.ui.TextEditListener;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Format;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;
import com.calnodor.util.StyledKey;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.TextTokens;
import com.calnodor.util.WeightTable;
import com.calnodor.util.WeightTableBase;

/**
 * Besides key, mouse and focus handling from TabController, the class implements TextAreaSizer
 * through sizeTextArea, which the rich editor calls while it auto-sizes, and TextEditListener
 * through update, findFocus and textValueChanged.
 */
public class Controller extends TabController implements Constants, TextAreaSizer, TextEditListener
{
    /**
     * Holds listenerCount valid entries, in the order they were added. Start and end of an edit,
     * clicks and cancels notify them first to last, while hyperlink clicks go last to first.
     */
    private ShapeListener[] listeners = new ShapeListener[2];
    private int listenerCount;
    /**
     * A scratch buffer shared by eatSelectionChanged and updateEdit; its content only holds until
     * the next of those calls.
     */
    TextBuffer m_tmpBuf = new TextBuffer();
    /**
     * Created on first use by getAction and then kept, so every caller shares one ActionHandler.
     */
    transient ActionHandler action;
    final transient View view;
    transient MouseInteraction getFocusMouser;
    transient MouseInteraction rowHeightMouser;
    transient MouseInteraction colWidthMouser;
    transient MouseInteraction fillMouser;
    transient MouseInteraction moveMouser;
    transient ObjectCreateTool createObjMouser;
    transient MouseInteraction objMouser;
    transient MouseInteraction objClickerMouser;
    transient MouseInteraction selectMouser;
    transient MouseInteraction outlineMouser;
    transient MouseInteraction clickerMouser;
    transient MouseInteraction scrollMouser;
    transient MouseInteraction m_HyperlinkMouser;
    /**
     * A pixel rectangle in the view, recomputed by moveInCellEdit and sizeTextArea each time the
     * in-cell editor is placed or grown.
     */
    transient Bounds inCellEditRect;
    /**
     * Non-null exactly while format painting is pending. startFormatPaint sets it;
     * cancelFormatPaint, doFormatPaint and the escape key clear it.
     */
    transient CellRange formatPaintSrcRange;
    /**
     * afActiveCell and the three af flags below are a snapshot taken by saveStateForAutoFill
     * before a move and read by checkForAutoFill after it.
     */
    transient CellPoint afActiveCell;
    /**
     * Set by init and invalidateEdit and cleared by checkEdit once updateEdit has reloaded the
     * main editor from the active cell.
     */
    transient boolean editInvalid;
    /**
     * The current tool mode, 0 after init; setMode changes it, and isCreateMode tells which values
     * create objects.
     */
    transient short eMode;
    transient short ePolyEditMode;
    /**
     * editInfo is created lazily by getEditInfo. curEditInfo is null whenever no cell edit is
     * open, and endSSEdit only finishes an edit whose state is editInfo.
     */
    transient CellEditorState editInfo;
    transient CellEditorState curEditInfo;
    transient boolean afArrowsExitEditMode;
    transient boolean afCurCellEditWasSSEdit;
    transient boolean afDoAutoFill;
    /**
     * Bumped by cancelEdit and by the version message in checkEnterValue. Callers copy it before a
     * step that may notify listeners and compare it afterwards, so an edit cancelled inside that
     * step is not also committed or moved on from.
     */
    transient int cancelEditCount;
    /**
     * True only while startEdit shows the locked-cell error, so a nested startEdit during that
     * display shows no second error.
     */
    transient boolean startEditBusy;
    /**
     * The last bounds handed to the rich editor; getInCellEditRect reports them and sizeTextArea
     * uses them to skip a request that changes nothing.
     */
    private BoundsRect m_rctSize;
    /**
     * The open object text editor, or null. While it is set, keyPressed hands keys only to
     * keyPressedEditor and getMFTEdit prefers it to the cell editor.
     */
    private TextObject m_taEdit;

    /**
     * When the array is full its capacity doubles (2, 4, 8, ...) before the append. The same
     * listener may be added more than once and is then notified once per entry;
     * removeControllerListener drops all of its entries.
     */
    public void addControllerListener(final ShapeListener controllerListener) {
        if (this.listenerCount == this.listeners.length) {
            final ShapeListener[] listeners = new ShapeListener[this.listeners.length * 2];
            System.arraycopy(this.listeners, 0, listeners, 0, this.listenerCount);
            this.listeners = listeners;
        }
        this.listeners[this.listenerCount++] = controllerListener;
    }

    /**
     * The count is raised before endEdit so that code which saved it before notifying listeners
     * sees the cancel and stops. endEdit(false, false) discards the typed text.
     */
    public void cancelEdit() {
        ++this.cancelEditCount;
        this.endEdit(false, false);
    }

    public void cancelFormatPaint() {
        this.formatPaintSrcRange = null;
    }

    /**
     * Each mouse tool is built around this controller. init then marks the edit stale so the first
     * checkEdit loads the active cell's entry into the main editor.
     */
    public Controller(final View view) {
        super(view);
        m_rctSize = new BoundsRect();
        m_taEdit = null;
        this.view = view;
        this.selectMouser = new SelectionTracker(this);
        this.outlineMouser = new OutlineToggleTool(this);
        this.clickerMouser = new CellEditTool(this, false);
        this.colWidthMouser = new ColumnResizeTool(this);
        this.fillMouser = new FillTool(this);
        this.moveMouser = new MoveTool(this);
        this.rowHeightMouser = new RowResizeTool(this);
        this.objClickerMouser = new ObjectTool(this);
        this.createObjMouser = new ObjectCreateTool(this);
        this.scrollMouser = new ScrollTool(this);
        this.objMouser = new ObjectDragTool(this);
        this.m_HyperlinkMouser = new HyperlinkTool(this);
        this.inCellEditRect = new Bounds();
        this.afActiveCell = new CellPoint();
        this.init();
    }

    /**
     * Copies every live object of the given sheet, starting from the first selectable one, into
     * the current sheet and makes the copies the new selection. Each copy is placed with its
     * top-left at the point getSelectionOffset gives. Returns false, leaving the selection
     * untouched, when the source has no selectable object.
     */
    public boolean copyAllObjectsFromSheet(final Sheet sheet) throws F1Exception {
        final SheetImpl sheetImpl = (SheetImpl)sheet;
        final GRObjectIterator grObjectIterator = new GRObjectIterator(sheetImpl.objectList);
        if (grObjectIterator.findFirstSelectable()) {
            // The offset is read before the selection is cleared, because getSelectionOffset
            // measures the current selection.
            final Point2 selectionOffset = this.getSelectionOffset();
            this.view.getSelection().clear();
            final SheetImpl targetSheet = (SheetImpl)this.sheet();
            final CopyContext copyContext = sheetImpl.copyHelper.createCopyContext(targetSheet, sheetImpl);
            try {
                do {
                    // Checked before each copy: a full object list raises error 36, which ends the
                    // loop while copies already added stay in the sheet and selection.
                    if (targetSheet.objectList.isFull()) {
                        Obj.throwF1Exception((short)36);
                    }
                    else {
                        this.view.getSelection().addObject(this.copy(targetSheet, grObjectIterator.current, this.view.getPainter(0), false, selectionOffset.x, selectionOffset.y, copyContext));
                    }
                } while (grObjectIterator.nextLive());
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // Running out of memory mid-copy surfaces as F1Exception 3 rather than an Error.
                Obj.throwF1Exception((short)3);
            }
            return true;
        }
        return false;
    }

    /**
     * Copies each selected object into the given sheet at its anchored position, tracking the
     * smallest top and left of the copies. The do-while copies firstObject before any check, so at
     * least one object must be selected. Example: copies with (top, left) of (40, 10) and (25, 30)
     * give minTop 25 and minLeft 10.
     */
    public void copySelectedObjectsToSheet(final Sheet sheet) throws F1Exception {
        final SheetImpl sheetImpl = (SheetImpl)sheet;
        final View view = this.view;
        final SelectionModel viewState = view.getSelection();
        boolean found = false;
        int minLeft = 0;
        int minTop = 0;
        final SheetImpl sourceSheet = (SheetImpl)this.sheet();
        final CopyContext copyContext = sourceSheet.copyHelper.createCopyContext(sheetImpl, sourceSheet);
        GRObject firstObject = viewState.firstObject();
        do {
            final GRObject copy = this.copy(sheetImpl, firstObject, view.getPainter(59), true, 0, 0, copyContext);
            final int left = copy.m_pos.getLeft2();
            final int top = copy.m_pos.getTop2();
            if (!found) {
                minTop = top;
                minLeft = left;
                found = true;
            }
            else {
                if (top < minTop) {
                    minTop = top;
                }
                if (left < minLeft) {
                    minLeft = left;
                }
            }
        } while ((firstObject = viewState.nextObject()) != null);
        final GRObjectIterator grObjectIterator = new GRObjectIterator(sheetImpl.objectList);
        // After the copies the target must hold at least one live object. Every live object in it,
        // not only the new copies, then gets offset2(-minTop, -minLeft), (-25, -10) in the example
        // above.
        Obj.verify(grObjectIterator.findFirstLive());
        do {
            grObjectIterator.current.m_pos.offset2(-minTop, -minLeft);
        } while (grObjectIterator.nextLive());
    }

    /**
     * The low two bits of type choose what to clear, and bit 0x2 also deletes the selected objects. type
     * = 0 asks the user first, then clears with 3. Any higher bit raises a bad-argument error.
     */
    public void editClear(short type, final short uActionCode) throws F1Exception {
        // With neither clear bit set the user is asked first. When cells are selected, prompt
        // 24/25 runs and only a reply of 4 clears, with eClearAll; any other reply returns with
        // nothing changed.
        if ((type & 0x3) == 0x0) {
            final RscBase resources = Resources.getResources(this.getBook().getGroup(), this.getAdapter().getUILocale());
            if (this.getSheetViewInfo().viewState.size() != 0) {
                if (this.view.messageBox(resources.getResourceText(24), resources.getResourceText(25), (short)12) == 4) {
                    this.editClear(eClearAll, uActionCode);
                }
                return;
            }
            // With no cell range selected, a selected object triggers prompt 26/27; no object, or
            // a reply other than 4, returns without clearing.
            if (this.getSheetViewInfo().viewState.firstObject() == null || this.view.messageBox(resources.getResourceText(26), resources.getResourceText(27), (short)12) != 4) {
                return;
            }
            type = eClearAll;
        }
        // The mask keeps every bit above the low two, so values such as 4 or 8 are rejected before
        // any change is made.
        if ((type & 0xFFFFFFFC) != 0x0) {
            Obj.throwF1BadArgument();
        }
        // The action is opened before any object is removed or range cleared, so all of the
        // changes below run after beginAction.
        this.getAction().beginAction(uActionCode);
        if ((type & eClearValues) != 0x0) {
            GRObject firstObject;
            // The selection is re-read after each removal, so the loop only ends once
            // removeGRObject has taken the object out of the selection.
            while ((firstObject = this.getSheetViewInfo().viewState.firstObject()) != null) {
                this.sheet().removeGRObject(firstObject);
            }
        }
        // Each selected range is cleared in turn with the same type bits; an empty selection
        // clears no cells.
        for (int i = 0; i < this.getSheetViewInfo().viewState.size(); ++i) {
            this.getAction().clearRange(this.getSheetViewInfo().viewState.rangeAt(i), false, (short)0, type, true);
        }
    }

    /**
     * Finishes the cell edit and returns true when none is left open. A false return means the
     * edit stays open, for instance after a rejected formula or a listener veto in
     * checkEnterValue.
     */
    private boolean endSSEdit(final boolean accept, final boolean arrayEntry) {
        if (this.curEditInfo != null) {
            this.view.invalidateSelection();
            if (this.curEditInfo == this.getEditInfo()) {
                // If the view moved to another sheet, or the set of selected sheets changed during
                // the edit (as while picking references), both are put back. cancelled is raised
                // around setSheet so that eatSelectionChanged ignores the selection change the
                // switch causes.
                if (this.sheet() != null && (this.sheet().getSheetNumber() != this.editInfo.editLength || !Obj.equals(this.getBookViewInfo().selectedSheets, this.editInfo.visibleFlags))) {
                    this.getBookViewInfo().selectedSheets = Obj.clone(this.editInfo.visibleFlags);
                    this.editInfo.cancelled = true;
                    this.view.setSheet(this.book().getSheet(this.editInfo.editLength));
                    this.editInfo.cancelled = false;
                }
                // The selection saved by startEdit is restored before the value is stored, so
                // checkEnterValue writes to the cell where the edit began.
                this.getSheetViewInfo().viewState.copyFrom(this.editInfo.selection);
                // The edit state is only cleared and the editor removed when checkEnterValue
                // succeeds; otherwise the restored selection stays and the edit remains open.
                if (this.checkEnterValue(accept, arrayEntry)) {
                    this.curEditInfo = null;
                    this.editInfo.active = false;
                    this.editInfo.currentEditor = null;
                    this.deleteInCellEdit();
                    this.view.requestFocus();
                    this.invalidateEdit();
                }
            }
            else {
                // An edit state other than editInfo is open: only its current editor is dropped,
                // and curEditInfo stays set.
                this.setCurCellEdit(null);
            }
        }
        return this.curEditInfo == null;
    }

    /**
     * Any object text editor is closed first, with the same accept flag, and then the cell edit.
     * The result only reflects the cell edit.
     */
    public boolean endEdit(final boolean accept, final boolean arrayEntry) {
        this.endTextAreaEditor(accept);
        return this.endSSEdit(accept, arrayEntry);
    }

    @Override
    public void focusGained(final LightWeightComponent lightWeightComponent) {
        // A text area that is the object text editor keeps the focus. Any other text area becomes
        // the current editor while a cell is being edited, and otherwise the focus goes back to
        // the view. A non-text component instead lets updateEditFocus pull the focus back to the
        // open editor.
        if (lightWeightComponent instanceof TextAreaControl) {
            if (this.isTextAreaEditor(lightWeightComponent)) {
                lightWeightComponent.requestFocus();
            }
            else if (this.isEditing()) {
                this.setCurCellEdit((TextAreaControl)lightWeightComponent);
            }
            else {
                this.view.requestFocus();
            }
        }
        else {
            this.updateEditFocus();
        }
        // After the focus bookkeeping, the view is told which overlaid object received the focus,
        // when the component belongs to one.
        if (this.view != null) {
            final com.f1j.spreadsheet.DrawContext painter = this.view.getPainter(63);
            if (painter != null) {
                final ControlNode overlay = painter.findByComponent(lightWeightComponent);
                if (overlay != null && overlay.object != null) {
                    this.view.notifyObjectGotFocus(overlay.object);
                }
            }
        }
    }

    /**
     * Mirrors focusGained: the view is told which overlaid object lost the focus. No edit state
     * changes here.
     */
    @Override
    public void focusLost(final LightWeightComponent lightWeightComponent) {
        if (this.view != null) {
            final com.f1j.spreadsheet.DrawContext painter = this.view.getPainter(63);
            if (painter != null) {
                final ControlNode overlay = painter.findByComponent(lightWeightComponent);
                if (overlay != null && overlay.object != null) {
                    this.view.notifyObjectLostFocus(overlay.object);
                }
            }
        }
    }

    public ActionHandler getAction() {
        ActionHandler action;
        if (this.action != null) {
            action = this.action;
        }
        else {
            action = (this.action = new ActionHandler(this));
        }
        return action;
    }

    public Book getBook() {
        return this.view.getBook();
    }

    public BookViewInfo getBookViewInfo() {
        return this.view.getBookViewInfo();
    }

    /**
     * Only valid while an edit is open: curEditInfo is dereferenced without a check.
     */
    public TextAreaControl getCurCellEdit() {
        return this.curEditInfo.currentEditor;
    }

    public short getMode() {
        return this.eMode;
    }

    public short getPolyEditMode() {
        return this.ePolyEditMode;
    }

    public SelectionModel getSelection() {
        return this.getSheetViewInfo().viewState;
    }

    public Sheet getSheet() {
        return this.view.getSheet();
    }

    public SheetViewInfo getSheetViewInfo() {
        return this.view.getSheetViewInfo();
    }

    /**
     * Writes the first and last selected sheet into sheets[0] and sheets[1]. The selection must be
     * one contiguous run, else F1Exception 35 is raised, and also when no sheet is selected.
     * Example: {2,3,4} gives [2,4], while {1,3} throws.
     */
    public void getSingleSheetSelection(final int[] sheets) throws F1Exception {
        int first = 0;
        final int sheetCount = this.book().getSheetCount();
        final BookViewInfo bookViewInfo = this.getBookViewInfo();
        // Finds the first selected sheet; reaching sheetCount without one raises error 35.
        while (!bookViewInfo.isSelected(first)) {
            if (++first == sheetCount) {
                Obj.throwF1Exception((short)35);
            }
        }
        int last;
        // Extends last across the selected sheets that directly follow first; the loop after it
        // rejects any selected sheet beyond that run.
        for (last = first; last + 1 < sheetCount && bookViewInfo.isSelected(last + 1); ++last) {}
        for (int i = last + 1; i < sheetCount; ++i) {
            if (bookViewInfo.isSelected(i)) {
                Obj.throwF1Exception((short)35);
            }
        }
        // sheets must have room for at least two entries; for a single selected sheet both hold
        // the same number.
        sheets[0] = first;
        sheets[1] = last;
    }

    public View getSSView() {
        return this.view;
    }

    public void init() {
        this.editInvalid = true;
        this.eMode = 0;
        this.ePolyEditMode = 0;
    }

    /**
     * Marks the main editor's text as stale and asks for a GUI refresh; the reload itself happens
     * when checkEdit next runs.
     */
    public void invalidateEdit() {
        this.editInvalid = true;
        this.view.updateGUILater();
    }

    public boolean isEditing() {
        return this.curEditInfo != null && this.curEditInfo.isEditingCell();
    }

    /**
     * Needs an open cell edit first. The editor checked is the object text editor when one is
     * open, otherwise the cell edit's rich editor, and without either the answer is false.
     */
    public boolean isEditingFormula() {
        if (!this.isEditing()) {
            return false;
        }
        final MultiFontTextAreaControl mftEdit = this.getMFTEdit();
        return mftEdit != null && mftEdit.isFormula();
    }

    public boolean isFormatPaintMode() {
        return this.formatPaintSrcRange != null;
    }

    /**
     * True as soon as any selected sheet has protection enabled; unselected sheets are ignored.
     */
    public boolean isSelectedSheetProtected() {
        for (int i = 0; i < this.book().getSheetCount(); ++i) {
            if (this.getBookViewInfo().isSelected(i) && this.book().getSheet(i).isEnableProtection()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(final LightWeightComponent component, final int keyCode) {
        final com.f1j.spreadsheet.DrawContext painter = this.view.getPainter(63);
        // With Alt held no key is handled and false is returned, leaving the key to others.
        boolean consumed = !this.isAltPressed();
        if (consumed) {
            // While an object text editor is open, keys go only to keyPressedEditor and none of
            // the cell handling below runs.
            if (this.getTextAreaEditor() != null) {
                return this.keyPressedEditor(component, keyCode);
            }
            final boolean hasSelection = this.getSheetViewInfo().viewState.size() > 0;
            final boolean showSelection = this.getSheetViewInfo().isShowSelection();
            final boolean showColumnHeaders = this.getSheetViewInfo().isShowColumnHeaders();
            final boolean ctrlPressed = this.isCtrlPressed();
            // ctrlSelection means Ctrl with a cell selection, shiftSelection means Shift with a cell selection, and ctrlShiftSelection
            // means both at once. ctrlShiftSelection commits an array entry and suppresses moving the active cell
            // and auto-fill.
            final boolean ctrlSelection = hasSelection && ctrlPressed;
            final boolean shiftSelection = hasSelection && this.isShiftPressed();
            final boolean scrollOnly = false;
            final boolean ctrlShiftSelection = shiftSelection & ctrlSelection;
            final Sheet sheet = this.sheet();
            try {
                keySwitch: {
                    switch (keyCode) {
                        // Key code 9 commits the entry and moves the active cell with
                        // advanceActiveCell(true, ...), backwards when Shift is held. This only
                        // happens when protectedCells is set; otherwise the key is reported as not
                        // consumed. The saved cancel count keeps an edit that a listener cancelled
                        // during endEdit from also moving the cell.
                        case 9: {
                            final int cancelEditCount = this.cancelEditCount;
                            if (!ctrlShiftSelection) {
                                // The auto-fill snapshot is taken before the commit and checked
                                // after the move, so a step of one cell can preset the next list
                                // item.
                                this.saveStateForAutoFill();
                            }
                            if (this.getSheetViewInfo().protectedCells) {
                                if (this.endEdit(true, ctrlShiftSelection) && !ctrlShiftSelection && hasSelection && showSelection && this.cancelEditCount == cancelEditCount) {
                                    this.advanceActiveCell(true, shiftSelection);
                                }
                            }
                            else {
                                consumed = false;
                            }
                            if (!ctrlShiftSelection) {
                                this.checkForAutoFill();
                                break;
                            }
                            break;
                        }
                        // Key code 10 works like code 9 but calls advanceActiveCell(false, ...)
                        // and does not depend on protectedCells. With Ctrl and Shift both held
                        // over a cell selection, the entry is committed as an array formula and
                        // the active cell stays put.
                        case 10: {
                            final int cancelEditCount = this.cancelEditCount;
                            if (!ctrlShiftSelection) {
                                this.saveStateForAutoFill();
                            }
                            if (this.endEdit(true, ctrlShiftSelection) && !ctrlShiftSelection && hasSelection && showSelection && this.cancelEditCount == cancelEditCount) {
                                this.advanceActiveCell(false, shiftSelection);
                            }
                            if (!ctrlShiftSelection) {
                                this.checkForAutoFill();
                            }
                            break;
                        }
                        case 114: {
                            if (this.getBookViewInfo().isShowTabs()) {
                                this.designer(!this.isCtrlPressed());
                                break;
                            }
                            break;
                        }
                        // Key code 115 only acts inside a formula edit, where changeAbsRel cycles
                        // the reference at the caret.
                        case 115: {
                            if (this.curEditInfo != null && this.curEditInfo.isEditingFormula()) {
                                this.changeAbsRel();
                            }
                            break;
                        }
                        // Key code 27 cancels format painting, discards any open edit and returns
                        // to eModeNormal.
                        case 27: {
                            this.cancelFormatPaint();
                            if (this.curEditInfo != null) {
                                this.endEdit(false, false);
                            }
                            this.setMode(eModeNormal);
                            break;
                        }
                        case 113: {
                            // Without an open edit, this opens one on the selected cell and only
                            // goes on when the entry holds a line break. With an edit already open
                            // it goes straight on. Either way nothing happens unless
                            // isShowColumnHeaders is set.
                            if (!this.isEditing() && (!hasSelection || !this.startEdit(false, true, false, 0, null) || this.editInfo.currentEditor.indexOf('\n') < 0) || !showColumnHeaders) {
                                break;
                            }
                            // Shows the text in a dialog (resource 28) with the editor's
                            // selection. A null reply cancels the edit; otherwise the reply
                            // becomes the text and the loop repeats while endEdit refuses it, so a
                            // rejected entry is offered again.
                            do {
                                final String editText = this.getAdapter().editText(Resources.getResources(this.getBook().getGroup(), this.getAdapter().getUILocale()).getResourceText(28), this.editInfo.currentEditor.getText(), 6, 50, this.editInfo.currentEditor.getSelectionStart(), this.editInfo.currentEditor.getSelectionEnd());
                                if (editText != null) {
                                    this.editInfo.currentEditor.setCheckedText(editText);
                                    continue;
                                }
                                this.cancelEdit();
                                break;
                            } while (!this.endEdit(true, false));
                            break;
                        }
                        // Key codes 117 and 118 are consumed without any action.
                        case 117:
                        case 118: {
                            break;
                        }
                        // Key code 120 recalculates only once the entry has been committed; with
                        // Ctrl and Shift it forces a full recalculation before recalc.
                        case 120: {
                            if (this.endEdit(true, false)) {
                                if (this.isCtrlPressed() && this.isShiftPressed()) {
                                    this.book().forceRecalc();
                                }
                                this.book().recalc();
                                break;
                            }
                            break;
                        }
                        case 123: {
                            consumed = false;
                            break;
                        }
                        case 127: {
                            // Key code 127 only acts with no edit open, sheet tabs shown, and
                            // exactly one of a cell selection or an object selection (the XOR).
                            // Otherwise the key is reported as not consumed.
                            if (this.curEditInfo != null || !this.getSheetViewInfo().isShowSheetTabs() || !(hasSelection ^ this.getSelection().firstObject() != null)) {
                                consumed = false;
                                break;
                            }
                            if (hasSelection) {
                                this.view.showActiveCell();
                            }
                            UndoRecord undoRecord = null;
                            if (this.isUndoEnabled()) {
                                // The undo record is created before the clear and committed after
                                // it, so it holds the state from before the change. The two codes
                                // differ for cells and objects.
                                undoRecord = new UndoRecord(this, hasSelection ? 335544326 : 35651609);
                            }
                            this.editClear(eClearValues, (short)7);
                            if (undoRecord != null) {
                                this.commitUndo(undoRecord);
                                break;
                            }
                            break;
                        }
                        default: {
                            // All other keys need a shown selection. While a cell edit is open and
                            // not in switching mode they are left to the editor, so arrow keys
                            // move its caret.
                            if (!showSelection) {
                                consumed = false;
                                break;
                            }
                            if (this.curEditInfo != null && !this.curEditInfo.switching) {
                                consumed = false;
                                break;
                            }
                            // A key move during a typed entry is worked out once the entry is
                            // stored, as Enter stores it, unless a formula waits for a reference.
                            if (keyCode >= 33 && keyCode <= 40 && this.isEditing() && !this.curEditInfo.isWaitingForReference() && !this.endEdit(true, false)) {
                                break;
                            }
                            // Shift moves from the extending corner (bottomRight); otherwise the
                            // move starts from the anchor.
                            final CellPoint cellPoint = new CellPoint(shiftSelection ? this.getSheetViewInfo().viewState.bottomRight : this.getSheetViewInfo().viewState.anchor);
                            switch (keyCode) {
                                // Cases 37 to 40 move one cell left, up, right and down (deltas
                                // (0,-1), (-1,0), (0,1), (1,0)), and only when showGridlines is
                                // set. With Ctrl over a cell selection, moveToEdge is called with
                                // directions 0, 2, 1 and 3 on cellPoint and the active cell jumps
                                // to where it lands; Shift extends the selection instead of moving
                                // it.
                                case 37: {
                                    if (!this.getSheetViewInfo().showGridlines) {
                                        consumed = false;
                                        break keySwitch;
                                    }
                                    if (scrollOnly) {
                                        this.scroll(false, 1, 0, true);
                                        break keySwitch;
                                    }
                                    if (ctrlSelection) {
                                        ((SheetImpl)sheet).moveToEdge((short)0, cellPoint);
                                        this.moveActiveCellAbsolute(cellPoint.getRow(), cellPoint.getCol(), shiftSelection, false);
                                        break keySwitch;
                                    }
                                    this.moveActiveCellRelative(0, -1, shiftSelection);
                                    break keySwitch;
                                }
                                case 38: {
                                    if (!this.getSheetViewInfo().showGridlines) {
                                        consumed = false;
                                        break keySwitch;
                                    }
                                    if (scrollOnly) {
                                        this.scroll(true, 1, 0, true);
                                        break keySwitch;
                                    }
                                    if (ctrlSelection) {
                                        ((SheetImpl)sheet).moveToEdge((short)2, cellPoint);
                                        this.moveActiveCellAbsolute(cellPoint.getRow(), cellPoint.getCol(), shiftSelection, false);
                                        break keySwitch;
                                    }
                                    this.moveActiveCellRelative(-1, 0, shiftSelection);
                                    break keySwitch;
                                }
                                case 39: {
                                    if (!this.getSheetViewInfo().showGridlines) {
                                        consumed = false;
                                        break keySwitch;
                                    }
                                    if (scrollOnly) {
                                        this.scroll(false, 0, 0, true);
                                        break keySwitch;
                                    }
                                    if (ctrlSelection) {
                                        ((SheetImpl)sheet).moveToEdge((short)1, cellPoint);
                                        this.moveActiveCellAbsolute(cellPoint.getRow(), cellPoint.getCol(), shiftSelection, false);
                                        break keySwitch;
                                    }
                                    this.moveActiveCellRelative(0, 1, shiftSelection);
                                    break keySwitch;
                                }
                                case 40: {
                                    if (!this.getSheetViewInfo().showGridlines) {
                                        consumed = false;
                                        break keySwitch;
                                    }
                                    if (scrollOnly) {
                                        this.scroll(true, 0, 0, true);
                                        break keySwitch;
                                    }
                                    if (ctrlSelection) {
                                        ((SheetImpl)sheet).moveToEdge((short)3, cellPoint);
                                        this.moveActiveCellAbsolute(cellPoint.getRow(), cellPoint.getCol(), shiftSelection, false);
                                        break keySwitch;
                                    }
                                    this.moveActiveCellRelative(1, 0, shiftSelection);
                                    break keySwitch;
                                }
                                case 36: {
                                    // The deltas are larger than any column index (and, with Ctrl,
                                    // any row index), so the target lies before the first column,
                                    // and before the first row too when Ctrl is held.
                                    this.moveActiveCellRelative(ctrlPressed ? -1073741823 : 0, -32767, shiftSelection);
                                    break keySwitch;
                                }
                                case 35: {
                                    // With Ctrl the active cell goes to the bottom-right of the
                                    // sheet's active range. Otherwise it goes to the last used
                                    // column of its row, or to column 0 when getLastColForRow is
                                    // negative because the row is empty.
                                    if (ctrlPressed) {
                                        final RangeRef activeRange = sheet.getActiveRange();
                                        this.moveActiveCellAbsolute(activeRange.getRow2(), activeRange.getCol2(), shiftSelection, false);
                                        break;
                                    }
                                    final int lastColForRow = sheet.getLastColForRow(cellPoint.getRow());
                                    this.moveActiveCellAbsolute(cellPoint.getRow(), (lastColForRow < 0) ? 0 : lastColForRow, shiftSelection, false);
                                    break;
                                }
                                case 33:
                                case 34: {
                                    if (ctrlSelection && this.book().getSheetCount() > 1) {
                                        // switch to the previous or next visible sheet; with one
                                        // sheet Ctrl pages the columns
                                        int sheetNumber = this.sheet().getSheetNumber();
                                        int index = sheetNumber;
                                        findSheet: {
                                            // Looks for the nearest sheet before (code 33) or
                                            // after whose hidden state is 0. Example: with sheets
                                            // 0 to 3, sheet 2 hidden and sheet 1 shown, stepping
                                            // forward lands on sheet 3. If none is found
                                            // sheetNumber stays the same and the beep below
                                            // sounds.
                                            if (keyCode == 33) {
                                                do {
                                                    if (--index < 0) {
                                                        break findSheet;
                                                    }
                                                } while (this.book().getSheet(index).getHiddenState() != 0);
                                                sheetNumber = index;
                                            }
                                            else {
                                                while (++index < this.book().getSheetCount()) {
                                                    if (this.book().getSheet(index).getHiddenState() == 0) {
                                                        sheetNumber = index;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (sheetNumber != this.sheet().getSheetNumber()) {
                                            this.view.setSheet(this.book().getSheet(sheetNumber));
                                            break keySwitch;
                                        }
                                        Obj.beep();
                                        break keySwitch;
                                    }
                                    final boolean pageUp = keyCode == 33;
                                    // Paging moves rows, or columns with Ctrl when the book has
                                    // one sheet. top is the first shown index before the scroll,
                                    // and code 3 scrolls up while code 2 scrolls down.
                                    final AxisLayout layout = ctrlSelection ? this.painter(3).colLayout : this.painter(3).rowLayout;
                                    final int top = layout.getCurrentIndex();
                                    final int active = ctrlSelection ? cellPoint.getCol() : cellPoint.getRow();
                                    // Whether the active index was on screen, or inside the frozen
                                    // block, is worked out before the scroll changes the layout.
                                    final boolean shown = active >= top && active <= layout.getEndIndex() || active >= layout.frozenStart && active < layout.frozenStart + layout.frozenCount;
                                    this.scroll(!ctrlSelection, pageUp ? 3 : 2, 0, true);
                                    if (!scrollOnly) {
                                        // The active cell moves by as many shown rows (with Ctrl
                                        // columns) as the view did, to the first or last where the
                                        // view stays at the sheet's end; a shown one (or a frozen
                                        // one) stays within the ones the view now fully shows, one
                                        // off the view brings the view to it.
                                        this.painter(3);
                                        final int first = layout.getCurrentIndex();
                                        // Example: paging down moves the view's first row from 20
                                        // to 40, and the active row 25 moves by countShown(layout,
                                        // 20, 40) shown rows. If the view did not move, the target
                                        // is 0 when paging up and getExtent() when paging down.
                                        int to = first == top ? (pageUp ? 0 : layout.getExtent()) : View.moveShown(layout, active, pageUp ? -View.countShown(layout, first, top) : View.countShown(layout, top, first));
                                        if (shown) {
                                            to = Math.max(Math.min(to, View.moveShown(layout, layout.getEndIndex() + 1, -1)), first);
                                        }
                                        if (ctrlSelection) {
                                            this.moveActiveCellAbsolute(cellPoint.getRow(), to, shiftSelection, false);
                                        }
                                        else {
                                            this.moveActiveCellAbsolute(to, cellPoint.getCol(), shiftSelection, false);
                                        }
                                    }
                                    break keySwitch;
                                }
                                default: {
                                    break;
                                }
                            }
                            consumed = false;
                            break;
                        }
                    }
                }
            }
            catch (F1Exception ex) {
                // Any F1Exception from a handler is shown to the user, and the key keeps the
                // consumed value already set.
                this.view.showError(ex);
            }
        }
        return consumed;
    }

    @Override
    public boolean keyTyped(final LightWeightComponent component, final char ch) {
        final WeightTableBase weightTable = WeightTable.getInstance(this.getBook().getGroup());
        if (this.isEditing()) {
            // After a percent entry (committed), typing % with the caret right before the trailing
            // % just steps over it. Example: text "12%" with the caret at 2 moves the caret to 3
            // instead of giving "12%%".
            if (this.editInfo.currentEditor.isFocus() && this.editInfo.committed && ch == '%') {
                final int selectionStart = this.editInfo.currentEditor.getSelectionStart();
                final String text = this.editInfo.currentEditor.getText();
                if (selectionStart >= 0 && selectionStart == this.editInfo.currentEditor.getSelectionEnd() && selectionStart == text.length() - 1 && text.charAt(selectionStart) == '%') {
                    this.editInfo.currentEditor.setCaretPosition(selectionStart + 1);
                    return true;
                }
            }
            // While an edit is open, any character from ' ' upwards goes into the editor, provided
            // the adapter has the focus.
            if (this.getAdapter().isFocus() && ch >= ' ') {
                this.editInfo.currentEditor.replaceSelection(String.valueOf(ch));
                return true;
            }
        }
        else if (this.getTextAreaEditor() == null && (this.isCtrlPressed() == this.isAltPressed() || (NumberParser.isNumericChar(ch) && !weightTable.isLetterOrDigit(weightTable.getParseWeight(ch)))) && (ch == '\b' || NumberParser.isNumericChar(ch))) {
            // A backspace starts with empty text. Otherwise the typed character becomes the whole
            // entry and the caret is placed after it.
            final String typedText = (ch == '\b') ? "" : new Character(ch).toString();
            if (this.startEdit(true, true, true, ch, typedText) && this.getEditInfo().currentEditor != null) {
                this.editInfo.currentEditor.setCaretPosition(typedText.length());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDown(final LightWeightComponent lightWeightComponent, final int x, final int y) {
        // A press on a text area with no edit open starts one with the cell's current entry.
        if (!this.isEditing() && lightWeightComponent instanceof TextAreaControl) {
            this.startEdit(false, false, false, 0, null);
        }
        // A press that selected cells during an edit puts their reference into a formula (left
        // button only), or commits any other entry and keeps the new selection.
        else if (this.isEditing() && !(lightWeightComponent instanceof TextAreaControl) && this.activeMouser == this.selectMouser && (this.getAdapter().getMouseButton() == 1 || !this.curEditInfo.isEditingFormula())) {
            // The flag brackets eatSelectionChanged so that update skips notifyViewUpdate while
            // the reference text is being inserted.
            this.view.m_bInEatSelectionChanged = true;
            this.eatSelectionChanged();
            this.view.m_bInEatSelectionChanged = false;
        }
        return true;
    }

    /**
     * The tool's double-click action has opened the in-cell edit (CellEditTool), or the first
     * press picked a cell into a formula, so no second press follows to end the entry.
     */
    @Override
    public boolean mouseDoubleClick(final LightWeightComponent lightWeightComponent, final int x, final int y) {
        return this.isEditing() || this.mouseDown(lightWeightComponent, x, y);
    }

    @Override
    public MouseInteraction pickMouser() {
        // The base class picks its default tool first. The checks below then replace activeMouser
        // with the first tool whose isDragging is true, in priority order, and scrollMouser
        // overrides everything at the end.
        super.pickMouser();
        final int mouseX = this.getAdapter().getMouseX();
        final int mouseY = this.getAdapter().getMouseY();
        // An inactive view, unless frozenCols is 1 or the button is down (a press activates the
        // view and takes its tool), or a pointer outside the painter's clip keeps the current tool.
        if (!this.view.isActive() && !this.getAdapter().isMouseDown() && this.view.getSheetViewInfo().frozenCols != 1) {
            return this.activeMouser;
        }
        if (!this.painter(63).clipRect.contains(mouseX, mouseY)) {
            return this.activeMouser;
        }
        // The view the book reports as its current listener may be another view of the same book.
        // Its controller lets a formula being edited there pick cells in this view.
        View view = (View)this.getView();
        if (this.book() instanceof BookImpl) {
            view = (View)((BookImpl)this.book()).cache.getCurrentBookListener();
        }
        final Controller controller = (view != null) ? ((Controller)view.getController()) : null;
        if (this.getSheetViewInfo().showSelection) {
            if (this.view.m_bShowSelections) {
                final boolean allowResize = this.getSheetViewInfo().allowResize;
                // During a cell edit only the object tools, the outline tool and the selection
                // tool can take over, so the fill, move and resize tools stay idle.
                if (this.isEditing()) {
                    if (this.objClickerMouser.isDragging()) {
                        this.activeMouser = this.objClickerMouser;
                    }
                    else if (this.objMouser.isDragging()) {
                        this.activeMouser = this.objMouser;
                    }
                    else if (this.outlineMouser.isDragging()) {
                        this.activeMouser = this.outlineMouser;
                    }
                    else if (this.selectMouser.isDragging()) {
                        this.activeMouser = this.selectMouser;
                    }
                }
                else if (allowResize && this.outlineMouser.isDragging()) {
                    this.activeMouser = this.outlineMouser;
                }
                else if (allowResize && this.colWidthMouser.isDragging() && this.sheet().isRowFiltered(8)) {
                    this.activeMouser = this.colWidthMouser;
                }
                else if (allowResize && this.rowHeightMouser.isDragging() && this.sheet().isRowFiltered(16)) {
                    this.activeMouser = this.rowHeightMouser;
                }
                else if (this.createObjMouser.isDragging() && this.sheet().isRowFiltered(1)) {
                    this.activeMouser = this.createObjMouser;
                }
                else if (this.getSelection().countObjects() == 0 && this.objClickerMouser.isDragging()) {
                    this.activeMouser = this.objClickerMouser;
                }
                else if (this.objMouser.isDragging()) {
                    this.activeMouser = this.objMouser;
                }
                else if (this.fillMouser.isDragging() && !this.sheet().isEnableProtection()) {
                    this.activeMouser = this.fillMouser;
                }
                else if (this.moveMouser.isDragging() && !this.sheet().isEnableProtection()) {
                    this.activeMouser = this.moveMouser;
                }
                else if (this.m_HyperlinkMouser.isDragging()) {
                    this.activeMouser = this.m_HyperlinkMouser;
                }
                else if (this.selectMouser.isDragging()) {
                    this.activeMouser = this.selectMouser;
                }
            }
            else if (controller != null && view.isActive() && controller.curEditInfo == controller.getEditInfo() && controller.curEditInfo.isEditingFormula() && this.selectMouser.isDragging()) {
                this.activeMouser = this.selectMouser;
            }
        }
        // When nothing above replaced the base default, an object tool or the cell-click tool may
        // still take it.
        if (this.activeMouser == this.mouser) {
            if (this.objClickerMouser.isDragging()) {
                this.activeMouser = this.objClickerMouser;
            }
            else if (this.objMouser.isDragging()) {
                this.activeMouser = this.objMouser;
            }
            else if (this.clickerMouser.isDragging()) {
                this.activeMouser = this.clickerMouser;
            }
        }
        if (this.scrollMouser.isDragging()) {
            this.activeMouser = this.scrollMouser;
        }
        return this.activeMouser;
    }

    /**
     * Compacts the array in place, dropping every entry equal to the given listener, so a listener
     * added twice is fully removed.
     */
    public void removeControllerListener(final ShapeListener shapeListener) {
        int listenerCount = 0;
        for (int i = 0; i < this.listenerCount; ++i) {
            if (this.listeners[i] != shapeListener) {
                this.listeners[listenerCount++] = this.listeners[i];
            }
        }
        this.listenerCount = listenerCount;
    }

    public void setCurCellEdit(final TextAreaControl c) {
        // The object text editor never becomes the current cell editor. The focus only moves when
        // setCurrentEditor returns true and c is non-null, so passing null only detaches the
        // editor.
        if ((c == null || !this.isTextAreaEditor(c)) && this.getEditInfo().setCurrentEditor(c) && c != null) {
            this.updateEditFocus();
        }
    }

    /**
     * A change of mode drops any half-created object. Returning to mode 0 picks a tool again and
     * sets cursor -1.
     */
    public void setMode(final short eMode) {
        if (this.eMode != eMode) {
            this.eMode = eMode;
            if (this.createObjMouser.hasObject()) {
                this.createObjMouser.cancelObject();
            }
            this.view.updateGUILater();
            if (eMode == 0) {
                this.pickMouser();
                this.getAdapter().setCursor((short)(-1));
            }
        }
    }

    public void setPolyEditMode(final short ePolyEditMode) {
        this.ePolyEditMode = ePolyEditMode;
        this.view.invalidateSelection();
    }

    /**
     * Opens a cell edit at the active cell. clear means the entry was typed, so text replaces the cell
     * content. text with clear false means text is preset text that starts fully selected. ch is the typed
     * character. Returns true when an edit is open afterwards, including one that was already
     * open.
     */
    public boolean startEdit(boolean clear, final boolean useRichEditor, final boolean arrowsExitEditMode, int ch, String text) {
        final boolean selectAll = !clear && text != null;
        boolean percentEntry = false;
        // An open object text editor is closed and its text saved before a cell edit can begin.
        this.endTextAreaEditor(true);
        if (this.curEditInfo == null) {
            // A locked cell refuses the edit. Error 29 is only shown when isShowPageBreaks is set,
            // and startEditBusy keeps a nested call from showing it twice.
            if (this.isCurCellLocked()) {
                if (!this.startEditBusy) {
                    this.startEditBusy = true;
                    if (this.getSheetViewInfo().isShowPageBreaks()) {
                        this.view.showError((short)29);
                    }
                    this.startEditBusy = false;
                }
                return false;
            }
            TextAreaControl editor = null;
            // In switching mode keyPressed handles the arrow keys itself, committing the entry,
            // instead of leaving them to the editor.
            this.getEditInfo().switching = arrowsExitEditMode;
            // Without a main editor or the object feature nothing is prepared, editor stays null,
            // and the method beeps below.
            if (this.editInfo.mainEditor != null || this.getSheetViewInfo().isObjectFeatureActive()) {
                this.view.showActiveCellWithoutException();
                this.editInfo.beginEdit(this.sheet().getBook().getDefaultFont());
                // Without preset or typed text the cell's stored entry is edited. An array
                // formula's entry loses its first and last characters.
                if (text == null && !clear) {
                    text = this.sheet().getEntry(this.view.getActiveRow(), this.view.getActiveCol());
                    if (this.sheet().isArrayFormula(this.view.getActiveRow(), this.view.getActiveCol())) {
                        text = text.substring(1, text.length() - 1);
                    }
                }
                final FormulaCell2 cell = this.sheet().getCell(this.view.getActiveRow(), this.view.getActiveCol());
                final CellFormat2 cellFormat = (cell != null) ? cell.getFormulaRef() : this.sheet().getRangeIterator(this.view.getActiveRow(), this.view.getActiveCol(), 1);
                byte verticalAlign = 1;
                // Typing into a cell whose style kind is 5 makes a percent entry. Example: typing
                // 5 gives "5%", a backspace gives "%", while typing a letter keeps the text and
                // clears percentEntry.
                if (clear && cellFormat.getStyle().getKind() == 5) {
                    percentEntry = true;
                    if (text != null) {
                        final WeightTableBase weightTable = this.getBook().getGroup().getWeightTable();
                        int length = text.length();
                        short parseWeight;
                        // a percent is appended only when the typed text is made of digits and minus signs
                        for (; percentEntry; percentEntry &= (weightTable.isDigit(parseWeight) || parseWeight == 45)) {
                            if (length-- <= 0) {
                                break;
                            }
                            parseWeight = weightTable.getParseWeight(text.charAt(length));
                        }
                        if (percentEntry) {
                            text = text + "%";
                        }
                    }
                    else {
                        text = "%";
                    }
                }
                // In report mode 1, an editable report range under the active cell is recorded;
                // eatSelectionChanged uses it to qualify references with a section name.
                if (this.getBook().getReportMode() == 1) {
                    final DataRange dataRange = this.getSheet().getDataRangeCollection().find(this.view.getActiveRow(), this.view.getActiveCol());
                    if (dataRange != null && dataRange.isReportRange() && ((ReportRange)dataRange).canEdit()) {
                        this.editInfo.setReportRange((ReportRange)dataRange);
                    }
                }
                if (text != null) {
                    this.editInfo.setText(text);
                    if (cellFormat != null) {
                        this.editInfo.setTextFormat(cellFormat.getFillPattern());
                        // For rich text, a typed entry only takes the anchor from the first run. A
                        // preset entry copies all runs, shifted one place when the text starts
                        // with the ' mark.
                        if (cell != null && cell.getRichText() != null) {
                            if (clear) {
                                this.editInfo.setAnchor(cell.getRichText().indexAt(0));
                            }
                            else {
                                final FontSet style = new FontSet();
                                style.copyFrom(cell.getRichText());
                                // The entry's leading mark ' goes before the text's runs, in the cell's font.
                                if (text.charAt(0) == '\'') {
                                    style.insertChars(0, 1);
                                    style.setFontRange(cellFormat.getFillPattern(), 0, 1, text.length());
                                }
                                this.editInfo.setStyle(style);
                            }
                        }
                        // The caret setting follows cellFormat.fontSize. Values 1, 2 and 3 pass
                        // through, 4 and 6 give 2, and 5 gives 3. Value 0 gives 3 for a number
                        // cell and 1 otherwise. Any other value keeps the raw value set first.
                        this.editInfo.setCaret(cellFormat.fontSize);
                        switch (cellFormat.fontSize) {
                            case 0: {
                                if (cell == null) {
                                    this.editInfo.setCaret(1);
                                    break;
                                }
                                if (cell.isNumber()) {
                                    this.editInfo.setCaret(3);
                                    break;
                                }
                                if (cell.isText()) {
                                    this.editInfo.setCaret(1);
                                    break;
                                }
                                this.editInfo.setCaret(1);
                                break;
                            }
                            case 1: {
                                this.editInfo.setCaret(1);
                                break;
                            }
                            case 2: {
                                this.editInfo.setCaret(2);
                                break;
                            }
                            case 3: {
                                this.editInfo.setCaret(3);
                                break;
                            }
                            case 4: {
                                this.editInfo.setCaret(2);
                                break;
                            }
                            case 5: {
                                this.editInfo.setCaret(3);
                                break;
                            }
                            case 6: {
                                this.editInfo.setCaret(2);
                                break;
                            }
                        }
                        // This replaces any anchor taken from the rich text above: rotation 1 or 2
                        // gives that anchor, anything else gives 0.
                        switch (cellFormat.rotation) {
                            case 1: {
                                this.editInfo.setAnchor(1);
                                break;
                            }
                            case 2: {
                                this.editInfo.setAnchor(2);
                                break;
                            }
                            default: {
                                this.editInfo.setAnchor(0);
                                break;
                            }
                        }
                        // verticalAlign starts at 1 and is passed to createInCellEdit as its
                        // attributesFlags.
                        if (cellFormat.verticalAlign != 0) {
                            verticalAlign = (byte) cellFormat.verticalAlign;
                        }
                    }
                }
                // The in-cell editor is only built when isShowComments is set, or the cell has no
                // flag 13 and ch is not 61; otherwise editor stays null and the method beeps.
                if (this.getSheetViewInfo().isShowComments() || ((cell == null || !cell.isFlag13()) && ch != 61)) {
                    final int cancelEditCount = this.cancelEditCount;
                    // A listener may veto the start, and a cancel during notification (a changed
                    // count) also aborts, both before any editor is created.
                    if (this.notifyStartEdit(this.editInfo.getTextBuffer()) || cancelEditCount != this.cancelEditCount) {
                        return false;
                    }
                    this.createInCellEdit(verticalAlign);
                    // The rich editor is used when there is no main editor, or when useRichEditor
                    // is set and a rich editor exists.
                    if ((editor = this.editInfo.mainEditor) == null || (useRichEditor && this.editInfo.getRichEditor() != null)) {
                        editor = this.editInfo.getRichEditor();
                    }
                }
            }
            if (editor != null) {
                // Selection, selected sheets and sheet number are saved here so that endSSEdit can
                // restore them and eatSelectionChanged can tell when a pick leaves the edit's
                // sheet.
                this.editInfo.selection.copyFrom(this.getSheetViewInfo().viewState);
                this.editInfo.visibleFlags = Obj.clone(this.getBookViewInfo().selectedSheets);
                this.editInfo.editLength = this.sheet().getSheetNumber();
                this.curEditInfo = this.editInfo;
                this.editInfo.active = true;
                // committed carries the percent flag to keyTyped, which steps over the trailing %.
                this.editInfo.committed = percentEntry;
                if (percentEntry) {
                    // A percent entry puts the caret before the %, e.g. at 1 in "5%". Otherwise
                    // the caret goes to the end, with the whole text selected for preset text.
                    this.editInfo.selStart = (this.editInfo.selEnd = this.editInfo.getTextBuffer().length() - 1);
                }
                else {
                    this.editInfo.selStart = (this.editInfo.selEnd = this.editInfo.getTextBuffer().length());
                    if (selectAll) {
                        this.editInfo.selStart = 0;
                    }
                }
                // scrollX and scrollY of -1 clear the last-inserted-reference span used by
                // eatSelectionChanged and changeAbsRel.
                this.editInfo.scrollX = (this.editInfo.scrollY = -1);
                // The editor is positioned before it becomes current and takes the focus, so it
                // receives the focus in place.
                this.moveInCellEdit();
                this.setCurCellEdit(editor);
                editor.requestFocus();
            }
            else {
                Obj.beep();
            }
            this.view.invalidateSelection();
        }
        return this.curEditInfo != null;
    }

    public void startFormatPaint() throws F1Exception {
        // Format painting takes exactly one source range; more than one, or none, raises error 14.
        if (this.getSheetViewInfo().viewState.size() != 1) {
            Obj.throwF1Exception((short)14);
        }
        this.formatPaintSrcRange = new CellRange(this.getSheetViewInfo().viewState.rangeAt(0));
    }

    @Override
    public void textValueChanged(final TextAreaControl textAreaControl) {
    }

    /**
     * With keepAnchor set, the copy keeps its anchored position. Otherwise it is placed with its top-left
     * at (x, y). Either way it gets a new id and is added, marking the sheet dirty.
     */
    private GRObject copy(final Sheet sheet, final GRObject grObject, final com.f1j.spreadsheet.DrawContext painter, final boolean keepAnchor, final int x, final int y, final CopyContext copyContext) throws F1Exception {
        final SheetImpl sheetImpl = (SheetImpl)sheet;
        final GRObject duplicate = grObject.copyTo(sheetImpl, copyContext);
        final Bounds bounds = new Bounds();
        final AnchorWriter position = duplicate.m_pos;
        if (keepAnchor) {
            painter.computeObjectRect(position, bounds);
            position.setFrom(bounds);
        }
        else {
            position.writeTo(bounds);
            bounds.setPosition(x, y);
            painter.setObjectBoundsFrom(position, bounds);
        }
        // The copy gets a fresh id from the target list before it is appended; the copied object's
        // id would not be unique there.
        duplicate.objectId = sheetImpl.objectList.getNextId();
        sheetImpl.objectList.append(duplicate);
        sheetImpl.markDirty();
        sheetImpl.invalidateObject(duplicate, false, false);
        return duplicate;
    }

    /**
     * Returns the smallest left and the smallest top, in pixels, over all selected ranges and
     * objects. They are taken separately, so the point need not be a corner of any one item.
     * Example: a range at (100, 40) and an object at (60, 80) give (60, 40). With nothing selected
     * the point lies just past both layouts' endPixel.
     */
    Point2 getSelectionOffset() {
        final View view = this.view;
        final com.f1j.spreadsheet.DrawContext painter = view.getPainter(63);
        final SheetViewInfo sheetViewInfo = view.getSheetViewInfo();
        boolean found = false;
        final Point2 point2 = new Point2(painter.colLayout.endPixel + 1, painter.rowLayout.endPixel + 1);
        final Bounds bounds = new Bounds();
        for (int i = 0; i < sheetViewInfo.viewState.size(); ++i) {
            final CellRange range = sheetViewInfo.viewState.rangeAt(i);
            painter.mapRect(range.getTop(), range.getLeft(), range.getBottom(), range.getRight(), bounds, true, true);
            if (!found) {
                point2.x = bounds.left;
                point2.y = bounds.top;
                found = true;
            }
            else {
                if (bounds.left < point2.x) {
                    point2.x = bounds.left;
                }
                if (bounds.top < point2.y) {
                    point2.y = bounds.top;
                }
            }
        }
        for (GRObject grObject = sheetViewInfo.viewState.firstObject(); grObject != null; grObject = sheetViewInfo.viewState.nextObject()) {
            painter.computeObjectRect(grObject.m_pos, bounds);
            if (!found) {
                point2.x = bounds.left;
                point2.y = bounds.top;
                found = true;
            }
            else {
                if (bounds.left < point2.x) {
                    point2.x = bounds.left;
                }
                if (bounds.top < point2.y) {
                    point2.y = bounds.top;
                }
            }
        }
        return point2;
    }

    /**
     * The first listener whose applyFormula returns true vetoes the start, and the listeners after
     * it are not asked.
     */
    boolean notifyStartEdit(final TextBuffer textBuffer) {
        for (int i = 0; i < this.listenerCount; ++i) {
            if (this.listeners[i].applyFormula(textBuffer, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first listener whose applyText returns true vetoes storing the entry; later listeners
     * are skipped.
     */
    boolean notifyEndEdit(final TextBuffer textBuffer) {
        for (int i = 0; i < this.listenerCount; ++i) {
            if (this.listeners[i].applyText(textBuffer, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The most recently added listener is asked first, and the first one whose findText returns
     * true stops the loop.
     */
    void notifyHyperlinkClicked(final String location, final int hitType) {
        for (int i = this.listenerCount - 1; i >= 0; --i) {
            if (this.listeners[i].findText(location, hitType)) {
                return;
            }
        }
    }

    void notifyCancelEdit() {
        for (int i = 0; i < this.listenerCount; ++i) {
            this.listeners[i].reset();
        }
    }

    /**
     * Every listener hears of the click through addObject, and a double click through removeObject
     * below; nothing can stop the loop early.
     */
    void notifyObjectClicked(final GRObject grObject) {
        for (int i = 0; i < this.listenerCount; ++i) {
            this.listeners[i].addObject(grObject);
        }
    }

    void notifyObjectDoubleClicked(final GRObject grObject) {
        for (int i = 0; i < this.listenerCount; ++i) {
            this.listeners[i].removeObject(grObject);
        }
    }

    void showError(final String message) {
        this.getView().showError(message);
    }

    /**
     * Handles a selection change during an edit. In a formula the picked cells' reference text is
     * inserted. Any other entry is committed and the new selection kept. With no cell edit open,
     * an object text editor is closed and saved. Returns true only when a reference was inserted.
     */
    boolean eatSelectionChanged() {
        // Ignored while cancelled is set, which endSSEdit raises while it switches the sheet back.
        if (this.curEditInfo != null && !this.curEditInfo.cancelled) {
            if (this.curEditInfo.isEditingFormula()) {
                String name = null;
                final NameExpression viewState = this.getSheetViewInfo().viewState;
                if (viewState.size() == 1) {
                    final CellRange range = viewState.rangeAt(0);
                    final int top = range.getTop();
                    final int left = range.getLeft();
                    final FormulaCell2 cell = this.sheet().getCell(top, left);
                    // A single range that exactly matches the merged area of an array formula cell
                    // is inserted as that cell's reference alone.
                    if (cell != null && cell.formulaRef.isArray && ((SheetImpl)this.sheet()).getMergedArea(top, left).equalsRange(range)) {
                        this.m_tmpBuf.clear();
                        VersionInfo.formatCell(top, left, false, false, this.m_tmpBuf);
                        name = this.m_tmpBuf.toString();
                    }
                }
                if (name == null) {
                    final int pickTop = viewState.rangeAt(0).getTop();
                    final int pickLeft = viewState.rangeAt(0).getLeft();
                    String section = null;
                    final ReportRange reportRange = this.curEditInfo.getReportRange();
                    // A pick inside the edit's report range but in a section named differently
                    // from the edit's, and not the same section, is qualified with the edit cell's
                    // section name.
                    if (reportRange != null && reportRange.intersects(pickTop, pickLeft)) {
                        final int editTop = this.curEditInfo.selection.rangeAt(0).getTop();
                        final int editLeft = this.curEditInfo.selection.rangeAt(0).getLeft();
                        final String sectionName = reportRange.getSectionNameAt(pickTop, pickLeft);
                        final String editSectionName = reportRange.getSectionNameAt(editTop, editLeft);
                        if (!sectionName.equals(editSectionName)) {
                            if (reportRange.getSectionAt(pickTop, pickLeft).isSameSection(reportRange.getSectionAt(editTop, editLeft))) {
                                section = null;
                            }
                            else {
                                section = editSectionName;
                            }
                            if (section != null && section.length() > 0) {
                                final WeightTableBase weightTable = this.getView().getGroup().getWeightTable();
                                final CalcEngine calcEngine = ((BookImpl)this.getBook()).getCalcEngine();
                                final short[] parseWeights = weightTable.getParseWeights(section.toCharArray());
                                // The name is quoted when its first character fails
                                // isValidNameFirstChar or any later one fails isValidNameChar.
                                boolean quote = !calcEngine.isValidNameFirstChar(weightTable, parseWeights[0]);
                                for (int i = 1; i < parseWeights.length && !quote; ++i) {
                                    quote = !calcEngine.isValidNameChar(weightTable, parseWeights[i]);
                                }
                                if (quote) {
                                    section = '\'' + section + '\'';
                                }
                            }
                        }
                    }
                    // A single cell outside another report section goes in as B1, not B1:B1.
                    name = (section == null && viewState.rangeAt(0).isSingleCell()) ? this.book().formatRCNr(pickLeft, pickTop, false, false) : viewState.toText(this.getBook().getGroup().getBasicLocaleInfo(), section).toString();
                }
                int length = name.length();
                int selectionStart = this.curEditInfo.currentEditor.getSelectionStart();
                int selectionEnd = this.curEditInfo.currentEditor.getSelectionEnd();
                // The selection is pushed to start at position 1 or later, so the reference never
                // replaces the first character.
                if (selectionStart < 1) {
                    if (selectionEnd < 1) {
                        selectionEnd = 1;
                    }
                    selectionStart = 1;
                    this.curEditInfo.currentEditor.select(1, selectionEnd);
                }
                // When the caret sits at the end of the last inserted reference, that reference is
                // selected again, so the next pick replaces it. Example: after "B1" went in at 5
                // to 7 with the caret at 7, picking C3 replaces B1.
                if (selectionStart == selectionEnd && selectionStart == this.curEditInfo.scrollY) {
                    this.curEditInfo.currentEditor.select(this.curEditInfo.scrollX, this.curEditInfo.scrollY);
                }
                String bookName = null;
                // A pick in another book gets the book name in brackets; its length plus 2 is
                // added to length.
                if (this.curEditInfo.getView().getBook() != this.book()) {
                    bookName = this.book().getName();
                    length += bookName.length() + 2;
                    this.curEditInfo.currentEditor.replaceSelection("[" + bookName + "]");
                }
                // A sheet qualifier goes in for another book, or when the sheet or selected sheets
                // differ from those at the start of the edit. A selection that is not one run
                // raises in getSingleSheetSelection and leaves out the sheet names and the !.
                if (bookName != null || this.sheet().getSheetNumber() != this.getEditInfo().editLength || !Obj.equals(this.getBookViewInfo().selectedSheets, this.editInfo.visibleFlags)) {
                    final int[] sheets = new int[2];
                    try {
                        this.getSingleSheetSelection(sheets);
                        final String firstSheetName = this.book().getSheet(sheets[0]).getName();
                        length += firstSheetName.length() + 1;
                        this.curEditInfo.currentEditor.replaceSelection(firstSheetName);
                        if (sheets[1] != sheets[0]) {
                            final String lastSheetName = this.book().getSheet(sheets[1]).getName();
                            length += lastSheetName.length() + 1;
                            this.curEditInfo.currentEditor.replaceSelection(":" + lastSheetName);
                        }
                        this.curEditInfo.currentEditor.replaceSelection("!");
                    }
                    catch (F1Exception ex) {}
                }
                this.curEditInfo.currentEditor.replaceSelection(name);
                this.curEditInfo.syncFromEditor();
                final int insertEnd = this.curEditInfo.currentEditor.getSelectionEnd();
                // The recorded span covers all inserted text. Example: inserting Sheet2!B1 with
                // the caret at 1 gives length 2 + 7 = 9 and end 10, so the span is 1 to 10.
                this.curEditInfo.scrollX = insertEnd - length;
                this.curEditInfo.scrollY = insertEnd;
                return true;
            }
            // The new selection is copied first, because endEdit restores the selection the edit
            // began with; it is put back only if the commit succeeded.
            final SelectionModel newSelection = this.getSheetViewInfo().viewState.copy2(this.getSheetViewInfo());
            if (this.endEdit(true, false)) {
                this.getSheetViewInfo().viewState = newSelection;
            }
        }
        else if (this.m_taEdit != null) {
            this.endTextAreaEditor(true);
        }
        return false;
    }

    void doFormatPaint(final boolean confirm) throws F1Exception {
        if (!(this.getSheet() instanceof SheetImpl) || this.formatPaintSrcRange == null) {
            return;
        }
        final CellRange formatPaintSrcRange = this.formatPaintSrcRange;
        // The source is cleared before any check, so format paint mode ends even when one of the
        // errors below is raised.
        this.formatPaintSrcRange = null;
        if (this.getSheetViewInfo().viewState.size() != 1) {
            Obj.throwF1Exception((short)14);
        }
        final CellRange destRange = new CellRange(this.getSheetViewInfo().viewState.rangeAt(0));
        // A destination that overlaps the source shows message 29 and raises error 23.
        if (new CellRange().intersect(destRange, formatPaintSrcRange)) {
            this.showError(Resources.getResources(this.getBook().getGroup(), this.getAdapter().getUILocale()).getResourceText(29));
            Obj.throwF1Exception((short)23);
        }
        final ActionHandler action = this.getAction();
        // The count covers every selected sheet. Example: 2 sheets × 10 rows × 20 columns gives
        // 400.
        final int cellCount = this.view.getNrSheetsSelected() * destRange.getRowCount() * destRange.getColumnCount();
        action.reset();
        // Each sheet the action yields that has protection enabled gets applyProtection on the
        // destination range before anything is formatted.
        while (action.hasNext()) {
            final SheetImpl sheet = action.next();
            if (sheet.isEnableProtection()) {
                sheet.applyProtection(destRange.getTop(), destRange.getLeft(), destRange.getBottom(), destRange.getRight(), (short)5);
            }
        }
        // With confirm set and at least 100 destination cells, cells that already exist are counted. If
        // more than 100 would be new, the user is asked, and a reply of 2 cancels. Example: 400 −
        // 250 existing = 150 new, which prompts.
        if (cellCount >= 100 && confirm) {
            int existing = 0;
            action.reset();
            while (action.hasNext()) {
                final SheetImpl sheet = action.next();
                final RangeCounter rangeCounter = new RangeCounter(sheet, destRange);
                if (rangeCounter.first()) {
                    do {
                        ++existing;
                    } while (rangeCounter.next());
                }
            }
            if (cellCount - existing > 100) {
                final RscBase resources = Resources.getResources(this.getBook().getGroup(), this.getAdapter().getUILocale());
                if (this.view.messageBox(resources.getFormattedString(30, Integer.toString(cellCount - existing)), resources.getResourceText(31), (short)3) == 2) {
                    return;
                }
            }
        }
        UndoRecord undoRecord = null;
        if (this.isUndoEnabled()) {
            undoRecord = new UndoRecord(this, 335544327);
        }
        // The formats are applied between creating and committing the undo record, so the record
        // holds the state from before.
        action.applyFormatRange(destRange, formatPaintSrcRange, (short)0, false, (short)4);
        if (undoRecord != null) {
            this.commitUndo(undoRecord);
        }
    }

    TextAreaControl getEdit() {
        return this.getEditInfo().mainEditor;
    }

    /**
     * Moves the listener registration from the old main editor to the new one. The current edit is
     * ended, discarding its text, before the new editor is installed.
     */
    void setEdit(final TextAreaControl textAreaControl) {
        final TextAreaControl edit = this.getEdit();
        if (edit != textAreaControl) {
            if (edit != null) {
                edit.removeListener(this);
            }
            if (textAreaControl == null) {
                this.getAdapter().removeListeners(edit);
            }
            else {
                this.getAdapter().addListeners(textAreaControl);
                textAreaControl.addListener(this);
            }
            this.endEdit(false, false);
            this.editInfo.mainEditor = textAreaControl;
        }
    }

    CellEditorState getEditInfo() {
        if (this.editInfo == null) {
            this.editInfo = new CellEditorState(this);
        }
        return this.editInfo;
    }

    void saveStateForAutoFill() {
        this.afArrowsExitEditMode = this.getEditInfo().switching;
        this.afCurCellEditWasSSEdit = this.getEditInfo().isMainEditorActive();
        // Auto-fill is only considered when row headers are shown and a cell edit is open at the
        // time of the snapshot.
        this.afDoAutoFill = (this.getSheetViewInfo().isShowRowHeaders() && this.isEditing());
        this.afActiveCell.assign(this.getSheetViewInfo().viewState.anchor);
    }

    void checkForAutoFill() throws F1Exception {
        if (this.afDoAutoFill) {
            final CellPoint cellPoint = new CellPoint(this.getSheetViewInfo().viewState.anchor);
            cellPoint.subtract(this.afActiveCell);
            // Auto-fill applies only when the anchor moved exactly one row down or one column
            // right since the snapshot. Example: moving from A1 to A2 gives (1, 0) and qualifies,
            // while moving up gives (-1, 0) and does not.
            if ((cellPoint.getRow() == 1 && cellPoint.getCol() == 0) || (cellPoint.getCol() == 1 && cellPoint.getRow() == 0)) {
                final com.calnodor.util.FillList[] foundList = { null };
                final int[] foundIndex = { 0 };
                // The row, or column, argument is the old cell's index only along the direction of
                // the move, and 0 otherwise.
                if (this.book().getAutoFiller().findMatchingList(this.sheet(), this.afActiveCell.getRow(), this.afActiveCell.getCol(), foundList, foundIndex, null, (cellPoint.getRow() != 0) ? this.afActiveCell.getRow() : 0, (cellPoint.getCol() != 0) ? this.afActiveCell.getCol() : 0)) {
                    try {
                        final String item = foundList[0].getItem(foundIndex[0]);
                        // The next list item opens as preset, fully selected text in the new cell.
                        // Any exception here drops the auto-fill and leaves the move as it is.
                        this.startEdit(false, !this.afCurCellEditWasSSEdit, this.afArrowsExitEditMode, 0, item);
                    }
                    catch (Exception ex) {}
                }
            }
        }
    }

    void checkInvertedObject(final DrawContext drawContext) {
        if (this.activeMouser == this.createObjMouser) {
            this.createObjMouser.paintObject(this, drawContext);
        }
    }

    void updateEdit() {
        // Only acts while a main editor exists and no edit is open. The editor's text is replaced,
        // with the caret at 0, only when it differs from the active cell's entry.
        if (this.editInfo != null && this.editInfo.mainEditor != null && this.curEditInfo == null) {
            this.m_tmpBuf.assignString(this.sheet().getEntry(this.view.getActiveRow(), this.view.getActiveCol()));
            this.editInfo.mainEditor.getText();
            if (!this.m_tmpBuf.contentEqualsString(this.editInfo.mainEditor.getText())) {
                this.editInfo.mainEditor.setCheckedText(this.m_tmpBuf.toString());
                this.editInfo.mainEditor.select(0, 0);
            }
        }
    }

    void checkEdit() {
        if (this.editInvalid) {
            this.updateEdit();
            this.editInvalid = false;
        }
    }

    void advanceActiveCell(final boolean right, final boolean backward) {
        this.getSheetViewInfo().viewState.advanceActiveCell(right, backward);
        this.view.showActiveCell();
    }

    /**
     * Cycles the reference at the selection, or the last inserted reference when the caret sits at
     * its end, through its absolute and relative forms. It is then rewritten and an inserted
     * reference's span re-recorded, so repeated presses keep cycling the same text (a typed one is
     * found around the caret again). Anything that does not parse as a reference beeps.
     */
    void changeAbsRel() {
        int selectionStart = this.curEditInfo.currentEditor.getSelectionStart();
        int selectionEnd = this.curEditInfo.currentEditor.getSelectionEnd();
        final boolean pointed = selectionStart == selectionEnd && selectionStart == this.curEditInfo.scrollY;
        if (pointed) {
            selectionStart = this.curEditInfo.scrollX;
            selectionEnd = this.curEditInfo.scrollY;
        }
        // The edit state holds the typed text too, and a typed reference is the one around the caret.
        this.curEditInfo.syncFromEditor();
        final TextBuffer text = this.curEditInfo.getTextBuffer();
        // With nothing selected the span grows both ways over letters, digits, $ and :, so a caret
        // anywhere in $B$1:C2 takes the whole reference.
        if (selectionStart == selectionEnd) {
            while (selectionStart > 0 && (Character.isLetterOrDigit(text.chars[selectionStart - 1]) || text.chars[selectionStart - 1] == '$' || text.chars[selectionStart - 1] == ':')) {
                --selectionStart;
            }
            while (selectionEnd < text.length && (Character.isLetterOrDigit(text.chars[selectionEnd]) || text.chars[selectionEnd] == '$' || text.chars[selectionEnd] == ':')) {
                ++selectionEnd;
            }
        }
        final NumberParser numberParser = new NumberParser(this.getAdapter().getGroup());
        numberParser.setRange(text.chars, selectionStart, selectionEnd);
        int end = numberParser.end;
        // skip a leading sheet name
        while (--end > numberParser.start) {
            if (numberParser.text[end] == '!') {
                numberParser.start = numberParser.pos = end + 1;
                break;
            }
        }
        final CellRefParser cellRefParser = new CellRefParser();
        if (cellRefParser.parseRange(numberParser, true) && numberParser.isValid()) {
            final TextBuffer textBuffer = new TextBuffer();
            int i = 0;
            boolean colRelative = false;
            boolean rowRelative = false;
            while (true) {
                final int row = cellRefParser.rows[i];
                final int col = cellRefParser.cols[i];
                // The next form after flags[0] (CellRefParser): $B$1, B$1, $B1, B1, for both parts.
                switch (cellRefParser.flags[0]) {
                    case 1: {
                        colRelative = true;
                        break;
                    }
                    case 2: {
                        rowRelative = true;
                        break;
                    }
                    case 3: {
                        colRelative = true;
                        rowRelative = true;
                        break;
                    }
                }
                textBuffer.appendString(this.book().formatRCNr(row, col, !rowRelative, !colRelative));
                // A parsed range gives two parts joined by :, a single reference one part, and
                // both parts take the same next form.
                if (++i == (cellRefParser.parsed ? 2 : 1)) {
                    break;
                }
                textBuffer.appendChar(':');
            }
            // Only a reference is selected and replaced; anything else is left as it was.
            this.curEditInfo.currentEditor.select(selectionStart, selectionEnd);
            this.curEditInfo.currentEditor.replaceSelection(textBuffer.toString());
            this.curEditInfo.syncFromEditor();
            // a typed reference is not taken for one an arrow or click put in (isWaitingForReference)
            if (pointed) {
                final int insertEnd = this.curEditInfo.currentEditor.getSelectionEnd();
                this.curEditInfo.scrollX = insertEnd - textBuffer.length();
                this.curEditInfo.scrollY = insertEnd;
            }
            return;
        }
        Obj.beep();
    }

    void designer(final boolean b) {
    }

    /**
     * findVisible steps from the current corner toward the target, along rows and columns
     * separately, to get the cell that is selected. Without extend the selection becomes that
     * single cell.
     */
    void moveActiveCellAbsolute(final int row, final int col, final boolean extend, final boolean drag) {
        final CellPoint cellPoint = extend ? this.getSheetViewInfo().viewState.bottomRight : this.getSheetViewInfo().viewState.anchorEnd;
        final com.f1j.spreadsheet.DrawContext painter = this.painter(35);
        final int targetRow = painter.rowLayout.findVisible(cellPoint.getRow(), row);
        final int targetCol = painter.colLayout.findVisible(cellPoint.getCol(), col);
        if (extend) {
            this.moveCurExtent(targetRow, targetCol, drag);
        }
        else {
            this.view.setSelection(targetRow, targetCol, targetRow, targetCol, targetRow, targetCol, targetRow, targetCol, !drag);
        }
        // A key move during a typed formula that waits for a reference puts the cell in, as a click does.
        if (this.isEditing()) {
            this.view.m_bInEatSelectionChanged = true;
            this.eatSelectionChanged();
            this.view.m_bInEatSelectionChanged = false;
        }
    }

    /**
     * Does nothing when the bound is unchanged. drag suppresses scrolling the new corner into view.
     */
    void moveCurExtent(final int row, final int col, final boolean drag) {
        final SelectionModel viewState = this.getSheetViewInfo().viewState;
        final boolean rowChanged = viewState.getBoundRow() != row;
        final boolean colChanged = viewState.getBoundCol() != col;
        if (rowChanged | colChanged) {
            viewState.setMaxBounds(row, col);
            if (!drag) {
                // Only a changed coordinate is scrolled into view; an unchanged one uses the
                // selection's start row or column.
                this.view.showCell(rowChanged ? row : viewState.getStartRow(), colChanged ? col : viewState.getStartCol());
            }
            this.view.invalidateSelection();
            // A drag (drag true) that selects cells during an edit follows with the reference the press
            // put into the formula.
            if (drag && this.isEditing() && this.getAdapter().getMouseButton() == 1) {
                this.view.m_bInEatSelectionChanged = true;
                this.eatSelectionChanged();
                this.view.m_bInEatSelectionChanged = false;
            }
        }
    }

    /**
     * Moves the active cell, or the selection's extent when extend is true, by (rowDelta, colDelta). A move out of a
     * merged area lands on the first cell past it.
     */
    void moveActiveCellRelative(final int rowDelta, final int colDelta, final boolean extend) throws F1Exception {
        // The auto-fill snapshot is taken before the move, and checkForAutoFill runs after it at
        // the end.
        this.saveStateForAutoFill();
        final CellPoint cellPoint = extend ? this.getSheetViewInfo().viewState.bottomRight : this.getSheetViewInfo().viewState.anchorEnd;
        int row = cellPoint.getRow() + rowDelta;
        int col = cellPoint.getCol() + colDelta;
        if (this.getSheet() instanceof SheetImpl) {
            final SheetImpl sheetImpl = (SheetImpl)this.getSheet();
            final CellRange mergedArea = sheetImpl.getMergedArea(cellPoint.getRow(), cellPoint.getCol());
            if (mergedArea != null) {
                // step over the rest of a merged area
                while (sheetImpl.getMergedArea(row, col) == mergedArea) {
                    row += rowDelta;
                    col += colDelta;
                    if (row < 0 || row > SheetImpl.MAX_ROW || col < 0 || col > SheetImpl.MAX_COL) {
                        break;
                    }
                }
            }
        }
        this.moveActiveCellAbsolute(row, col, extend, false);
        this.checkForAutoFill();
    }

    /** Run mode: no cell is being edited, so controls take the mouse. */
    boolean isRunMode() {
        return !this.isEditing();
    }

    /** Objects are locked while a selected sheet is protected. */
    boolean isLocked() {
        return this.isSelectedSheetProtected();
    }

    /**
     * Object-creating modes are the eModeLine to eModePolygon run plus the chart and form-control
     * modes.
     */
    boolean isCreateMode(final short mode) {
        return (mode >= eModeLine && mode <= eModePolygon) || mode == eModeChart || mode == eModeCheckBox || mode == eModeDropDown || mode == eModeListBox || mode == eModeRadioButton;
    }

    int getNrSelectedSheets() {
        int count = 0;
        int i = this.book().getSheetCount();
        while (i-- > 0) {
            if (this.getBookViewInfo().isSelected(i)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Sheet numbers come out in ascending order, and the array is sized from getNrSelectedSheets.
     */
    int[] getSelectedSheets() {
        final int[] sheets = new int[this.getNrSelectedSheets()];
        int count = 0;
        for (int i = 0; i < this.book().getSheetCount(); ++i) {
            if (this.getBookViewInfo().isSelected(i)) {
                sheets[count++] = i;
            }
        }
        return sheets;
    }

    /**
     * True when the active cell is locked on any selected sheet; sheets where
     * isRowFiltered(67108864) is true are skipped.
     */
    public boolean isCurCellLocked() {
        final int activeRow = this.view.getActiveRow();
        final int activeCol = this.view.getActiveCol();
        for (int i = 0; i < this.book().getSheetCount(); ++i) {
            if (this.getBookViewInfo().isSelected(i)) {
                final Sheet sheet = this.book().getSheet(i);
                if (!sheet.isRowFiltered(67108864)) {
                    final FormulaCell2 cell = sheet.getCell(activeRow, activeCol);
                    if (sheet.getCellIterator(cell, activeRow, activeCol, 0).isLocked()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    void scroll(final boolean vertical, final int code, final int unused, final boolean repaint) {
        this.view.scroll(vertical, code, unused, repaint);
    }

    /**
     * The rich editor is attached only once, sharing the edit bar's text area when there is one.
     * It is scaled to the zoom, sized through this controller and added to the view. Any failure
     * leaves no rich editor, and startEdit then beeps unless a main editor exists.
     */
    void createInCellEdit(final int attributesFlags) {
        if (this.getSheetViewInfo().isObjectFeatureActive() && this.getEditInfo().getRichEditor() == null) {
            try {
                final MultiFontTextAreaControl richEditor = this.editInfo.attachRichEditor((this.view.editBar != null) ? this.view.editBar.textArea : null, attributesFlags);
                richEditor.setScale(this.getSheetViewInfo().getZoom());
                richEditor.setSizer(this);
                this.view.add(richEditor.getPeer(), true, 3);
                richEditor.setAutoSize(true);
            }
            catch (Throwable t) {}
        }
    }

    void moveInCellEdit() {
        if (this.editInfo != null) {
            final MultiFontTextAreaControl richEditor = this.editInfo.getRichEditor();
            if (richEditor != null) {
                richEditor.setScale(this.getSheetViewInfo().getZoom());
                richEditor.setSizer(this);
                final CellPoint anchor = this.editInfo.selection.anchor;
                int top = anchor.getRow();
                int bottom = top;
                int left = anchor.getCol();
                int right = left;
                if (this.getSheet() instanceof SheetImpl) {
                    // A merged cell's editor covers its whole merged area.
                    final CellRange mergedArea = ((SheetImpl)this.getSheet()).getMergedArea(top, left);
                    if (mergedArea != null) {
                        top = mergedArea.getRow1();
                        left = mergedArea.getCol1();
                        bottom = mergedArea.getRow2();
                        right = mergedArea.getCol2();
                    }
                }
                try {
                    int rangeToPixels = 0;
                    if (this.sheet().getSheetNumber() == this.editInfo.editLength) {
                        rangeToPixels = this.view.rangeToPixels(top, left, bottom, right, this.inCellEditRect);
                    }
                    // When the range is not visible, or the sheet differs from the edit's sheet,
                    // the editor is parked off-screen at (-1000,-1000) with zero size. A range
                    // shown in part, as a merged area past the view's edge, takes the editor
                    // within the view.
                    if (rangeToPixels == 0) {
                        this.inCellEditRect.setRect(-1000, -1000, 0, 0);
                    }
                    else {
                        // The 2-pixel margin matches the ±2 used for the limits and clip below.
                        // The rectangle then grows to the editor's preferred size. Example: a rect
                        // 24 high with a preferred height of 40 gets bottom = top + 40.
                        this.inCellEditRect.inflate(2, 2);
                        final int height = richEditor.getPreferredSize().height;
                        if (this.inCellEditRect.getHeight() < height) {
                            this.inCellEditRect.bottom = this.inCellEditRect.top + height;
                        }
                        final int width = richEditor.getPreferredSize().width;
                        if (this.inCellEditRect.getWidth() < width) {
                            this.inCellEditRect.right = this.inCellEditRect.left + width;
                        }
                        final com.f1j.spreadsheet.DrawContext painter = this.view.getPainter(35);
                        final int minLeft = painter.colLayout.endPixel + 1;
                        final int minTop = painter.rowLayout.endPixel + 1;
                        int maxRight = painter.colLayout.lastPixel + 1;
                        int maxBottom = painter.rowLayout.lastPixel + 1;
                        // The right and bottom limits are clamped to each layout's viewportEnd.
                        if (maxRight > painter.colLayout.viewportEnd) {
                            maxRight = painter.colLayout.viewportEnd;
                        }
                        if (maxBottom > painter.rowLayout.viewportEnd) {
                            maxBottom = painter.rowLayout.viewportEnd;
                        }
                        richEditor.setLimits(minLeft - 2, minTop - 2, maxRight + 2, maxBottom + 2);
                        if (rangeToPixels == 2) {
                            this.inCellEditRect.setEdges(Math.max(this.inCellEditRect.left, minLeft - 2), Math.max(this.inCellEditRect.top, minTop - 2), Math.min(this.inCellEditRect.right, maxRight + 2), Math.min(this.inCellEditRect.bottom, maxBottom + 2));
                        }
                        richEditor.setClipBounds(this.inCellEditRect.left, this.inCellEditRect.top, this.inCellEditRect.right, this.inCellEditRect.bottom);
                    }
                    // m_rctSize keeps these bounds for getInCellEditRect and for sizeTextArea's
                    // check for unchanged requests.
                    this.m_rctSize.left = this.inCellEditRect.left;
                    this.m_rctSize.top = this.inCellEditRect.top;
                    this.m_rctSize.width = this.inCellEditRect.getWidth();
                    this.m_rctSize.height = this.inCellEditRect.getHeight();
                    richEditor.setBounds(this.m_rctSize.left, this.m_rctSize.top, this.m_rctSize.width, this.m_rctSize.height);
                    this.view.invalidateSelection();
                }
                catch (Exception ex) {}
            }
        }
    }

    boolean getInCellEditRect(final Bounds bounds) {
        boolean found = false;
        if (this.editInfo != null && this.editInfo.getRichEditor() != null) {
            // m_rctSize stores width and height, and they are turned into right and bottom edges
            // here.
            bounds.setRect(this.m_rctSize.left, this.m_rctSize.top, this.m_rctSize.left + this.m_rctSize.width, this.m_rctSize.top + this.m_rctSize.height);
            found = true;
        }
        return found;
    }

    void deleteInCellEdit() {
        if (this.editInfo != null) {
            final MultiFontTextAreaControl richEditor = this.editInfo.getRichEditor();
            if (richEditor != null) {
                // The focus only returns to the view if the editor held it when it was removed.
                final boolean focus = richEditor.isFocus();
                this.view.remove(richEditor.getPeer(), true);
                this.editInfo.releaseRichEditor();
                if (focus) {
                    this.view.requestFocus();
                }
            }
        }
    }

    /**
     * Writes the edited text into the active cell when accept is true and the text or its array-formula
     * state changed. Returns false to keep the edit open: a formula rejected under the current
     * view flags, a listener veto, an edit ended during notification, or a failed entry.
     */
    boolean checkEnterValue(boolean accept, boolean arrayEntry) {
        boolean textChanged = false;
        TextAreaControl textAreaControl = this.getEditInfo().currentEditor;
        final int activeRow = this.view.getActiveRow();
        final int activeCol = this.view.getActiveCol();
        // With no current editor, the main editor is used when it is active, otherwise the rich
        // editor. Without any editor the text is not accepted.
        if (textAreaControl == null && this.curEditInfo == this.editInfo) {
            if (this.editInfo.isMainEditorActive() && this.editInfo.mainEditor != null) {
                textAreaControl = this.editInfo.mainEditor;
            }
            else {
                textAreaControl = this.editInfo.getRichEditor();
            }
        }
        if (textAreaControl == null) {
            accept = false;
        }
        if (textAreaControl != null && accept) {
            // The stored entry, without array marks, is loaded into the edit state before
            // hasUnsavedChanges is asked. A change of array state alone also counts as a change.
            String entry = this.sheet().getEntry(activeRow, activeCol);
            if (this.sheet().isArrayFormula(activeRow, activeCol)) {
                entry = entry.substring(1, entry.length() - 1);
            }
            this.editInfo.setText(entry);
            if (this.editInfo.hasUnsavedChanges() || arrayEntry != this.sheet().isArrayFormula(activeRow, activeCol)) {
                textChanged = true;
                this.curEditInfo.syncFromEditor();
                if (this.curEditInfo.isEditingFormula()) {
                    // A formula is refused when isShowComments is off: the edit stays open, the
                    // editor is put back and switching is turned off, so arrow keys stay in the
                    // editor.
                    if (!this.getSheetViewInfo().isShowComments()) {
                        Obj.beep();
                        this.editInfo.switching = false;
                        this.setCurCellEdit(textAreaControl);
                        return false;
                    }
                }
                else {
                    // Array entry only applies to formulas; other text is stored as a plain value.
                    arrayEntry = false;
                }
            }
        }
        this.setCurCellEdit(null);
        TextBuffer textBuffer = this.editInfo.getTextBuffer();
        // This exact text with Ctrl and Shift held shows the version string instead of being
        // stored, and is treated as a cancelled edit.
        if (textBuffer.contentEqualsString("getVersion()") && this.isCtrlPressed() && this.isShiftPressed()) {
            ++this.cancelEditCount;
            this.view.messageBox(this.book().getVersionString(), null, (short)1);
            this.notifyCancelEdit();
        }
        else if (textChanged) {
            try {
                UndoRecord undoRecord = null;
                if (this.isUndoEnabled()) {
                    // The undo record is made before the listeners are asked and before any
                    // change, so a veto returns without committing it.
                    undoRecord = new UndoRecord(this, arrayEntry ? 335544321 : 201326592);
                }
                final boolean vetoed = this.notifyEndEdit(textBuffer);
                // A listener that ended or cancelled the edit leaves curEditInfo null; false is
                // then returned and nothing is stored.
                if (this.curEditInfo == null) {
                    return false;
                }
                if (vetoed) {
                    this.setCurCellEdit(textAreaControl);
                    return false;
                }
                final ActionHandler action = this.getAction();
                if (textBuffer.length() != 0) {
                    Font2 font2 = null;
                    FontSet style = null;
                    if (this.editInfo.getRichEditor() != null) {
                        final FontSet textStyle = this.editInfo.getTextStyle();
                        if (textStyle != null && textStyle.size() > 0) {
                            // An array entry or a single run takes one interned font. Several runs
                            // are copied into a FontSet with each font interned in the book's font
                            // list, and the text then goes in as a StyledKey.
                            if (arrayEntry || textStyle.size() == 1) {
                                font2 = (Font2)((BookImpl)this.book()).fontList.getFontAt(((BookImpl)this.book()).fontList.intern(textStyle.getFont(0)));
                            }
                            else {
                                style = new FontSet();
                                style.copyFrom(textStyle);
                                for (int i = 0; i < style.size(); ++i) {
                                    style.setFontAt(i, (Font2)((BookImpl)this.book()).fontList.getFontAt(((BookImpl)this.book()).fontList.intern(style.getFont(i))));
                                }
                            }
                        }
                    }
                    int applyFontStyle = 0;
                    if (arrayEntry) {
                        final CellRange range = this.view.getSelection().rangeAt(0);
                        action.setCellRangeValue(this.view, range.getTop(), range.getLeft(), range.getBottom(), range.getRight(), textBuffer);
                    }
                    else {
                        if (style != null) {
                            textBuffer = new StyledKey(textBuffer, style);
                        }
                        applyFontStyle = action.enterValue(this.view, this.getAdapter().getBasicLocaleInfo(), activeRow, activeCol, textBuffer);
                    }
                    // Bit 0x10 in the result clears the cell's run set. Otherwise a single font
                    // that differs is applied, and the row heights measured before are grown to
                    // fit.
                    if ((applyFontStyle & 0x10) != 0x0) {
                        this.sheet().getCell(activeRow, activeCol).setArray((FontSet)null);
                    }
                    else if (font2 != null) {
                        final FormulaCell2 cell = this.sheet().getCell(activeRow, activeCol);
                        if (cell != null && !cell.formulaRef.fill.equals(font2)) {
                            int[][] before = action.sheet().neededHeights(activeRow, activeRow);
                            cell.setNameRef(font2);
                            action.sheet().growRowHeights(activeRow, activeRow, before, true);
                        }
                    }
                }
                else {
                    // Empty text clears the cell through enterRange rather than storing an empty
                    // value.
                    action.enterRange(activeRow, activeCol, activeRow, activeCol, false, (short)3, (short)2, false);
                }
                if (undoRecord != null) {
                    this.commitUndo(undoRecord);
                }
            }
            catch (Throwable t) {
                // Any failure keeps the edit open with the focus back in its editor. Out of memory
                // becomes error 3, and error 42 is not shown.
                if (t instanceof OutOfMemoryError) {
                    t = new F1Exception((short)3);
                }
                if (!(t instanceof F1Exception) || ((F1Exception)t).getError() != 42) {
                    this.view.showError(t);
                }
                this.editInfo.switching = false;
                this.setCurCellEdit(textAreaControl);
                textAreaControl.requestFocus();
                return false;
            }
        }
        else {
            // A rejected or unchanged entry still reports a cancel to every listener.
            this.notifyCancelEdit();
        }
        return true;
    }

    void updateEditFocus() {
        if (this.view.isActive() && this.view.isFocus() && this.curEditInfo != null && this.curEditInfo.currentEditor != null) {
            this.curEditInfo.currentEditor.requestFocus();
        }
    }

    boolean isEditingMode() {
        return this.curEditInfo != null && this.curEditInfo.isActive();
    }

    Book book() {
        return this.view.m_book;
    }

    Sheet sheet() {
        return this.view.getSheet();
    }

    com.f1j.spreadsheet.DrawContext painter(final int flags) {
        return this.view.getPainter(flags);
    }

    com.f1j.spreadsheet.DrawContext painter() {
        return this.painter(0);
    }

    /**
     * Called by the rich editor as it auto-sizes. The cell range grows one cell per side on each
     * pass until its pixel rect covers the requested rect or reaches the sheet's edge. Returns
     * false when the request is unchanged, there is no editor, or the layout fails, and true after
     * rewriting boundsRect to the cell-aligned rect. The view lock is held throughout and released
     * in finally.
     */
    @Override
    public boolean sizeTextArea(final BoundsRect boundsRect) {
        this.view.getLock();
        try {
            if (boundsRect.equalsRect(this.m_rctSize)) {
                return false;
            }
            this.view.invalidateSelection();
            if (this.editInfo == null) {
                return false;
            }
            final MultiFontTextAreaControl richEditor = this.editInfo.getRichEditor();
            if (richEditor == null) {
                return false;
            }
            final CellPoint anchor = this.editInfo.selection.anchor;
            try {
                int top = anchor.getRow();
                int bottom = anchor.getRow();
                int left = anchor.getCol();
                int right = anchor.getCol();
                if (this.getSheet() instanceof SheetImpl) {
                    final CellRange mergedArea = ((SheetImpl)this.getSheet()).getMergedArea(top, left);
                    if (mergedArea != null) {
                        top = mergedArea.getRow1();
                        left = mergedArea.getCol1();
                        bottom = mergedArea.getRow2();
                        right = mergedArea.getCol2();
                    }
                }
                int grown = 1;
                final int colLimit = this.getSheetViewInfo().getMaxRow();
                final int rowLimit = this.getSheetViewInfo().getMaxRow();
                // widen the cell range until it covers the requested area
                while (grown != 0) {
                    int rangeToPixels = 0;
                    if (this.sheet().getSheetNumber() == this.editInfo.editLength) {
                        rangeToPixels = this.view.rangeToPixels(top, left, bottom, right, this.inCellEditRect);
                    }
                    // A range that is not mapped to visible pixels, or an edit on another sheet,
                    // stops the growth and keeps the last computed rect; one shown in part grows
                    // on within the view.
                    if (rangeToPixels == 0) {
                        break;
                    }
                    this.inCellEditRect.inflate(2, 2);
                    final int height = richEditor.getPreferredSize().height;
                    if (this.inCellEditRect.getHeight() < height) {
                        this.inCellEditRect.bottom = this.inCellEditRect.top + height;
                    }
                    grown = 0;
                    // Example: a request reaching left of the rect moves left back by one column,
                    // and the next pass remaps the range and compares again.
                    if (boundsRect.left < this.inCellEditRect.left && left > 0) {
                        grown = 1;
                        --left;
                    }
                    if (boundsRect.top < this.inCellEditRect.top && top > 0) {
                        grown = 1;
                        --top;
                    }
                    if (boundsRect.left + boundsRect.width > this.inCellEditRect.right && right < colLimit) {
                        grown = 1;
                        ++right;
                    }
                    if (boundsRect.top + boundsRect.height > this.inCellEditRect.bottom && bottom < rowLimit) {
                        grown = 1;
                        ++bottom;
                    }
                }
                boundsRect.left = this.inCellEditRect.left;
                boundsRect.top = this.inCellEditRect.top;
                boundsRect.width = this.inCellEditRect.right - this.inCellEditRect.left;
                boundsRect.height = this.inCellEditRect.bottom - this.inCellEditRect.top;
                // The answer is stored in m_rctSize, so the same request next time returns false
                // early.
                this.m_rctSize.copyRect(boundsRect);
                return true;
            }
            catch (Exception ex) {
                return false;
            }
        }
        finally {
            this.view.releaseLock();
        }
    }

    void setTextAreaEditor(final TextObject taEdit) {
        // The previous object text editor is closed and saved, and a new one takes the listener
        // while the cell editor is detached. Any open cell edit is then committed, even when the
        // editor did not change.
        if (taEdit != this.m_taEdit) {
            if (this.m_taEdit != null) {
                this.m_taEdit.getEditor().removeListener(this);
                this.m_taEdit.closeEditor(true);
            }
            this.m_taEdit = taEdit;
            if (taEdit != null) {
                this.m_taEdit.getEditor().addListener(this);
                this.setCurCellEdit(null);
            }
        }
        this.endSSEdit(true, false);
    }

    public MultiFontTextAreaControl getTextAreaEditor() {
        return (this.m_taEdit == null) ? null : this.m_taEdit.getEditor();
    }

    private TextAreaControl getTextAreaEditorNative() {
        final MultiFontTextAreaControl textAreaEditor = this.getTextAreaEditor();
        return (textAreaEditor == null) ? null : textAreaEditor.getPeer();
    }

    private boolean isTextAreaEditor(final LightWeightComponent lightWeightComponent) {
        return this.getTextAreaEditor() == lightWeightComponent || this.getTextAreaEditorNative() == lightWeightComponent;
    }

    /**
     * Returns true when an object text editor was open. save decides whether its text is kept on
     * close.
     */
    private boolean endTextAreaEditor(final boolean save) {
        if (this.m_taEdit != null) {
            this.m_taEdit.getEditor().removeListener(this);
            this.m_taEdit.closeEditor(save);
            this.m_taEdit = null;
            return true;
        }
        return false;
    }

    /**
     * Only key code 27 is handled: it closes the object text editor, discarding its text, and
     * returns to eModeNormal.
     */
    private boolean keyPressedEditor(final LightWeightComponent lightWeightComponent, final int keyCode) {
        boolean consumed = false;
        switch (keyCode) {
            case 27: {
                this.cancelFormatPaint();
                this.endTextAreaEditor(false);
                consumed = true;
                this.setMode(eModeNormal);
                break;
            }
        }
        return consumed;
    }

    /**
     * Prefers the object text editor; otherwise the open cell edit's rich editor, or null when no
     * edit is open.
     */
    private MultiFontTextAreaControl getMFTEdit() {
        final MultiFontTextAreaControl textAreaEditor = this.getTextAreaEditor();
        if (textAreaEditor != null) {
            return textAreaEditor;
        }
        return this.isEditing() ? this.curEditInfo.getRichEditor() : null;
    }

    public Format getEditFormat() {
        final MultiFontTextAreaControl mftEdit = this.getMFTEdit();
        return (mftEdit == null) ? null : mftEdit.getFormat();
    }

    /**
     * setEditFormat and insertString do nothing when getMFTEdit finds no editor.
     */
    public void setEditFormat(final Format format) {
        final MultiFontTextAreaControl mftEdit = this.getMFTEdit();
        if (mftEdit != null) {
            mftEdit.setFormat(format);
        }
    }

    public void insertString(final String text) {
        final MultiFontTextAreaControl mftEdit = this.getMFTEdit();
        if (mftEdit != null) {
            mftEdit.replaceSelection(text);
        }
    }

    @Override
    public void update(final TextAreaControl textAreaControl, final int action, final int start, final int length) {
        final View ssView = this.getSSView();
        // Skipped while eatSelectionChanged inserts a reference. Otherwise the view is notified
        // when takeMultiRunFlag returns true.
        if (!ssView.m_bInEatSelectionChanged) {
            final MultiFontTextAreaControl mftEdit = this.getMFTEdit();
            if (mftEdit != null && mftEdit.takeMultiRunFlag()) {
                ssView.notifyViewUpdate();
            }
        }
    }

    @Override
    public TextAreaControl findFocus() {
        return null;
    }

    public boolean isDraggingCells() {
        return this.activeMouser == this.moveMouser;
    }
    // Undoable edits go to the command listeners (the designer's undo stack), the listener list a
    // linked chart shares.

    public void addCommandListener(com.f1j.mvc.EditSink sink) {
        addListener2(sink);
    }

    public void removeCommandListener(com.f1j.mvc.EditSink sink) {
        removeListener2(sink);
    }

    /** Edits are recorded while a listener takes them (EditSink.tryHandle). */
    public boolean isUndoEnabled() {
        // Callers build an UndoRecord before a change only while this is true and hand it to
        // commitUndo after the change.
        return isHandled();
    }

    public boolean isUndoRecording() {
        return isUndoEnabled();
    }

    /** Hands a finished undoable edit to the command listeners. */
    void commitUndo(UndoRecord record) {
        // addUndo and recordUndo also end here, so every undo record goes through dispatch.
        dispatch(record);
    }

    public void addUndo(UndoRecord record) {
        commitUndo(record);
    }

    public void recordUndo(UndoRecord record) {
        commitUndo(record);
    }

    /** The component the view draws on. */
    public com.f1j.mvc.Adapter getCanvas() {
        return view.getAdapter();
    }
}
