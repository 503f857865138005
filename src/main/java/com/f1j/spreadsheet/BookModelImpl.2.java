package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;

/**
 * Each public accessor takes the lock and releases it in a finally block, so a thrown F1Exception
 * never leaves the lock held. getBook, getBookModelImpl, getFileName, getClip and getClipValues do
 * not lock here.
 */
public class BookModelImpl extends Obj implements BookModel {
   /**
    * Transient fields are skipped by Java serialization and come back at their defaults after
    * deserialization.
    */
   transient View view;

   transient Controller controller;
   transient String fileName;
   transient FormatBuffer formatBuffer =
                                      new FormatBuffer();

   transient CellRange selection =
                                new CellRange();
   private SheetViewInfo sheetViewInfo =
                                      null;
   private int cachedRow =
                         -1;
   private int cachedCol =
                         -1;

   public String getAutoFillItems(final int index) throws F1Exception {
      getLock();
      try {

         // The index is checked before the autofiller is fetched, so an out-of-range index never
         // reaches getItem.
         checkAutoFillIndex(index);

         final AutoFiller autofiller =
                        this.currentBook().getAutoFiller();

         return autofiller.getItem(index);
      } finally {
         releaseLock();
      }
   }

   public int getAutoFillItemsCount() {
      getLock();
      try {

         final AutoFiller autofiller =
                        this.currentBook().getAutoFiller();

         return autofiller.getSize();
      } finally {
         releaseLock();
      }
   }

   public Book getBook() {
      return this.view.getBook();
   }

   public BookModel getBookModelImpl() {
      // This returns the model itself, not a copy.
      return this;
   }

   public BookViewInfo getBookViewInfo() {
      getLock();
      try {

         return this.view.getBookViewInfo();

      } finally {
         releaseLock();
      }
   }

   public void getCellFormat(final CellFormat cellformat) {
      getLock();
      try {

         cellformat.getCellFormats(this.currentFormatSource());

      } finally {
         releaseLock();
      }
   }

   public void getCellFormat(final CellFormat cellformat, final int row1, final int col1, final int row2, final int col2) throws F1Exception {
      getLock();
      try {

         cellformat.getCellFormats(this.currentSheetImpl(), row1, col1, row2, col2);

      } finally {
         releaseLock();
      }
   }

   public void getCellFormat(final CellFormat cellformat, final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2) throws F1Exception {
      getLock();
      try {

         cellformat.getCellFormats(this.currentBook(), sheet1, row1, col1, sheet2, row2, col2);

      } finally {
         releaseLock();
      }
   }

   public CellFormat getCellFormat() {
      getLock();
      try {

         return new CellFormat(this.currentFormatSource());

      } finally {
         releaseLock();
      }
   }

   public CellFormat getCellFormat(final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2) throws F1Exception {
      getLock();
      try {

         return this.currentBook().getCellFormat(sheet1, row1, col1, sheet2, row2, col2);

      } finally {
         releaseLock();
      }
   }

   public CellFormat getCellFormat(final int row1, final int col1, final int row2, final int col2) throws F1Exception {
      getLock();
      try {

         final Sheet sheet =
                        this.currentSheet();

         final int sheetNumber =
                        sheet.getSheetNumber();

         // The same sheet number is passed as both start and end sheet, so this overload never
         // spans sheets.
         return this.currentBook().getCellFormat(sheetNumber, row1, col1, sheetNumber, row2, col2);

      } finally {
         releaseLock();
      }
   }

   public String getCellText() throws F1Exception {
      getLock();
      try {

         // This checks the selection, while getCol() and getFormattedText() check only the active
         // cell.
         this.validateSelection();

         final Sheet sheet =
                        this.currentSheet();

         return sheet.getText(this.getActiveRow(), this.getActiveCol());

      } finally {
         releaseLock();
      }
   }

   public String getClip() throws F1Exception {
      // Passing false keeps formulas in the clip text, while getClipValues() passes true to get
      // values only.
      return this.getClipText(false);
   }

   public String getClipValues() throws F1Exception {
      return this.getClipText(true);
   }

   public int getCol() throws F1Exception {
      getLock();
      try {

         this.validateActiveCell();
         return this.getActiveCol();

      } finally {
         releaseLock();
      }
   }

   public int getColOutlineLevel(final int col) throws F1Exception {
      // The column is checked before the lock is taken, so an out-of-range column fails without
      // locking.
      VersionInfo.checkCol(col);
      getLock();
      try {

         final Sheet sheet =
                        this.currentSheet();

         return sheet.getColOutlineLevel(col);
      } finally {
         releaseLock();
      }
   }

   public String getColText(final int col) throws F1Exception {
      VersionInfo.checkCol(col);
      getLock();
      try {

         final Sheet sheet =
                        this.currentSheet();

         return sheet.getColText(col);
      } finally {
         releaseLock();
      }
   }

   public int getColWidth(final int col) throws F1Exception {
      VersionInfo.checkCol(col);
      getLock();
      try {

         final Sheet sheet =
                        this.currentSheet();

         return sheet.getColWidth(col);
      } finally {
         releaseLock();
      }
   }

