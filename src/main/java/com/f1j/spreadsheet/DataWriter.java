package com.f1j.spreadsheet;

import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;
import com.f1j.io.SeekableOutput;
import com.grid.calc.BiffWriter;
import com.grid.calc.Formula;
import com.grid.calc.ParsedToken;
import java.io.OutputStream;

/**
 * Writes workbook records: beginRecord starts a record, the write methods append little-endian
 * values to it, and endRecord sends its id, length and data to the output. Text is encoded
 * first (encodeString, prepareString, setPendingString) into buffer, whose length the caller
 * writes before the text itself. A writer made on a plain OutputStream writes raw bytes.
 */
public class DataWriter extends BinaryStream {
    /** The longest record data. */
    static final int RECORD_CAPACITY = 8224;

    SeekableOutput output;
    OutputStream stream;
    boolean template;
    WriteParams params;
    boolean writeFailed;
    boolean warning;
    /** The running object id of the drawing objects written. */
    public int bofType = 1;
    /** The record being written, its data in record[0..pos). */
    byte[] record = new byte[RECORD_CAPACITY];
    public int capacity = RECORD_CAPACITY;
    /** The encoded text, buffer[0..bufferLength), and whether it needs two bytes a char. */
    byte[] buffer = new byte[256];
    int bufferLength;
    boolean wideText;
    public String pendingText;
    public int maxLength = 255;
    /** The compiled formula of compileFormula, written by writeFormulaBytes. */
    byte[] pendingFormula;
    public int pendingFormulaLength;
    boolean inRecord;

    /**
     * As its callers pass them: nativeFormat for the book's own formats (5, 12, 13), else the
     * Excel ones; newer for Excel 97 (11) or the native 12 and 13; newest for 13; dualStream
     * when type 14 writes both streams.
     */
    public DataWriter(BookImpl bookImpl, SeekableOutput seekableOutput, boolean nativeFormat, boolean newer,
                      boolean newest, boolean dualStream, WriteParams writeParams) {
        super(bookImpl, false, nativeFormat, newer, (short) (newer ? 11 : 5), null, null, (short) 0);
        this.output = seekableOutput;
        this.template = newest;
        this.params = writeParams;
    }

    public DataWriter(OutputStream outputStream) {
        this.stream = outputStream;
    }

    // ------------------------------------------------------------------ records

    public void beginRecord(short id) {
        recordId = id;
        pos = 0;
        inRecord = true;
    }

    public void endRecord() throws Exception {
        if (!inRecord) {
            return;
        }
        inRecord = false;
        byte[] header = { (byte) recordId, (byte) (recordId >> 8), (byte) pos, (byte) (pos >> 8) };
        out(header, 0, 4);
        out(record, 0, pos);
        lastRecordId = recordId;
        pos = 0;
    }

    private void out(byte[] data, int offset, int length) throws Exception {
        if (length <= 0) {
            return;
        }
        try {
            if (output != null) {
                output.write(data, offset, length);
            } else if (stream != null) {
                stream.write(data, offset, length);
            }
        } catch (Exception e) {
            writeFailed = true;
            throw e;
        }
    }

    private void ensure(int count) {
        if (pos + count > record.length) {
            byte[] larger = new byte[Math.max(record.length * 2, pos + count)];
            System.arraycopy(record, 0, larger, 0, pos);
            record = larger;
        }
    }

    /** Appends bytes to the record, or straight to the output outside a record. */
    public void write(byte[] data, int offset, int length) throws Exception {
        if (!inRecord) {
            out(data, offset, length);
            return;
        }
        ensure(length);
        System.arraycopy(data, offset, record, pos, length);
        pos += length;
    }

    public void writeBytes(byte[] data, int offset, int length) throws Exception {
        write(data, offset, length);
    }

    public void writeBytes(byte[] data) throws Exception {
        write(data, 0, data.length);
    }

    public void writeByte(byte b) throws Exception {
        tmpBuffer[0] = b;
        write(tmpBuffer, 0, 1);
    }

    public void writeShort(short s) throws Exception {
        tmpBuffer[0] = (byte) s;
        tmpBuffer[1] = (byte) (s >> 8);
        write(tmpBuffer, 0, 2);
    }

    public void writeColIndex(short col) throws Exception {
        if (isBiff8Flag) {
            writeShort(col);
        } else {
            writeByte((byte) col);
        }
    }

    public void writeInt(int value) throws Exception {
        for (int i = 0; i < 4; i++) {
            tmpBuffer[i] = (byte) (value >> (8 * i));
        }
        write(tmpBuffer, 0, 4);
    }

