package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.NumberParser;
import com.calnodor.util.TextBuffer;
import com.f1j.mvc.Adapter;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.Palette;
import com.f1j.paint.TextContext;
import com.f1j.ui.ScrollbarControl;

import java.util.Vector;

/**
 * The spreadsheet view of a book: the sheet shown, its selection (the sheet view info's view
 * state), the scroll position (top row, left column), the painters that draw the sheet, and the
 * book's view listeners. Sizes are kept in twips; at 100% zoom 15 twips make a pixel. The view is
 * a listener of the book it shows, and the group's current one (Controller.pickMouser), so the
 * book's changes repaint it.
 */
public class View extends com.f1j.mvc.TabBarView implements BookListener {
    static final int TWIPS_PER_PIXEL = 15;
    static boolean virtualRows;

    public Book m_book;
    public Sheet sheet;
    BookViewInfo bookViewInfo;
    public FormulaBarView editBar;
    public View m_parentInfoView;
    DrawContext painter;
    Vector viewListeners = new Vector();
    long modifiedCount;
    public int topRow;
    public int leftCol;
    int textSelectionStart;
    int textSelectionEnd;
    public int m_nLastScrollRow = -1;
    public boolean m_bLayoutChanged;
    public boolean m_bShowSelections = true;
    public boolean m_bInEatSelectionChanged;
    public boolean m_bInScrollMode;
    boolean painting;
    boolean settingScrollbars;
    boolean scrollbarsPending;
    boolean editBarShown;

    public View(Book book, Adapter adapter) {
        super(book, adapter);
        attachBook(book);
    }

    private void attachBook(Book book) {
        // Attaching the same book again skips this, so the view is never registered twice as its
        // listener.
        if (m_book != book) {
            if (m_book != null) {
                m_book.removeBookListener(this);
            }
            book.addBookListener(this);
        }
        ((BookImpl) book).cache.setCurrentBookListener(this);
        m_book = book;
        // The book's own view info: its selected sheets are the ones ActionHandler edits.
        bookViewInfo = ((BookImpl) book).viewInfo;
        BookImpl impl = (BookImpl) book;
        // Clamps the saved active sheet into the book: activeSheet 5 with 3 sheets gives 2. With
        // no sheets the result is -1, which the next line raises to 0.
        int active = Math.min(Math.max(impl.viewInfo.activeSheet, 0), book.getSheetCount() - 1);
        sheet = book.getSheet(Math.max(active, 0));
        // The baseline for flushModifiedEvents, so changes made before the attach are not reported
        // as modifications.
        modifiedCount = book.getModifiedCount();
        topRow = 0;
        leftCol = 0;
        // Dropping the painter makes the next getPainter attach a new one to the new sheet.
        painter = null;
    }

    public Palette getPalette() {
        return ((BookImpl) m_book).getPalette();
    }

    // ------------------------------------------------------------------ sheet tabs

    public int getCurrentTab() {
        return ((BookImpl) m_book).viewInfo.activeSheet;
    }

    public int getTabCount() {
        return m_book.getSheetCount();
    }

    public boolean isTabHidden(int i) {
        return ((SheetImpl) m_book.getSheet(i)).isHidden();
    }

    public boolean getTabText(int i, com.calnodor.util.TextBuffer text) {
        text.clear();
        text.append(((SheetImpl) m_book.getSheet(i)).getName());
        return true;
    }

    public boolean isTabSelected(int i) {
        return ((BookImpl) m_book).viewInfo.isSelected(i);
    }

    public void setTabSelected(int i, boolean selected) {
        ((BookImpl) m_book).viewInfo.setSelected(i, selected);
    }

    public void setTabText(int i, String text) throws F1Exception {
        ((SheetImpl) m_book.getSheet(i)).setName(text);
    }

    /** A click on a tab shows its sheet. */
    public void setCurrentTab(int index) {
        setSheet(m_book.getSheet(index));
        super.setCurrentTab(index);
    }

    // ------------------------------------------------------------------ book and sheet

    public Book getBook() {
        return m_book;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        if (this.sheet != sheet) {
            this.sheet = sheet;
            // the shown sheet is selected, alone unless it is already one of the selected sheets
            if (!bookViewInfo.isSelected(sheet.getSheetNumber())) {
                bookViewInfo.selectOnly(sheet.getSheetNumber());
            }
            saveViewInfo();
            topRow = getSheetViewInfo().getScrollCol();
            leftCol = 0;
            invalidatePainter();
            invalidateEdit();
            notifyViewChanged();
        }
    }

    public SheetViewInfo getSheetViewInfo() {
        return ((SheetImpl) sheet).viewInfo;
    }

    public BookViewInfo getBookViewInfo() {
        return bookViewInfo;
    }

    /** Keeps the active sheet in the book's view info. */
    public void saveViewInfo() {
        ((BookImpl) m_book).viewInfo.activeSheet = sheet.getSheetNumber();
    }

    public void attach(Book book) {
        invalidatePainter();
        // m_book is still the old book here and attachBook below replaces it, so the listeners
        // must be moved first.
        for (int i = 0; i < viewListeners.size(); i++) {
            m_book.removeBookListener((BookViewListener) viewListeners.elementAt(i));
            book.addBookListener((BookViewListener) viewListeners.elementAt(i));
        }
        setModel(book);
        attachBook(book);
        ensureSelectedVisible();
        invalidateAll();
    }

