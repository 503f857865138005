package com.f1j.spreadsheet;

import com.actuate.ers.util.AcReportParameters;
import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.io.ArchiveWriter;
import com.f1j.ss.report.ReportCallback;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.ParameterFileWriter;
import com.calnodor.util.StringList;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.URLOutput;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;

/**
 * Model of a workbook as seen through a view and its controller.
 */
public class BookModelImpl extends Obj implements BookModel {
    transient View view;

    transient Controller controller;

    transient String fileName;

    transient FormatBuffer formatBuffer = new FormatBuffer();

    transient CellRange selection = new CellRange();

    private SheetViewInfo sheetViewInfo = null;

    private int cachedRow = -1;

    private int cachedCol = -1;

    // Write Item methods
    /**
     * Writes the current book to a file at the specified url.
     *
     * @param host      the host name
     * @param port      the port number
     * @param cgi       the cgi program used in serving the file
     * @param file      the file name plus any options.
     * @param type      the file type
     * @exception java.net.MalformedURLException - if the url is malformed
     * @exception java.io.IOException - if there was a problem writing
     * @exception F1Exception - if there was a problem with the method arguments
     */
    public void writeURL(String host, int port, String cgi, String file,
            int r1, int c1, int r2, int c2, int s1, int s2, short type)
            throws MalformedURLException, IOException, F1Exception {
        writeURL(host, port, cgi, file, r1, c1, r2, c2, s1, s2, new WriteParams(type));
    }

    /**
     * Writes the current book to a file at the specified url.
     *
     * @param host      the host name
     * @param port      the port number
     * @param cgi       the cgi program used in serving the file
     * @param file      the file name plus any options.
     * @param params    the write parameters.
     * @exception java.net.MalformedURLException - if the url is malformed
     * @exception java.io.IOException - if there was a problem writing
     * @exception F1Exception - if there was a problem with the method arguments
     */
    public void writeURL(String host, int port, String cgi, String file,
            int r1, int c1, int r2, int c2, int s1, int s2,
            WriteParams params)
            throws MalformedURLException, IOException, F1Exception {

        URLOutput connection = new URLOutput(host, port, cgi, "?file=" + file);
        writeWith(connection, r1, c1, r2, c2, s1, s2, params);
    }

    /**
     * Writes the current book to the data stream of the specified URL.
     *
     * @param url       the url to write to
     * @param type      the file type
     * @exception java.io.IOException - if there was a problem writing
     * @exception F1Exception - if there was a problem with the method arguments
     */
    public void writeURL(URL url, int r1, int c1, int r2, int c2, int s1, int s2,
            short type)
            throws IOException, F1Exception {
        writeURL(url, r1, c1, r2, c2, s1, s2, new WriteParams(type));
    }

    /**
     * Writes the current book to the data stream of the specified URL.
     *
     * @param url       the url to write to
     * @param params    the write parameters.
     * @exception java.io.IOException - if there was a problem writing
     * @exception F1Exception - if there was a problem with the method arguments
     */
    public void writeURL(URL url, int r1, int c1, int r2, int c2, int s1, int s2,
            WriteParams params)
            throws IOException, F1Exception {
        URLOutput connection = new URLOutput(url);
        writeWith(connection, r1, c1, r2, c2, s1, s2, params);
    }

    private void writeWith(URLOutput connection, int r1, int c1, int r2, int c2,
            int s1, int s2, WriteParams params)
            throws IOException, F1Exception {
        try {
            write(connection.getOutputStream(), r1, c1, r2, c2, s1, s2, params);
            connection.finish();
        } finally {
            connection.close();
        }
    }

    /**
     * Writes the current book to the specified OutputStream in VTF format.
     * The report mode is switched to view mode while the book is written.
     *
     * @param stream    the stream to write to
     * @param type      the type to store the parameters in
     * @exception Exception
     *                  if the method cannot write to the specified
     *                  stream, or cannot set the report mode
     */
    public void writeVTF(OutputStream stream, int type) throws Exception {
        writeArchive(stream, type, ((BookImpl) getBook()).getTitleText());
    }

