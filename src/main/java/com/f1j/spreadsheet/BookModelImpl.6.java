package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BookModelImpl extends Obj implements BookModel {
    transient View view;
    transient Controller controller;
    transient String fileName;

    transient CellRange selection = new CellRange();
    private SheetViewInfo sheetViewInfo = null;
    private int cachedRow = -1;
    private int cachedCol = -1;

    public boolean isPrintScaleFitToPage() {
        // Every accessor takes the lock before its try block and releases it in finally, so each
        // normal or exceptional return releases exactly once. If getLock itself throws, no release
        // is attempted.
        this.getLock();

        boolean result;
        try {
            result = this.printSettings().isScaleFitToPage();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isPrintVCenter() {
        this.getLock();

        boolean result;
        try {
            result = this.printSettings().isVCenter();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isRepaint() {
        this.getLock();

        boolean result;
        try {
            result = this.view.isRepaint();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isRightToLeft() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isHideBorders();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isRowHeaderSelected() {
        this.getLock();

        boolean result;
        try {
            result = this.headerSelection().isColsSelected();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    /**
     * The row is validated before the lock is taken; the same order is used in the other row and
     * column methods.
     */
    public boolean isRowHeightAutomatic(int row) throws F1Exception {
        VersionInfo.validateRow(row);
        this.getLock();

        boolean result;
        try {
            result = this.activeSheetImpl().isRowHeightAutomatic(row);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isRowHidden(int row) throws F1Exception {
        VersionInfo.validateRow(row);
        this.getLock();

        boolean result;
        try {
            result = this.activeSheetImpl().isRowHidden(row);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isRowMode() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isRecalcOnOpen();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isRowSummaryBeforeDetail() {
        this.getLock();

        boolean result;
        try {
            result = this.activeSheetImpl().outline.rowSummaryBeforeDetail;
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isScrollToLastRC() {
        this.getLock();

        boolean result;
        try {
            result = this.workbookView().isScrollToLastRC();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isSheetSelected(int sheetIdx) throws F1Exception {
        this.getLock();

        boolean result;
        try {
            // The sheet index is checked inside the lock, so the check and the selection read see
            // the same sheet list.
            this.checkSheet(sheetIdx);
            result = this.workbookView().isSelected(sheetIdx);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowColHeading() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isShowTitles();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowDefinedNameInDlg(int index) throws F1Exception {
        this.getLock();

        boolean result;
        try {
            // Defined names are numbered from 1 here, so an index larger than the name count is
            // rejected before the lookup.
            if (index > this.activeBook().getDefinedNameCount()) {
                signalError((short)2);
            }

            // Converts the 1-based index to the 0-based position in the book, so index 1 reads
            // definedNameAt(0).
            result = this.bookImpl().definedNameAt(index - 1).isShownInDialog();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowEditBar() {
        this.getLock();

        boolean result;
        try {
            result = this.workbookView().isFrozen();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowEditBarCellRef() {
        this.getLock();

        boolean result;
        try {
            result = this.workbookView().isLocked();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowFlatHeaders() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isSplitPanes();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowFormulas() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isShowHidden();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowGridLines() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isAutoFilter();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowOutlines() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isWrapText();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowRowHeading() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isFullScreen();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowTypeMarkers() {
        this.getLock();

        boolean result;
        try {
            result = this.workbookView().isScrollBars();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isShowZeroValues() {
        this.getLock();

        boolean result;
        try {
            result = this.viewInfo().isFreezePanes();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isTopLeftHeaderSelected() {
        this.getLock();

        boolean result;
        try {
            result = this.headerSelection().isRowsSelected();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public boolean isVirtualDefinedName(int index) throws F1Exception {
        this.getLock();

        boolean result;
        try {
            // Same 1-based numbering as isShowDefinedNameInDlg: an index above the count is
            // rejected, then index - 1 is looked up.
            if (index > this.activeBook().getDefinedNameCount()) {
                signalError((short)2);
            }

            result = this.bookImpl().definedNameAt(index - 1).isVirtual();
        } finally {
            this.releaseLock();
        }

        return result;
    }

    /**
     * Prints the text of resource 195 for the default locale and exits.
     *
     * @param args Command line arguments.
     */
    public static void main(String[] args) {
        com.calnodor.util.Locale.setDefaultLocaleInfoFactory();
        RscBase rsc = com.calnodor.util.Resources.getResources(null, com.calnodor.util.Locale.getDefault());
        System.out.println(VersionInfo.toDisplayText(rsc.getResourceText(195)));
        System.exit(0);
    }

    public void moveRange(int srcTopRow, int srcLeftCol, int srcBottomRow, int srcRightCol, int deltaRow, int deltaCol) throws F1Exception {
        // Both the source range and the shifted destination are checked before the lock is taken,
        // so bad coordinates are reported without touching the view lock.
        VersionInfo.validateRange(srcTopRow, srcLeftCol, srcBottomRow, srcRightCol);
        // The destination must stay within rows 0 to 1073741823 and columns 0 to 32767. Example:
        // srcTopRow 5 with deltaRow -6 lands on row -1 and is rejected, while srcRightCol 32760
        // with deltaCol 7 lands exactly on 32767 and is accepted.
        if (srcTopRow + deltaRow < 0 || srcBottomRow + deltaRow > 1073741823 || srcLeftCol + deltaCol < 0 || srcRightCol + deltaCol > 32767) {
            // The move below runs only when the destination passes this check; each bound is
            // compared to the moved edge alone, so srcTopRow and srcBottomRow are shifted by the
            // same deltaRow.
            signalError((short)2);
        }
        this.getLock();

        try {
            this.sheetEditor().moveRange(srcTopRow, srcLeftCol, srcBottomRow, srcRightCol, deltaRow, deltaCol, false, false, 0, null);
        } finally {
            this.releaseLock();
        }
    }

    public void objectBringToFront() {
        this.getLock();

        try {
            this.sheetEditor().bringToFront();
        } finally {
            this.releaseLock();
        }

    }

    public short objectPosToPixels(double x, double y, double w, double h, Rectangle bounds) throws F1Exception {
        this.getLock();

        short result;
        try {
            Bounds area = new Bounds();
            // The view's result is narrowed to short by the cast; higher bits are dropped.
            result = (short) this.view.objectPosToPixels(x, y, w, h, area);
            // The caller's Rectangle is filled in only after the view call returns; if it throws,
            // bounds is left unchanged. bounds must not be null.
            bounds.setBounds(area.left, area.top, area.getWidth(), area.getHeight());
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public short objectPosToTwips(double x, double y, double w, double h, Rectangle bounds) throws F1Exception {
        this.getLock();

        short result;
        try {
            Bounds area = new Bounds();
            result = (short) this.view.objectPosToTwips(x, y, w, h, area);
            bounds.setBounds(area.left, area.top, area.getWidth(), area.getHeight());
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public void objectSendToBack() {
        this.getLock();

        try {
            this.sheetEditor().sendToBack();
        } finally {
            this.releaseLock();
        }

    }

    public short rangeToPixels(int topRow, int leftCol, int bottomRow, int rightCol, Rectangle bounds) throws F1Exception {
        this.getLock();

        short result;
        try {
            Bounds b = new Bounds();
            // Same pattern as objectPosToPixels: the view fills a fresh Bounds, which is copied
            // into the caller's Rectangle as left, top, width and height.
            result = (short) this.view.rangeToPixels(topRow, leftCol, bottomRow, rightCol, b);
            bounds.setBounds(b.left, b.top, b.getWidth(), b.getHeight());
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public short rangeToTwips(int topRow, int leftCol, int bottomRow, int rightCol, Rectangle bounds) throws F1Exception {
        this.getLock();

        short result;
        try {
            Bounds b = new Bounds();
            result = (short) this.view.rangeToTwips(topRow, leftCol, bottomRow, rightCol, b);
            bounds.setBounds(b.left, b.top, b.getWidth(), b.getHeight());
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public short read(InputStream in) throws IOException, F1Exception {
        this.getLock();

        short result;
        try {
            result = this.activeBook().read(in);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public ReadResults read(InputStream in, ReadParams readParams) throws IOException, F1Exception {
        this.getLock();

        ReadResults result;
        try {
            result = this.activeBook().read(in, readParams);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public short read(String path) throws IOException, F1Exception {
        this.getLock();

        short result;
        try {
            // http, https and file locations are opened as URLs
            if (!path.startsWith("http:") && !path.startsWith("https:") && !path.startsWith("file:")) {
                result = this.activeBook().read(path);
            } else {
                result = this.readURL(path);
            }
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public ReadResults read(String path, ReadParams readParams) throws IOException, F1Exception {
        this.getLock();

        ReadResults result;
        try {
            // The prefix test is case-sensitive, so a path such as "HTTP:..." does not match and
            // is read as a plain path instead.
            if (!path.startsWith("http:") && !path.startsWith("https:") && !path.startsWith("file:")) {
                result = this.activeBook().read(path, readParams);
            } else {
                result = this.readURL(path, readParams);
            }
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public short readFromBlob(byte[] blob) throws F1Exception, IOException {
        this.getLock();

        short result;
        try {
            result = this.activeBook().readFromBlob(blob);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public ReadResults readFromBlob(byte[] blob, ReadParams readParams) throws F1Exception, IOException {
        this.getLock();

        ReadResults result;
        try {
            result = this.activeBook().readFromBlob(blob, readParams);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public short readURL(String url) throws MalformedURLException, IOException, F1Exception {
        // Reads with default ReadParams and keeps only the file type from the results, matching
        // the short return of read(String).
        return this.readURL(new URL(url), new ReadParams()).getFileType();
    }

    public ReadResults readURL(String url, ReadParams readParams) throws MalformedURLException, IOException, F1Exception {
        return this.readURL(new URL(url), readParams);
    }

    public short readURL(String host, int port, String file) throws MalformedURLException, IOException, F1Exception {
        // The host, port and file overloads always build an http URL; https or file locations have
        // to be passed as a full URL string.
        return this.readURL(new URL("http", host, port, file), new ReadParams()).getFileType();
    }

    public ReadResults readURL(String host, int port, String file, ReadParams readParams) throws MalformedURLException, IOException, F1Exception {
        return this.readURL(new URL("http", host, port, file), readParams);
    }

    /**
     * read(String) and read(String, ReadParams) reach this method while already holding the lock,
     * so getLock is entered twice on that path.
     */
    public ReadResults readURL(URL url, ReadParams readParams) throws IOException, F1Exception {
        this.getLock();

        ReadResults result;
        try {
            // the working path is the URL up to its last '/'
            int pos = url.toString().lastIndexOf('/');
            String workingPath = url.toString().substring(0, pos);
            // The working path is set before the stream is opened and read, so it is already in
            // place during the read.
            this.bookImpl().setWorkingPath(workingPath);
            result = this.getBook().read(url.openStream(), readParams);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public void recalc() throws F1Exception {
        this.getLock();

        try {
            this.activeBook().recalc();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Lock handling is delegated to the view, so view must be set before any locked method is
     * called.
     */
    public void releaseLock() {
        this.view.releaseLock();
    }

    public void removeColPageBreak(int column) throws F1Exception {
        VersionInfo.validateCol(column);
        this.getLock();

        try {
            // Only the column break list is changed; row page breaks are left as they are.
            this.printSettings().colPageBreaks().remove(column);
        } finally {
            this.releaseLock();
        }

    }

    public void removeObject(GRObject gro) throws F1Exception {
        this.getLock();

        try {
            this.activeSheet().removeGRObject(gro);
        } finally {
            this.releaseLock();
        }

    }

    public void removePageBreak() throws F1Exception {
        this.getLock();

        try {
            // The state is checked before the active cell is read, since both breaks are taken
            // from the active row and column.
            this.checkState();
            // Removes the column break at the active column and the row break at the active row,
            // so both breaks crossing the active cell go.
            this.printSettings().colPageBreaks().remove(this.getActiveCol());
            this.printSettings().rowPageBreaks().remove(this.getActiveRow());
        } finally {
            this.releaseLock();
        }

    }

    public void removeRowPageBreak(int row) throws F1Exception {
        VersionInfo.validateRow(row);
        this.getLock();

        try {
            this.printSettings().rowPageBreaks().remove(row);
        } finally {
            this.releaseLock();
        }

    }

    public boolean replace(String findStr, String replaceStr, int searchFlags, FindReplaceInfo findReplaceInfo) throws F1Exception {
        this.getLock();

        boolean result;
        try {
            // The search and replace work is done by findReplaceInfo under this book's lock;
            // findReplaceInfo must not be null.
            result = findReplaceInfo.replace(findStr, replaceStr, searchFlags);
        } finally {
            this.releaseLock();
        }

        return result;
    }
}