    /** Shows the open book of that name; F1Exception 2 when none is open. */
    public void attach(String fileName) throws F1Exception {
        Book book = ((BookImpl) m_book).findBook(fileName);
        if (book == null) {
            throw new F1Exception((short) 2);
        }
        attach(book);
    }

    /** Takes the sheet and scroll position of other, which shows the same book. */
    public void copyAll(View other) {
        sheet = other.sheet;
        topRow = other.topRow;
        leftCol = other.leftCol;
        invalidateAll();
    }

    public void addViewListener(BookViewListener listener) {
        viewListeners.addElement(listener);
    }

    public void removeViewListener(BookViewListener listener) {
        viewListeners.removeElement(listener);
    }

    /** Tells the listeners that the book was modified, when its modified count moved since they last heard. */
    public void flushModifiedEvents() {
        long count = m_book.getModifiedCount();
        for (int i = 0; i < viewListeners.size(); i++) {
            BookViewListener listener = (BookViewListener) viewListeners.elementAt(i);
            listener.flush();
            if (count != modifiedCount) {
                listener.modified();
                listener.bookModified();
            }
        }
        // Updated after the loop, so every listener is compared against the same previous count.
        // With no listeners the count still advances.
        modifiedCount = count;
    }

    // ------------------------------------------------------------------ selection

    public SelectionModel getSelection() {
        return getSheetViewInfo().viewState;
    }

    public SelectionModel getSelectionModel() {
        return getSelection();
    }

    public int getActiveRow() {
        return getSelection().anchor.row;
    }

    public int getActiveCol() {
        return getSelection().anchor.col;
    }

    /** The number of sheets whose tabs are selected; the shown sheet counts always. */
    public int getNrSheetsSelected() {
        BookImpl book = (BookImpl) m_book;
        int count = 0;
        for (int i = 0; i < book.getSheetCount(); i++) {
            // The shown sheet counts even when its tab is not selected, so the result is at least
            // 1 while the view shows a sheet of its book.
            if (book.sheets[i] == sheet || book.viewInfo.isSelected(i)) {
                count++;
            }
        }
        return count;
    }

    /** Selects row1, col1 to row2, col2 with the active cell and its range's end as given. */
    public void setSelection(int row1, int col1, int row2, int col2, int anchorRow, int anchorCol, int endRow,
                             int endCol, boolean scroll) {
        getSelection().replaceSelection(row1, col1, row2, col2, anchorRow, anchorCol, endRow, endCol);
        notifySelectionChanged();
        if (scroll) {
            showCell(anchorRow, anchorCol);
        }
    }

    public void setSelection(int row1, int col1, int row2, int col2, boolean scroll, boolean extend, boolean rows,
                             boolean cols, boolean notify) {
        setSelection(row1, col1, row2, col2, row1, col1, row1, col1, scroll);
    }

    /** Selects the ranges that text lists, such as "A1:B3,D5"; the first range's top-left cell becomes active. */
    public void setSelection(String text, BasicLocaleInfo info) throws F1Exception {
        // A sheet's name before '!' (as a link to another sheet has it) shows that sheet first.
        int bang = text.lastIndexOf('!');
        // Only a '!' after at least one character names a sheet. Quoted names drop both quotes:
        // for "'My Sheet'!A1", bang is 10 and the name is "My Sheet".
        if (bang > 0) {
            String name = text.startsWith("'") ? text.substring(1, bang - 1) : text.substring(0, bang);
            Sheet named = ((BookImpl) m_book).getSheetByName(name);
            if (named == null) {
                throwF1Exception((short) 2);
            }
            // The sheet changes before the ranges are parsed, so an F1Exception 2 from a bad range
            // comes after the named sheet is already shown.
            setSheet(named);
            text = text.substring(bang + 1);
        }
        NumberParser parser = new NumberParser(((BookImpl) m_book).getGroup());
        parser.setText(text);
        CellRefParser refs = new CellRefParser();
        Vector ranges = new Vector();
        while (true) {
            CellRange range = new CellRange();
            if (!refs.parseInto(parser, range, true)) {
                throwF1Exception((short) 2);
            }
            ranges.addElement(range);
            if (parser.atEnd()) {
                break;
            }
            // Ranges are separated by ',' only; any other character after a range throws
            // F1Exception 2.
            if (parser.peekChar() != ',') {
                throwF1Exception((short) 2);
            }
            parser.advance();
        }
        CellRange[] list = new CellRange[ranges.size()];
        ranges.copyInto(list);
        // The selection is replaced only after every range has parsed, so a parse failure leaves
        // the old ranges in place.
        getSelection().setRanges(list.length, list);
        notifySelectionChanged();
    }

    /** Whether clicks select objects: not while a cell is being edited. */
    public boolean doObjSelection() {
        Controller controller = (Controller) getController();
        return controller == null || !controller.isEditing();
    }

    /** Cells can be merged when a selected range spans more than one cell. */
    public boolean canMergeCells() {
        SelectionModel selection = getSelection();
        for (int i = 0; i < selection.getRangeCount(); i++) {
            if (!selection.getRange(i).isSingleCell()) {
                return true;
            }
        }
        return false;
    }

    /** The ranges of an A1 reference such as "A1:C3". */
    public NameExpression getRegion(String text, BasicLocaleInfo info) throws F1Exception {
        CellRefParser parser = new CellRefParser();
        NumberParser input = m_book.getGroup().getStringParser(text);
        if (!parser.parseRange(input, true)) {
            throw new F1Exception((short) 2);
        }
        NameExpression result = new NameExpression();
        // Math.max picks the larger end whatever order the reference gives, so "C3:A1" still ends
        // at C3.
        result.addRange(parser.getLeft(), parser.getTop(), Math.max(parser.rows[0], parser.rows[1]),
                Math.max(parser.cols[0], parser.cols[1]));
        return result;
    }