    public void writeDouble(double value) throws Exception {
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++) {
            tmpBuffer[i] = (byte) (bits >> (8 * i));
        }
        write(tmpBuffer, 0, 8);
    }

    public void writeZeros(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            writeByte((byte) 0);
        }
    }

    /** Pads the record with zeros to the given length. */
    public void writePadding(int length) throws Exception {
        writeZeros(length - pos);
    }

    // ------------------------------------------------------------------ text

    /**
     * Encodes str into buffer, one byte a char when every char fits in one, else two; returns
     * the number of chars, at most maxLength.
     */
    public int encodeString(String str) {
        return encodeStringLimited(str, maxLength);
    }

    public int encodeStringLimited(String str, int limit) {
        if (str == null) {
            str = "";
        }
        int n = Math.min(str.length(), limit);
        wideText = false;
        for (int i = 0; i < n; i++) {
            if (str.charAt(i) > 0xff) {
                wideText = true;
            }
        }
        int bytes = wideText ? n * 2 : n;
        if (buffer.length < bytes) {
            buffer = new byte[bytes];
        }
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            if (wideText) {
                buffer[2 * i] = (byte) c;
                buffer[2 * i + 1] = (byte) (c >> 8);
            } else {
                buffer[i] = (byte) c;
            }
        }
        bufferLength = bytes;
        pendingText = str;
        return n;
    }

    public int encodeTextLimited(TextBuffer buf, int limit) {
        return encodeStringLimited(buf == null ? "" : buf.toString(), limit);
    }

    /** Writes the text of the last encode: its option byte and chars. */
    public void writeStringData() throws Exception {
        if (isBiff8Flag) {
            writeByte((byte) (wideText ? 1 : 0));
        }
        write(buffer, 0, bufferLength);
        pendingText = null;
    }

    public int setPendingString(String str) {
        return encodeString(str);
    }

    public void writePendingString() throws Exception {
        writeStringData();
    }

    public int prepareString(String str) {
        return encodeString(str);
    }

    public void writePreparedString() throws Exception {
        writeStringData();
    }

    /** A string with a 16-bit length. */
    public void writeStringValue(String str) throws Exception {
        int n = encodeStringLimited(str, 32767);
        writeShort((short) n);
        writeStringData();
    }

    /** A string with a 16-bit length, two bytes a char. */
    public void writeString(String str) throws Exception {
        if (str == null) {
            str = "";
        }
        writeShort((short) str.length());
        for (int i = 0; i < str.length(); i++) {
            writeShort((short) str.charAt(i));
        }
    }

    public void writeString(TextBuffer text) throws Exception {
        writeString(text == null ? "" : text.toString());
    }

    // ------------------------------------------------------------------ formulas

    /** Compiles the formula's tokens for the cell at row, col; returns their length. */
    public int compileFormula(Formula formula, int row, int col, int flags) {
        BiffWriter writer = new BiffWriter();
        writer.book = book;
        writer.row = row;
        writer.col = col;
        writer.flags = flags;
        writer.biff5 = !isBiff8Flag;
        for (ParsedToken token = formula == null ? null : formula.head; token != null; token = token.next) {
            writer.writeToken(token);
            token.encodeTo(writer);
        }
        pendingFormula = writer.data;
        pendingFormulaLength = writer.pos;
        return writer.pos;
    }

    public int compileFormula(CachedRange formula, int row, int col, int flags) {
        return compileFormula(formula instanceof Formula ? (Formula) formula : null, row, col, flags);
    }

    public void writeFormulaBytes() throws Exception {
        if (pendingFormula != null) {
            write(pendingFormula, 0, pendingFormulaLength);
        }
        pendingFormula = null;
    }

    /** The compiled formula's length, then its tokens. */
    public void writeFormulaIndex(CachedRange formula) throws Exception {
        int length = compileFormula(formula, 0, 0, 0);
        writeShort((short) length);
        writeFormulaBytes();
    }

    // ------------------------------------------------------------------ workbook

    /** The palette index nearest to rgb, or dflt when rgb is the automatic colour (-1). */
    public int selectColorIndex(int rgb, int dflt) {
        if (rgb < 0 || book == null) {
            return dflt;
        }
        return book.getPalette().getNearestIndex(rgb, 0);
    }

    /** Writes the workbook's records: its globals, then each sheet's cells and objects. */
    public void writeWorkbook(short fileType) throws Exception {
        writeBof((short) 5);
        writeEof();
        for (int i = 0; i < book.getSheetCount(); i++) {
            SheetImpl sheet = book.sheets[i];
            writeBof((short) 16);
            sheet.writeCells(this);
            for (GRObject object = sheet.getFirstGRObject(); object != null; object = object.getNextObject()) {
                object.writeObj(this);
            }
            writeEof();
        }
    }

    public void write(short fileType) throws Exception {
        writeWorkbook(fileType);
    }

    private void writeBof(short type) throws Exception {
        beginRecord((short) 0x809);
        writeShort((short) (isBiff8Flag ? 0x600 : 0x500));
        writeShort(type);
        writeZeros(isBiff8Flag ? 12 : 4);
        endRecord();
    }

    private void writeEof() throws Exception {
        beginRecord((short) 10);
        endRecord();
    }

    /** Writes a cell's value record: a number, text or logical/error. */
    void writeCell(int row, int col, int xf, Cell cell) throws Exception {
        if (cell.isNumber()) {
            beginRecord((short) 0x203);
            writeShort((short) row);
            writeShort((short) col);
            writeShort((short) xf);
            writeDouble(cell.getNumber());
        } else if (cell.isText()) {
            beginRecord((short) 0x204);
            writeShort((short) row);
            writeShort((short) col);
            writeShort((short) xf);
            writeStringValue(cell.text == null ? "" : cell.text.toString());
        } else if (cell.isLogical() || cell.isError()) {
            beginRecord((short) 0x205);
            writeShort((short) row);
            writeShort((short) col);
            writeShort((short) xf);
            writeByte(cell.isError() ? (byte) Cell.toBiffError(cell.getErrorCode()) : (byte) (cell.getBoolean() ? 1 : 0));
            writeByte((byte) (cell.isError() ? 1 : 0));
        } else {
            return;
        }
        endRecord();
    }

    // ------------------------------------------------------------------ state

    public void failEof() {
        writeFailed = true;
    }

    public void markNameTruncated() {
        warning = true;
    }

    public void setWarning() {
        warning = true;
    }

    public boolean hasErrors() {
        return writeFailed;
    }

    public boolean isWriteFailed() {
        return writeFailed;
    }
}