    /**
     * Writes the parameters to an in-memory blob.
     *
     * @param type      the file type
     *
     * @return  blob data, or null if writing failed
     * @exception  F1Exception
     *                  if the parameters cannot be written
     */
    public byte[] writeParametersFileToBlob(short type) throws F1Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            writeParametersFile(stream, type);
        } catch (IOException e) {
            return null;
        }
        return stream.toByteArray();
    }

    /**
     * Writes out this book's parameters to the specified file.
     *
     * @param fileName  the name/path of the file to write to.
     * @param type      the file type
     * @exception  F1Exception
     *                  if the parameters cannot be written
     * @exception IOException If an I/O error occurs.
     */
    public void writeParametersFile(String fileName, short type) throws F1Exception, IOException {

        FileOutputStream stream = new FileOutputStream(fileName);

        try {
            writeParametersFile(stream, type);
        } finally {
            stream.close();
        }
    }

    /**
     * Writes out this book's parameters to the specified stream.
     * Type 7 writes them as report parameters; any other type uses
     * the parameter file writer.
     * <p>
     * You must close the output stream after you call this method.
     *
     * @param stream    the output stream to write to
     * @param type      the file type
     * @exception F1Exception - if the parameters cannot be written
     * @exception IOException If an I/O error occurs.
     */
    public void writeParametersFile(OutputStream stream, short type) throws F1Exception, IOException {
        if (type != 7) {
            Group group = getBook().getGroup();
            ParameterFileWriter writer = new ParameterFileWriter(group, new OutputStreamWriter(stream), type);

            // reserve the first entry for the LCID, and write that out
            int entryCount = 0;
            int count = getDefinedNameCount();

            for (int i = 1; i <= count; i++) {
                if (isParameter(i) && !isSystemParameter(i)) {
                    entryCount++;
                }
            }

            entryCount++;
            writer.writeCount(entryCount);
            // write out LCID parameter
            writer.writeParameterWithFlags("AC_JDRV_LCID_UI", Integer.toString(group.getUILocale()), (short) 2, true,
                        false, false);


            for (int i = 1; i <= count; i++) {
                if (isParameter(i) && !isSystemParameter(i)) {
                    writer.writeParameter(getDefinedName(i), getDefinedNameLocal(getDefinedName(i)),
                            getParameterType(i));
                }
            }

            writer.finish();
        } else {
            writeReportParameters(stream);
        }
    }

    /**
     * Selects the given range, showing the active cell unless toScroll is set.
     */
    void selectRange(int ar1, int ac1, int ar2, int ac2, int ss1, int ss2, boolean toScroll) {
        getSelection().select(ar1, ac1, ar2, ac2, ss1, ss2, ss1, ss2);
        if (!toScroll) {
            view.showCell(getActiveRow(), getActiveCol());
        }
    }

    /**
     * Gets the tabbed text of the first selected range.
     */
    String getSelectionTabbedText(boolean showFormula) throws F1Exception {
        String tabbedText = null;
        getLock();
        try {
            checkSelectionPresent();
            CellRange selectionRange = getSelection().getRange(0);
            tabbedText =
                    getTabbedText(selectionRange.getStartRow(), selectionRange.getStartCol(),
                            selectionRange.getEndRow(), selectionRange.getEndCol(), showFormula);
        } finally {
            releaseLock();
        }

        return tabbedText;
    }

    String getEntryText(Sheet sheet, int row, int col) throws F1Exception {
        VersionInfo.checkCell(row, col);
        return sheet.getEntry(row, col);
    }

    private void runCallback(String callback, boolean begin) throws F1Exception {
        if (callback == null || callback.length() < 1) {
            callback = getReportCallback();
            if (callback == null || callback.length() < 1) {
                return;
            }
        }

        try {
            Class callbackCls = null;
            ClassLoader localClassLoader = null;
            String callbackDir = getCallbackDir();

            URL[] items = null;
            if (callbackDir != null && callbackDir.length() != 0) {
                if (callbackDir.startsWith("http:") || callbackDir.startsWith("https:") || callbackDir.startsWith("file:")) {
                    items = new URL[1];
                    items[0] = new URL(callbackDir);
                } else {
                    File dir = new File(callbackDir);
                    items = new URL[1];
                    items[0] = dir.toURL();
                }
            }

            if (items == null) {
                localClassLoader = Thread.currentThread().getContextClassLoader();
            } else {
                localClassLoader = new URLClassLoader(items);
            }

            callbackCls = localClassLoader.loadClass(callback);
            Object callObj = callbackCls.newInstance();
            try {
                ((BookImpl) getBook()).incrementBusy();
                if (callObj instanceof BookModelCallback) {
                    if (begin) {
                        ((BookModelCallback) callObj).callback(this);
                    }
                } else if (callObj instanceof ReportCallback) {
                    if (begin) {
                        ((ReportCallback) callObj).start(this, null);
                    } else {
                        ((ReportCallback) callObj).end(this, null);
                    }
                } else {
                    throw new Exception();
                }
            } finally {
                ((BookImpl) getBook()).decrementBusy();
            }
        } catch (Throwable ex) {
            throw new F1Exception((short) 85, ex.toString());
        }
    }

    /**
     * Calls the begin report callback. If the specified callback is null or empty,
     * then the Book's report callback is used. If that is null or empty, no callback executes.
     * @param callback  the name of the callback class to execute or, if this is null,
     *                  the class set as the Book's report callback.
     * @exception F1Exception Thrown when the callback class could not be instantiated,
     *                        or implements neither BookModelCallback nor ReportCallback.
     * @see com.f1j.spreadsheet.BookModel#endCallback(String)
     */
    public void startCallback(String callback) throws F1Exception {
        runCallback(callback, true);
    }

    /**
     * Calls the end report callback. If the specified callback is null or empty,
     * then the Book's report callback is used. If that is null or empty, no callback executes.
     * @param callback  the name of the callback class to execute or, if this is null,
     *                  the class set as the Book's report callback.
     * @exception F1Exception Thrown when the callback class could not be instantiated,
     *                        or implements neither BookModelCallback nor ReportCallback.
     * @see com.f1j.spreadsheet.BookModel#startCallback(String)
     */
    public void endCallback(String callback) throws F1Exception {
        runCallback(callback, false);
    }

    /**
     * Sets the report callback for the workbook.
     * @param callback   the name of the callback class
     */
    public void setReportCallback(String callback) throws F1Exception {
        getBook().setReportCallback(callback);
    }

    /**
     * Gets the current report callback for the workbook.
     */
    public String getReportCallback() {
        return getBook().getReportCallback();
    }

    public void setCallbackDir(String callback) throws F1Exception {
        getBook().setCallbackDir(callback);
    }

    public String getCallbackDir() {
        return getBook().getCallbackDir();
    }

    /**
     * Sets whether the user should be prompted for report parameters.
     */
    public void setPromptForReportParameters(boolean v) {
        getBook().setPromptForReportParameters(v);
    }

    /**
     * Gets whether the user should be prompted for report parameters.
     */
    public boolean getPromptForReportParameters() {
        return getBook().getPromptForReportParameters();
    }

    // ----------------------------------------------------------------------
    // Easy Access
    // ----------------------------------------------------------------------
    public final Sheet getViewSheet() {
        return view.getSheet();
    }

    public final SheetImpl getSheetImpl() {
        return (SheetImpl) view.getSheet();
    }

    public final Controller getController() {
        return controller;
    }

    public final SelectionModel getSelection() {
        return view.getSelection();
    }

    public final ActionHandler getAction() {
        return controller.getAction();
    }

    public final Book getViewBook() {
        return view.getBook();
    }

    public final BookImpl getBookImpl() {
        return (BookImpl) view.getBook();
    }

    public final SheetViewInfo getSheetViewInfo() {
        return view.getSheetViewInfo();
    }

    final BookViewInfo getBookViewInfo() {
        return view.getBookViewInfo();
    }

    public final PageSetup getPageSetup() {
        return getSheetImpl().getPageSetup();
    }

    final boolean isGroupLocked() {
        return view.getBook().getGroup().hasLock();
    }

    // ----------------------------------------------------------------------
    // Tests
    // ----------------------------------------------------------------------
    void checkSelectionExists() throws F1Exception {
        if (getSelection().getRangeCount() == 0) {
            throwError((short) 35);
        }
    }

    void checkSelectionPresent() throws F1Exception {
        if (getSelection().getRangeCount() == 0) {
            throwError((short) 35);
        }
    }

    void checkAutoFillIndex(int index) throws F1Exception {
        if (index < 0 || index >= getAutoFillItemsCount()) {
            throwError((short) 2);
        }
    }

    /**
     * Checks that the index is a valid sheet index.
     */
    public Sheet checkSheet(int sheetIdx) throws F1Exception {
        if (sheetIdx < 0 || sheetIdx >= getViewBook().getSheetCount()) {
            throwError((short) 2);
        }
        return getViewBook().getSheet(sheetIdx);
    }

    /**
     * Checks the sheet index and the cell coordinates.
     */
    Sheet getSheetChecked(int sheetIdx, int row, int col) throws F1Exception {
        if (sheetIdx < 0 || sheetIdx >= getViewBook().getSheetCount()) {
            throwError((short) 2);
        }
        if (row < 0 || row > 1073741823 || col < 0 || col > 32767) {
            throwError((short) 7);
        }
        return getViewBook().getSheet(sheetIdx);
    }

    /**
     * Throws a bad argument error if the sheet range is out of range.
     */
    public void checkSheetRange(int min, int max) throws F1Exception {
        if (min < 0 || max >= getViewBook().getSheetCount() || min > max) {
            Obj.throwF1BadArgument();
        }
    }

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------
    public final FormatBuffer getFormatBuffer() {
        formatBuffer.clear();
        return formatBuffer;
    }

    String getFormattedEntry(Sheet sheet, int row, int col) throws F1Exception {
        VersionInfo.checkCell(row, col);
        return sheet.getFormattedText(row, col);
    }

    String getCellText(Sheet sheet, int row, int col,
            BasicLocaleInfo li) throws F1Exception {
        VersionInfo.checkCell(row, col);
        SheetImpl sheetImpl = (SheetImpl) sheet;
        return sheetImpl.getLocalizedText(row, col, li);
    }

    /**
     * Sets tabbed text at the active cell and selects the affected range.
     */
    void applyTabbedText(String text, boolean showFormula) throws F1Exception {
        getLock();
        try {
            checkSelectionExists();
            setSelection(setTabbedText(getActiveRow(), getActiveCol(), showFormula, text));
        } finally {
            releaseLock();
        }
    }

    public static final void throwError(short errorCode) throws F1Exception {
        throw new F1Exception(errorCode);
    }

    void checkValidType(short type) throws F1Exception {
        if (type == 5 || type == 12 ||
                type == 13 || type == 4 ||
                type == 11 ||
                type == 14 || type == 3 ||
                type == 6 || type == 15 ||
                type == 16) {
            return;
        }

        throwError((short) 2);
    }

    boolean isKnownType(short type) {
        return (type >= 0 && type <= 9)
                || type == 102
                || type == 101
                || type == 104 || type == 12;
    }

    /**
     * Attaches this model to a model of another book in the same list whose
     * file name matches this model's. Returns true if it attached to another
     * model, and false if there is no match.
     */
    public boolean attachMatchingBook(String loc) throws F1Exception {
        BookImpl thisBook = getBookImpl();

        for (int g = 0; g < thisBook.books.getSize(); g++) {
            BookImpl searchBook = thisBook.books.getBook(g);
            if (searchBook != thisBook) {
                for (int i = 0; i < searchBook.getBookListenerCount(); i++) {
                    BookModel bm = (BookModel) searchBook.getBookListener(i).getBookModel();
                    if (bm != null) {
                        String bmloc = bm.getFileName();
                        if (bmloc != null && bmloc.equals(fileName)) {
                            attach(bm);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Adds a hyperlink to the specified cell range */
    public void addHyperlink(int sheet, int r1, int c1, int r2, int c2, String address, int linkType, String subAddress) throws F1Exception {
        getLock();
        try {
            checkSheet(sheet).addHyperlink(r1, c1, r2, c2, address, linkType, subAddress);
        } finally {
            releaseLock();
        }
    }

    /** Gets an array of hyperlinks for the given sheet. */
    public Hyperlink[] getHyperlinks(int sheetIdx) throws F1Exception {
        Hyperlink[] links = null;
        getLock();
        try {
            links = checkSheet(sheetIdx).getHyperlinks();
        } finally {
            releaseLock();
        }
        return links;
    }

    /** Removes a hyperlink. */
    public void removeHyperlink(Hyperlink link) throws F1Exception {
        getLock();
        try {
            ((SheetHyperlink) link).getOwner().remove(link);
        } finally {
            releaseLock();
        }
    }

    /**
     * Set the hyperlink base.
     */
    public void setHyperlinkBase(String base) {
        getLock();
        try {
            getBook().setHyperlinkBase(base);
        } finally {
            releaseLock();
        }
    }

    /**
     * Get the hyperlink base.
     */
    public String getHyperlinkBase() {
        getLock();
        try {
            return getBook().getHyperlinkBase();
        } finally {
            releaseLock();
        }
    }

    private static void copyViewInfo(SheetViewInfo dest, SheetViewInfo src) {
        dest.state = src.state;
        dest.options = src.options;
        dest.layout.copyFrom(src.layout);
    }

    /**
     * Sets the current report mode. Does nothing if the mode is unchanged
     * or if ending the current edit fails. The view state of the previous
     * mode is saved and restored when switching back.
     *
     * @param newMode
     *            the report mode to set
     */
    public void setReportMode(short newMode) {
        getLock();
        try {
            if (getReportMode() != newMode) {
                if (getController().endEdit(true, false)) {
                    SheetViewInfo curSVI = view.getSheetViewInfo();
                    SheetViewInfo newSVI = new SheetViewInfo(curSVI.owner);
                    copyViewInfo(newSVI, curSVI);

                    int curRow = getTopRow();
                    int curCol = getLeftCol();

                    getBook().setReportMode(newMode);

                    if (sheetViewInfo != null) {
                        // restore the view state saved for this mode
                        copyViewInfo(curSVI, sheetViewInfo);
                        curSVI.update();

                        setTopRow(cachedRow);
                        setLeftCol(cachedCol);
                    }

                    sheetViewInfo = newSVI;
                    cachedRow = curRow;
                    cachedCol = curCol;

                    // notify all listeners of the change
                    view.notifySelectionChanged();
                }
            }
        } catch (Exception e) {
            // ignored
        } finally {
            releaseLock();
        }
    }

    /**
     * Gets the current report mode.
     *
     * @return the report mode
     *
     * @see #setReportMode(short)
     */
    public short getReportMode() {
        short mode;
        getLock();
        try {
            mode = getBook().getReportMode();
        } finally {
            releaseLock();
        }
        return (mode);
    }


    /** Is the book in report mode design */
    public boolean isReportModeDesign() {
        getLock();
        try {
            return getBook().isReportModeDesign();
        } finally {
            releaseLock();
        }
    }

    private void writeReportParameters(OutputStream fileStream) throws F1Exception {
        int i, count;

        AcReportParameters params = new AcReportParameters();

        params.setParameter("AC_JDRV_LCID_UI", getBook().getGroup().getUILocale(), false, true);

        Book book = getBook();
        count = getDefinedNameCount();
        BookImpl bookImpl = (BookImpl) book;
        for (i = 0; i < count; i++) {
            DefinedName dn = bookImpl.getDefinedNameAt(i);
            if (dn.isParameter() && !dn.isSystemParameter()) {
                String s1 = dn.getName();
                short type = dn.getParameterType();
                CachedRange range = dn.getCachedRange();

                // no value: write an empty parameter of the given type
                if (range == null) {
                    switch (type) {
                        case 1:
                            params.setParameter(s1, (String) null, false, false);
                            break;

                        case 2:
                            params.setParameter(s1, null, 6, false, false);
                            break;

                        case 3:
                            params.setParameter(s1, null, 1, false, false);
                            break;

                        case 4:
                            params.setParameter(s1, (Date) null, false, false, true);
                            break;

                        case 5:
                            params.setParameter(s1, null, 3, false, false);
                            break;

                        default:
                            break;
                    }
                } else {
                    EvalResult result = bookImpl.getCalcEngine().evaluate(range, (SheetImpl) book.getSheet(0), 0, 0, false);
                    switch (type) {
                        case 1: {
                            TextBuffer tb = new TextBuffer();
                            result.appendTo(tb);
                            params.setParameter(s1, tb.toString(), false, false);
                            break;
                        }
                        case 2:
                            params.setParameter(s1, (int) result.getNumber(), false, false);
                            break;
                        case 3:
                            params.setParameter(s1, result.getNumber(), false, false, false);
                            break;
                        case 4:
                            params.setParameter(s1, new Date(DateTime.numberToEpochMillis(result.getNumber())), false, false, true);
                            break;
                        case 5:
                            params.setParameter(s1, result.getNumber(), false, false, true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        try {
            params.write(fileStream);
        } catch (Exception e) {
            throw new F1Exception((short) 1, e.getMessage());
        }
    }
    
    private void addDocumentPaths(StringList paths, DataRange[] ranges)
    {
        if (ranges != null)
        {
            for (int i=0; i<ranges.length; i++)
            {
                String path = ranges[i].getXSLTDocument().getDocumentPath();
                
                if (path != null)
                    paths.add(path);
            }
        }
    }
    
    
    /**
     * Writes the current book in archived format to a blob.
     */
    public byte[] writeArchiveToBlob() throws Exception
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeArchive(outputStream, 7, ((BookImpl) getBook()).getTitleText());
        outputStream.close();
        return outputStream.toByteArray();
    }
    
    private static boolean isUnderDirectory(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator))
            dirPath = dirPath + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }
    
    private boolean isAnyQueryRunning()
    {
        DataSourceCollection dsColl = getViewBook().getDataSourceCollection();
        if (dsColl != null)
        {
            Source[] srcArr = dsColl.get();
            if (srcArr != null)
            {
                for (int i=0; i<srcArr.length; i++)
                {
                    DataQueryCollection dqColl = srcArr[i].getDataQueryCollection();
                    if (dqColl != null)
                    {
                        DataQuery[] dqArr = dqColl.get();
                        if (dqArr != null)
                        {
                            for (int j=0; j<dqArr.length; j++)
                            {
                                if (dqArr[j].getType() == 0 && dqArr[j].isRunning())
                                    return true;
                           }
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Writes the current book in archived format to an output
     * stream.  The VTS is the first entry in the archive, followed by the
     * parameter file and any relative XSLT documents used by data ranges.
     * The entry names are the given name minus its extension.  If a
     * name has no extension, nothing is trimmed.
     * <p>
     * The book is written in report view mode; the previous mode is
     * restored afterwards.
     *
     * @throws Exception if the method could not write the file out
     *         successfully
     */
    public void writeArchive(OutputStream outputStream, int parmType, String compressionName) throws Exception {
        // make archive stream from output stream
        ArchiveWriter js = new ArchiveWriter(outputStream);

        // keep the modified count so the saved workbook is not marked modified
        long modCount = getBook().getModifiedCount();

        // save off the current report mode
        short prevRepMode = getReportMode();

        // switch to view mode
        if (prevRepMode != 1) {
            setReportMode((short) 1);
        }

        boolean allowDataRangeCopy2 = ((BookImpl) getBook()).isAllowDataRangeCopy2();
        ((BookImpl) getBook()).setAllowDataRangeCopy(false);

        // write the book to a buffer first
        ByteArrayOutputStream dataStream = null;

        try {
            dataStream = new ByteArrayOutputStream();

            write(dataStream, new WriteParams());

            dataStream.close();
        } finally {
            // restore this flag
            ((BookImpl) getBook()).setAllowDataRangeCopy(allowDataRangeCopy2);

            // restore the previous report mode
            if (prevRepMode != 1) {
                setReportMode(prevRepMode);

                // refresh all data sources
                DataSourceCollection dsColl = getViewBook().getDataSourceCollection();
                if (dsColl != null) {
                    dsColl.setCaching(isAnyQueryRunning());
                    
                    try {
                        dsColl.refresh();
                    } catch (F1Exception f1Ex) {
                        switch (f1Ex.getError()) {
                            case 76:
                            case 77:
                                f1Ex = null;
                        } // end switch (f1Ex.getError())
                        if (f1Ex != null) {
                            throw f1Ex;
                        } // end if (f1Ex != null)
                    } finally {
                        dsColl.setCaching(false);

                        // keep the modified count so the saved workbook
                        // is not marked modified
                        getBook().setModifiedCount(modCount);
                    }
                }
            }
        }

        // Make the entry name from the given name, trimmed at the last "." (if any).
        int idx;
        String vtsName = compressionName;

        idx = vtsName.lastIndexOf('.');

        if (idx > 0) {
            vtsName = vtsName.substring(0, idx);
        }

        ByteArrayInputStream dataInputStream = new ByteArrayInputStream(dataStream.toByteArray());

        js.addEntry(vtsName + ".vts", dataInputStream);

        dataInputStream.close();

        // Write out the parameter file next.
        dataStream = new ByteArrayOutputStream();

        writeParametersFile(dataStream, (short) parmType);
        dataStream.close();
        dataInputStream = new ByteArrayInputStream(dataStream.toByteArray());

        js.addEntry(vtsName + ".rop", dataInputStream);

        dataInputStream.close();

        // Collect the XSLT documents used by the data ranges and add the
        // relative ones to the archive.
        StringList includeDocs = new StringList();
        includeDocs.setAllowDuplicates(false);
        DataRange[] ranges;
        Source[] sourceArr = getDataSourceCollection().get();
        if (sourceArr != null){
            for (int i=0; i<sourceArr.length; i++){
                ranges = sourceArr[i].getDataRanges();
                addDocumentPaths(includeDocs, ranges);
                // add the documents of any queries
                DataQuery[] queryArr = sourceArr[i].getDataQueryCollection().get();
                if (queryArr != null)
                {
                    for (int j=0; j<queryArr.length; j++)
                    {
                        ranges = (queryArr[j].getDataRanges());
                        addDocumentPaths(includeDocs, ranges);
                    }
                }
            }
        }
        int jdocs = includeDocs.size();
        if (jdocs > 0){
            String workingPath = ((BookImpl)this.getBook()).getWorkingPath();
            File x;
            for (int j=0; j<jdocs; j++){
                String docname = includeDocs.get(j);
                x = new File(docname);
                if (!x.isAbsolute()){
                    File y = new File(workingPath, docname);
                    if (isUnderDirectory(new File(workingPath, "."), y)){
                        // add the file from its full path under the document name
                        js.addFile(docname, y.getAbsolutePath());
                    }
                }
            }
        }
        

        js.finish();
    }

    // ----------------------------------------------------------------------
    // Files
    // ----------------------------------------------------------------------
    /**
     * Writes the current book in archived format to the named file,
     * replacing any existing file.
     *
     * @throws IOException if an existing file cannot be replaced
     */
    public void saveTo(String name, int type) throws Exception {
        // Delete the old file, if any
        File oldName = new File(name);

        if (oldName.exists()) {
            if (!oldName.canWrite() || !oldName.delete()) {
                Resources r = Resources.getResources(getViewBook().getGroup());
                throw new IOException(r.getFormattedString(4, oldName.toString()));
            }
        }

        FileOutputStream fos = new FileOutputStream(oldName);

        writeArchive(fos, type, oldName.getName());

        fos.close();
    }

    /**
     * Gets the single selected range if exactly one range is selected,
     * otherwise the active cell.
     *
     * @return a CellRange representing the selected area
     */
    public CellRange getSingleSelectedRange() throws F1Exception {
        // is the active cell enough?
        boolean getActive = (getSelectionCount() != 1);

        int row1 = getActive ? getActiveRow() : getSelStartRow();
        int col1 = getActive ? getActiveCol() : getSelStartCol();
        int row2 = getActive ? row1 : getSelEndRow();
        int col2 = getActive ? col1 : getSelEndCol();

        return new CellRange(row1, col1, row2, col2);
    }

}