    public void notifySelectionChanged() {
        invalidateSelection();
        invalidateEdit();
        for (int i = 0; i < viewListeners.size(); i++) {
            ((BookViewListener) viewListeners.elementAt(i)).selectionChanged();
        }
        flushModifiedEvents();
    }

    void notifyViewChanged() {
        for (int i = 0; i < viewListeners.size(); i++) {
            ((BookViewListener) viewListeners.elementAt(i)).viewChanged();
        }
    }

    public void invalidateSelection() {
        if (m_bShowSelections) {
            invalidate();
        }
    }

    public void saveGRSelections() {
        saveViewInfo();
    }

    public void notifyObjectGotFocus(GRObject object) {
        invalidate();
        for (int i = 0; i < viewListeners.size(); i++) {
            ((BookViewListener) viewListeners.elementAt(i)).objectGotFocus(object);
        }
    }

    public void notifyObjectLostFocus(GRObject object) {
        invalidate();
        for (int i = 0; i < viewListeners.size(); i++) {
            ((BookViewListener) viewListeners.elementAt(i)).objectLostFocus(object);
        }
    }

    /** The book no longer repaints this view. */
    public void destroy() {
        m_book.removeBookListener(this);
        super.destroy();
    }

    // ------------------------------------------------------------------ book listener

    /** The book's own palette serves (getPalette asks the book). */
    public Palette createPalette() {
        return null;
    }

    /** The adapter's, which measures as the screen does (the book converts column width units with it). */
    public TextContext createTextLayout() {
        return getAdapter().createTextLayout();
    }

    /** Changes of the book's or sheet's view settings or of the selection: the whole view, laid out anew. */
    public void modified(int flags, int mask) {
        if (painter != null) {
            // a new zoom rescales the painter at its next paint
            if (painter.zoomPercent != getSheetViewInfo().getZoom()) {
                painter.zoomPercent = getSheetViewInfo().getZoom();
                // A zero cellSpacingX marks the painter as not yet sized. Until the next paint
                // scales it, getPainter skips invalidateFlagged and showCell takes its first-paint
                // path.
                painter.cellSpacingX = 0;
            }
            // and new frozen panes show at once (the view info's row names hold columns)
            SheetViewInfo info = getSheetViewInfo();
            int frozenRows = painter.rowLayout.frozenCount;
            int frozenCols = painter.colLayout.frozenCount;
            painter.colLayout.setFrozen(info.frozenRowTop, info.frozenRowCount);
            painter.rowLayout.setFrozen(info.frozenColLeft, info.frozenColCount);
            // removed ones scroll the layout back to where they began, and the view's first row or
            // column with it
            if (frozenRows > 0 && info.frozenColCount == 0) {
                topRow = painter.rowLayout.targetIndex;
            }
            if (frozenCols > 0 && info.frozenRowCount == 0) {
                leftCol = painter.colLayout.targetIndex;
            }
            // and so does a new last row or column; one before the view's first gives the view the
            // page that ends with it
            boolean rowsEnd = painter.rowLayout.getExtent() != info.maxCol && topRow > info.maxCol;
            boolean colsEnd = painter.colLayout.getExtent() != info.maxRow && leftCol > info.maxRow;
            painter.colLayout.setExtent(info.maxRow);
            painter.rowLayout.setExtent(info.maxCol);
            if (rowsEnd) {
                topRow = pageEndingAt(painter.rowLayout, info.maxCol);
            }
            if (colsEnd) {
                leftCol = pageEndingAt(painter.colLayout, info.maxRow);
            }
            painter.invalidateLayout();
        }
        invalidate();
        // a new selection (SelectionModel's flag 256) brings the edit bar to its active cell
        if ((flags & 256) != 0) {
            invalidateEdit();
        }
    }

    /**
     * Changes to the cells from sheet1, row1, col1 to sheet2, row2, col2: on the shown sheet, a
     * range of cells repaints its rows across the sheet area (text spills into neighbouring
     * cells); whole rows, columns or sheets, or frozen panes, lay the painter out anew and
     * repaint the view.
     */
    public void modified(int flags, int mask, int sheet1, int row1, int col1, int sheet2, int row2, int col2) {
        // sheets inserted or deleted (BookImpl.refreshSheets' flag 4): the tabs are measured anew
        if ((flags & 4) != 0) {
            ensureSelectedVisible();
        }
        // A read gives the book new sheets: the view then shows the book's active one.
        if (m_book.getSheetCount() > 0 && m_book.getSheet(Math.min(sheet.getSheetNumber(), m_book.getSheetCount() - 1)) != sheet) {
            setSheet(m_book.getSheet(Math.min(Math.max(((BookImpl) m_book).viewInfo.activeSheet, 0), m_book.getSheetCount() - 1)));
        }
        int number = sheet.getSheetNumber();
        // Changes to other sheets leave this view alone.
        if (number < sheet1 || number > sheet2) {
            return;
        }
        // The narrow repaint needs four things: a sized painter, a change that stops short of the
        // last row and column, and row and column layouts without entries. Anything else lays the
        // painter out again below.
        if (painter != null && painter.cellSpacingX != 0 && row2 < SheetImpl.MAX_ROW && col2 < SheetImpl.MAX_COL
                && painter.rowLayout.entryCount == 0 && painter.colLayout.entryCount == 0) {
            DrawContext cells = getPainter(3);
            Bounds b = new Bounds();
            // Mapping from column 0 to MAX_COL covers the whole span of rows. A zero result means
            // those rows are not shown, and nothing is repainted.
            if (cells.mapRect(row1, 0, row2, SheetImpl.MAX_COL, b, true, true) != 0) {
                invalidate(cells.clipRect.left, b.top, cells.clipRect.getWidth() + 1, b.getHeight() + 2);
            }
            return;
        }
        if (painter != null) {
            painter.invalidateLayout();
        }
        invalidate();
    }

