package com.f1j.spreadsheet;

import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.UrlSink;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Each operation takes the lock and releases it in a finally block, so an exception never leaves
 * it held. Where arguments can be checked without the model, that check comes before getLock.
 */
public class BookModelImpl extends Obj implements BookModel  {
    transient View v;
    transient Controller f1JController;
    transient String title;
    transient CellRange workRange = new CellRange();
    private SheetViewInfo sheetViewInfo = null;
    private int savedRow = -1;
    private int savedCol = -1;

    public void setPrintLeftToRight(boolean leftToRight)
    {
        getLock();
        try {
            getPageSetup().setLeftToRight(leftToRight);
        } finally {
            releaseLock();
        }
    }

    public void setPrintNoColor(boolean noColor)
    {
        getLock();
        try {
            getPageSetup().setNoColor(noColor);
        } finally {
            releaseLock();
        }
    }

    public void setPrintNumberOfCopies(int copies)
    {
        getLock();
        try {
            getPageSetup().setNumberOfCopies(copies);
        } finally {
            releaseLock();
        }
    }

    public void setPrintPaperSize(short paperSize)
        throws F1Exception
    {
        getLock();
        try {
            getPageSetup().setPaperSize(paperSize);
        } finally {
            releaseLock();
        }
    }

    public void setPrintPaperSize(int width, int height)
        throws F1Exception
    {
        getLock();

        try {
            getPageSetup().setPaperSize(width, height);
        } finally {
            releaseLock();
        }
    }

    public void setPrintRightMargin(double margin)
    {
        getLock();

        try {
            getPageSetup().setRightMargin(margin);
        } finally {
            releaseLock();
        }
    }

    public void setPrintRowHeading(boolean rowHeading)
    {
        getLock();
        try {
            getPageSetup().setRowHeading(rowHeading);
        } finally {
            releaseLock();
        }
    }

    public void setPrintScale(int scale)
        throws F1Exception
    {
        // The scale must be 10 to 400 inclusive. Any other value raises error 2 before the lock is
        // taken.
        if (scale < 10 || scale > 400) {
            raiseError((short) 2);
        }

        getLock();

        try {
            getPageSetup().setScale(scale);
        } finally {
            releaseLock();
        }
    }

