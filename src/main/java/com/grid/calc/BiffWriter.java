package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

/**
 * Reads and writes the binary (BIFF) form of formula tokens in data, at pos, little-endian.
 * Array constants go to a separate arrayWriter, written after the formula. Relative parts of
 * references are held as offsets from row and col, the cell of the formula; they are written as
 * offsets only in the relative token forms (flag bit 2 clear: eRefN, eAreaN), else as absolute
 * rows and columns with the relative flags (row 0x8000, column 0x4000 of the column word).
 */
public class BiffWriter extends Base {
    public byte[] data;
    public int pos;
    public BookImpl book;
    /** The cell of the formula. */
    public int row;
    public int col;
    /** Option bits; bit 2 writes references in their absolute form. */
    public int flags;
    public int options;
    /** Writes the function token's variable form even for fixed-argument functions. */
    public boolean wide;
    public boolean flagged;
    /** The larger (BIFF8) sheet limits. */
    public boolean extended = true;
    /** External references are written as an index into the reference table. */
    public boolean compact;
    /**
     * The newer (BIFF8) layout, as SheetLinkWriter sets it: references with two-byte columns
     * holding the relative flags; else the older one (flags in the row word, one-byte columns).
     */
    public boolean biff5;
    public boolean legacy;
    public boolean dirty;
    public BiffWriter arrayWriter;
    public Object chained;
    public int minRow;
    public int maxRow = kRowNrMask;
    public int minCol;
    public int maxCol = kColNrMask;
    /**
     * The reference decoded by operandSize, in the order the formula writer takes it: first row
     * (row1), first column (row2), last row (col1), last column (col2), and the relative flags of
     * each in the same order (sheet1, sheet2, areaFlag1, areaFlag2).
     */
    public int row1;
    public int row2;
    public int col1;
    public int col2;
    public boolean sheet1;
    public boolean sheet2;
    public boolean areaFlag1;
    public boolean areaFlag2;
    /** Jumps waiting for the position of their target token: data offset, base, target. */
    private int[] jumpAt = new int[8];
    private int[] jumpBase = new int[8];
    private ParsedToken[] jumpTo = new ParsedToken[8];
    private int jumps;

    public BiffWriter() {
        this(new byte[256]);
    }

    public BiffWriter(byte[] data) {
        this.data = data;
    }

    // ---------------------------------------------------------------- writing

    /** Makes room for count more bytes. */
    public void reserve(int count) {
        if (pos + count > data.length) {
            // The buffer grows at least to double its size, and only the bytes before pos are
            // carried over.
            byte[] grown = new byte[Math.max(data.length * 2, pos + count)];
            System.arraycopy(data, 0, grown, 0, pos);
            data = grown;
        }
    }

    public void writeByte(int value) {
        reserve(1);
        data[pos++] = (byte) value;
    }

    public void writeShort(int value) {
        reserve(2);
        data[pos++] = (byte) value;
        data[pos++] = (byte) (value >> 8);
    }

    public void writeInt(int value) {
        writeShort(value);
        writeShort(value >> 16);
    }

