package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

/** Concrete implementation of the API commands. */
public class BookModelImpl extends Obj implements BookModel {
  /**
   * If instances are serialized, these transient fields are skipped and come back unset. They
   * include selection, which sheetViewInfo and the anchor fields are not.
   */
  transient View view;
  transient Controller controller;
  transient String fileName;
  transient CellRange selection = new CellRange();
  private SheetViewInfo sheetViewInfo = null;
  private int anchorRow = -1;
  private int anchorCol = -1;

   /**
    * Every accessor takes the book lock and releases it in finally, so an exception from the work
    * never leaves the lock held. Each local default is returned only when the call completes.
    */
   public int getPrintScaleFitHPages() {
    int hPages = 0;

    this.getLock();

    try {
      hPages = printSetup().getScaleFitHPages();
    } finally {
      this.releaseLock();
    }

    return hPages;
  }

   public int getPrintScaleFitVPages() {
    int vPages = 0;

    this.getLock();

    try {
      vPages = printSetup().getScaleFitVPages();
    } finally {
      this.releaseLock();
    }

    return vPages;
  }

   public int getPrintStartPageNumber() {
    int startPage = 0;

    this.getLock();

    try {
      startPage = printSetup().getStartPageNumber();
    } finally {
      this.releaseLock();
    }

    return startPage;
  }

   public void setPrintStartPageNumber(int pageNumber) throws F1Exception {
    this.getLock();

    try {
      printSetup().setStartPageNumber(pageNumber);
    } finally {
      this.releaseLock();
    }
  }