    public void setPrintScale(int scale, boolean fitToPage, int vPages, int hPages)
        throws F1Exception
    {
        // The page counts are checked only when fitToPage is true. With fitToPage false, any
        // vPages and hPages are still stored.
        if (scale < 10 || scale > 400 || (fitToPage && (vPages < 1 || hPages < 1))) {
            raiseError((short) 2);
        }

        getLock();
        try {
            getPageSetup().setScale(scale);
            getPageSetup().setFitToPage(fitToPage);
            getPageSetup().setFitVPages(vPages);
            getPageSetup().setFitHPages(hPages);
        } finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitHPages(int hPages)
        throws F1Exception
    {
        // At least one page across is required.
        if (hPages < 1) {
            raiseError((short) 2);
        }

        getLock();
        try {
            getPageSetup().setFitHPages(hPages);
        } finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitToPage(boolean fitToPage)
    {
        getLock();

        try {
            getPageSetup().setFitToPage(fitToPage);
        } finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitVPages(int vPages)
        throws F1Exception
    {
        // At least one page down is required.
        if (vPages < 1) {
            raiseError((short) 2);
        }

        getLock();
        try {
            getPageSetup().setFitVPages(vPages);
        } finally {
            releaseLock();
        }
    }

    public void setPrintTitles(String titles)
        throws F1Exception
    {
        getLock();

        try {
            // The non-Local setters pass 536870912 to getBasicLocaleInfo. The Local variants use
            // the no-argument form.
            getBookImpl().setPrintTitles(getSheetImpl(), titles,
                                         getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }
    }

    public void setPrintTitlesLocal(String titles)
        throws F1Exception
    {
        getLock();

        try {
            // This is the same as setPrintTitles(String) except for the locale info used to read
            // the text.
            getBookImpl().setPrintTitles(getSheetImpl(), titles,
                                         getBook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    /**
     * The print titles are built from the current selection. Qualifying ranges become absolute
     * references, such as A:B spans, joined by commas.
     */
    public void setPrintTitles()
        throws F1Exception
    {
        getLock();

        try {
            // The comma test below relies on this buffer starting empty. If no range qualifies,
            // the text passed on is empty.
            TextBuffer buffer = getFormatBuffer();
            for (int index = 0; index < getSelectionModel().getRangeCount(); ++index) {
                CellRange range = getSelectionModel().getRange(index);

                boolean entireRows = range.isEntireRows();
                boolean entireCols = range.isEntireCols();

                // only ranges spanning whole rows or whole columns, not both
                if ((entireRows || entireCols) && entireRows != entireCols) {
                    if (buffer.length > 0) {
                        buffer.append(',');
                    }

                    VersionInfo.appendCellRef(range.getRow1(), range.getCol1(), true, true, buffer);
                    buffer.append(':');
                    VersionInfo.appendCellRef(range.getRow2(), range.getCol2(), true, true, buffer);
                }
            }

            setPrintTitles(buffer.toString());
        } finally {
            releaseLock();
        }
    }

    public void setPrintTopMargin(double margin)
    {
        getLock();

        try {
            getPageSetup().setTopMargin(margin);
        } finally {
            releaseLock();
        }
    }

    public void setPrintVCenter(boolean vCenter)
    {
        getLock();

        try {
            getPageSetup().setVCenter(vCenter);
        } finally {
            releaseLock();
        }
    }

    public void setRepaint(boolean repaint)
    {
        getLock();

        try {
            v.setRepaint(repaint);
        } finally {
            releaseLock();
        }
    }

    public void setRightToLeft(boolean rightToLeft)
    {
        getLock();

        try {
            getSheetViewInfo().setRightToLeft(rightToLeft);
        } finally {
            releaseLock();
        }
    }

    public void setRow(int row)
        throws F1Exception
    {
        getLock();

        try {
            prepareRowSelection();

            if (row == -1) {
                // select the whole columns of the current selection
                CellRange range = getSelectionModel().getRange(0);
                // Only range 0 of the selection is used. Its columns are kept, the rows become 0
                // through 1073741823, and the active cell moves to row 0 of the first column.
                applySelection(0, range.getCol1(), 1073741823, range.getCol2(), 0,
                               range.getCol1(), true);
            } else {
                // Only rows other than -1 go through checkRow; -1 is handled above.
                VersionInfo.checkRow(row);
                setActiveCell(row, getActiveCol());
            }
        } finally {
            releaseLock();
        }
    }

    public void setRowHeaderSelected(boolean selected)
    {
        getLock();

        try {
            getSelectionModel().setRowHeaderSelected(selected);
        } finally {
            releaseLock();
        }
    }

    public void setRowHeight(int row1, int row2, int height,
                             boolean defaultHeight, boolean automatic)
        throws F1Exception
    {
        // The row bounds are checked before the lock is taken.
        VersionInfo.checkRows(row1, row2);
        getLock();
        try {
            getActionHandler().setRowHeight(row1, row2, height, defaultHeight, automatic);
        } finally {
            releaseLock();
        }
    }

    public void setRowHeight(int row, int height)
        throws F1Exception
    {
        // Sets a single row's height with both the default and automatic flags off.
        setRowHeight(row, row, height, false, false);
    }

    public void setRowHeightAuto(int row1, int col1, int row2,
                                 int col2, boolean keepDefault)
        throws F1Exception
    {
        getLock();

        try {
            // The book is marked modified before the view call, so the flag is already set even if
            // that call throws.
            getBookImpl().setModified(true);
            v.setRowHeightAuto(row1, col1, row2, col2, keepDefault, false);
        } finally {
            releaseLock();
        }
    }

    public void setRowHeightAutomatic(int row, boolean automatic)
        throws F1Exception
    {
        // Passes -1 as the height for a single row, together with the automatic flag.
        setRowHeight(row, row, -1, false, automatic);
    }

    public void setRowHidden(int row1, int row2, boolean hidden)
        throws F1Exception
    {
        VersionInfo.checkRows(row1, row2);
        getLock();
        try {
            getActionHandler().setRowHidden(row1, row2, hidden);
        } finally {
            releaseLock();
        }
    }

    public void setRowHidden(int row, boolean hidden)
        throws F1Exception
    {
        setRowHidden(row, row, hidden);
    }

    public void setRowMode(boolean rowMode)
    {
        getLock();
        try {
            getSheetViewInfo().setRowMode(rowMode);
        } finally {
            releaseLock();
        }
    }

    public void setRowOutlineLevel(int row1, int row2, int level,
                                   boolean collapsed)
        throws F1Exception
    {
        VersionInfo.checkRows(row1, row2);
        VersionInfo.checkOutlineLevel(level, collapsed);
        getLock();

        try {
            getActiveSheet().setRowOutlineLevel(row1, row2, level, collapsed);
        } finally {
            releaseLock();
        }
    }

    public void setRowSummaryBeforeDetail(boolean summaryFirst)
    {
        getLock();

        try {
            getSheetImpl().setRowSummaryFirst(summaryFirst);
        } finally {
            releaseLock();
        }
    }

    public void setRowText(int row, String text)
        throws F1Exception
    {
        VersionInfo.checkRow(row);

        // Null text passes this check. Non-null text longer than 255 characters raises error 25
        // before the lock is taken.
        if (text != null && text.length() > 255) {
            raiseError((short) 25);
        }

        getLock();
        try {
            getActionHandler().setRowText(row, text);
        } finally {
            releaseLock();
        }
    }

    public void setScrollToLastRC(boolean scroll)
    {
        getLock();

        try {
            getBookViewInfo().setScrollToLastRC(scroll);
        } finally {
            releaseLock();
        }
    }

    public void setSelection(RangeRef rangeRef)
        throws F1Exception
    {
        getLock();

        try {
            // The bounds are checked by the int overload this delegates to.
            setSelection(rangeRef.getRow1(), rangeRef.getCol1(),
                         rangeRef.getRow2(), rangeRef.getCol2());
        } finally {
            releaseLock();
        }
    }

    public void setSelection(String selection)
        throws F1Exception
    {
        getLock();

        try {
            v.setSelection(selection, getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }
    }

    public void setSelection(int row1, int col1, int row2,
                             int col2)
        throws F1Exception
    {
        VersionInfo.checkRange(row1, col1, row2, col2);
        getLock();

        try {
            // The anchor of the new selection is its top-left cell, row1 and col1.
            applySelection(row1, col1, row2, col2, row1, col1,
                           true);
        } finally {
            releaseLock();
        }
    }

    public void setSelection(GRObject object)
    {
        getLock();

        try {
            getSelectionModel().select(object);
        } finally {
            releaseLock();
        }
    }

    public void setSelectionLocal(String selection)
        throws F1Exception
    {
        getLock();

        try {
            v.setSelection(selection, getBook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    public void setSelEndCol(int col)
        throws F1Exception
    {
        VersionInfo.checkCol(col);
        getLock();
        try {
            prepareColSelection();

            CellRange range = getSelectionModel().getRange(0);
            int startCol = range.getCol1();
            // If the new end column is left of the start, the start moves to it. With columns 5 to
            // 9, an end of 3 gives 3 to 3. The int setSelection checks the bounds.
            setSelection(range.getRow1(),
                         startCol > col ? col : startCol,
                         range.getRow2(), col);
        } finally {
            releaseLock();
        }
    }

    public void setSelEndRow(int row)
        throws F1Exception
    {
        VersionInfo.checkRow(row);
        getLock();

        try {
            prepareColSelection();

            CellRange range = getSelectionModel().getRange(0);
            int startRow = range.getRow1();
            // If the new end row is above the start, the start moves to it, giving a one-row
            // range.
            setSelection(startRow > row ? row : startRow,
                         range.getCol1(), row, range.getCol2());
        } finally {
            releaseLock();
        }
    }

    public void setSelStartCol(int col)
        throws F1Exception
    {
        VersionInfo.checkCol(col);
        getLock();
        try {
            prepareColSelection();

            CellRange range = getSelectionModel().getRange(0);
            int endCol = range.getCol2();
            // If the new start column is right of the end, the end moves to it. With columns 5 to
            // 9, a start of 12 gives 12 to 12.
            setSelection(range.getRow1(),
                         col, range.getRow2(), endCol < col ? col : endCol);
        } finally {
            releaseLock();
        }
    }

    public void setSelStartRow(int row)
        throws F1Exception
    {
        VersionInfo.checkRow(row);
        getLock();

        try {
            prepareColSelection();

            CellRange range = getSelectionModel().getRange(0);
            int endRow = range.getRow2();
            // If the new start row is below the end, the end moves to it, giving a one-row range.
            setSelection(row,
                         range.getCol1(), endRow < row ? row : endRow,
                         range.getCol2());
        } finally {
            releaseLock();
        }
    }

    public void setSheet(int sheetIndex)
        throws F1Exception
    {
        getLock();

        try {
            v.setSheet(checkSheet(sheetIndex));
        } finally {
            releaseLock();
        }
    }

    public void setSheetName(int sheetIndex, String name)
        throws F1Exception
    {
        getLock();

        try {
            checkSheet(sheetIndex).setName(name);
        } finally {
            releaseLock();
        }
    }

    public void setSheetSelected(int sheetIndex, boolean selected)
        throws F1Exception
    {
        getLock();

        try {
            getBookViewInfo().setSheetSelected(sheetIndex, selected);
        } finally {
            releaseLock();
        }
    }

    public void setShowColHeading(boolean show)
    {
        getLock();

        try {
            getSheetViewInfo().setShowColHeading(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowEditBar(boolean show)
    {
        getLock();

        try {
            getBookViewInfo().setShowEditBar(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowEditBarCellRef(boolean show)
    {
        getLock();

        try {
            getBookViewInfo().setShowEditBarCellRef(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowFlatHeaders(boolean show)
    {
        getLock();

        try {
            getSheetViewInfo().setShowFlatHeaders(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowFormulas(boolean show)
    {
        getLock();

        try {
            getSheetViewInfo().setShowFormulas(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowGridLines(boolean show)
    {
        getLock();

        try {
            getSheetViewInfo().setShowGridLines(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowHScrollBar(short mode)
        throws F1Exception
    {
        VersionInfo.checkShowOption(mode);
        getLock();
        try {
            getSheetViewInfo().setShowHScrollBar(mode);
        } finally {
            releaseLock();
        }
    }

    public void setShowOutlines(boolean show)
    {
        getLock();
        try {
            getSheetViewInfo().setShowOutlines(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowRowHeading(boolean show)
    {
        getLock();

        try {
            getSheetViewInfo().setShowRowHeading(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowSelections(short mode)
        throws F1Exception
    {
        VersionInfo.checkShowOption(mode);
        getLock();

        try {
            getSheetViewInfo().setShowSelections(mode);
        } finally {
            releaseLock();
        }
    }

    public void setShowTabs(short mode)
        throws F1Exception
    {
        VersionInfo.checkShowOption(mode);
        getLock();

        try {
            getBookViewInfo().setShowTabs(mode);
        } finally {
            releaseLock();
        }
    }

    public void setShowTypeMarkers(boolean show)
    {
        getLock();

        try {
            getBookViewInfo().setShowTypeMarkers(show);
        } finally {
            releaseLock();
        }
    }

    public void setShowVScrollBar(short mode)
        throws F1Exception
    {
        VersionInfo.checkShowOption(mode);
        getLock();
        try {
            getSheetViewInfo().setShowVScrollBar(mode);
        } finally {
            releaseLock();
        }
    }

    public void setShowZeroValues(boolean show)
    {
        getLock();

        try {
            getSheetViewInfo().setShowZeroValues(show);
        } finally {
            releaseLock();
        }
    }

    public RangeRef setTabbedText(int row, int col, boolean valuesOnly,
                                  String text)
        throws F1Exception
    {
        VersionInfo.checkCell(row, col);
        getLock();

        try {
            SheetImpl sheet = getSheetImpl();
            // The RangeRef given to pasteTabbedText is the one returned. It starts as the single
            // cell at row and col.
            RangeRef range = new RangeRef(row, col, sheet);
            sheet.pasteTabbedText(text, range, valuesOnly);

            return range;
        } finally {
            releaseLock();
        }
    }

    public void setText(int sheetIndex, int row, int col,
                        String text)
        throws F1Exception
    {
        getLock();

        try {
            // This path goes straight to the sheet chosen by sheetAt rather than through the
            // action handler, and skips checkCell.
            sheetAt(sheetIndex, row, col).setText(row, col, text);
        } finally {
            releaseLock();
        }
    }

    public void setText(int row, int col, String text)
        throws F1Exception
    {
        VersionInfo.checkCell(row, col);
        getLock();

        try {
            getActionHandler().setText(row, col, text);
        } finally {
            releaseLock();
        }
    }

    public void setTextSelection(int start, int end)
        throws F1Exception
    {
        getLock();

        try {
            v.setTextSelection(start, end);
        } finally {
            releaseLock();
        }
    }

    public void setTopLeftHeaderSelected(boolean selected)
    {
        getLock();

        try {
            getSelectionModel().setTopLeftHeaderSelected(selected);
        } finally {
            releaseLock();
        }
    }

    public void setTopLeftText(String text)
        throws F1Exception
    {
        // This has the same 255-character limit as setRowText; null is let through.
        if (text != null && text.length() > 255) {
            raiseError((short) 25);
        }

        getLock();
        try {
            getActionHandler().setTopLeftText(text);
        } finally {
            releaseLock();
        }
    }

    public void setTopRow(int row)
        throws F1Exception
    {
        VersionInfo.checkRow(row);
        getLock();
        try {
            v.setTopRow(row);
        } finally {
            releaseLock();
        }
    }

    public void setViewScale(int scale)
        throws F1Exception
    {
        // The view scale has the same inclusive 10 to 400 range as the print scale.
        if (scale < 10 || scale > 400) {
            raiseError((short) 2);
        }

        getLock();
        try {
            getSheetViewInfo().setViewScale(scale);
            ActionHandler handler = getActionHandler();
            Sheet sheet = getActiveSheet();

            // apply the scale to the other sheets handled together with the active one
            for (handler.startIteration();
                    handler.nextSheet();) {
                // The active sheet is skipped here; its scale is set through getSheetViewInfo
                // above.
                if (handler.currentSheet != sheet) {
                    handler.currentSheet
                    .viewInfo.setViewScale(scale);
                }
            }
        } finally {
            releaseLock();
        }
    }

    public void setWorkbookName(String name)
    {
        getLock();

        try {
            getWorkbook().setName(name);
        } finally {
            releaseLock();
        }
    }

    public void showActiveCell()
        throws F1Exception
    {
        getLock();
        try {
            v.showCell(getRow(), getCol());
        } finally {
            releaseLock();
        }
    }

    public void sort(int row1, int col1, int row2,
                     int col2, boolean sortByRows, int[] keys)
        throws F1Exception
    {
        VersionInfo.checkRange(row1, col1, row2, col2);
        getLock();
        try {
            getActiveSheet().sort(row1, col1, row2, col2, sortByRows, keys);
        } finally {
            releaseLock();
        }
    }

    public void sort3(int row1, int col1, int row2,
                      int col2, boolean sortByRows, int key1, int key2,
                      int key3)
        throws F1Exception
    {
        VersionInfo.checkRange(row1, col1, row2, col2);
        getLock();

        try {
            // Counting stops at the first zero key. Keys (2, 0, 5) give a count of 1, so key3 is
            // ignored even though it is non-zero.
            int[] keys = new int[] { key1, key2, key3 };
            int keyCount;

            // keys are used up to the first zero
            for (keyCount = 0;
                    keyCount < 3 && keys[keyCount] != 0;
                    ++keyCount)
                ;

            getSheetImpl().sortByKeys(row1, col1, row2, col2, sortByRows, keys,
                                      keyCount);
        } finally {
            releaseLock();
        }
    }

    public void startEdit(boolean clear, boolean inCell, boolean arrowsExit)
    {
        getLock();

        try {
            f1JController.startEdit(clear, inCell, arrowsExit, 0, null);
        } finally {
            releaseLock();
        }
    }

    public void swapWorkbooks(BookModel model)
    {
    }

    public void transactCommit()
        throws F1Exception
    {
        getLock();

        try {
            getBookImpl().commitTransaction();
        } finally {
            releaseLock();
        }
    }

    public void transactRollback()
        throws F1Exception
    {
        getLock();

        try {
            getBookImpl().rollbackTransaction();
        } finally {
            releaseLock();
        }
    }

    public void transactStart()
        throws F1Exception
    {
        getLock();
        try {
            // The view info is saved before the transaction starts.
            saveViewInfo();
            getBookImpl().startTransaction();
        } finally {
            releaseLock();
        }
    }

    public int twipsToCharWidth(int twips)
        throws F1Exception
    {
        getLock();

        try {
            return v.getPainter(32).charMetrics.toCharWidth(twips,
                                        false);
        } finally {
            releaseLock();
        }
    }

    public CellRef twipsToRC(int x, int y)
    {
        getLock();

        try {
            CellPoint point = new CellPoint();
            v.twipsToRC(x, y, point);

            return new CellRef(point.getCol(),
                                       point.getRow());
        } finally {
            releaseLock();
        }
    }

    public void write(String path, int sheet1, int row1,
                      int col1, int sheet2, int row2,
                      int col2, short fileType)
        throws IOException, F1Exception
    {
        write(path, sheet1, row1, col1, sheet2, row2, col2,
              new WriteParams(fileType));
    }

    public void write(String path, int sheet1, int row1,
                      int col1, int sheet2, int row2,
                      int col2, WriteParams writeParams)
        throws IOException, F1Exception
    {
        // The file is created before any validation, so even a rejected file type or range creates
        // the file, and the finally block then removes it again.
        FileOutputStream stream = new FileOutputStream(path);

        try {
            write(stream, sheet1, row1, col1, sheet2, row2, col2,
                  writeParams);
            // The stream is closed inside the try and then set to null. This is how the finally
            // block tells a finished write from a failed one. A failure in this close still counts
            // as failed.
            stream.close();
            stream = null;
        } finally {
            // a stream still open here means the write failed
            if (stream != null) {
                stream.close();

                // The path is passed to deleteFile only after the stream is closed, because the
                // file may hold just part of the output.
                BookModelImpl.deleteFile(path);
            }
        }
    }

    public void write(String path, short fileType)
        throws IOException, F1Exception
    {
        write(path, new WriteParams(fileType));
    }

    public void write(String path, WriteParams writeParams)
        throws IOException, F1Exception
    {
        // The file type is checked before the lock is taken.
        validateFileType(writeParams.fileType);
        getLock();

        try {
            getWorkbook()
            .write(getActiveSheet(), path, writeParams);
        } finally {
            releaseLock();
        }
    }

    public void write(OutputStream outputStream, short fileType)
        throws IOException, F1Exception
    {
        write(outputStream, new WriteParams(fileType));
    }

    public void write(OutputStream outputStream,
                      WriteParams writeParams)
        throws IOException, F1Exception
    {
        validateFileType(writeParams.fileType);
        getLock();
        try {
            getWorkbook()
            .write(getActiveSheet(), outputStream,
                   writeParams);
        } finally {
            releaseLock();
        }
    }

    public void write(OutputStream outputStream, int sheet1,
                      int row1, int col1, int sheet2,
                      int row2, int col2, short fileType)
        throws IOException, F1Exception
    {
        write(outputStream, sheet1, row1, col1, sheet2, row2, col2,
              new WriteParams(fileType));
    }

    /**
     * Ranged writes are tab-separated text from one rectangle, repeated for each sheet from sheet1
     * to sheet2 inclusive. Only file types 3, 6, 15 and 16 get past the check below;
     * validateFileType is not used here.
     */
    public void write(OutputStream outputStream, int sheet1,
                      int row1, int col1, int sheet2,
                      int row2, int col2,
                      WriteParams writeParams)
        throws IOException, F1Exception
    {
        if (writeParams.fileType != 3
        && writeParams.fileType != 6 && writeParams.fileType != 15
        && writeParams.fileType != 16) {
            raiseError((short) 2);
        }

        // Types 6 and 16 write cells formatted; types 3 and 15 write them unformatted.
        boolean formatted = writeParams.fileType == 6
                          || writeParams.fileType == 16;
        // A code page of 0 means the default for types 15 and 16, which becomes 1200. For types 3
        // and 6 the code page is passed on unchecked.
        int codePage = writeParams.codePage;

        // types 15 and 16 accept only code pages 1200 and 1201, defaulting to 1200
        if (writeParams.fileType == 15
                || writeParams.fileType == 16) {
            if (codePage == 0) {
                codePage = 1200;
            } else if (codePage != 1200
                       && codePage != 1201) {
                raiseError((short) 2);
            }
        }

        // The cell rectangle is checked before the lock is taken. The sheet range is checked
        // after, inside the lock.
        VersionInfo.checkRange(row1, col1, row2, col2);
        getLock();
        try {
            checkSheetRange(sheet1, sheet2);

            // One writer serves every sheet, so the sheets' text follows one another in index
            // order in the same stream.
            DataWriter writer = new DataWriter(outputStream);

            for (int sheetIndex = sheet1; sheetIndex <= sheet2; ++sheetIndex) {
                ((SheetImpl)getWorkbook().getSheet(sheetIndex))
                .writeTabbedText(row1, col1, row2, col2, formatted, writer,
                            null, (short)codePage);
            }
        } catch (IOException ioException) {
            // IOException and F1Exception are rethrown as they are, so the generic catch below
            // does not wrap them.
            throw ioException;
        } catch (F1Exception f1Exception) {
            throw f1Exception;
        } catch (Exception exception) {
            // Any other exception becomes an IOException that keeps only its message.
            throw new IOException(exception.getMessage());
        } finally {
            releaseLock();
        }
    }

    public byte[] writeToBlob()
        throws IOException, F1Exception
    {
        // Writes with a default WriteParams.
        return writeToBlob(new WriteParams());
    }

    public byte[] writeToBlob(WriteParams writeParams)
        throws IOException, F1Exception
    {
        getLock();
        try {
            return getWorkbook()
                       .writeToBlob(getActiveSheet(), writeParams);
        } finally {
            releaseLock();
        }
    }

    public void writeURL(String url, short fileType)
        throws MalformedURLException, IOException,
        F1Exception
    {
        writeURL(url, new WriteParams(fileType));
    }

    public void writeURL(String url,
                         WriteParams writeParams)
        throws MalformedURLException, IOException,
        F1Exception
    {
        validateFileType(writeParams.fileType);
        getLock();
        try {
            getBookImpl().writeURL(getActiveSheet(), url,
                                   writeParams);
        } finally {
            releaseLock();
        }
    }

    public void writeURL(String host, int port, String path,
                         String fileName, short fileType)
        throws MalformedURLException, IOException,
        F1Exception
    {
        writeURL(host, port, path, fileName, new WriteParams(fileType));
    }

    public void writeURL(String host, int port, String path,
                         String fileName,
                         WriteParams writeParams)
        throws MalformedURLException, IOException,
        F1Exception
    {
        validateFileType(writeParams.fileType);
        getLock();
        try {
            getBookImpl().writeURL(getActiveSheet(), host, port,
                                   path, fileName, writeParams);
        } finally {
            releaseLock();
        }
    }

    public void writeURL(URL url, short fileType)
        throws IOException, F1Exception
    {
        writeURL(url, new WriteParams(fileType));
    }

    public void writeURL(URL url,
                         WriteParams writeParams)
        throws IOException, F1Exception
    {
        validateFileType(writeParams.fileType);
        getLock();
        try {
            getBookImpl().writeURL(getActiveSheet(), url,
                                   writeParams);
        } finally {
            releaseLock();
        }
    }

    public void writeURL(String url, int sheet1, int row1,
                         int col1, int sheet2, int row2,
                         int col2, short fileType)
        throws MalformedURLException, IOException,
        F1Exception
    {
        writeURL(url, sheet1, row1, col1, sheet2, row2, col2,
                 new WriteParams(fileType));
    }

    public void writeURL(String url, int sheet1, int row1,
                         int col1, int sheet2, int row2,
                         int col2,
                         WriteParams writeParams)
        throws MalformedURLException, IOException,
        F1Exception
    {
        // The target's protocol, host and file (path plus query) go into the servlet URL. This
        // constructor takes no port, so the servlet URL uses the protocol's default port.
        URL target = new URL(url);
        URL servletUrl = new URL(target.getProtocol(),
                                        target.getHost(),
                                        "/servlet/f1j_writeurl?file=" +
                                        target.getFile());

        writeToSink(new UrlSink(servletUrl), sheet1,
                    row1, col1, sheet2, row2, col2, writeParams);
        getBookImpl()
        .setWorkingPath(servletUrl.toString()
                                .substring(0, servletUrl.toString()
                                           .lastIndexOf('/')));
    }
}
