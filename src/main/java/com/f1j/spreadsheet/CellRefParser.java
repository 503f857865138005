package com.f1j.spreadsheet;

import com.calnodor.util.NumberParser;

/**
 * Reads an A1 cell reference or range ("B7", "$B$7", "A1:C3") at a parser's position. For each
 * of the (at most two) parts it keeps the row and column and flags[i]: 0 relative, 1 both
 * absolute, 2 row absolute only, 3 column absolute only. parsed is set when a range of two parts
 * was read.
 */
public class CellRefParser {
    public int[] rows = new int[2];
    public int[] cols = new int[2];
    public int[] flags = new int[2];
    public boolean parsed;

    /** Reads one reference, or with allowRange a range; false, position unchanged, when there is none. */
    public boolean parseRange(NumberParser parser, boolean allowRange) {
        int start = parser.pos;
        parsed = false;
        if (!parsePart(parser, 0)) {
            parser.pos = start;
            return false;
        }
        if (allowRange && !parser.atEnd() && parser.peek() == ':') {
            int colon = parser.pos;
            parser.advance();
            // Both parts must be whole rows, whole columns or plain cells alike. Otherwise the
            // colon is left unread and only the first part counts.
            if (parsePart(parser, 1) && (cols[0] < 0) == (cols[1] < 0) && (rows[0] < 0) == (rows[1] < 0)) {
                parsed = true;
            } else {
                parser.pos = colon;
            }
        }
        if (cols[0] < 0 || rows[0] < 0) { // rows alone ("$1:$3") span the whole width, columns alone ("$A:$C") the whole height, as a range only
            if (!parsed) {
                parser.pos = start;
                return false;
            }
            if (cols[0] < 0) {
                cols[1] = 32767;
                cols[0] = 0;
            } else {
                rows[1] = 1073741823;
                rows[0] = 0;
            }
        }
        // A single reference is stored as a one-cell range, so callers can always read both parts.
        if (!parsed) {
            rows[1] = rows[0];
            cols[1] = cols[0];
            flags[1] = flags[0];
        }
        return true;
    }

    /** As parseRange, putting the cells read into range. */
    public boolean parseInto(NumberParser parser, CellRange range, boolean allowRange) {
        if (!parseRange(parser, allowRange)) {
            return false;
        }
        // The corners are ordered, so C3:A1 gives the same range as A1:C3.
        range.set(Math.min(rows[0], rows[1]), Math.min(cols[0], cols[1]), Math.max(rows[0], rows[1]),
                Math.max(cols[0], cols[1]));
        return true;
    }

    private boolean parsePart(NumberParser parser, int i) {
        boolean colAbs = accept(parser, '$');
        int col = 0;
        int letters = 0;
        while (!parser.atEnd() && letters < 4) { // up to AVLH, column 32767
            char c = Character.toUpperCase((char) parser.peek());
            if (c < 'A' || c > 'Z') {
                break;
            }
            col = col * 26 + (c - 'A' + 1);
            letters++;
            parser.advance();
        }
        boolean rowAbs = letters == 0 ? colAbs : accept(parser, '$'); // a row alone: its $ was read above
        // A row alone counts its column as absolute.
        colAbs |= letters == 0;
        int row = 0;
        int digits = 0;
        // Stops before row can grow past MAX_ROW by more than one digit, so it cannot overflow. A
        // longer number leaves a digit unread, and the check below fails on it.
        while (!parser.atEnd() && row <= SheetImpl.MAX_ROW / 10 && parser.peek() >= '0' && parser.peek() <= '9') {
            row = row * 10 + (parser.peek() - '0');
            digits++;
            parser.advance();
        }
        boolean colAlone = letters > 0 && digits == 0 && !rowAbs; // a column alone: its row is read as -1
        rowAbs |= colAlone;
        // Fails on a zero or missing row (except for a column alone), on a column or row past the
        // limits, or when a name character follows, so A1B or A1.x is not read as a reference.
        if (!colAlone && (digits == 0 || row == 0) || col > SheetImpl.MAX_COL + 1 || row > SheetImpl.MAX_ROW + 1 || !parser.atEnd() && (Character.isLetterOrDigit((char) parser.peek()) || parser.peek() == '_' || parser.peek() == '.' || parser.peek() == '\\')) {
            return false;
        }
        // Stored from 0. A column alone has no digits, so its row is -1; a row alone has no
        // letters, so its column is -1.
        rows[i] = row - 1;
        cols[i] = col - 1;
        // $B7 is column absolute only (3); B$7 is row absolute only (2).
        flags[i] = rowAbs && colAbs ? 1 : rowAbs ? 2 : colAbs ? 3 : 0;
        return true;
    }

    private static boolean accept(NumberParser parser, char c) {
        if (!parser.atEnd() && parser.peek() == c) {
            parser.advance();
            return true;
        }
        return false;
    }

    /** The first row read; rows run along the left edge here. */
    public int getLeft() {
        return Math.min(rows[0], rows[1]);
    }

    /** The first column read. */
    public int getTop() {
        return Math.min(cols[0], cols[1]);
    }

    /** Whether the reference covers more than one cell. */
    public boolean isMultiCell() {
        // A range read as A1:A1 still counts as one cell.
        return parsed && (rows[0] != rows[1] || cols[0] != cols[1]);
    }
}