    public void objectValueChanged(GRObject object) {
        if (object.getSheet() == sheet) {
            invalidate();
        }
    }

    public void invalidateObject(GRObject object, boolean full, boolean layoutOnly) {
        invalidateObjects(object.getSheet(), full, layoutOnly);
    }

    /** The shown sheet's objects (and the outlines that come with its layout) are laid out and painted anew. */
    public void invalidateObjects(Sheet sheet, boolean full, boolean layoutOnly) {
        if (sheet == this.sheet) {
            if (painter != null) {
                painter.markDirty();
                painter.invalidateLayout();
            }
            invalidate();
        }
    }

    public void startRecalc() {
    }

    /** The recalculated values are painted. */
    public void endRecalc(boolean cancelled) {
        invalidate();
    }

    /** The entry goes on as the listeners before decided. */
    public short validationFailed(Sheet sheet, int row, int col, short result, TextBuffer text, TextBuffer title) {
        return result;
    }

    public Object getBookModel() {
        return null;
    }

    public void fixupUndo() {
        invalidateAll();
    }

    /**
     * A click on a control: the object whose node holds the component takes it (onAttach). The
     * overlays are not rebuilt here: a control fills its items while its node is being made.
     */
    public void actionPerformed(com.f1j.ui.LightWeightComponent component) {
        ControlNode node = getPainter(0).findByComponent(component);
        if (node != null && node.object != null) {
            try {
                node.object.onAttach(node);
            } catch (F1Exception e) {
                showError(e);
            }
        }
    }

    /** The edit bar takes the active cell's entry on the next GUI update (Controller.checkEdit). */
    private void invalidateEdit() {
        if (getController() != null) {
            ((Controller) getController()).invalidateEdit();
        }
    }

    /** Brings the edit bar up to date with the active cell: its entry, and its reference in the name box. */
    public void updateGUI() {
        if (getController() != null) {
            ((Controller) getController()).checkEdit();
        }
        if (editBar != null) {
            editBar.updateHighlight();
        }
        setScrollbars();
    }

    // ------------------------------------------------------------------ edit bar

    /** A change of the book view info's show-edit-bar setting since the last layout forces a new one. */
    public void checkLayout() {
        if (editBarShown != bookViewInfo.isShowFormulaBar()) {
            invalidateLayout();
        }
        super.checkLayout();
    }

    /**
     * Lays out the tab row and scroll bars, then the edit bar across the top of the sheet area
     * when the book view info shows it, beside the vertical scroll bar. The bar is made on the
     * first layout that shows it, once the controller is set (its text area becomes the
     * controller's main editor).
     */
    public void layoutView() {
        super.layoutView();
        // Recorded for checkLayout, which lays the view out again when the setting changes.
        editBarShown = bookViewInfo.isShowFormulaBar();
        if (editBar == null && editBarShown && getController() != null) {
            editBar = new FormulaBarView((Controller) getController());
            add(editBar, true);
        }
        if (editBar != null) {
            editBar.setVisible(editBarShown);
            if (editBarShown) {
                BoundsRect rect = new BoundsRect();
                // This uses the base client rect, not this class's, so the bar sits at the top of
                // the area before getClientRect takes its height away.
                super.getClientRect(rect);
                editBar.setBounds(rect.left, rect.top, rect.width, editBar.getPreferredHeight());
            }
            invalidate();
        }
    }

    /** The sheet area: the client area the tab row and scroll bars leave, below the edit bar when shown. */
    public void getClientRect(BoundsRect rect) {
        super.getClientRect(rect);
        if (editBar != null && editBarShown) {
            int height = editBar.getPreferredHeight();
            rect.top += height;
            rect.height -= height;
        }
    }

    // ------------------------------------------------------------------ scrolling

    public int getTopRow() {
        return topRow;
    }

    public int getFirstScrollRow() {
        return topRow;
    }

    public int getLeftCol() {
        return leftCol;
    }

    public void setTopRow(int row) {
        // Negative rows are raised to 0.
        topRow = Math.max(row, 0);
        invalidateScrollPos(true);
    }

    public void setLeftCol(int col) {
        leftCol = Math.max(col, 0);
        invalidateScrollPos(true);
    }

    public void invalidateScrollPos(boolean repaint) {
        // Recorded on every call, with or without a repaint.
        m_nLastScrollRow = topRow;
        if (repaint) {
            // the painter's layouts scroll to the view's first row and column
            DrawContext cells = getPainter(63);
            cells.rowLayout.scrollTo(topRow);
            cells.colLayout.scrollTo(leftCol);
            invalidateAll();
            notifyViewChanged();
        }
        // the painter's layouts call here (repaint false) after each layout, so the bars follow
        // on the next GUI update, which holds the tree lock before the book's lock
        scrollbarsPending = true;
        updateGUILater();
    }