   public int getColWidthTwips(final int col) throws F1Exception {
      VersionInfo.checkCol(col);
      getLock();
      try {

         final Sheet sheet =
                        this.currentSheet();

         int width =
             sheet.getColWidth(col);
         // widths kept in character units are converted to twips
         if (!this.currentBook().isColWidthInTwips()) {
            // Character-unit widths go through charWidthToTwips, so callers always get twips
            // whatever unit the book stores.
            width = this.charWidthToTwips(width);
         }
         return width;
      } finally {
         releaseLock();
      }
   }

   public short getColWidthUnits() {
      getLock();
      try {

         return this.currentBook().getColWidthUnits();
      } finally {
         releaseLock();
      }
   }

   public ConditionalFormat[] getConditionalFormats() throws F1Exception {
      getLock();
      try {

         this.validateSelection();

         final Sheet sheet =
                        this.currentSheet();

         final NameExpression nameexpression =
                              (NameExpression) this.currentSelection();

         return sheet.getConditionalFormats(nameexpression.ranges);
      } finally {
         releaseLock();
      }
   }

   public DataRangeCollection getDataRangeCollection(final int sheetIndex) throws F1Exception {
      getLock();
      try {

         // checkSheet validates sheetIndex, unlike the overloads that use the current sheet.
         final Sheet sheet =
                        this.checkSheet(sheetIndex);

         return sheet.getDataRangeCollection();
      } finally {
         releaseLock();
      }
   }

   public DataSourceCollection getDataSourceCollection() {
      getLock();
      try {

         return this.currentBook().getDataSourceCollection();
      } finally {
         releaseLock();
      }
   }

   public int getDefaultColWidth() {
      getLock();
      try {

         return this.currentSheet().getDefaultColWidth();
      } finally {
         releaseLock();
      }
   }

   public String getDefaultFontName() {
      getLock();
      try {
         // getDefaultFontName, getDefaultFontSize and getDefaultFontStyle each take the lock on
         // their own, so reading all three is not one consistent snapshot.
         final Book book =
                        this.currentBook();
         final Font font =
                        book.getDefaultFont();

         return font.name;
      } finally {
         releaseLock();
      }
   }

   public int getDefaultFontSize() {
      getLock();
      try {
         final Book book =
                        this.currentBook();
         final Font font =
                        book.getDefaultFont();

         return font.size;
      } finally {
         releaseLock();
      }
   }

   public int getDefaultFontStyle() {
      getLock();
      try {
         final Book book =
                        this.currentBook();
         final Font font =
                        book.getDefaultFont();

         return font.style;
      } finally {
         releaseLock();
      }
   }

   public int getDefaultRowHeight() {
      getLock();
      try {
         return this.currentSheet().getDefaultRowHeight();
      } finally {
         releaseLock();
      }
   }

   public String getDefinedName(final String s) throws F1Exception {
      getLock();
      try {
         final Book book =
                        this.currentBook();

         // The lookup is resolved against the active cell, so the result can change when the
         // selection moves.
         return book.getDefinedName(s, this.getActiveRow(), this.getActiveCol());
      } finally {
         releaseLock();
      }
   }

   public String getDefinedName(final int index) throws F1Exception {
      getLock();
      try {
         final Book book =
                        this.currentBook();

         // Valid indexes run 1 to getDefinedNameCount(), so 0 and anything above the count raise
         // error 2.
         if (index <= 0 || index > book.getDefinedNameCount()) {
            this.raiseError((short) 2);
         }

         final BookImpl bookimpl =
                            this.currentBookImpl();
         // The public index is 1-based and storage is 0-based, so index 1 reads entry 0.
         final DefinedName definedname =
                           bookimpl.getDefinedNameAt(index - 1);
         String s =
                definedname.getName();
         final SheetImpl sheetimpl =
                         definedname.sheet;

         // Names scoped to one sheet come back qualified, e.g. "Sheet1!Total"; book-level names
         // are returned bare.
         if (sheetimpl != null) {
            s = new StringBuffer().append(sheetimpl.getName()).append("!").append(s).toString();
         }
         return s;
      } finally {
         releaseLock();
      }
   }

   public int getDefinedNameCount() {
      getLock();
      try {

         return this.currentBook().getDefinedNameCount();
      } finally {
         releaseLock();
      }
   }

   public String getDefinedNameLocal(final String s) throws F1Exception {
      getLock();
      try {
         final BookImpl bookimpl =
                            this.currentBookImpl();
         final DefinedName definedname =
                           bookimpl.findDefinedName(s);
         // An unknown name raises error 6 rather than returning null.
         if (definedname == null) {
            this.raiseError((short) 6);
         }

         final BookImpl bookimpl1 =
                            this.currentBookImpl();
         final LocaleGroup localegroup =
                           bookimpl1.getGroup();
         final BasicLocaleInfo basiclocaleinfo =
                               localegroup.getBasicLocaleInfo();

         // The definition is rendered relative to the active cell, so relative references depend
         // on the current selection.
         return definedname.getDefinition(this.currentBookImpl(), this.getActiveRow(), this.getActiveCol(), basiclocaleinfo);
      } finally {
         releaseLock();
      }
   }

