package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.TextBuffer;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The product version, the checks of row, column and option arguments against this version's
 * limits (an invalid one raises F1Exception 3), the A1 forms of cell and range references, and
 * the resolving of file names against a book's working path.
 */
public final class VersionInfo {
    public static final int MAX_ROW = Constants.kMaxRow;
    public static final int MAX_COL = Constants.kMaxCol;
    public static final int MAX_OUTLINE_LEVEL = 7;
    static final int VERSION = 0x0700;
    /** Raised for an argument out of range. */
    static final short BAD_ARGUMENT = 3;

    private VersionInfo() {
    }

    // ------------------------------------------------------------------ version

    public static int version() {
        return VERSION;
    }

    public static String getVersion() {
        // High byte is the major number, low byte the minor: 0x0700 gives "7.0".
        return (VERSION >> 8) + "." + (VERSION & 0xff);
    }

    public static String versionString(String applicationName) {
        // A null name gives the bare version, such as "7.0".
        return (applicationName == null ? "" : applicationName + " ") + getVersion();
    }

    /** Text meant for the console, with line breaks for the escapes \n. */
    public static String toDisplayText(String text) {
        // Only the two-character sequence of backslash and n is replaced; null gives an empty
        // string.
        return text == null ? "" : text.replace("\\n", "\n");
    }

    // ------------------------------------------------------------------ checks

    private static void fail() throws F1Exception {
        // Every check raises the same code 3, so the caller cannot tell which argument failed.
        throw new F1Exception(BAD_ARGUMENT);
    }

    public static void checkRow(int row) throws F1Exception {
        // Both bounds are inclusive: MAX_ROW itself is a valid row.
        if (row < 0 || row > MAX_ROW) {
            fail();
        }
    }

    public static void checkCol(int col) throws F1Exception {
        if (col < 0 || col > MAX_COL) {
            fail();
        }
    }

    public static void validateRow(int row) throws F1Exception {
        checkRow(row);
    }

    public static void validateCol(int col) throws F1Exception {
        checkCol(col);
    }

    public static void checkCell(int row, int col) throws F1Exception {
        checkRow(row);
        checkCol(col);
    }

    public static void checkRows(int row1, int row2) throws F1Exception {
        checkRow(row1);
        checkRow(row2);
        // Each end is checked alone first; equal ends are allowed and mean one row.
        if (row1 > row2) {
            fail();
        }
    }

    public static void checkColRange(int col1, int col2) throws F1Exception {
        checkCol(col1);
        checkCol(col2);
        if (col1 > col2) {
            fail();
        }
    }

    public static void checkRange(int row1, int col1, int row2, int col2) throws F1Exception {
        checkRows(row1, row2);
        checkColRange(col1, col2);
    }

    public static void validateRange(int row1, int col1, int row2, int col2) throws F1Exception {
        checkRange(row1, col1, row2, col2);
    }

    /** Shift types 1 (cells right or down by rows), 2 (by columns), 3 and 4 (whole rows, columns). */
    public static void checkShiftType(short type) throws F1Exception {
        // Insert types go through this same check, so they share the range 1 to 4.
        if (type < 1 || type > 4) {
            fail();
        }
    }

    public static void checkInsertType(short type) throws F1Exception {
        checkShiftType(type);
    }

    public static void checkOutlineLevel(int level, boolean collapsed) throws F1Exception {
        // Levels 0 to 7 inclusive pass; collapsed is not checked.
        if (level < 0 || level > MAX_OUTLINE_LEVEL) {
            fail();
        }
    }

    /** Show options 0 off, 1 on, 2 automatic. */
    public static void checkShowOption(short mode) throws F1Exception {
        if (mode < 0 || mode > 2) {
            fail();
        }
    }

    // ------------------------------------------------------------------ references

    /** Appends the column's letters: 0 is A, 26 AA. */
    public static void formatColumnName(int col, TextBuffer buf) {
        buf.appendString(CellAddress.columnName(col));
    }

    public static void formatColumnName(int col, FormatBuffer buf) {
        buf.appendString(CellAddress.columnName(col));
    }

    /** Appends the one-based number of a zero-based row. */
    public static void formatRowName(int row, FormatBuffer buf) {
        // Row 0 appends "1".
        buf.appendString(Integer.toString(row + 1));
    }

    /** Appends the A1 form of row, col, with $ before the absolute parts. */
    public static void appendCellRef(int row, int col, boolean absRow, boolean absCol, TextBuffer buf) {
        // Column comes before row in this call, unlike this method's own parameters.
        CellAddress.format(col, row, absCol, absRow, buf);
    }