    /** Sets the bars to the painter's layouts (the GUI update calls it under both locks). */
    private void setScrollbars() {
        if (painter != null && scrollbarsPending) {
            scrollbarsPending = false;
            // Raised while the bars are set, so scrollbarChanged drops the calls that setValues
            // echoes back. The finally lowers it even when setting a bar throws.
            settingScrollbars = true;
            try {
                setScrollbar(vScrollbar, painter.getRowExtent(), painter.rowLayout, sheet.getLastRow());
                setScrollbar(hScrollbar, painter.getColExtent(), painter.colLayout, sheet.getLastCol());
            } finally {
                settingScrollbars = false;
            }
        }
    }

    /**
     * Value is the first scrolling index, extent the fully visible count; the range reaches the
     * used range's last index and one past the view, so the increments can still move on.
     */
    private static void setScrollbar(ScrollbarControl bar, int first, AxisLayout layout, int last) {
        int extent = getFullyVisible(layout);
        // With first 10, extent 20 and last 5, max(6, 31) gives 31: the range always reaches one
        // past the view.
        bar.setValues(first, extent, 0, Math.max(last + 1, first + extent + 1));
    }

    /** The rows or columns from the first scrolling one to the last fully shown, at least 1. */
    private static int getFullyVisible(AxisLayout layout) {
        // With end index 29 and current index 10 this is 20. It is never below 1, so a block
        // scroll always moves.
        return Math.max(layout.getEndIndex() - layout.currentIndex + 1, 1);
    }

    /** How many rows or columns from first up to end (left out) are shown, not hidden. */
    static int countShown(AxisLayout layout, int first, int end) {
        int count = 0;
        for (int i = first; i < end; i++) {
            if (layout.isVisible(i)) {
                count++;
            } else {
                // A hidden one jumps to the index nextIndex gives, less one for the loop's i++.
                // This skips a hidden run in one step.
                i = layout.getSizes().nextIndex(i, true) - 1;
            }
        }
        return count;
    }

    /**
     * The row or column count shown ones past index (back when count is negative), the sheet's
     * last shown one at most.
     */
    static int moveShown(AxisLayout layout, int index, int count) {
        int step = count < 0 ? -1 : 1;
        for (int i = index + step; count != 0 && i >= 0 && i <= layout.getExtent(); i += step) {
            if (layout.isVisible(i)) {
                index = i;
                count -= step;
            } else {
                // The same skip in either direction: step is subtracted so the loop's i += step
                // lands on nextIndex's result. Index stays put when no shown one is reached, and a
                // count of 0 returns it unchanged.
                i = layout.getSizes().nextIndex(i, step > 0) - step;
            }
        }
        return index;
    }

    /**
     * The sheet's scroll bars move the first scrolling row or column by ViewConstants id: a unit,
     * a block of the fully visible ones, or to the tracked value; the tab scroll bar is the base
     * view's. Calls echoed while the view sets the bars are dropped.
     */
    public void scrollbarChanged(ScrollbarControl bar, int id) {
        if (bar != vScrollbar && bar != hScrollbar) {
            super.scrollbarChanged(bar, id);
            return;
        }
        if (settingScrollbars) {
            return;
        }
        boolean vertical = bar == vScrollbar;
        DrawContext cells = getPainter(3);
        int first = vertical ? cells.getRowExtent() : cells.getColExtent();
        int block = getFullyVisible(vertical ? cells.rowLayout : cells.colLayout);
        // Ids 0 and 6 move one on, and 1 and 7 one back. Ids 2 and 3 move a block on or back, and
        // 4 and 5 take the bar's value. Any other id leaves pos at first, and nothing moves.
        int pos = id == 0 || id == 6 ? first + 1 : id == 1 || id == 7 ? first - 1 : id == 2 ? first + block
                : id == 3 ? first - block : id == 4 || id == 5 ? bar.getValue() : first;
        // setTopRow and setLeftCol raise a negative position to 0.
        if (pos != first) {
            if (vertical) {
                setTopRow(pos);
            } else {
                setLeftCol(pos);
            }
        }
    }

    /** MouseWheelHandler passes the wheel's units negated as x: rows up, negative for down. */
    public void scrollWheel(int x, int y, int scroll) {
        setTopRow(getPainter(3).getRowExtent() - x);
    }

    /** The scroll modes the reader sets (0 none); the show-scroll-bar flags hold other settings. */
    protected boolean isShowVScrollbar() {
        return getSheetViewInfo().vScrollMode != 0;
    }

    protected boolean isShowHScrollbar() {
        return getSheetViewInfo().hScrollMode != 0;
    }

    /** The book's tab mode (0 none); the show-tabs flag holds the allow-designer permission. */
    protected short getShowTabs() {
        return bookViewInfo.getShowTabs();
    }

    /**
     * Scrolls the rows (vertical) or columns by a code: 0 one forward, 1 one back, 2 a page on (the
     * first after the last fully shown), 3 a page back (those ending just before the first
     * scrolling one); the sheet's last row or column at most ends the view, which it then fills,
     * and a move on never goes back.
     */
    public void scroll(boolean vertical, int code, int unused, boolean repaint) {
        AxisLayout layout = vertical ? getPainter(3).rowLayout : getPainter(3).colLayout;
        int top = layout.currentIndex;
        int first = code == 2 ? layout.getEndIndex() + 1 : top + (code == 0 ? 1 : -1);
        if (code == 3) {
            // the page that ends with the one before
            first = pageEndingAt(layout, first);
        }
        // the page that ends with the sheet's last one starts at the latest, unless the view
        // already starts past it
        first = Math.max(Math.min(first, pageEndingAt(layout, layout.getExtent())), code == 0 || code == 2 ? top : 0);
        if (vertical) {
            topRow = first;
        } else {
            leftCol = first;
        }
        invalidateScrollPos(repaint);
    }