   public String getPrintTitles() throws F1Exception {
    String titles = "";

    this.getLock();

    try {
      // Unlike getPrintTitlesLocal, this passes 536870912 to getBasicLocaleInfo. The two methods
      // differ only in that locale info.
      titles = bookImpl().printTitles(currentSheetImpl(), this.getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      this.releaseLock();
    }

    return titles;
  }

   public String getPrintTitlesLocal() throws F1Exception {
    String titles = "";

    this.getLock();

    try {
      titles = bookImpl().printTitles(currentSheetImpl(), this.getBook().getGroup().getBasicLocaleInfo());
    } finally {
      this.releaseLock();
    }

    return titles;
  }

   public double getPrintTopMargin() {
    double topMargin = 0.0D;

    this.getLock();

    try {
      topMargin = printSetup().getTopMargin();
    } finally {
      this.releaseLock();
    }

    return topMargin;
  }

   public int getRow() throws F1Exception {
    int row = 0;

    this.getLock();

    try {
      this.checkActiveCell();
      row = this.getActiveRow();
    } finally {
      this.releaseLock();
    }

    return row;
  }

   /**
    * The row is validated before the lock is taken, so a bad row throws without locking.
    */
   public int getRowHeight(int row) throws F1Exception {
    int rowHeight = 0;

    VersionInfo.checkRow(row);
    this.getLock();

    try {
      SheetImpl sheetImpl = this.currentSheetImpl();

      // getPainter(40) is called only for rows inside the sheet's firstRow..lastRow span, and
      // always before the height is read. Its return value is not used.
      if (row >= sheetImpl.firstRow && row <= sheetImpl.lastRow) {
        this.view.getPainter(40);
      }

      rowHeight = this.currentSheet().getRowHeight(row);
    } finally {
      this.releaseLock();
    }

    return rowHeight;
  }

   public int getRowOutlineLevel(int row) throws F1Exception {
    int outlineLevel = 0;

    VersionInfo.checkRow(row);
    this.getLock();

    try {
      outlineLevel = this.currentSheet().getRowOutlineLevel(row);
    } finally {
      this.releaseLock();
    }

    return outlineLevel;
  }

   public String getRowText(int row) throws F1Exception {
    String rowText = "";

    VersionInfo.checkRow(row);
    this.getLock();

    try {
      rowText = this.currentSheet().getRowText(row);
    } finally {
      this.releaseLock();
    }

    return rowText;
  }

   public GRObject getSelectedObject(int index) throws F1Exception {
    GRObject object = null;

    this.getLock();

    try {
      object = this.currentSelection().getObject(index);

      // The index is not range-checked here. A null object, from any cause, becomes error 38.
      if (object == null) {
        this.throwError((short) 38);
      }
    } finally {
      this.releaseLock();
    }

    return object;
  }

   public int getSelectedObjectCount() {
    int count = 0;

    this.getLock();

    try {
      count = this.currentSelection().getObjectCount();
    } finally {
      this.releaseLock();
    }

    return count;
  }

   public RangeRef getSelection(int index) throws F1Exception {
    RangeRef ref = null;

    this.getLock();

    try {
      NameExpression ranges = this.currentSelection();

      // A negative index or one at or past the range count goes to throwError with code 2 before
      // getRange(index) is reached.
      if (index < 0 || index >= ranges.getRangeCount()) {
        this.throwError((short) 2);
      }

      ref = new RangeRef(ranges.getRange(index), ranges.sheet);
    } finally {
      this.releaseLock();
    }

    return ref;
  }

   public String getSelection() {
    String text = "";

    this.getLock();

    try {
      // Same difference as getSelectionLocal, which uses the no-argument getBasicLocaleInfo().
      text = this.currentSelection().format(this.bookImpl().getGroup().getBasicLocaleInfo(536870912)).toString();
    } finally {
      this.releaseLock();
    }

    return text;
  }

   public int getSelectionCount() {
    int count = 0;

    this.getLock();

    try {
      count = this.currentSelection().getRangeCount();
    } finally {
      this.releaseLock();
    }

    return count;
  }

   public String getSelectionLocal() {
    String text = "";

    this.getLock();

    try {
      text = this.currentSelection().format(this.bookImpl().getGroup().getBasicLocaleInfo()).toString();
    } finally {
      this.releaseLock();
    }

    return text;
  }

   public int getSelEndCol() throws F1Exception {
    int col = 0;

    this.getLock();

    try {
      // checkSelection runs first. The four getSel* accessors then report only range 0, so later
      // ranges of a multi-range selection are ignored.
      this.checkSelection();
      col = this.currentSelection().getRange(0).getEndCol();
    } finally {
      this.releaseLock();
    }

    return col;
  }

   public int getSelEndRow() throws F1Exception {
    int row = 0;

    this.getLock();

    try {
      this.checkSelection();
      row = this.currentSelection().getRange(0).getEndRow();
    } finally {
      this.releaseLock();
    }

    return row;
  }

   public int getSelStartCol() throws F1Exception {
    int col = 0;

    this.getLock();

    try {
      this.checkSelection();
      col = this.currentSelection().getRange(0).getStartCol();
    } finally {
      this.releaseLock();
    }

    return col;
  }

   public int getSelStartRow() throws F1Exception {
    int row = 0;

    this.getLock();

    try {
      this.checkSelection();
      row = this.currentSelection().getRange(0).getStartRow();
    } finally {
      this.releaseLock();
    }

    return row;
  }

   public int getSheet() {
    int sheetNumber = 0;

    this.getLock();

    try {
      sheetNumber = this.currentSheet().getSheetNumber();
    } finally {
      this.releaseLock();
    }

    return sheetNumber;
  }

   public String getSheetName(int sheetIndex) throws F1Exception {
    String name;
    this.getLock();

    try {
      // An invalid index is handled by checkSheet, so getName is never called on it.
      name = this.checkSheet(sheetIndex).getName();
    } finally {
      this.releaseLock();
    }

    return name;
  }

   public SheetViewInfo getSheetViewInfo() {
    SheetViewInfo viewInfo = null;

    this.getLock();

    try {
      viewInfo = this.view.getSheetViewInfo();
    } finally {
      this.releaseLock();
    }

    return viewInfo;
  }

   public short getShowHScrollBar() {
    short show = 0;

    this.getLock();

    try {
      show = this.currentViewInfo().getShowHScrollBar();
    } finally {
      this.releaseLock();
    }

    return show;
  }

   public short getShowSelections() {
    short show = 0;

    this.getLock();

    try {
      show = this.currentViewInfo().getShowSelections();
    } finally {
      this.releaseLock();
    }

    return show;
  }

   public short getShowTabs() {
    short show = 0;

    this.getLock();

    try {
      show = this.workbookView().getShowTabs();
    } finally {
      this.releaseLock();
    }

    return show;
  }

   public short getShowVScrollBar() {
    short show = 0;

    this.getLock();

    try {
      show = this.currentViewInfo().getShowVScrollBar();
    } finally {
      this.releaseLock();
    }

    return show;
  }

   public Controller getSSController() {
    return this.controller;
  }

   public View getSSView() {
    return this.view;
  }

   public String getTabbedText(int row1, int col1, int row2, int col2, boolean valuesOnly) throws F1Exception {
    String text = "";

    this.getLock();

    try {
      VersionInfo.checkRange(row1, col1, row2, col2);
      // checkRecalc runs before tabbedText, so the text is built after the book's recalculation
      // check.
      this.currentBook().checkRecalc();
      text = this.currentSheetImpl().tabbedText(row1, col1, row2, col2, valuesOnly);
    } finally {
      this.releaseLock();
    }

    return text;
  }

   public String getText(int row, int col) throws F1Exception {
    String text = "";

    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      // The buffer is turned into a String before the lock is released.
      TextBuffer buffer = this.textBuffer();
      this.currentSheetImpl().formatText(row, col, true, buffer);
      text = buffer.toString();
    } finally {
      this.releaseLock();
    }

    return text;
  }