    public static void formatCell(int row, int col, boolean absRow, boolean absCol, TextBuffer buf) {
        appendCellRef(row, col, absRow, absCol, buf);
    }

    public static void formatCellRef(int row, int col, boolean absRow, boolean absCol, TextBuffer buf) {
        appendCellRef(row, col, absRow, absCol, buf);
    }

    public static void formatRc(int row, int col, boolean absRow, boolean absCol, TextBuffer buf) {
        appendCellRef(row, col, absRow, absCol, buf);
    }

    public static void formatRef(int row, int col, boolean absRow, boolean absCol, TextBuffer buf) {
        appendCellRef(row, col, absRow, absCol, buf);
    }

    public static void appendCellReference(int row, int col, boolean absRow, boolean absCol, TextBuffer buf) {
        appendCellRef(row, col, absRow, absCol, buf);
    }

    public static void appendReference(int row, int col, boolean absRow, boolean absCol, TextBuffer buf) {
        appendCellRef(row, col, absRow, absCol, buf);
    }

    public static void appendAddress(int row, int col, boolean absRow, boolean absCol, TextBuffer buf) {
        appendCellRef(row, col, absRow, absCol, buf);
    }

    /**
     * Appends the A1 form of a range: one cell when both corners are the same and single is
     * set, else first:last, each corner with $ before its absolute parts.
     */
    public static void formatRange(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1,
                                   boolean absRow2, boolean absCol2, boolean single, TextBuffer buf) {
        // whole rows read "1:3" or "$1:$3" and whole columns "A:C" or "$A:$C", as they are typed
        boolean rows = col1 == 0 && col2 == 32767;
        // If a range meets both tests, the row form wins: the whole sheet gives "1:1073741824".
        if (rows || row1 == 0 && row2 == 0x3fffffff) {
            buf.appendString(((rows ? absRow1 : absCol1) ? "$" : "") + (rows ? Integer.toString(row1 + 1) : CellAddress.columnName(col1)));
            buf.appendString(((rows ? absRow2 : absCol2) ? ":$" : ":") + (rows ? Integer.toString(row2 + 1) : CellAddress.columnName(col2)));
            return;
        }
        appendCellRef(row1, col1, absRow1, absCol1, buf);
        // With single false, one cell still prints both corners, as "A1:A1".
        if (!(single && row1 == row2 && col1 == col2)) {
            buf.appendString(":");
            appendCellRef(row2, col2, absRow2, absCol2, buf);
        }
    }

    public static void formatRef(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1,
                                 boolean absRow2, boolean absCol2, boolean single, TextBuffer buf) {
        formatRange(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, single, buf);
    }

    public static void formatArea(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1,
                                  boolean absRow2, boolean absCol2, boolean single, TextBuffer buf) {
        formatRange(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, single, buf);
    }

    /** As formatRange, with the sheet's name and ! before the range. */
    public static void formatRange(SheetImpl sheet, int row1, int col1, int row2, int col2, boolean absRow1,
                                   boolean absCol1, boolean absRow2, boolean absCol2, boolean single, TextBuffer buf) {
        // A null sheet or name leaves no prefix; the name is appended as it is, without added
        // quotes.
        if (sheet != null && sheet.getName() != null) {
            buf.appendString(sheet.getName());
            buf.appendString("!");
        }
        formatRange(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, single, buf);
    }

    // ------------------------------------------------------------------ locations

    /** The URL of location: as it is when it is one, else a file relative to the book's working path. */
    public static URL resolveUrl(BookImpl book, String location) throws MalformedURLException {
        try {
            // A string that already parses as a URL is returned unchanged, and the working path is
            // ignored.
            return new URL(location);
        } catch (MalformedURLException e) {
            File file = new File(location);
            // The working path is used only for a relative name; otherwise File.toURI resolves it
            // against the process's current directory.
            if (!file.isAbsolute() && book != null && book.getWorkingPath() != null) {
                file = new File(book.getWorkingPath(), location);
            }
            // A MalformedURLException here reaches the caller, since this is outside the try.
            return file.toURI().toURL();
        }
    }

    public static URL resolveLocation(BookImpl book, String location) throws MalformedURLException {
        return resolveUrl(book, location);
    }

    public static URL locate(BookImpl book, String location) throws MalformedURLException {
        return resolveUrl(book, location);
    }

    public static InputStream openStream(URL url) throws java.io.IOException {
        // The caller owns the stream and has to close it.
        return url.openStream();
    }
}