    /** The first row or column of the page ending with last, as the layout fills the view back from a cell below it. */
    private static int pageEndingAt(AxisLayout layout, int last) {
        // This scrolls the layout itself: targetIndex, pendingForward and currentIndex stay as the
        // layout leaves them. Callers get the layout moved to that page, not only a number.
        layout.targetIndex = last;
        layout.pendingForward = true;
        layout.layout();
        return layout.currentIndex;
    }

    /**
     * Scrolls the cell into view from whichever side it lies: the painter's layouts bring it in
     * (above or left it becomes the first scrolling row or column, below or right the last shown),
     * and the first scrolling row and column they settle on become the view's.
     */
    public void showCell(int row, int col) {
        DrawContext cells = getPainter(63);
        if (cells.cellSpacingX == 0) {
            // not painted since attached (no sizes yet): the first paint's layout brings the cell in
            cells.rowLayout.scrollIfOutside(row);
            cells.colLayout.scrollIfOutside(col);
            invalidateAll();
            return;
        }
        // The non-short-circuit | makes both layouts run scrollIfOutside even when the row already
        // scrolled. With || a cell that lies off-screen on both axes would only come in
        // vertically.
        if (cells.rowLayout.scrollIfOutside(row) | cells.colLayout.scrollIfOutside(col)) {
            cells.invalidateFlagged(3);
            topRow = cells.rowLayout.currentIndex;
            leftCol = cells.colLayout.currentIndex;
        }
        invalidateScrollPos(true);
    }

    public void showActiveCell() {
        showCell(getActiveRow(), getActiveCol());
    }

    public void showActiveCellWithoutException() {
        showActiveCell();
    }

    public static boolean isVirtualRows() {
        return virtualRows;
    }

    public int getTextSelectionStart() {
        Controller controller = (Controller) getController();
        if (controller != null && controller.isEditing()) {
            return controller.curEditInfo.currentEditor.getSelectionStart();
        }
        return textSelectionStart;
    }

    public int getTextSelectionEnd() {
        Controller controller = (Controller) getController();
        if (controller != null && controller.isEditing()) {
            return controller.curEditInfo.currentEditor.getSelectionEnd();
        }
        return textSelectionEnd;
    }

    public void setTextSelection(int start, int end) {
        textSelectionStart = start;
        textSelectionEnd = end;
        Controller controller = (Controller) getController();
        if (controller != null && controller.isEditing()) {
            controller.curEditInfo.currentEditor.select(start, end);
        }
    }

    // ------------------------------------------------------------------ geometry

    /** The twips from the top of the sheet to row. */
    int rowTwips(int row) {
        int twips = 0;
        for (int r = 0; r < row; r++) {
            twips += sheet.getRowHeight(r);
        }
        return twips;
    }

    int colTwips(int col) {
        int width = 0;
        for (int c = 0; c < col; c++) {
            width += sheet.getColWidth(c);
        }
        // Widths are summed in the book's units and converted once, so convertColWidth rounds
        // once, not once per column.
        return colWidthTwips(width);
    }

    /** A column width in twips: the book keeps widths in 1/256 of a character unless it keeps them in twips. */
    int colWidthTwips(int width) {
        return m_book.isColWidthInTwips() ? width : m_book.convertColWidth(width, true);
    }

    int toPixels(int twips) {
        // At 100% zoom, 1500 twips give 1500*100/1500 = 100 pixels; at 150% they give 150. The
        // integer division truncates, and twips times zoom must fit in an int.
        return twips * getSheetViewInfo().getZoom() / (100 * TWIPS_PER_PIXEL);
    }

    /** The twips rectangle of the cells, from the sheet's top left corner; returns 1. */
    public int rangeToTwips(int row1, int col1, int row2, int col2, Bounds out) {
        out.set(colTwips(col1), rowTwips(row1), colTwips(col2 + 1), rowTwips(row2 + 1));
        return 1;
    }

    /**
     * The pixel rectangle of the cells as the painter lays them out (headings, frozen panes and
     * scroll position included); 1 when inside the scrolling area, 2 when partly, 0 when not shown.
     */
    public int rangeToPixels(int row1, int col1, int row2, int col2, Bounds out) {
        return getPainter(63).mapRect(row1, col1, row2, col2, out, true, true);
    }

    /** The twips rectangle of an object given in column and row units (x, y, width, height); returns 1. */
    public int objectPosToTwips(double x, double y, double w, double h, Bounds out) {
        // The fraction of x scales the width of the column it falls in: x 2.5 is column 2's left
        // edge plus half that column's width. Rows and the far edges work the same way.
        int left = (int) (colTwips((int) x) + (x - (int) x) * colWidthTwips(sheet.getColWidth((int) x)));
        int top = (int) (rowTwips((int) y) + (y - (int) y) * sheet.getRowHeight((int) y));
        int right = (int) (colTwips((int) (x + w)) + (x + w - (int) (x + w)) * colWidthTwips(sheet.getColWidth((int) (x + w))));
        int bottom = (int) (rowTwips((int) (y + h)) + (y + h - (int) (y + h)) * sheet.getRowHeight((int) (y + h)));
        out.set(left, top, right, bottom);
        return 1;
    }