   public String getEntry(final int row, final int col) throws F1Exception {
      getLock();
      try {
         final Sheet sheet =
                        this.currentSheet();

         // All getEntry overloads except the String one go through entryText, so row/col access
         // shares one path.
         return this.entryText(sheet, row, col);
      } finally {
         releaseLock();
      }
   }

   public String getEntry() throws F1Exception {
      getLock();
      try {
         this.validateSelection();

         final Sheet sheet =
                        this.currentSheet();

         return this.entryText(sheet, this.getActiveRow(), this.getActiveCol());
      } finally {
         releaseLock();
      }
   }

   public String getEntry(final int sheetIndex, final int row, final int col) throws F1Exception {
      getLock();
      try {
         final Sheet sheet =
                        this.checkSheet(sheetIndex);

         return this.entryText(sheet, row, col);
      } finally {
         releaseLock();
      }
   }

   public String getEntry(final String s) throws F1Exception {
      getLock();
      try {
         final Sheet sheet =
                        this.currentSheet();

         // The reference string is resolved by the sheet, not through entryText.
         return sheet.getEntry(s);
      } finally {
         releaseLock();
      }
   }

   public String getFileName() {
      return this.fileName;
   }

   public NumberFormat getFirstNumberFormat() throws F1Exception {
      // This method never takes the lock itself. When listing is not allowed it raises error 47
      // before building anything.
      if (!this.canListNumberFormats()) {
         this.raiseError((short) 47);
      }

      NumberFormat numberformat =
                   new NumberFormat(this.view);

      // A fresh NumberFormat is only a starting cursor, and advancing it once yields the first
      // entry of the list.
      numberformat = this.getNextNumberFormat(numberformat);
      return numberformat;
   }

   public GRObject getFirstObject() {
      getLock();
      try {
         final Sheet sheet =
                        this.currentSheet();

         return sheet.getFirstGRObject();
      } finally {
         releaseLock();
      }
   }

   public int getFixedCol() {
      getLock();
      try {

         return this.currentSheetViewInfo().getFixedCol();
      } finally {
         releaseLock();
      }
   }

   public int getFixedCols() {
      getLock();
      try {

         return this.currentSheetViewInfo().getFixedCols();
      } finally {
         releaseLock();
      }
   }

   public int getFixedRow() {
      getLock();
      try {

         return this.currentSheetViewInfo().getFixedRow();
      } finally {
         releaseLock();
      }
   }

   public int getFixedRows() {
      getLock();
      try {

         return this.currentSheetViewInfo().getFixedRows();
      } finally {
         releaseLock();
      }
   }

   public String getFormattedText(final int row, final int col) throws F1Exception {
      getLock();
      try {
         final Sheet sheet =
                        this.currentSheet();

         // The (row, col) and (sheetIndex, row, col) overloads do not check the active cell. Only
         // the no-argument form calls validateActiveCell().
         return this.formattedText(sheet, row, col);
      } finally {
         releaseLock();
      }
   }

   public String getFormattedText(final int sheetIndex, final int row, final int col) throws F1Exception {
      getLock();
      try {
         final Sheet sheet =
                        this.checkSheet(sheetIndex);

         return this.formattedText(sheet, row, col);
      } finally {
         releaseLock();
      }
   }

   public String getFormattedText() throws F1Exception {
      getLock();
      try {
         this.validateActiveCell();

         final Sheet sheet =
                        this.currentSheet();

         return this.formattedText(sheet, this.getActiveRow(), this.getActiveCol());
      } finally {
         releaseLock();
      }
   }

   public String getFormula() throws F1Exception {
      getLock();
      try {
         this.validateActiveCell();

         final SheetImpl sheetimpl =
                         this.currentSheetImpl();

         final int row =
               this.getActiveRow();
         final int col =
               this.getActiveCol();
         final Book book =
                        this.getBook();
         final LocaleGroup localegroup =
                           book.getGroup();
         final BasicLocaleInfo basiclocaleinfo =
                               localegroup.getBasicLocaleInfo(536870912);

         return sheetimpl.getFormulaText(row, col, basiclocaleinfo);
      } finally {
         releaseLock();
      }
   }

   public String getFormula(final int row, final int col) throws F1Exception {
      getLock();
      try {
         final Sheet sheet =
                        this.currentSheet();

         final Book book =
                        this.getBook();
         final LocaleGroup localegroup =
                           book.getGroup();
         final BasicLocaleInfo basiclocaleinfo =
                               localegroup.getBasicLocaleInfo(536870912);

         // This goes through formulaText, while getFormula() calls getFormulaText on the SheetImpl
         // directly.
         return this.formulaText(sheet, row, col, basiclocaleinfo);
      } finally {
         releaseLock();
      }
   }
}
