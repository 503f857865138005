package com.f1j.spreadsheet;

public class View extends com.f1j.mvc.View {
    Object selectionModel;
    Object topRow;
    Object textSelectionStart;
    Object textSelectionEnd;
    Object leftCol;
    static boolean virtualRows;
    int nrSheetsSelected;
    int activeCol;
    int activeRow;
    SheetViewInfo sheetViewInfo;
    Object bookViewInfo;
    Sheet sheet;
    SelectionModel selection;
    int book;
    boolean m_bShowSelections;
    Object editBar;
    Object m_book;
    boolean m_bInEatSelectionChanged;
    Object m_bInScrollMode;
    Object m_parentInfoView;

    public View(Book book, Object object) {
    }

    public View(Book book, SwingAdapter swingAdapter) {
    }

    public DrawContext getPainter(int i) {
        return null;
    }

    public int getBook() {
        return book;
    }

    public SelectionModel getSelection() {
        return selection;
    }

    public void invalidateSelection() {
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public void notifyObjectGotFocus(GRObject gRObject) {
    }

    public void notifyObjectLostFocus(GRObject gRObject) {
    }

    public Object getBookViewInfo() {
        return bookViewInfo;
    }

    public Object getSheet() {
        return sheet;
    }

    public SheetViewInfo getSheetViewInfo() {
        return sheetViewInfo;
    }

    public void showActiveCell() {
    }

    public void showActiveCellWithoutException() {
    }

    public int getActiveRow() {
        return activeRow;
    }

    public int getActiveCol() {
        return activeCol;
    }

    public int getNrSheetsSelected() {
        return nrSheetsSelected;
    }

    public void setSelection(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, boolean b2) {
    }

    public void showCell(int i, int i2) {
    }

    public void scroll(boolean b, int n, int n2, boolean b2) {
    }

    public Object rangeToPixels(int top, int left, int bottom, int right, Bounds inCellEditRect) {
        return null;
    }

    public void notifyViewUpdate() {
    }

    public void setRowHeightAuto(int i, int i2, int i3, int i4, boolean flag, boolean flag2) {
    }

    public boolean doObjSelection() {
        return false;
    }

    public static boolean isVirtualRows() {
        return virtualRows;
    }

    public void setSelection(int i, int i2, int i3, int i4, boolean flag, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
    }

    public boolean startPaint(Object object, int i) {
        return false;
    }

    public void endPaint() {
    }

    public boolean isHyperlink(int i, int i2) {
        return false;
    }

    public void followHyperlink() {
    }

    public void getHyperlinkToolTipText() {
    }

    public void saveViewInfo() {
    }

    public void attach(Book book) {
    }

    public void attach(String fileName) {
    }

    public void copyAll(View view) {
    }

    public void flushModifiedEvents() {
    }

    public Object getLeftCol() {
        return leftCol;
    }

    public Object getTextSelectionEnd() {
        return textSelectionEnd;
    }

    public Object getTextSelectionStart() {
        return textSelectionStart;
    }

    public Object getTopRow() {
        return topRow;
    }

    public Object objectPosToPixels(double x, double y, double w, double h, Bounds area) {
        return null;
    }

    public Object objectPosToTwips(double x, double y, double w, double h, Bounds area) {
        return null;
    }

    public Object rangeToTwips(int topRow, int leftCol, int bottomRow, int rightCol, Bounds b) {
        return null;
    }

    public void setColWidthAuto(int var1, int var2, int var3, int var4, boolean var5) {
    }

    public void setLeftCol(int var1) {
        this.leftCol = var1;
    }

    public void setTextSelection(int start, int end) {
    }

    public void setTopRow(int row) {
        this.topRow = row;
    }

    public void twipsToRC(int x, int y, CellPoint point) {
    }

    public Object getSelectionModel() {
        return selectionModel;
    }

    public void notifySelectionChanged() {
    }

    public void saveGRSelections() {
    }

    public void invalidatePainter() {
    }

    public void invalidateAll() {
    }

    public void fixupUndo() {
    }

    public void addViewListener(BookViewListener viewListener) {
    }

    public void removeViewListener(BookViewListener viewListener) {
    }

    public Object draw(DrawContext drawContext, int i, int i2, int i3, int i4, int i5, int i6, int[] ints, int[] ints2, int i7, int i8, int i9, int i10, boolean flag, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        return null;
    }

    public void canMergeCells() {
    }

    public Object setColWidthAuto(SheetImpl sheetImpl, int i, int i2, int i3, int i4, boolean flag, boolean flag2) {
        return null;
    }

    public void followHyperlink(int row, int col, String text, int type) {
    }
}