    public void writeDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        writeInt((int) bits);
        writeInt((int) (bits >>> 32));
    }

    /** Appends the first count bytes of bytes. */
    public void writeBytes(byte[] bytes, int count) {
        reserve(count);
        System.arraycopy(bytes, 0, data, pos, count);
        pos += count;
    }

    public void writeZeros(int count) {
        reserve(count);
        for (int i = 0; i < count; i++) {
            data[pos++] = 0;
        }
    }

    /** A token code: one byte, or eExtend and the code's two bytes for the extended tokens. */
    public void writeToken(int code) {
        // Codes up to 127 fit one byte; readToken reads both forms.
        if (code > 127) {
            writeByte(eExtend);
            writeShort(code);
        } else {
            writeByte(code);
        }
    }

    public void writeOpcode(int code) {
        writeToken(code);
    }

    public void writeType(short code) {
        writeToken(code);
    }

    public void writeFunctionToken(int code) {
        writeToken(code);
    }

    public void writeCount(int count) {
        writeByte(count);
    }

    public void writeCode(int code) {
        writeShort(code);
    }

    public void writeIndex(int index) {
        writeShort(index);
    }

    public void writeFunctionCode(short code) {
        writeShort(code);
    }

    /** Text: its length, a flag byte (1 for 16-bit characters) and the characters. */
    public void writeChars(char[] chars, boolean longLength) {
        boolean wideChars = false;
        // One character above 255 makes the whole text 16-bit. The length counts characters, not
        // bytes.
        for (int i = 0; i < chars.length && !wideChars; i++) {
            wideChars = chars[i] > 255;
        }
        if (longLength) {
            writeShort(chars.length);
        } else {
            writeByte(chars.length);
        }
        writeByte(wideChars ? 1 : 0);
        for (int i = 0; i < chars.length; i++) {
            if (wideChars) {
                writeShort(chars[i]);
            } else {
                writeByte(chars[i]);
            }
        }
    }

    public void writeString(char[] chars, boolean longLength) {
        writeChars(chars, longLength);
    }

    /** A relative part written as a position: the offset from the formula cell added back. */
    private int absolute(int value, boolean relative, int base, int mask) {
        // + binds before &, so the sum is masked: an offset of -1 at formula row 5 gives row 4.
        // Otherwise the value is only masked, so a relative -1 becomes the mask itself.
        return relative && (flags & 2) != 0 ? value + base & mask : value & mask;
    }

    private static int colWord(int col, boolean rowRelative, boolean colRelative) {
        return col & 0x3fff | (rowRelative ? 0x8000 : 0) | (colRelative ? 0x4000 : 0);
    }

    /**
     * A cell reference; tokenAt is the (negative) offset back to the token code, which a
     * position beyond the format's limits turns into errorToken, the operand written as zeros.
     * Without biff5 the older layout: the flags in the row word and a one-byte column.
     */
    public void writeCellRef(int row, short col, boolean rowRelative, boolean colRelative, int tokenAt, short errorToken) {
        int r = absolute(row, rowRelative, this.row, kRowNrMask);
        int c = absolute(col, colRelative, this.col, kColNrMask);
        // Only absolute parts are checked against the limits; relative ones are written whatever
        // they hold.
        if (!rowRelative && r > maxRow || !colRelative && c > maxCol) {
            // The token code is rewritten in place, and the operand keeps the size of a valid
            // reference (4 or 3 bytes).
            data[pos + tokenAt] = (byte) errorToken;
            writeZeros(biff5 ? 4 : 3);
            return;
        }
        if (!biff5) {
            // Older layout: the 14-bit row with both relative flags, then the column's low byte.
            writeShort(colWord(r, rowRelative, colRelative));
            writeByte(c);
            return;
        }
        writeShort(r);
        writeShort(colWord(c, rowRelative, colRelative));
    }

    public void writeArea(int row1, short col1, int row2, short col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, int sheet, short errorToken) {
        int r1 = absolute(row1, row1Relative, row, kRowNrMask);
        int r2 = absolute(row2, row2Relative, row, kRowNrMask);
        int c1 = absolute(col1, col1Relative, col, kColNrMask);
        int c2 = absolute(col2, col2Relative, col, kColNrMask);
        if (!biff5) {
            writeShort(colWord(r1, row1Relative, col1Relative));
            writeShort(colWord(r2, row2Relative, col2Relative));
            writeByte(c1);
            writeByte(c2);
            return;
        }
        writeShort(r1);
        writeShort(r2);
        writeShort(colWord(c1, row1Relative, col1Relative));
        writeShort(colWord(c2, row2Relative, col2Relative));
    }

    public void writeRef(int row1, short col1, int row2, short col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, int sheet, short errorToken) {
        writeArea(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, sheet, errorToken);
    }

    /**
     * An array constant: columns - 1, rows - 1 (without extended the plain counts, 0 columns
     * meaning 256), then each value with its type byte.
     */
    public void writeArray(CellGrid array) {
        int rows = array.getRows();
        int cols = array.getCols();
        // Each value below takes a type byte and 8 bytes, except text, which takes its own length.
        writeByte(extended ? cols - 1 : cols);
        writeShort(extended ? rows - 1 : rows);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Cell cell = array.getCell(r, c);
                if (cell.isNumber()) {
                    writeByte(1);
                    writeDouble(cell.value);
                } else if (cell.isText()) {
                    writeByte(2);
                    writeChars(cell.text.toString().toCharArray(), true);
                } else if (cell.isLogical() || cell.isError()) {
                    writeByte(cell.isLogical() ? 4 : 16);
                    // A logical value writes its value as a byte and an error its BIFF code; both
                    // are padded to 8 bytes.
                    writeByte(cell.isError() ? Cell.toBiffError((short) cell.value) : (int) cell.value);
                    writeZeros(7);
                } else {
                    writeByte(0);
                    writeZeros(8);
                }
            }
        }
    }

    /**
     * A 2-byte jump to target, counted from the end of the jump field plus skip; patched when the
     * target's position is known (writeToken(ParsedToken)).
     */
    public void writeToken(ParsedToken target, int skip) {
        // The three arrays grow together and always keep the same length.
        if (jumps == jumpTo.length) {
            int[] at = new int[jumps * 2];
            int[] base = new int[jumps * 2];
            ParsedToken[] to = new ParsedToken[jumps * 2];
            System.arraycopy(jumpAt, 0, at, 0, jumps);
            System.arraycopy(jumpBase, 0, base, 0, jumps);
            System.arraycopy(jumpTo, 0, to, 0, jumps);
            jumpAt = at;
            jumpBase = base;
            jumpTo = to;
        }
        jumpAt[jumps] = pos;
        jumpBase[jumps] = pos + 2 + skip;
        jumpTo[jumps++] = target;
        // This is a placeholder; a jump whose target never reaches writeToken(ParsedToken) stays
        // 0.
        writeShort(0);
    }

    public void writeChild(ParsedToken target, int skip) {
        writeToken(target, skip);
    }

    /** The next token starts here: jumps to it get their distance. */
    public void writeToken(ParsedToken token) {
        // This runs downward so the entry swapped in from the end on removal has already been
        // checked. Every jump to token is patched, so this must be called before the token's own
        // bytes are written.
        for (int i = jumps; i-- > 0;) {
            if (jumpTo[i] == token) {
                // Example: a jump field at 10 with skip 3 counts from 15, and a target starting at
                // 40 gets 25.
                int distance = pos - jumpBase[i];
                data[jumpAt[i]] = (byte) distance;
                data[jumpAt[i] + 1] = (byte) (distance >> 8);
                jumpTo[i] = jumpTo[--jumps];
                jumpAt[i] = jumpAt[jumps];
                jumpBase[i] = jumpBase[jumps];
            }
        }
    }

    /** An operator token. */
    public void writeOp(int code) {
        writeToken(code);
    }

    // ---------------------------------------------------------------- reading

    public int peek(int offset) {
        return data[pos + offset] & 0xff;
    }

    public void advance(int count) {
        pos += count;
    }

    public int readByte() {
        return data[pos++] & 0xff;
    }

    public short readShort() {
        // The result is signed; for an unsigned value, mask with 0xffff or use readWord.
        short value = (short) (data[pos] & 0xff | data[pos + 1] << 8);
        pos += 2;
        return value;
    }

    /** The unsigned 16-bit value offset bytes ahead, without moving. */
    public int readWord(int offset) {
        return data[pos + offset] & 0xff | (data[pos + offset + 1] & 0xff) << 8;
    }

    public int readShortAt(int offset) {
        return readWord(offset);
    }

    public int readInt() {
        int low = readShort() & 0xffff;
        // The low half is masked so its sign does not spill into the high half.
        return low | readShort() << 16;
    }

    public double readDouble() {
        // This is masked for the same reason as in readInt.
        long low = readInt() & 0xffffffffL;
        return Double.longBitsToDouble(low | (long) readInt() << 32);
    }

    /** Text written by writeChars, appended to text. */
    public void readString(TextBuffer text, boolean longLength) {
        // The long length is read unsigned, up to 65535.
        int length = longLength ? readShort() & 0xffff : readByte();
        boolean wideChars = readByte() != 0;
        for (int i = 0; i < length; i++) {
            text.appendChar((char) (wideChars ? readShort() : readByte()));
        }
    }

    /** A token code, reading the extended form too. */
    public short readToken() {
        int code = readByte();
        return code == eExtend ? readShort() : (short) code;
    }

    /** Fails the reading or writing of the formula with the given error. */
    public void fail(int code) {
        // This always throws, so nothing after a call runs.
        throw new IllegalStateException("formula record error " + code);
    }

    /** The size of a token's operand, for tokens that are skipped. */
    public int tokenSize(short base) {
        // Codes outside the table, or with no positive size in it, count as 0 bytes.
        return base >= 0 && base < m_bSizes.length && m_bSizes[base] > 0 ? m_bSizes[base] : 0;
    }

    /**
     * Decodes the reference offset bytes ahead into row1 ... areaFlag2 (see there) and returns its
     * size. In the relative forms the positions are offsets from the formula cell.
     */
    public int operandSize(int offset, boolean area, boolean relative) {
        int at = pos + offset;
        int size;
        int firstRow;
        int lastRow;
        int firstCol;
        int lastCol;
        if (!biff5) {
            firstRow = word(at);
            lastRow = area ? word(at + 2) : firstRow;
            // The older layout keeps the relative flags in the row word. They are carried onto the
            // column so the flag reads below work for both layouts, and only then are the rows cut
            // to 14 bits.
            firstCol = data[at + (area ? 4 : 2)] & 0xff | firstRow & 0xc000;
            lastCol = area ? data[at + 5] & 0xff | lastRow & 0xc000 : firstCol;
            firstRow &= 0x3fff;
            lastRow &= 0x3fff;
            // Older sizes are two-byte rows and one-byte columns, giving 3 for a cell and 6 for an
            // area. The newer layout uses words throughout, giving 4 and 8.
            size = area ? 6 : 3;
        } else {
            firstRow = word(at);
            lastRow = area ? word(at + 2) : firstRow;
            firstCol = word(at + (area ? 4 : 2));
            lastCol = area ? word(at + 6) : firstCol;
            size = area ? 8 : 4;
        }
        sheet1 = (firstCol & 0x8000) != 0;
        sheet2 = (firstCol & 0x4000) != 0;
        areaFlag1 = (lastCol & 0x8000) != 0;
        areaFlag2 = (lastCol & 0x4000) != 0;
        // Offsets are sign-extended from their field: 16 bits in the newer layout, 14 in the older
        // one. So an older row word 0x3fff gives (short) 0xfffc >> 2 = -1, one row up.
        row1 = relativePart(firstRow, sheet1, relative, row, biff5 ? (short) firstRow : (short) (firstRow << 2) >> 2, kRowNrMask);
        // A column offset is the low byte taken as signed, so 0xff is -1 whatever the width of the
        // column field.
        row2 = relativePart(firstCol & 0x3fff, sheet2, relative, col, (byte) firstCol, kColNrMask);
        col1 = relativePart(lastRow, areaFlag1, relative, row, biff5 ? (short) lastRow : (short) (lastRow << 2) >> 2, kRowNrMask);
        col2 = relativePart(lastCol & 0x3fff, areaFlag2, relative, col, (byte) lastCol, kColNrMask);
        // an area to the format's last row or column (as far as its field goes) runs to the sheet's end
        if (area && !areaFlag1 && col1 >= Math.min(maxRow, biff5 ? 0xffff : 0x3fff)) {
            col1 = kRowNrMask;
        }
        if (area && !areaFlag2 && col2 >= Math.min(maxCol, 0x3fff)) {
            col2 = kColNrMask;
        }
        return size;
    }

    private int word(int at) {
        return data[at] & 0xff | (data[at + 1] & 0xff) << 8;
    }

    /** A relative part becomes an offset: stored as one (signed) or as a position to subtract. */
    private static int relativePart(int value, boolean isRelative, boolean storedAsOffset, int base, int signed, int mask) {
        if (!isRelative) {
            // Absolute parts are returned as read, without the mask.
            return value;
        }
        // - binds before &, so a stored row 7 at formula row 5 gives 2, and a row above the
        // formula cell wraps within the mask.
        return storedAsOffset ? signed & mask : value - base & mask;
    }
}