    /**
     * The pixel rectangle of the object as the painter lays it out, as rangeToPixels does for
     * cells; the painter measures rows in 1/256 and columns in 1/1024 of a cell.
     */
    public int objectPosToPixels(double x, double y, double w, double h, Bounds out) {
        // A row fraction of 0.5 becomes 128 and a column fraction of 0.25 becomes 256.
        return getPainter(63).computeRect((int) y, (short) ((y - (int) y) * 256), (int) x, (short) ((x - (int) x) * 1024),
                (int) (y + h), (short) ((y + h - (int) (y + h)) * 256), (int) (x + w),
                (short) ((x + w - (int) (x + w)) * 1024), out);
    }

    /** The cell at x, y twips from the sheet's top left corner. */
    public void twipsToRC(int x, int y, CellPoint point) {
        int row = 0;
        // The row is the first whose bottom edge lies past y: with 300-twip rows, y 450 gives row
        // 1. Both loops stop at MAX_ROW or MAX_COL.
        for (int twips = 0; row < SheetImpl.MAX_ROW && (twips += sheet.getRowHeight(row)) <= y; row++) {
        }
        int col = 0;
        // The running width is converted at each step, so x is compared in twips rather than in
        // the book's width units.
        for (int width = 0; col < SheetImpl.MAX_COL && colWidthTwips(width += sheet.getColWidth(col)) <= x; col++) {
        }
        point.setPosition(row, col);
    }