   public String getText(int sheetIndex, int row, int col) throws F1Exception {
    String text = "";

    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      TextBuffer buffer = this.textBuffer();
      // checkSheet validates sheetIndex and returns the sheet, which is cast to SheetImpl for
      // formatText.
      SheetImpl sheetImpl = (SheetImpl) this.checkSheet(sheetIndex);
      sheetImpl.formatText(row, col, true, buffer);
      text = buffer.toString();
    } finally {
      this.releaseLock();
    }

    return text;
  }

   public CellFormat[] getTextFormats() throws F1Exception {
    CellFormat[] formats = null;

    this.getLock();

    try {
      // The length of the active cell's text bounds the formats returned. getTextFormatPositions
      // uses the same bound, so both arrays describe the same text.
      formats = CellFormat.getTextFormats(this.currentSheetData(), this.getCellText().length());
    } finally {
      this.releaseLock();
    }

    return formats;
  }

   public int[] getTextFormatPositions() throws F1Exception {
    int[] positions = null;

    this.getLock();

    try {
      positions = CellFormat.getTextFormatPositions(this.currentSheetData(), this.getCellText().length());
    } finally {
      this.releaseLock();
    }

    return positions;
  }

   public int getTextSelectionEnd() throws F1Exception {
    int end = 0;

    this.getLock();

    try {
      end = this.view.getTextSelectionEnd();
    } finally {
      this.releaseLock();
    }

    return end;
  }

   public int getTextSelectionStart() throws F1Exception {
    int start = 0;

    this.getLock();

    try {
      start = this.view.getTextSelectionStart();
    } finally {
      this.releaseLock();
    }

    return start;
  }

   public String getTopLeftText() {
    Sheet sheet = this.currentSheet();
    String text = sheet.getTopLeftText();
    return text;
  }

   public int getTopRow() throws F1Exception {
    int topRow = 0;

    this.getLock();

    try {
      topRow = this.view.getTopRow();
    } finally {
      this.releaseLock();
    }

    return topRow;
  }

   public short getType(int row, int col) throws F1Exception {
    short type = 0;

    this.getLock();

    try {
      type = this.currentSheet().getType(row, col);
    } finally {
      this.releaseLock();
    }

    return type;
  }

   public short getType(int sheetIndex, int row, int col) throws F1Exception {
    short type = 0;

    this.getLock();

    try {
      Sheet sheet = this.checkSheet(sheetIndex);
      type = sheet.getType(row, col);
    } finally {
      this.releaseLock();
    }

    return type;
  }

   public short getType() throws F1Exception {
    short type = 0;

    this.getLock();

    try {
      // Without an active cell, checkActiveCell runs before getActiveRow and getActiveCol are
      // read.
      this.checkActiveCell();
      type = this.currentSheet().getType(this.getActiveRow(), this.getActiveCol());
    } finally {
      this.releaseLock();
    }

    return type;
  }

   public int getViewScale() {
    int scale = 0;

    this.getLock();

    try {
      scale = this.currentViewInfo().getViewScale();
    } finally {
      this.releaseLock();
    }

    return scale;
  }

   public String getWorkbookName() {
    String name = "";

    this.getLock();

    try {
      name = this.currentBook().getName();
    } finally {
      this.releaseLock();
    }

    return name;
  }

   public void initWorkbook() throws F1Exception, OutOfMemoryError {
    this.getLock();

    try {
      this.currentBook().initBook();
    } finally {
      this.releaseLock();
    }

  }

   /**
    * Bits 16 and 32 (mask 48) are cleared only for validation. For example, 0x21 is checked as
    * 0x01, but insertRange still receives the full 0x21, so those flag bits pass through
    * unchecked.
    */
   public void insertRange(int row1, int col1, int row2, int col2, short insertType) throws F1Exception {
    VersionInfo.checkRange(row1, col1, row2, col2);
    // The other VersionInfo checks run before getLock, so invalid arguments fail without locking.
    VersionInfo.checkInsertType((short) (insertType & -49));
    this.getLock();

    try {
      this.currentSheetData().insertRange(row1, col1, row2, col2, insertType, null);
    } finally {
      this.releaseLock();
    }

  }

   /**
    * The sheet at sheetIndex becomes current after the insert. If insertSheets throws, setSheet is
    * skipped and the lock is still released.
    */
   public void insertSheets(int sheetIndex, int count) throws F1Exception {
    this.getLock();

    try {
      Book book = this.currentBook();
      book.insertSheets(sheetIndex, count);
      this.setSheet(sheetIndex);
    } finally {
      this.releaseLock();
    }

  }

   public boolean isAllowArrows() {
    boolean allow = false;

    this.getLock();

    try {
      allow = this.currentViewInfo().isAllowArrows();
    } finally {
      this.releaseLock();
    }

    return allow;
  }
}