    public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefault) throws F1Exception {
        sheet.setColWidthAuto(row1, col1, row2, col2, setDefault);
    }

    public void setColWidthAuto(SheetImpl target, int row1, int col1, int row2, int col2, boolean setDefault,
                                boolean notify) throws F1Exception {
        target.setColWidthAuto(row1, col1, row2, col2, setDefault);
    }

    public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean manage, boolean notify)
            throws F1Exception {
        ((SheetImpl) sheet).updateRowHeights(row1, row2, manage, notify);
    }

    // ------------------------------------------------------------------ hyperlinks

    /** Whether the cell under the pixel position x, y (HyperlinkTool's mouse position) holds a link. */
    public boolean isHyperlink(int x, int y) {
        DrawContext cells = getPainter(63);
        CellPoint cell = new CellPoint();
        // colLayout.hitTest leaves the column in cell.row and rowLayout.hitTest the row in cell.col
        return cells.colLayout.hitTest(x, cell, false) && cells.rowLayout.hitTest(y, cell, false)
                && sheet.isHyperlink(cell.col, cell.row);
    }

    public String getHyperlinkToolTipText() throws F1Exception {
        return sheet.getHyperlinkToolTipText(getActiveRow(), getActiveCol());
    }

    public void followHyperlink() {
        int row = getActiveRow(), col = getActiveCol();
        try {
            if (sheet.isHyperlink(row, col)) {
                followHyperlink(row, col, sheet.getHyperlinkText(row, col), sheet.getHyperlinkType(row, col));
            }
        } catch (F1Exception e) {
            showError(e);
        }
    }

    /** Hands the link to the controller's listeners, which follow it (JBook: type 0 within the book). */
    public void followHyperlink(int row, int col, String text, int type) throws F1Exception {
        ((Controller) getController()).notifyHyperlinkClicked(text, type);
    }

    // ------------------------------------------------------------------ painting

    /**
     * The painter of the shown sheet, attached on first use and sized at once in a shown view (as a
     * paint sizes it), so layout calls work before the next paint; once it has been scaled, the
     * layouts and overlays the flags name are brought up to date (DrawContext.invalidateFlagged).
     */
    public DrawContext getPainter(int flags) {
        if (painter == null) {
            painter = new DrawContext();
            painter.attach(sheet, bookViewInfo, getSheetViewInfo(), this, getAdapter(), false, false);
            com.f1j.paint.DrawContext dc = getDC();
            if (dc != null) {
                BoundsRect client = new BoundsRect();
                getClientRect(client);
                painter.updateBounds(client);
                painter.setGraphics(dc);
                painter.releaseGraphics();
                release(dc);
            }
        }
        // Flags are applied only once the painter is sized; before that, the first paint lays
        // everything out.
        if (painter.cellSpacingX != 0) {
            painter.invalidateFlagged(flags);
        }
        return painter;
    }

    /** Paints the sheet in the client area, then the tab row and border (the base view). */
    public void paint(com.f1j.paint.DrawContext dc, int left, int top, int width, int height) {
        BoundsRect client = new BoundsRect();
        getClientRect(client);
        DrawContext cells = getPainter(0);
        // Bounds are updated on every paint, so a resized view lays the sheet out to its new
        // client area.
        cells.updateBounds(client);
        // The clip keeps the sheet off the tab row and scroll bars, which super.paint draws
        // afterwards.
        dc.clipRectangle(client.left, client.top, client.width, client.height);
        cells.setGraphics(dc);
        cells.paintSheet(left, top, width, height);
        cells.releaseGraphics();
        dc.endGroup();
        super.paint(dc, left, top, width, height);
    }

    /** The component of a drawing object on the shown sheet: the object draws itself in it. */
    public void paint(com.f1j.paint.DrawContext dc, com.f1j.ui.LightWeightComponent component) {
        DrawContext cells = getPainter(0);
        // Every overlay is checked, so each node that holds the component draws in it.
        for (ControlNode node = cells.overlays; node != null; node = node.previous) {
            if (node.component == component) {
                cells.setGraphics(dc);
                node.object.draw(cells, node, node.bounds.getWidth(), node.bounds.getHeight(), node.bounds);
                cells.releaseGraphics();
            }
        }
    }

    /**
     * Inverts the selected ranges, leaving the active cell clear, and frames the range that holds
     * the active cell.
     */
    public void paintSelections(com.f1j.paint.DrawContext dc, int left, int top, int width, int height) {
        // the sheet's show-selections mode 0 hides them; its showSelection allows selecting
        if (!m_bShowSelections || painter == null || getSheetViewInfo().getShowSelections() == 0) {
            return;
        }
        DrawContext cells = getPainter(0);
        // The clip starts one pixel past the layouts' fixed ends, so the inversions stay off the
        // fixed area.
        dc.clipRectangle(cells.colLayout.fixedEnd + 1, cells.rowLayout.fixedEnd + 1,
                cells.colLayout.viewportEnd - cells.colLayout.fixedEnd - 1, cells.rowLayout.viewportEnd - cells.rowLayout.fixedEnd - 1);
        SelectionModel selection = getSelection();
        // selected objects show their handles in place of a cell frame
        if (selection.objectHead != null) {
            com.f1j.paint.Rgn handles = new com.f1j.paint.Rgn();
            for (ObjectNode node = selection.objectHead; node != null; node = node.next) {
                node.computeClipRegion(this, handles);
                dc.clipToRegion(handles);
            }
            dc.endGroup();
            return;
        }
        Bounds b = new Bounds();
        for (int i = 0; i < selection.getRangeCount(); i++) {
            CellRange range = selection.getRange(i);
            if (!range.isSingleCell() && cells.mapRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                    range.getLastCol(), b, true, true) != 0) {
                // The one-pixel inset leaves the range's top and left grid lines out of the
                // inversion.
                dc.invertRect(b.left + 1, b.top + 1, b.getWidth() - 1, b.getHeight() - 1);
            }
        }
        // The active cell lies inside the inverted current range, so inverting it again restores
        // it and leaves it clear. Single-cell ranges are never inverted in the loop above, hence
        // the isSingleCell check.
        CellRange current = selection.currentRange();
        if (current != null && !current.isSingleCell() && cells.mapRect(getActiveRow(), getActiveCol(), getActiveRow(),
                getActiveCol(), b, true, true) != 0) {
            dc.invertRect(b.left + 1, b.top + 1, b.getWidth() - 1, b.getHeight() - 1);
        }
        // Without a current range, the frame goes around the active cell alone.
        int row = current != null ? current.getFirstRow() : getActiveRow();
        int col = current != null ? current.getFirstCol() : getActiveCol();
        int lastRow = current != null ? current.getLastRow() : row;
        int lastCol = current != null ? current.getLastCol() : col;
        // A three-pixel frame centred on the range's grid lines.
        if (cells.mapRect(row, col, lastRow, lastCol, b, true, true) != 0) {
            dc.invertRect(b.left - 1, b.top - 1, b.getWidth() + 3, 3);
            dc.invertRect(b.left - 1, b.bottom - 1, b.getWidth() + 3, 3);
            // The side bands start at top+2 and run height-3, so they fit between the top band
            // (top-1 to top+1) and the bottom band from bottom-1. Each corner is inverted once,
            // not twice. For left 100 and width 50, each horizontal band spans x 99 to 151.
            dc.invertRect(b.left - 1, b.top + 2, 3, b.getHeight() - 3);
            dc.invertRect(b.right - 1, b.top + 2, 3, b.getHeight() - 3);
        }
        dc.endGroup();
    }

    /**
     * Draws the shown sheet onto dc, from the top-left corner x, y over formatWidth by
     * formatHeight, as JBook.draw hands it a graphics context.
     */
    public void draw(com.f1j.paint.DrawContext dc, int x, int y, int formatWidth, int formatHeight, int leftCol,
            int firstRow, int[] dupColHdgs, int[] dupRowHdgs, int startSheet, int endSheet, int frozenRows,
            int cellCursorSkips, boolean printing, boolean clip, boolean gridLines, boolean rowHeadings,
            boolean colHeadings, boolean noColor, boolean active) {
        // A painter of its own, laid out over the given area from leftCol and firstRow, so the
        // screen painter keeps its bounds and scroll position; without a view it adds no controls.
        DrawContext sheetPainter = new DrawContext();
        sheetPainter.attach(sheet, bookViewInfo, getSheetViewInfo(), null, getAdapter(), false, false);
        sheetPainter.updateBounds(new BoundsRect(x, y, formatWidth, formatHeight));
        sheetPainter.rowLayout.scrollTo(firstRow);
        sheetPainter.colLayout.scrollTo(leftCol);
        sheetPainter.setGraphics(dc);
        sheetPainter.paintSheet(x, y, formatWidth, formatHeight);
        sheetPainter.releaseGraphics();
    }

    public boolean startPaint(Object graphics, int flags) {
        // A paint that starts while another is running is refused. endPaint must follow each
        // accepted startPaint, or painting stays blocked.
        if (painting) {
            return false;
        }
        painting = true;
        return true;
    }

    public void endPaint() {
        painting = false;
    }

    public void invalidatePainter() {
        if (painter != null) {
            // The overlays go with the painter; the next getPainter builds a new one for the shown
            // sheet.
            painter.clearOverlays();
        }
        painter = null;
        invalidate();
    }

    public void invalidateAll() {
        invalidate();
    }

    public void notifyViewUpdate() {
        invalidate();
        for (int i = 0; i < viewListeners.size(); i++) {
            ((BookViewListener) viewListeners.elementAt(i)).update();
        }
    }
}
