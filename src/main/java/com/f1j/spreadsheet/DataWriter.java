package com.f1j.spreadsheet;

import com.calnodor.util.Cell;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Locale;
import com.calnodor.util.TextBuffer;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.RsmlHandler;
import com.f1j.data.handler.Text;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.QueryParameterCollection;
import com.f1j.data.query.ReportParameterRef;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.io.SeekableOutput;
import com.f1j.ss.report.ReportDataRange;
import com.f1j.paint.Borders;
import com.f1j.paint.Brush;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.se.RecordDecryptor;
import com.f1j.se.RecordFilter;
import com.grid.calc.BiffWriter;
import com.grid.calc.Formula;
import com.grid.calc.ParsedToken;
import com.grid.calc.RangeToken;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Writes workbook records: beginRecord starts a record, the write methods append little-endian
 * values to it, and endRecord sends its id, length and data to the output. Text is encoded
 * first (encodeString, prepareString, setPendingString) into buffer, whose length the caller
 * writes before the text itself. A writer made on a plain OutputStream writes raw bytes.
 */
public class DataWriter extends BinaryStream {
    /** The longest record data. */
    static final int RECORD_CAPACITY = 8224;

    /**
     * Only the book constructor sets output. It must seek, because the BOUNDSHEET offsets are
     * patched once the sheets are written. Only the raw constructor sets stream.
     */
    SeekableOutput output;
    OutputStream stream;
    boolean template;
    WriteParams params;
    RecordFilter filter;
    Deflater deflater;
    /**
     * Set when out throws or failEof is called. hasErrors and isWriteFailed report it.
     */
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
    /** The calc engine's formula and link writer, made on first use. */
    Writer formulaWriter;
    /** The shared strings of a BIFF8 book and their indexes. */
    java.util.Hashtable sstIndex;
    java.util.Vector sstList;
    /**
     * Counts every text cell, repeats included. sstList.size() counts the distinct strings.
     */
    int sstTotal;

    /**
     * As its callers pass them: nativeFormat for the book's own formats (5, 12, 13), else the
     * Excel ones; newer for Excel 97 (11) or the native 12 and 13; newest for 13; dualStream
     * when type 14 writes both streams. As in BinaryReader, useInput marks the native one-byte
     * record codes, isBiff5Flag the unicode (version 6 and later) records and isBiff8Flag the
     * 32-bit row numbers of 13.
     */
    public DataWriter(BookImpl bookImpl, SeekableOutput seekableOutput, boolean nativeFormat, boolean newer,
                      boolean newest, boolean dualStream, WriteParams writeParams) {
        super(bookImpl, nativeFormat, newer, newest, Locale.getCodePage(bookImpl.getGroup().getUILocale()), null, null,
                (short) 0);
        this.output = seekableOutput;
        this.template = newest;
        this.params = writeParams;
    }

    public DataWriter(OutputStream outputStream) {
        this.stream = outputStream;
    }

    // ------------------------------------------------------------------ records

    public void beginRecord(short id) {
        // Starting a record drops the data of any record that was not ended, since pos goes back
        // to 0.
        recordId = id;
        pos = 0;
        inRecord = true;
    }

    public void endRecord() throws Exception {
        if (!inRecord) {
            return;
        }
        inRecord = false;
        // the longest record data the reader takes: bufferSize - 4; a raw stream is not split
        int limit = book == null ? Math.max(pos, 1) : isBiff5Flag ? RECORD_CAPACITY : 2080;
        int start = 0;
        short id = recordId;
        do {
            int n = Math.min(pos - start, limit);
            // Taken before the header, because filter.startRecord takes the offset where the
            // record starts.
            long at = filter == null ? 0 : output.position();
            writeHeader(id, n);
            // The BOF (0x809) and file password (47) records, and 225, stay plain. When deflater
            // is set, pack encrypts the whole packed stream instead of each record.
            if (filter != null && deflater == null && id != 47 && id != 225 && id != 2057) {
                // as BinaryStream.readNextRecord decrypts: a sheet's offset stays plain
                int plain = id == 133 ? 4 : 0;
                // The four offset bytes stay plain because writeWorkbook patches them later
                // through out, which does not encrypt.
                filter.startRecord((int) at, n);
                filter.skip(plain);
                filter.encrypt(record, start + plain, start + n);
            }
            out(record, start, n);
            start += n;
            // Every piece after the first goes out as a continuation record, id 60.
            id = 60;
        } while (start < pos);
        pos = 0;
    }

    /**
     * A record header: id and length, or in the native format the id's low byte, then the
     * length unless the record table fixes it (0xff and two bytes for long ones). lastRecordId
     * holds the file type, whose codes BinaryStream.readNextRecord maps back.
     */
    private void writeHeader(short id, int length) throws Exception {
        if (!useInput) {
            // The Excel header is the id and then the length, each two bytes, low byte first.
            byte[] header = { (byte) id, (byte) (id >> 8), (byte) length, (byte) (length >> 8) };
            out(header, 0, 4);
            return;
        }
        int code = id & 0xff;
        boolean override = false;
        if (lastRecordId == 12) {
            // In file type 12, three ids take one-byte codes other than their low byte.
            code = id == 77 ? 78 : id == 171 ? 172 : id == 169 ? 173 : code;
        } else if (lastRecordId == 13 && id == 2048) {
            code = 1;
            override = true;
        }
        byte[] header = { (byte) code, 0, 0, 0 };
        int n = 1;
        // The length goes out when the table fixes no size for the id. For 2048 in type 13,
        // override flips this test.
        if (!(recordTable.hasSize(id) ^ override)) {
            if (length < 0xff) {
                header[n++] = (byte) length;
            } else {
                // Example: length 300 goes out as 0xff, 0x2c, 0x01.
                header[n++] = (byte) 0xff;
                header[n++] = (byte) length;
                header[n++] = (byte) (length >> 8);
            }
        }
        out(header, 0, n);
    }

    private void out(byte[] data, int offset, int length) throws Exception {
        // A zero length writes nothing, so a record with no data writes only its header.
        if (length <= 0) {
            return;
        }
        try {
            // Once deflater is set, everything, headers included, goes through pack.
            if (deflater != null) {
                pack(data, offset, length, false);
            } else if (output != null) {
                output.write(data, offset, length);
            } else if (stream != null) {
                stream.write(data, offset, length);
            }
        } catch (Exception e) {
            // The failure is recorded before it is rethrown, so hasErrors still reports it after a
            // caller catches it.
            writeFailed = true;
            throw e;
        }
    }

    private void ensure(int count) {
        if (pos + count > record.length) {
            // Grows to double the size, or to the exact need when that is larger. The data already
            // written is kept.
            byte[] larger = new byte[Math.max(record.length * 2, pos + count)];
            System.arraycopy(record, 0, larger, 0, pos);
            record = larger;
        }
    }

    /** Appends bytes to the record, or straight to the output outside a record. */
    public void write(byte[] data, int offset, int length) throws Exception {
        // Outside beginRecord and endRecord, bytes go straight out with no header.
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
        // tmpBuffer is reused by every write method; write copies it into the record before the
        // next call.
        tmpBuffer[0] = b;
        write(tmpBuffer, 0, 1);
    }

    public void writeShort(short s) throws Exception {
        tmpBuffer[0] = (byte) s;
        tmpBuffer[1] = (byte) (s >> 8);
        write(tmpBuffer, 0, 2);
    }

    /** A column number or fraction, two bytes as readColIndex and readShort take it. */
    public void writeColIndex(short col) throws Exception {
        writeShort(col);
    }

    /** A row number: four bytes with the 32-bit rows of 13, else two (BinaryReader.readRowIndex). */
    public void writeRowIndex(int row) throws Exception {
        // Must match readRowIndex for this file type, or every later field shifts.
        if (isBiff8Flag) {
            writeInt(row);
        } else {
            writeShort((short) row);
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

    /** Writes length zero bytes, the reserved bytes the readers skip. */
    public void writePadding(int length) throws Exception {
        writeZeros(length);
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
            // A null string is written as empty text.
            str = "";
        }
        // Text past the limit is dropped. pendingText still holds the whole string.
        int n = Math.min(str.length(), limit);
        wideText = false;
        if (!isBiff5Flag && textConverter != null) {
            // byte strings in the code page, as readUnicodeChars converts them back
            if (buffer.length < n * 2) {
                // Sized for at most two bytes a char in the code page.
                buffer = new byte[n * 2];
            }
            bufferLength = textConverter.fromUnicode(buffer, new TextBuffer(str.substring(0, n)), 0, n, (byte) '?');
            pendingText = str;
            // the reader takes this length as the byte count of the code page text
            return bufferLength;
        }
        // Only the unicode formats check for wide chars. Otherwise wideText stays false and each
        // char keeps only its low byte.
        for (int i = 0; i < n && isBiff5Flag; i++) {
            if (str.charAt(i) > 0xff) {
                wideText = true;
            }
        }
        // Example: five chars all at or below 0xff take 5 bytes. If one of them is above 0xff, all
        // five take 10 bytes.
        int bytes = wideText ? n * 2 : n;
        if (buffer.length < bytes) {
            buffer = new byte[bytes];
        }
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            if (wideText) {
                // Low byte first.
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
        if (isBiff5Flag) {
            // The option byte exists only in the unicode formats. 1 marks two bytes a char.
            writeByte((byte) (wideText ? 1 : 0));
        }
        writeChars();
        pendingText = null;
    }

    /**
     * The chars of the last encode. Those past the longest record data go on in continuation
     * records, each starting with the option byte (BinaryReader.readUnicodeChars).
     */
    void writeChars() throws Exception {
        int start = 0;
        // Example: pos 8200 and 100 wide bytes leave room for 24. Those 24 go here, and the other
        // 76 go in a continuation record after its option byte.
        while (isBiff5Flag && bufferLength - start > RECORD_CAPACITY - pos) {
            // Wide text is cut at an even byte count, so a char is never split between records.
            int n = wideText ? (RECORD_CAPACITY - pos) & ~1 : RECORD_CAPACITY - pos;
            write(buffer, start, n);
            start += n;
            endRecord();
            beginRecord((short) 60);
            writeByte((byte) (wideText ? 1 : 0));
        }
        write(buffer, start, bufferLength - start);
    }

    /** The option byte, run count and chars of the last encode, then its font runs (BinaryReader.readUnicodeChars). */
    void writeRichChars(FontSet runs) throws Exception {
        // A leading run at 0 with no font is the cell's own font. It is left out of the count and
        // of the list.
        int first = runs.getCount() > 0 && runs.getRunStart(0) == 0 && runs.getFont(0) == null ? 1 : 0;
        // 8 marks a string that carries font runs.
        writeByte((byte) ((wideText ? 1 : 0) | 8));
        writeShort((short) (runs.getCount() - first));
        writeChars();
        for (int i = first; i < runs.getCount(); i++) {
            // a run does not split between records
            if (pos + 4 > RECORD_CAPACITY) {
                endRecord();
                beginRecord((short) 60);
            }
            writeShort((short) runs.getRunStart(i));
            // Fonts are found by identity in the book's list. When not found, runs.indexAt(i) is
            // used.
            writeShort((short) indexIn(book.getFontList(), runs.getFont(i), runs.indexAt(i)));
        }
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
        // 32767 keeps the count positive as a signed short.
        int n = encodeStringLimited(str, 32767);
        writeShort((short) n);
        writeStringData();
    }

    /** A string as BinaryReader.readString reads it back. */
    public void writeString(String str) throws Exception {
        writeText(str);
    }

    public void writeString(TextBuffer text) throws Exception {
        writeString(text == null ? "" : text.toString());
    }

    // ------------------------------------------------------------------ formulas

    /**
     * Compiles the formula's tokens for the cell at row, col with the calc engine's writer (its
     * link tables give the external references), each token followed by the parenthesis tokens
     * (21) that SheetLinkWriter.computeSize counts for its sub-expressions; returns the token
     * length. pendingFormulaLength also counts the extra data (array constants) after them.
     */
    public int compileFormula(Formula formula, int row, int col, int flags) {
        return compileTokens(formula == null ? null : formula.head, row, col, flags);
    }

    /** As compileFormula, the tokens from first on (a block formula's without its range head). */
    int compileTokens(ParsedToken first, int row, int col, int flags) {
        pendingFormula = null;
        pendingFormulaLength = 0;
        if (first == null) {
            return 0;
        }
        Writer engineWriter = getFormulaWriter();
        // When the engine's writer is not a BiffWriter, a new one is made on each call.
        BiffWriter writer = engineWriter instanceof BiffWriter ? (BiffWriter) engineWriter : new BiffWriter();
        writer.book = book;
        writer.row = row;
        writer.col = col;
        // The writer can be reused, so each call resets its state before writing.
        writer.flags = writer.options = flags;
        writer.compact = writer.extended = writer.biff5;
        writer.pos = 0;
        if (writer.arrayWriter != null) {
            writer.arrayWriter.pos = 0;
        }
        for (ParsedToken token = first; token != null; token = token.next) {
            // Room for the largest token is made before each one is written.
            writer.reserve(256);
            writer.writeToken(token);
            token.encodeTo(writer);
            // One parenthesis token for each sub-expression of the token.
            for (int i = token.getSubCount(); i > 0; i--) {
                writer.writeOp(21);
            }
        }
        // Taken before the array constants are added, so the returned length counts the tokens
        // only. pendingFormulaLength counts both.
        int length = writer.pos;
        BiffWriter extra = writer.arrayWriter;
        if (extra != null && extra.pos > 0) {
            writer.reserve(extra.pos);
            writer.writeBytes(extra.data, extra.pos);
        }
        // This is the writer's own array. A reused writer writes over it on the next compile, so
        // it must be written or copied first (compiledFormula copies it).
        pendingFormula = writer.data;
        pendingFormulaLength = writer.pos;
        return length;
    }

    /** The calc engine's writer for this file type (the version code BinaryStream.biffVersionCode gives). */
    Writer getFormulaWriter() {
        if (formulaWriter == null && book != null && book.getCalcEngine() != null) {
            formulaWriter = book.getCalcEngine().getWriter(book, biffVersionCode());
        }
        return formulaWriter;
    }

    public int compileFormula(CachedRange formula, int row, int col, int flags) {
        return compileFormula(formula instanceof Formula ? (Formula) formula : null, row, col, flags);
    }

    public void writeFormulaBytes() throws Exception {
        // With nothing compiled, nothing is written.
        if (pendingFormula != null) {
            write(pendingFormula, 0, pendingFormulaLength);
        }
        pendingFormula = null;
    }

    /**
     * The formula's key, four bytes as BinaryReader.readFormulaRef takes it: its number in the
     * engine's formula table, which links.clear() gives every formula the book uses and
     * links.readBody writes (record 32505) in that order; -1 for a formula not in it.
     */
    public void writeFormulaIndex(CachedRange formula) throws Exception {
        writeInt(formula instanceof Formula && ((Formula) formula).isDefined() ? ((Formula) formula).getNewIndex() : -1);
    }

    // ------------------------------------------------------------------ workbook

    /**
     * The file's palette index (8 to 63, as BinaryReader.colorIndex takes it) of an object's palette
     * index, whose entries 0 to 7 are 8 to 15 again; dflt when it is the automatic colour (-1).
     */
    public int selectColorIndex(int index, int dflt) {
        // Example: 3 gives 11, 20 gives 20, and -1 or 64 gives dflt.
        if (index < 0 || index > 63) {
            return dflt;
        }
        return index < 8 ? index + 8 : index;
    }

    /**
     * Writes the workbook's records as BinaryReader.readSheetRecords reads them back: the
     * globals (calculation settings, window, fonts, number formats, cell formats, palette, sheet
     * list, links, names, shared strings), then each sheet's substream. In the Excel formats each
     * BOUNDSHEET's offset is patched with its sheet's BOF position; the native format reads the
     * sheets in order.
     */
    public void writeWorkbook(short fileType) throws Exception {
        // writeHeader and writeCell read the file type from here.
        lastRecordId = fileType;
        int sheetCount = book.getSheetCount();
        writeBof((short) 5);
        if (useInput) {
            // the native version record: the reader then takes the native fields (isBiff5) and
            // the formula table that the keys of writeFormulaIndex point into; its build tells
            // the three native types apart
            isBiff5 = true;
            beginRecord((short) 32494);
            // The version values tell the native types 13, 12 and 5 apart, in that order.
            writeInt(isBiff8Flag ? 0x700 : isBiff5Flag ? 0x601 : 0x500);
            if (isBiff8Flag) writeInt((book.aq ? 0x8 : 0) | (book.ar ? 0x10 : 0) | (book.as ? 0x20 : 0) | (book.at ? 0x100 : 0)
                    | (book.au ? 0x80000000 : 0) | (book.av ? 0x40000000 : 0) | (book.aw ? 0x20000000 : 0)
                    | (book.ax ? 0x10000000 : 0) | (book.ay ? 0x8000000 : 0));
            endRecord();
        }
        // With no params there is no password to open or to save.
        String password = params == null ? null : params.getOpenPassword();
        if (useInput && password != null && password.length() > 0) {
            // the rest of the file is compressed, then encrypted with the password to open
            byte[] filePass = filePass(password);
            beginRecord((short) 250);
            writeShort((short) filePass.length);
            writeBytes(filePass);
            endRecord();
            // The filter and deflater are set only after the file password record is ended, so
            // that record goes out plain and unpacked.
            filter = new RecordDecryptor(book.getGroup(), filePass.length, filePass, 0, filePass.length, password);
            deflater = new Deflater();
        } else if (!useInput && password != null && password.length() > 0) {
            // the records after the file password record are encrypted with the password to open
            byte[] filePass = filePass(password);
            beginRecord((short) 47);
            writeBytes(filePass);
            endRecord();
            filter = new RecordDecryptor(book.getGroup(), 0, filePass, 0, filePass.length, password);
        }
        writeGlobals();
        // Where each BOUNDSHEET's offset field sits, so it can be patched once its sheet starts.
        long[] offsetAt = new long[sheetCount];
        for (int i = 0; i < sheetCount; i++) {
            SheetImpl sheet = book.sheets[i];
            beginRecord((short) 133);
            if (!useInput) {
                // The output is at the record's start. The Excel header takes 4 bytes, so the
                // offset field starts 4 bytes later.
                offsetAt[i] = output.position() + 4;
                // A placeholder, patched with the sheet's BOF position.
                writeInt(0);
            }
            writeByte((byte) (sheet.visibility & 3));
            // Sheet type 2 is written as 1 and type 1 as 2. Any other type is written as 0.
            writeByte((byte) (sheet.sheetType == 2 ? 1 : sheet.sheetType == 1 ? 2 : 0));
            writeByte((byte) encodeString(sheet.name));
            writeStringData();
            endRecord();
        }
        writeLinksAndNames();
        if (useInput) {
            writeStyles();
        }
        String savePassword = params == null ? null : params.getSavePassword();
        if (savePassword != null && savePassword.length() > 0) {
            // the password to save (write reservation): its verifier, as for the password to open
            byte[] savePass = RecordDecryptor.filePass(book.getGroup(), savePassword);
            beginRecord((short) 91);
            writeShort((short) 0);
            // The verifier is bytes 4 and 5 of the file password data, low byte first.
            writeShort((short) (savePass[4] & 0xFF | savePass[5] << 8));
            writeText(book.getGroup().getUserName());
            endRecord();
        }
        if (isBiff5Flag) {
            writeReportSettings();
            writeDataSources();
        }
        // Only the Excel unicode format takes a shared string table. writeCell writes LABELSST
        // only after one is built.
        if (isBiff5Flag && !useInput) {
            writeSst();
        }
        writeIndexSheets();
        writeEof();
        for (int i = 0; i < sheetCount; i++) {
            if (!useInput) {
                // The position of the sheet's BOF. It goes back into the field, four bytes low
                // first, and the output returns there to write the sheet.
                long start = output.position();
                output.seek(offsetAt[i]);
                byte[] b = { (byte) start, (byte) (start >> 8), (byte) (start >> 16), (byte) (start >> 24) };
                out(b, 0, 4);
                output.seek(start);
            }
            writeSheet(book.sheets[i]);
        }
        if (deflater != null) {
            // Flushes what the deflater still holds. Without it the end of the file is lost.
            pack(null, 0, 0, true);
        }
    }

    /**
     * The file password record for password: RC4 for encryption 2 in the types whose reader
     * takes it (Excel 97 and the native format), else the XOR method's.
     */
    private byte[] filePass(String password) {
        // params is never null here, because the password came from it.
        return params.getEncryption() == 2 && isBiff5Flag ? RecordDecryptor.rc4FilePass(password)
                : RecordDecryptor.filePass(book.getGroup(), password);
    }

    /** Output compressed and encrypted (the native format's password to open); finish ends it. */
    private void pack(byte[] data, int offset, int length, boolean finish) throws Exception {
        if (finish) {
            deflater.finish();
        } else {
            deflater.setInput(data, offset, length);
        }
        byte[] packed = new byte[1024];
        // Without finish, this deflates until the input is used up. With finish, it deflates until
        // all output is out.
        while (finish ? !deflater.finished() : !deflater.needsInput()) {
            int n = deflater.deflate(packed);
            // The packed bytes are encrypted in stream order as they leave.
            filter.encrypt(packed, 0, n);
            output.write(packed, 0, n);
        }
    }

    /**
     * The book's hidden index sheets (the cells a report in run mode keeps aside), each its own
     * sheet stream right after the record that counts them, as BinaryReader reads them.
     */
    private void writeIndexSheets() throws Exception {
        int count = book.sheetIndexes.getSize();
        if (!isBiff5Flag || count == 0) {
            return;
        }
        // a report's state gives its index sheet by the new index: its place here
        book.sheetIndexes.renumberAll();
        beginRecord((short) 32313);
        // Subtype 8 is the index sheet count.
        writeShort((short) 8);
        writeShort((short) count);
        endRecord();
        for (int i = 0; i < count; i++) {
            writeSheet(book.getIndexObj(i).getSheet());
        }
    }

    public void write(short fileType) throws Exception {
        writeWorkbook(fileType);
    }

    private void writeBof(short type) throws Exception {
        beginRecord((short) 0x809);
        // The native types write their own version. The Excel formats write 0x600 or 0x500.
        writeShort((short) (useInput ? (isBiff8Flag ? 0x700 : isBiff5Flag ? 0x600 : 0x500) : isBiff5Flag ? 0x600 : 0x500));
        writeShort(type);
        if (useInput) {
            writeZeros(isBiff5Flag ? 4 : 0);
        } else if (isBiff5Flag) {
            writeShort((short) 0);
            writeShort((short) 0);
            // the file history bits BinaryReader keeps in the book
            writeInt(type != 5 ? 0 : (book.aq ? 0x8 : 0) | (book.ar ? 0x10 : 0) | (book.as ? 0x20 : 0) | (book.at ? 0x100 : 0));
            writeInt(0x600);
        } else {
            writeZeros(4);
        }
        endRecord();
    }

    private void writeEof() throws Exception {
        beginRecord((short) 10);
        endRecord();
    }

    private void writeShortRecord(int id, int value) throws Exception {
        beginRecord((short) id);
        writeShort((short) value);
        endRecord();
    }

    private void writeDoubleRecord(int id, double value) throws Exception {
        beginRecord((short) id);
        writeDouble(value);
        endRecord();
    }

    /** Text with a length of two bytes in the unicode formats, else one (BinaryReader.readString). */
    private void writeText(String str) throws Exception {
        int n = encodeStringLimited(str, isBiff5Flag ? 32767 : 255);
        if (isBiff5Flag) {
            writeShort((short) n);
        } else {
            writeByte((byte) n);
        }
        writeStringData();
    }

    private void writeGlobals() throws Exception {
        writeShortRecord(12, book.iterationMax);
        // The calc mode encodings differ. Native: bit 1 is manual and bit 2 is recalculate on
        // load. Excel: 0 is manual and 1 is automatic.
        writeShortRecord(13, useInput ? (book.manualCalc ? 1 : 0) | (book.recalcOnLoad ? 2 : 0) : book.manualCalc ? 0 : 1);
        // Inverted: 1 means full precision.
        writeShortRecord(14, book.precisionAsDisplayed ? 0 : 1);
        writeDoubleRecord(16, book.iterationMaxChange);
        writeShortRecord(17, book.iterationEnabled ? 1 : 0);
        writeShortRecord(95, book.refreshAll ? 1 : 0);
        BookViewInfo wi = book.viewInfo;
        beginRecord((short) 61);
        writeShort((short) wi.left);
        writeShort((short) wi.top);
        // Width and height, taken from the window's edges.
        writeShort((short) (wi.right - wi.left));
        writeShort((short) (wi.bottom - wi.top));
        SheetViewInfo first = book.getSheetCount() > 0 ? book.sheets[0].view : null;
        // The scroll bar bits come from the first sheet's view. With no sheets both bits are set.
        writeShort((short) ((wi.hidden ? 1 : 0) | (wi.iconic ? 2 : 0) | (first == null || first.hScrollMode != 0 ? 8 : 0)
                | (first == null || first.vScrollMode != 0 ? 0x10 : 0) | (wi.tabMode != 0 ? 0x20 : 0)));
        writeShort((short) wi.activeSheet);
        writeShort((short) wi.firstVisibleTab);
        writeShort((short) wi.selectedTabs);
        writeShort((short) wi.tabRatio);
        endRecord();
        // fonts: the file has no font 4, so the reader's font n is the model's font n, n != 4
        for (int i = 0; i < book.getFontCount(); i++) {
            if (i != 4) {
                // An empty slot writes font 0, so the fonts after it keep their numbers.
                writeFont(book.getFont(i) != null ? book.getFont(i) : book.getFont(0));
            }
        }
        TextBuffer text = new TextBuffer();
        for (int i = 0; i < book.valueFormats.getSize(); i++) {
            FormatSpec spec = book.getValueFormat(i);
            if (spec != null) {
                spec.renderInto(book.getGroup(), book.getGroup().getBasicLocaleInfo(1073741825), text);
                beginRecord((short) 1054);
                // Each format goes with its own index, so gaps in the table keep the numbers the
                // XFs use.
                writeShort((short) i);
                writeText(text.toString());
                endRecord();
            }
        }
        for (int i = 0; i < book.getFormatCount(); i++) {
            writeXf(book.getFormat(i));
        }
        beginRecord((short) 146);
        int colors = 56;    // the file palette: entries 8 to 63; 64 on are the system colours
        writeShort((short) colors);
        for (int i = 0; i < colors; i++) {
            // Written as red, green, blue, then a zero byte.
            int rgb = book.getPalette().getColor(i + 8);
            writeByte((byte) (rgb >> 16));
            writeByte((byte) (rgb >> 8));
            writeByte((byte) rgb);
            writeByte((byte) 0);
        }
        endRecord();
    }

    private void writeFont(Font2 font) throws Exception {
        beginRecord((short) 49);
        writeShort((short) font.size);
        writeShort((short) ((font.italic ? 2 : 0) | (font.strikeout ? 8 : 0) | (font.outline ? 0x10 : 0) | (font.shadow ? 0x20 : 0)));
        // Any colour outside the file palette (8 to 63) is written as 0x7fff.
        writeShort((short) (font.colorIndex >= 8 && font.colorIndex <= 63 ? font.colorIndex : 0x7fff));
        // The bold flag is written as weight 700, and plain as 400.
        writeShort((short) (font.bold ? 700 : 400));
        writeShort((short) 0);
        writeByte((byte) (font.underline ? 1 : 0));
        writeByte((byte) 0);
        writeByte((byte) font.charSet);
        writeByte((byte) (book.aw ? 165 : 0));
        writeByte((byte) encodeString(font.name));
        writeStringData();
        endRecord();
    }

    /** The index of the object in the list, by identity, or dflt. */
    static int indexIn(com.calnodor.util.Array list, Object obj, int dflt) {
        // A null object, or one not in the list, gives dflt.
        for (int i = 0; obj != null && i < list.getSize(); i++) {
            if (list.getObject(i) == obj) {
                return i;
            }
        }
        return dflt;
    }

    /** The index of a cell format in the book's table (XF number). */
    int xfIndex(CellFormat2 fmt, int dflt) {
        if (fmt == null) {
            return dflt;
        }
        int i = book.formatList.find(fmt);
        // A format not found in the table falls back to dflt.
        return i < 0 ? dflt : i;
    }

    /** An XF record, the inverse of BinaryReader's XF case for the layout of this file type. */
    private void writeXf(CellFormat2 fmt) throws Exception {
        if (fmt == null) {
            // A missing format is written as format 0, so the XF numbers do not shift.
            fmt = book.formatList.getFormat(0);
        }
        beginRecord((short) 224);
        writeShort((short) indexIn(book.getFontList(), fmt.fill, 0));
        writeShort((short) indexIn(book.valueFormats, fmt.style, 0));
        writeShort((short) ((fmt.locked ? 1 : 0) | (fmt.hidden ? 2 : 0) | (fmt.justify ? 4 : 0) | (fmt.rightToLeft ? 8 : 0)
                | (fmt.xfIndex << 4)));
        int fore = fmt.fillColor;
        int back = fmt.patternColor;
        int pattern = fmt.alignment;
        // For the patterns that need it, fore and back colours swap before they are written.
        if (Brush.swapsColors(pattern)) {
            int swap = fore;
            fore = back;
            back = swap;
        }
        fore = fore < 8 ? 64 : fore;
        back = back < 8 ? 65 : back;
        int flags = (fmt.hasFontFlag ? 0x400 : 0) | (fmt.hasNameFlag ? 0x800 : 0) | (fmt.hasLayoutFlag ? 0x1000 : 0)
                | (fmt.hasBorderFlag ? 0x2000 : 0) | (fmt.hasFillFlag ? 0x4000 : 0) | (fmt.hasProtectFlag ? 0x8000 : 0);
        Borders b = fmt.borders;
        if (isBiff5Flag) {
            // Example: 91 gives 255, -45 gives 135 (90 + 45), and 30 stays 30.
            int rotation = fmt.indent == 91 ? 255 : fmt.indent < 0 ? 90 - fmt.indent : fmt.indent;
            writeShort((short) ((fmt.fontSize & 7) | (fmt.wrapped ? 8 : 0) | ((fmt.rotation & 7) << 4) | (rotation << 8)));
            writeShort((short) (((fmt.verticalAlign & 3) << 6) | (fmt.merged ? 0x20 : 0) | flags));
            writeShort((short) ((b.left & 0xf) | (b.right & 0xf) << 4 | (b.top & 0xf) << 8 | (b.bottom & 0xf) << 12));
            writeShort((short) ((b.leftColor & 0x7f) | (b.rightColor & 0x7f) << 7 | (b.diagonalDown ? 0x4000 : 0)
                    | (b.diagonalUp ? 0x8000 : 0)));
            writeInt((b.topColor & 0x7f) | (b.bottomColor & 0x7f) << 7 | (b.diagonalColor & 0x7f) << 14
                    | (b.diagonal & 0xf) << 21 | (pattern & 0x3f) << 26);
            writeShort((short) ((fore & 0x7f) | (back & 0x7f) << 7));
        } else {
            // The older layout keeps only -90 and 90, as 2 and 3. Any other angle is written as 0.
            int rotation = fmt.indent == -90 ? 2 : fmt.indent == 90 ? 3 : 0;
            writeShort((short) ((fmt.fontSize & 7) | (fmt.wrapped ? 8 : 0) | ((fmt.rotation & 7) << 4)
                    | (fmt.verticalAlign == 1 ? 0x80 : 0) | (rotation << 8) | (flags & 0xfc00)));
            writeShort((short) ((fore & 0x7f) | (back & 0x3f) << 7 | (fmt.verticalAlign == 2 ? 0x8000 : 0)));
            writeShort((short) ((pattern & 0x3f) | (b.bottom & 7) << 6 | (b.bottomColor & 0x7f) << 9));
            writeShort((short) ((b.top & 7) | (b.left & 7) << 3 | (b.right & 7) << 6 | (b.topColor & 0x7f) << 9));
            writeShort((short) ((b.leftColor & 0x7f) | (b.rightColor & 0x7f) << 7));
        }
        // Set true in writeWorkbook for the native formats only, so only they take these two
        // fields.
        if (isBiff5) {
            writeShort((short) indexIn(book.styleList, fmt.protection, 0));
            writeShort(fmt.extra);
        }
        endRecord();
    }

    /**
     * The validation rules and their texts that the XF records point to, in the list's order
     * (BinaryReader's case 0xed fills style n from the nth record): after the formula table, which
     * the keys of 13 point into.
     */
    private void writeStyles() throws Exception {
        for (int i = 0; i < book.getStyleCount(); i++) {
            FormulaCell style = book.getOrCreateStyle(i);
            String text = style.text == null ? "" : style.text;
            // Compiled first, because the record gives the token length before the text.
            byte[] formula = isBiff8Flag ? null : compiledFormula(style.formula);
            beginRecord((short) 32493);
            // The text length in chars. Each char goes out as its low byte, then a zero
            // terminator.
            writeShort((short) text.length());
            if (isBiff8Flag) {
                writeFormulaIndex(style.formula);
            } else {
                writeShort((short) formula.length);
            }
            for (int c = 0; c < text.length(); c++) {
                writeByte((byte) text.charAt(c));
            }
            writeByte((byte) 0);
            if (!isBiff8Flag) {
                writeBytes(formula);
            }
            endRecord();
        }
    }

    /** The engine's link records, then the defined names (BinaryReader's Name case). */
    private void writeLinksAndNames() throws Exception {
        Writer links = getFormulaWriter();
        if (links != null) {
            if (isBiff5Flag) {
                // clear must run before any writeFormulaIndex call. It numbers the formulas that
                // the styles, names, cells and conditional formats write keys to.
                links.clear();
                links.writeRecord(this);
            } else {
                links.readRecord(null, this);
            }
            if (useInput) {
                links.writeBody(this);
                links.readHeader(this);
                links.writeHeader(this);
                links.writeExtra(this);
                links.readBody(this);
            }
        }
        for (int i = 0; i < book.getDefinedNameCount(); i++) {
            DefinedName name = book.getDefinedNameAt(i);
            if (name == null) {
                continue;
            }
            CachedRange formula = name.getDefinition();
            // With the 32-bit rows of 13, names give a formula key and no tokens are compiled.
            int length = isBiff8Flag ? 0 : compileFormula(formula, 0, 0, 8);
            String text = name.getName();
            // Capped at 255 to fit the one-byte length, matching the 255 limit of the encode
            // below.
            int nameLength = Math.min(text == null ? 0 : text.length(), 255);
            beginRecord((short) 24);
            writeShort((short) ((name.hidden ? 1 : 0) | (name.function ? 2 : 0) | (name.vbProcedure ? 4 : 0)
                    | (name.macro ? 8 : 0) | (name.complexFormula ? 0x10 : 0) | (name.builtIn ? 0x20 : 0)
                    | (name.functionGroup & 0x3f) << 6 | (isBiff5 && name.extended ? 0x8000 : 0)
                    | (isBiff5 && name.isParameter ? 0x1000 : 0) | (isBiff5 && name.prompt ? 0x2000 : 0)
                    | (isBiff5 && (name.isParameter ? name.required : name.readOnly) ? 0x4000 : 0)));
            writeByte((byte) 0);
            writeByte((byte) nameLength);
            if (isBiff8Flag) {
                writeFormulaIndex(formula);
            } else {
                writeShort((short) length);
            }
            writeShort((short) 0);
            // 0 for a name of the whole book.
            writeShort((short) sheetNumber(name.sheet));
            writeZeros(4);
            encodeStringLimited(text, 255);
            writeStringData();
            if (!isBiff8Flag) {
                writeFormulaBytes();
            } else {
                // the parameter type and the number (from 1) of the sheet's data range the name belongs to
                DataRangeCollection ranges = name.sheet == null || name.getDataRangeName() == null ? null
                        : name.sheet.getDataRangeCollection();
                DataRange range = ranges == null ? null : ranges.find(name.getDataRangeName());
                // Example: parameter type 3 in the second range of the collection gives 3 | 2 <<
                // 16 = 0x20003.
                writeInt((name.parameterType & 0xf) | (range == null ? 0 : ranges.indexOf(range) + 1) << 16);
            }
            endRecord();
        }
    }

    /** The report settings, as BinaryReader.readReportRecord(0) reads them. */
    private void writeReportSettings() throws Exception {
        beginRecord((short) 32313);
        writeShort((short) 0);
        writeInt(book.getPromptForReportParameters() ? 1 : 0);
        String callback = book.getReportCallback();
        // A null callback is written as empty. The directory follows only after a non-empty
        // callback, and the reader must take them the same way.
        writeStringValue(callback);
        if (callback != null && callback.length() > 0) {
            writeStringValue(book.getCallbackDir());
        }
        writeShort(book.getReportMode());
        writeInt(0);
        endRecord();
    }

    /**
     * The book's data sources, each followed by its queries, their parameters and intermediate
     * XML options, as BinaryReader's readDataSource, readDataQuery, readQueryParameters and
     * readIntermediateXml take them.
     */
    private void writeDataSources() throws Exception {
        Source[] sources = book.getDataSourceCollection() == null ? null : book.getDataSourceCollection().get();
        for (int i = 0; sources != null && i < sources.length; i++) {
            Source source = sources[i];
            int type = source.getType();
            // Only source types 0, 2 and 7 are written. A source of any other type is skipped with
            // its queries.
            if (type != 0 && type != 2 && type != 7) {
                continue;
            }
            beginRecord((short) 32484);
            int mask = type;
            if (source instanceof JDBC) {
                mask |= (((JDBC) source).getConnectionUseOptimizationFlag() & 7) << 16 | (((JDBC) source).isODBC() ? 0x80000 : 0);
            } else if (type == 2) {
                mask |= 0x10000;
            }
            writeInt(mask);
            // A negative refresh index is written as 255.
            writeByte((byte) (source.getRefreshIndex() < 0 ? 255 : source.getRefreshIndex()));
            writeStringValue(source.getName());
            if (type == 0) {
                // Type 0 is taken to be a JDBC source and type 2 a File source. Any other class
                // makes the cast throw.
                JDBC jdbc = (JDBC) source;
                writeStringValue(jdbc.getDriverName());
                writeStringValue(jdbc.getDatabase());
                writeStringValue(jdbc.getUserName());
                writeStringValue(jdbc.getPassword());
            } else if (type == 2) {
                com.f1j.data.source.File file = (com.f1j.data.source.File) source;
                writeStringValue(file.getFilePath());
                writeShort(file.getCodePage());
                writeInt(file.getLocaleId());
            } else {
                DataPlugIn plugIn = ((PlugInSourceHolder) source).getPlugIn();
                byte[] data = plugIn.write();
                writeStringValue(plugIn.getClass().getName());
                // 0 length and no bytes when the plug-in gives no data.
                writeInt(data == null ? 0 : data.length);
                if (data != null) {
                    writeBytes(data);
                }
            }
            endRecord();
            // Each source's queries follow its record, so they are read back under that source.
            DataQuery[] queries = source.getDataQueryCollection().get();
            for (int j = 0; queries != null && j < queries.length; j++) {
                writeDataQuery(source, queries[j]);
            }
        }
    }

    private void writeDataQuery(Source source, DataQuery query) throws Exception {
        Handler handler = query.getDataHandler();
        Text text = handler instanceof Text ? (Text) handler : null;
        int handlerType = query.getDataHandlerType();
        beginRecord((short) 32486);
        // The handler type takes three bits from bit 1.
        writeInt(0x8000 | 0x4000 | (handlerType & 7) << 1
                | (handler instanceof DelimitedText && ((DelimitedText) handler).isTreatConsecutiveDelimitersAsOne() ? 0x20 : 0));
        writeByte((byte) (query.getRefreshIndex() < 0 ? 255 : query.getRefreshIndex()));
        writeInt(0);
        writeShort((short) (handler == null ? 0 : handler.getCodePage()));
        writeInt(text == null ? 0 : text.getStartRow());
        writeShort((short) (handler instanceof DelimitedText ? ((DelimitedText) handler).getTextQualifier() : 0));
        writeStringValue(handler instanceof DelimitedText ? ((DelimitedText) handler).getDelimiters()
                : handler instanceof RsmlHandler ? ((RsmlHandler) handler).getXslPath() : "");
        int[] positions = handler instanceof PositionalText ? ((PositionalText) handler).getDataPositions() : null;
        writeIntList(positions);
        writeIntList(text == null ? null : text.getColumnDataFormats());
        String[] names = text == null ? null : text.getColumnNames();
        writeInt(names == null ? 0 : names.length);
        for (int i = 0; names != null && i < names.length; i++) {
            writeStringValue(names[i]);
        }
        // the query's name, its source's name, its type and its own data
        query.writeTo(this);
        endRecord();
        DatabaseQueryParamCollection params = query instanceof DatabaseQuery ? ((DatabaseQuery) query).getParameterCollection() : null;
        DatabaseQueryParameter[] list = params instanceof QueryParameterCollection ? ((QueryParameterCollection) params).get() : null;
        for (int i = 0; list != null && i < list.length; i++) {
            DatabaseQueryParameter param = list[i];
            // A parameter that is neither input nor output is not written.
            if (param == null || !param.isInputParameter() && !param.isOutputParameter()) {
                continue;
            }
            int flags = param instanceof ReportParameterRef ? ((ReportParameterRef) param).getFlags() : param.isOutputParameter() ? 2 : 1;
            // a value is written (flag 8) whenever the parameter has one, as the reader reads it back
            String value = param.getValue();
            // The low two bits always give the direction again, whatever getFlags held.
            flags = flags & ~3 | (param.isOutputParameter() ? 2 : 1) | (param.isNamedParameter() ? 4 : 0)
                    | (value != null && value.length() > 0 ? 8 : 0);
            beginRecord((short) 32487);
            writeByte((byte) param.getIndex());
            writeShort((short) flags);
            writeInt(param.getSQLType());
            writeStringValue(param.getColumn());
            writeStringValue(param.getName());
            writeStringValue(query.getName());
            writeStringValue(source.getName());
            if ((flags & 8) != 0) {
                writeStringValue(value);
            }
            endRecord();
        }
        java.util.Properties options = query.getIntermediateXmlOptions();
        if (options != null && !options.isEmpty()) {
            beginRecord((short) 32490);
            writeStringValue(source.getName());
            writeStringValue(query.getName());
            writeInt(options.size());
            writeInt(0);
            // Properties.keys gives only the entries set on the object itself, in no set order.
            // The count written is options.size().
            for (java.util.Enumeration keys = options.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                writeStringValue(key);
                writeStringValue(options.getProperty(key));
            }
            endRecord();
        }
    }

    /** A count of four bytes, then the values. */
    private void writeIntList(int[] values) throws Exception {
        writeInt(values == null ? 0 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            writeInt(values[i]);
        }
    }

    /** The sheet's number counted from 1, as BinaryReader's getSheetAt(number - 1) takes it; 0 for none. */
    private int sheetNumber(SheetImpl sheet) {
        for (int i = 0; sheet != null && i < book.getSheetCount(); i++) {
            if (book.sheets[i] == sheet) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The shared string table of BIFF8: every text cell's string once. */
    private void writeSst() throws Exception {
        // A non-null sstIndex makes writeCell write LABELSST. Without a table, text cells go as
        // LABEL.
        sstIndex = new java.util.Hashtable();
        sstList = new java.util.Vector();
        sstTotal = 0;
        for (int s = 0; s < book.getSheetCount(); s++) {
            SheetImpl sheet = book.sheets[s];
            for (int r = Math.max(sheet.firstRow, 0); r <= sheet.lastRow && r < sheet.rows.length; r++) {
                RowData data = sheet.rows[r];
                for (int c = 0; data != null && c < data.getSize(); c++) {
                    FormulaCell2 cell = data.cells[c];
                    // Formula cells are left out, because their text result goes in a STRING
                    // record.
                    if (cell != null && cell.getFormula() == null && cell.isText()) {
                        // a rich text is its cell's own entry, with its font runs
                        Object str = fontRuns(cell) == null ? (Object) (cell.text == null ? "" : cell.text.toString()) : cell;
                        // Example: cells "a", "a", "b" give a total of 3 and 2 distinct strings.
                        sstTotal++;
                        // Equal plain strings share one entry.
                        if (!sstIndex.containsKey(str)) {
                            sstIndex.put(str, Integer.valueOf(sstList.size()));
                            sstList.addElement(str);
                        }
                    }
                }
            }
        }
        beginRecord((short) 252);
        writeInt(sstTotal);
        writeInt(sstList.size());
        for (int i = 0; i < sstList.size(); i++) {
            Object entry = sstList.elementAt(i);
            FontSet runs = entry instanceof Cell ? fontRuns((Cell) entry) : null;
            int n = encodeStringLimited(runs == null ? (String) entry : ((Cell) entry).text.toString(), 32767);
            // a string after the first that does not fit whole in this record starts the next
            if (i > 0 && pos + (runs == null ? 3 : 5) + bufferLength > RECORD_CAPACITY) {
                endRecord();
                beginRecord((short) 60);
            }
            writeShort((short) n);
            if (runs == null) {
                writeStringData();
            } else {
                writeRichChars(runs);
            }
        }
        endRecord();
    }

    // ------------------------------------------------------------------ sheets

    private void writeSheet(SheetImpl sheet) throws Exception {
        writeBof((short) 16);
        // The non-unicode formats take a link table in each sheet.
        if (!isBiff5Flag && getFormulaWriter() != null) {
            getFormulaWriter().readRecord(sheet, this); // the sheet's own sheet table
        }
        // The largest row and column each file type can hold. Anything past them is not written.
        int maxRows = isBiff8Flag ? 1073741823 : isBiff5Flag ? 65535 : 16383;
        int maxCols = isBiff8Flag ? 32767 : 255;
        PageSetup ps = sheet.pageSetup;
        beginRecord((short) 549);
        // Inverted: 1 means the default row height is not custom.
        writeShort((short) (sheet.rowDefaults.defaultCustom ? 0 : 1));
        writeShort((short) sheet.rowDefaults.defaultSize);
        endRecord();
        writeShortRecord(129, 0x401 | (ps.fitToPage ? 0x100 : 0) | (sheet.alternateExpressions ? 0x4000 : 0)
                | (sheet.rowDefaults.summaryAfter ? 0 : 0x40) | (sheet.colDefaults.summaryAfter ? 0 : 0x80));
        if (ps.getHeader() != null) {
            beginRecord((short) 20);
            writeText(ps.getHeader());
            endRecord();
        }
        if (ps.getFooter() != null) {
            beginRecord((short) 21);
            writeText(ps.getFooter());
            endRecord();
        }
        writeShortRecord(131, ps.centerHorizontally ? 1 : 0);
        writeShortRecord(132, ps.centerVertically ? 1 : 0);
        writeDoubleRecord(38, ps.leftMargin);
        writeDoubleRecord(39, ps.rightMargin);
        writeDoubleRecord(40, ps.topMargin);
        writeDoubleRecord(41, ps.bottomMargin);
        writeShortRecord(42, ps.printHeadings || ps.printGridLines ? 1 : 0);
        writeShortRecord(43, ps.headerFooterEnabled ? 1 : 0);
        beginRecord((short) 161);
        writeShort((short) ps.paperSize);
        writeShort((short) ps.scale);
        writeShort((short) ps.pageStart);
        writeShort((short) ps.fitWidth);
        writeShort((short) ps.fitHeight);
        writeShort((short) ((ps.leftToRight ? 1 : 0) | (ps.landscape ? 0 : 2) | (ps.noPrinterSettings ? 4 : 0)
                | (ps.blackAndWhite ? 8 : 0) | (ps.autoFirstPageNumber ? 0 : 0x80)));
        writeShort((short) ps.printResolution);
        writeShort((short) ps.verticalResolution);
        writeDouble(ps.headerMargin);
        writeDouble(ps.footerMargin);
        writeShort((short) ps.copies);
        endRecord();
        if (sheet.locked) {
            writeShortRecord(18, 1);
            writeShortRecord(19, sheet.passwordHash);
        }
        writeShortRecord(153, sheet.colDefaults.defaultSize);
        // column widths, formats, outline levels and hidden columns
        for (FormatRun run = sheet.columnRuns.findRun(0); run != null && run.start <= maxCols; run = run.next) {
            // A run is skipped only when it is not default, is hidden, has outline level 0, is not
            // selected and has the default format.
            if (run.isDefault() || !run.hidden || run.outlineLevel != 0 || run.selected || run.format != sheet.book.getDefaultFormat()) {
                beginRecord((short) 125);
                writeShort((short) run.start);
                // A run that reaches past the last column is cut there.
                writeShort((short) Math.min(run.end, maxCols));
                writeShort((short) run.runSize);
                // A format not in the table falls back to XF 15.
                writeShort((short) xfIndex(run.format, 15));
                writeShort((short) ((run.isDefault() ? 1 : 0) | (run.outlineLevel & 7) << 8 | (run.selected ? 0x1000 : 0)));
                writeShort((short) 0);
                endRecord();
            }
        }
        // Clamped so the row array is never read past its end.
        int last = Math.min(sheet.lastRow, sheet.rows.length - 1);
        beginRecord((short) 512);
        if (isBiff5Flag) {
            writeInt(Math.max(sheet.firstRow, 0));
            // The end is exclusive. Example: rows 0 to 9 are written as 0 and 10.
            writeInt(last + 1);
        } else {
            writeShort((short) Math.max(sheet.firstRow, 0));
            writeShort((short) (last + 1));
        }
        writeShort((short) 0);
        writeShort((short) (sheet.getLastCol() + 1));
        writeShort((short) 0);
        endRecord();
        writeRows(sheet, last, maxRows);
        // Cleared for each sheet, so a block's first written cell is found only within this sheet.
        blockAnchors.clear();
        for (int r = Math.max(sheet.firstRow, 0); r <= last && r <= maxRows; r++) {
            RowData data = sheet.rows[r];
            for (int c = 0; data != null && c < data.getSize() && c <= maxCols; c++) {
                FormulaCell2 cell = data.cells[c];
                if (cell != null) {
                    // The cell's XF number comes from formulaRef.
                    writeCell(r, c, xfIndex(cell.formulaRef, 15), cell);
                }
            }
        }
        if (isBiff5Flag) {
            writeDataRanges(sheet);
        }
        for (GRObject object = sheet.getFirstGRObject(); object != null; object = object.getNextObject()) {
            object.writeObj(this);
        }
        writeWindow(sheet);
        if (useInput) {
            writeViewOptions(sheet, maxRows, maxCols);
        }
        writeSelection(sheet.view);
        writeMerged(sheet, maxRows, maxCols);
        writeConditionalFormats(sheet);
        SheetHyperlink.writeAll(this, sheet);
        // BinaryReader takes record 26 for the row breaks and 27 for the column breaks
        writeBreaks(26, ps.rowBreaks);
        writeBreaks(27, ps.colBreaks);
        writeEof();
    }

    /** Row heights, formats, outline levels and hidden rows: one ROW a row, or for 13 one list of runs. */
    private void writeRows(SheetImpl sheet, int last, int maxRows) throws Exception {
        if (isBiff8Flag) {
            beginRecord((short) 520);
            for (FormatRun run = sheet.rowRuns.findRun(0); run != null; run = run.next) {
                // Each run gives its last row, so the reader takes the runs in order.
                writeInt(run.end);
                writeRowFields(run);
            }
            endRecord();
            return;
        }
        FormatRun run = sheet.rowRuns.findRun(0);
        for (int r = 0; r <= maxRows && run != null; r++) {
            while (run != null && run.end < r) {
                run = run.next;
            }
            // No run counts as plain. Otherwise this is the same test the column runs use.
            boolean plain = run == null || !run.isDefault() && run.hidden && run.outlineLevel == 0 && !run.selected && (run.format == null || run.format == sheet.book.getDefaultFormat());
            boolean cells = r <= last && sheet.rows[r] != null && sheet.rows[r].getSize() > 0;
            if (plain && !cells) {
                // Past the last cell row, the loop jumps to the end of the run. Example: for a
                // plain run of 10 to 500 and last 5, r goes from 10 to 500, then 501.
                if (r > last && run != null) {
                    r = run.end;
                }
                continue;
            }
            beginRecord((short) 520);
            writeShort((short) r);
            writeShort((short) 0);
            // The number of cells in the row, 0 when the row has none.
            writeShort((short) (cells ? sheet.rows[r].getSize() : 0));
            writeRowFields(run);
            endRecord();
        }
    }

    private void writeRowFields(FormatRun run) throws Exception {
        // No run writes a height of 255 and XF 15.
        int height = run == null ? 255 : run.runSize;
        boolean custom = run != null && !run.collapsed;
        if (isBiff8Flag) {
            writeShort((short) ((height & 0x7fff) | (run != null && run.hidden ? 0x8000 : 0)));
        } else {
            writeShort((short) (height & 0x7fff));
            writeShort((short) 0);
            writeShort((short) 0);
        }
        writeShort((short) (run == null ? 0x100 : 0x100 | (run.outlineLevel & 7) | (run.selected ? 0x10 : 0)
                | (run.isDefault() ? 0x20 : 0) | (custom ? 0x40 : 0) | (run.format != null ? 0x80 : 0)));
        // The XF number keeps 12 bits.
        writeShort((short) (run == null ? 15 : xfIndex(run.format, 15) & 0xfff));
    }

    /** WINDOW2, SCL and PANE as readSheetProperties and the Pane case take them. */
    private void writeWindow(SheetImpl sheet) throws Exception {
        SheetViewInfo v = sheet.view;
        boolean frozen = v.frozenRowCount > 0 || v.frozenColCount > 0;
        // The sheet counts as selected only when its tab index lies within the view's sheets.
        boolean selected = sheet.tabIndex >= 0 && sheet.tabIndex < book.viewInfo.getSheetCount()
                && book.viewInfo.isSelected(sheet.tabIndex);
        beginRecord((short) 574);
        writeShort((short) ((v.showFormulas ? 1 : 0) | (v.autoFilter ? 2 : 0) | (v.fullScreen ? 4 : 0)
                | (frozen ? 8 : 0) | (v.showZeroValues ? 0x10 : 0) | (v.defaultGridColor ? 0x20 : 0)
                | (v.rightToLeft ? 0x40 : 0) | (v.showOutlines ? 0x80 : 0) | (selected ? 0x200 : 0)));
        writeRowIndex(frozen ? v.frozenColLeft : v.scrollCol);
        writeShort((short) (frozen ? v.frozenRowTop : v.scrollRow));
        writeShort((short) 64);
        writeZeros(isBiff5Flag ? 10 : 2);
        endRecord();
        // A zoom of 100, or one that is not positive, writes no SCL. Otherwise the zoom is written
        // as a ratio over 100.
        if (v.zoom != 100 && v.zoom > 0) {
            beginRecord((short) 160);
            writeShort(v.zoom);
            writeShort((short) 100);
            endRecord();
        }
        if (frozen) {
            beginRecord((short) 65);
            if (isBiff8Flag) {
                writeInt(v.frozenRowCount);
                writeInt(v.frozenColCount);
            } else {
                writeShort((short) v.frozenRowCount);
                writeShort((short) v.frozenColCount);
            }
            writeRowIndex(v.scrollCol);
            writeShort((short) v.scrollRow);
            writeShort((short) 0);
            endRecord();
        }
    }

    /**
     * The native records BinaryReader takes once the version record is read (isBiff5): the column
     * and row header texts (0xf3, 0xf4), the top-left text (0xf5), the header formats and sizes
     * (0xf6) and the view options (0xf7), after WINDOW2 and PANE, which set some of them too.
     */
    private void writeViewOptions(SheetImpl sheet, int maxRows, int maxCols) throws Exception {
        SheetViewInfo v = sheet.view;
        // Texts past the file type's last column or row are not written.
        for (int c = 0; c < sheet.colTexts.length && c <= maxCols; c++) {
            if (sheet.colTexts[c] != null) {
                beginRecord((short) 32499);
                writeColIndex((short) c);
                writeText(sheet.colTexts[c]);
                endRecord();
            }
        }
        for (int r = 0; r < sheet.rowTexts.length && r <= maxRows; r++) {
            if (sheet.rowTexts[r] != null) {
                beginRecord((short) 32500);
                writeRowIndex(r);
                writeText(sheet.rowTexts[r]);
                endRecord();
            }
        }
        if (sheet.topLeftText != null) {
            beginRecord((short) 32501);
            writeText(sheet.topLeftText);
            endRecord();
        }
        beginRecord((short) 32502);
        writeShort((short) xfIndex(sheet.colHeaderFormat, 15));
        writeShort((short) xfIndex(sheet.rowHeaderFormat, 15));
        writeShort((short) xfIndex(sheet.topLeftFormat, 15));
        writeShort((short) sheet.headerHeight);
        writeShort((short) sheet.headerWidth);
        endRecord();
        beginRecord((short) 32503);
        writeShort((short) (v.tabMode & 7 | (v.hScrollMode & 7) << 3 | (v.vScrollMode & 7) << 6));
        writeShort((short) ((v.showObjects ? 1 : 0) | (v.allowFormatting ? 2 : 0) | (v.allowResize ? 4 : 0)
                | (v.showSelection ? 8 : 0) | (v.showSheetTabs ? 0x10 : 0) | (v.showVScrollBar ? 0x20 : 0)
                | (v.fullScreen ? 0x40 : 0) | (v.showTitles ? 0x80 : 0) | (sheet.pageSetup.printHeadings ? 0x100 : 0)
                | (sheet.pageSetup.printGridLines ? 0x200 : 0) | (v.allowObjectSelection ? 0x400 : 0) | (v.protectedCells ? 0x800 : 0)
                | (v.showGridlines ? 0x1000 : 0) | (sheet.locked ? 0x2000 : 0) | (v.showHScrollBar ? 0x4000 : 0)
                | (v.showRowHeaders ? 0x8000 : 0)));
        // automatic colours as the painter takes them: the reader keeps only palette indexes
        writeShort((short) v.getBackgroundColor());
        writeShort((short) v.getOutsideColor());
        writeColIndex((short) Math.min(v.startCol, maxCols));
        writeRowIndex(Math.min(v.startRow, maxRows));
        if (isBiff8Flag) {
            writeColIndex((short) Math.min(v.frozenRowTop, maxCols));
            writeInt(v.frozenRowCount);
            writeRowIndex(Math.min(v.frozenColLeft, maxRows));
            writeInt(v.frozenColCount);
        } else {
            writeShort((short) v.frozenRowTop);
            writeShort((short) v.frozenRowCount);
            writeShort((short) v.frozenColLeft);
            writeShort((short) v.frozenColCount);
        }
        endRecord();
    }

    /**
     * The sheet's data ranges in their order (a defined name gives its range by that order): a
     * plain range as the record BinaryReader.applyRangeName(0) reads, a report range as the report
     * records (subtypes 9 and 5) that the range writes itself.
     */
    private void writeDataRanges(SheetImpl sheet) throws Exception {
        DataRangeCollection ranges = sheet.getDataRangeCollection();
        DataRange[] list = ranges == null ? null : ranges.get();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] instanceof ReportDataRange) {
                ((ReportDataRange) list[i]).write(this, (short) 32313);
            } else if (list[i] instanceof DataRangeImpl) {
                beginRecord((short) 32488);
                ((DataRangeImpl) list[i]).writeRange(this);
                endRecord();
            }
        }
    }

    /** The selection of the pane BinaryReader takes it for, with the active cell and its range. */
    private void writeSelection(SheetViewInfo v) throws Exception {
        SelectionModel model = v.viewState;
        int count = model == null ? 0 : model.size();
        // Nothing is written when there is no range or no active cell.
        if (count == 0 || model.activeRow < 0 || model.activeCol < 0) {
            return;
        }
        boolean rows = v.frozenColCount > 0;
        boolean cols = v.frozenRowCount > 0;
        beginRecord((short) 29);
        // The pane: 0 with rows and columns frozen, 2 with only columns, 1 with only rows, 3 with
        // none.
        writeByte((byte) (rows ? (cols ? 0 : 2) : (cols ? 1 : 3)));
        writeRowIndex(model.activeRow);
        writeShort((short) model.activeCol);
        // Clamped to 0 to count - 1, so the reader never gets an index past the list.
        writeShort((short) Math.min(Math.max(model.getRangeIndex(), 0), count - 1));
        writeShort((short) count);
        for (int i = 0; i < count; i++) {
            CellRange range = model.rangeAt(i);
            if (isBiff8Flag) {
                writeRowIndex(range.getRow1());
                writeRowIndex(range.getRow2());
                writeShort((short) range.getCol1());
                writeShort((short) range.getCol2());
            } else {
                writeShort((short) range.getRow1());
                writeShort((short) range.getRow2());
                // Columns are capped at 255 to fit their byte.
                writeByte((byte) Math.min(range.getCol1(), 255));
                writeByte((byte) Math.min(range.getCol2(), 255));
            }
        }
        endRecord();
    }

    /** A page break list: the count, then each break's row or column. */
    private void writeBreaks(int id, PageBreaks breaks) throws Exception {
        // A null or empty list writes no record.
        if (breaks == null || breaks.count == 0) {
            return;
        }
        beginRecord((short) id);
        writeShort((short) breaks.count);
        for (int i = 0; i < breaks.count; i++) {
            writeShort((short) breaks.breaks[i]);
        }
        endRecord();
    }

    /** Each conditional format set (CONDFMT) with its rules (CF), the inverse of BinaryReader's cases. */
    private void writeConditionalFormats(SheetImpl sheet) throws Exception {
        for (int s = 0; s < sheet.getConditionalFormatCount(); s++) {
            ConditionalFormatSet set = sheet.getConditionalFormat(s);
            // A set with no formats writes a count of 0 and no rules.
            ConditionalFormat[] formats = set.formats == null ? new ConditionalFormat[0] : set.formats;
            int rects = set.region.getNrRects();
            beginRecord((short) 432);
            writeShort((short) formats.length);
            writeShort((short) (set.hasType2Format ? 1 : 0));
            writeRowIndex(set.fillInfo.top);
            // The fill bounds are exclusive and the record is inclusive. Example: top 2 and bottom
            // 5 are written as rows 2 to 4.
            writeRowIndex(set.fillInfo.bottom - 1);
            writeShort((short) set.fillInfo.left);
            writeShort((short) (set.fillInfo.right - 1));
            if (isBiff8Flag) {
                writeInt(rects);
            } else {
                writeShort((short) rects);
            }
            for (int i = 0; i < rects; i++) {
                com.f1j.paint.Bounds r = set.region.getRect(i);
                writeRowIndex(r.top);
                writeRowIndex(r.bottom - 1);
                writeShort((short) r.left);
                writeShort((short) (r.right - 1));
            }
            endRecord();
            for (int i = 0; i < formats.length; i++) {
                if (formats[i] != null) {
                    writeConditionalFormat(formats[i]);
                }
            }
        }
    }

    private void writeConditionalFormat(ConditionalFormat f) throws Exception {
        byte[] formula1 = null;
        byte[] formula2 = null;
        if (!isBiff8Flag) {
            // Each formula is copied out at once, because the second compile writes over the
            // first's buffer.
            formula1 = compiledFormula(f.m_formula1);
            formula2 = compiledFormula(f.m_formula2);
        }
        beginRecord((short) 433);
        writeByte((byte) f.formatType);
        writeByte((byte) f.formatOperator);
        if (isBiff8Flag) {
            writeFormulaIndex(f.m_formula1);
            writeFormulaIndex(f.m_formula2);
        } else {
            writeShort((short) formula1.length);
            writeShort((short) formula2.length);
        }
        writeByte((byte) 0);
        // Each bit marks a side that is not set.
        writeByte((byte) ((f.leftBorderSet ? 0 : 4) | (f.rightBorderSet ? 0 : 8) | (f.topBorderSet ? 0 : 0x10)
                | (f.bottomBorderSet ? 0 : 0x20)));
        writeByte((byte) ((f.patternSet ? 0 : 1) | (f.patternFGSet ? 0 : 2) | (f.patternBGSet ? 0 : 4)));
        writeByte((byte) ((f.hasAttributes ? 4 : 0) | (f.hasBorders ? 0x10 : 0) | (f.hasPattern ? 0x20 : 0)));
        writeShort((short) 0);
        if (f.hasAttributes) {
            // The font block has a fixed size of 118 bytes. The zeros keep each field at its
            // offset.
            writeZeros(68);
            writeByte((byte) ((f.italic ? 2 : 0) | (f.strikeout ? 0x80 : 0)));
            writeZeros(3);
            writeShort((short) (f.bold ? 700 : 400));
            writeZeros(2);
            writeByte((byte) f.underline);
            writeZeros(3);
            // -1 when no font colour is set.
            writeInt(f.colorSet ? f.fontColorIndex : -1);
            writeZeros(4);
            writeByte((byte) ((f.strikeoutSet ? 0 : 0x80) | (f.fontStyleSet ? 0 : 2)));
            writeZeros(7);
            writeShort((short) (f.underlineSet ? 0 : 1));
            writeZeros(20);
        }
        if (f.hasBorders) {
            Borders b = f.borders;
            writeShort((short) ((b.left & 0xf) | (b.right & 0xf) << 4 | (b.top & 0xf) << 8 | (b.bottom & 0xf) << 12));
            writeShort((short) ((b.leftColor & 0x7f) | (b.rightColor & 0x7f) << 7 | (b.diagonalDown ? 0x4000 : 0)
                    | (b.diagonalUp ? 0x8000 : 0)));
            writeInt((b.topColor & 0x7f) | (b.bottomColor & 0x7f) << 7 | (b.diagonalColor & 0x7f) << 14 | (b.diagonal & 0xf) << 21);
        }
        if (f.hasPattern) {
            // The pattern goes in the top six bits.
            writeShort((short) ((f.pattern & 0x3f) << 10));
            writeShort((short) ((f.patternBGIndex & 0x7f) | (f.patternFGIndex & 0x7f) << 7));
        }
        if (!isBiff8Flag) {
            writeBytes(formula1);
            writeBytes(formula2);
        }
        endRecord();
    }

    /** The compiled tokens of a formula with no cell of its own; none for no formula. */
    private byte[] compiledFormula(CachedRange formula) {
        int length = formula instanceof Formula ? compileFormula((Formula) formula, 0, 0, 0) : 0;
        // No formula gives an empty array, written with a length of 0.
        byte[] data = new byte[length];
        if (length > 0) {
            // Copied because pendingFormula belongs to the writer and is reused.
            System.arraycopy(pendingFormula, 0, data, 0, length);
        }
        pendingFormula = null;
        return data;
    }

    /** MERGEDCELLS, as many ranges a record as fit. */
    private void writeMerged(SheetImpl sheet, int maxRows, int maxCols) throws Exception {
        int count = sheet.mergedRanges.getSize();
        // Only the unicode formats and the native formats take merged cells.
        if (count == 0 || !isBiff5Flag && !useInput) {
            return;
        }
        int each = isBiff8Flag ? 12 : 8;
        // 4 bytes are kept for the count. Example: (8224 - 4) / 12 = 685 ranges, (8224 - 4) / 8 =
        // 1027, and (2080 - 4) / 8 = 259.
        int perRecord = ((isBiff5Flag ? RECORD_CAPACITY : 2080) - 4) / each;
        for (int start = 0; start < count; start += perRecord) {
            int n = Math.min(perRecord, count - start);
            beginRecord((short) 229);
            if (isBiff8Flag) {
                writeInt(n);
            } else {
                writeShort((short) n);
            }
            for (int i = start; i < start + n; i++) {
                // BinaryReader builds each range as CellRange(r1, c1, r2, c2)
                CellRange range = (CellRange) sheet.mergedRanges.getObject(i);
                writeRowIndex(range.left);
                writeRowIndex(range.right);
                writeShort((short) range.top);
                writeShort((short) range.bottom);
            }
            endRecord();
        }
    }

    /** The first cell written of each block formula of the sheet: the cell the reader finds it at. */
    java.util.IdentityHashMap blockAnchors = new java.util.IdentityHashMap();

    /**
     * Writes a cell's record as BinaryReader reads it: a formula with its cached result (and
     * STRING for a text result), a number, text (LABELSST in BIFF8, else LABEL), a logical or
     * error, or a blank that keeps the cell's format. A block formula (its range at the head)
     * goes as the reader's FORMULA case takes it: each cell points (0x01, row, col) at the first
     * cell written, which the ARRAY record with the range and the tokens follows; a range past
     * the record's 16-bit rows and 8-bit columns goes as a plain formula at each cell.
     */
    void writeCell(int row, int col, int xf, Cell cell) throws Exception {
        CachedRange formula = cell instanceof FormulaCell2 ? ((FormulaCell2) cell).getFormula() : null;
        if (formula instanceof Formula) {
            ParsedToken head = ((Formula) formula).head;
            RangeToken area = head instanceof RangeToken ? (RangeToken) head : null;
            int[] anchor = null;
            // array blocks (flags 12) go as ARRAY records; shared formulas as a formula at each cell
            if (area != null && (((Formula) formula).flags & 4) != 0 && area.row2 <= 0xffff && area.col2 <= 0xff) {
                anchor = (int[]) blockAnchors.get(formula);
                if (anchor == null) {
                    // Cells go out row by row, so the first one written becomes the anchor.
                    blockAnchors.put(formula, anchor = new int[] { row, col });
                }
            }
            // 5 bytes for the pointer: the byte 1, then the anchor's row and column.
            int length = anchor != null ? 5 : compileTokens(area != null ? area.next : head, row, col, 2);
            beginRecord((short) 6);
            writeRowIndex(row);
            writeShort((short) col);
            writeShort((short) xf);
            if (cell.isNumber()) {
                writeDouble(cell.getNumber());
            } else {
                // Result type: 1 for logical, 2 for error, 0 for text, and 3 for anything else.
                writeByte((byte) (cell.isLogical() ? 1 : cell.isError() ? 2 : cell.isText() ? 0 : 3));
                writeByte((byte) 0);
                writeByte(cell.isLogical() ? (byte) (cell.getBoolean() ? 1 : 0)
                        : cell.isError() ? (byte) Cell.toBiffError(cell.getErrorCode()) : (byte) 0);
                writeZeros(3);
                // 0xffff in the last two bytes marks a result that is not a number.
                writeShort((short) -1);
            }
            writeShort((short) 0);
            writeZeros(4);
            writeShort((short) length);
            if (anchor == null) {
                writeFormulaBytes();
                endRecord();
            } else {
                writeByte((byte) 1);
                writeShort((short) anchor[0]);
                writeShort((short) anchor[1]);
                endRecord();
                // Only the anchor cell writes the ARRAY record, right after its own FORMULA
                // record.
                if (anchor[0] == row && anchor[1] == col) {
                    length = compileTokens(area.next, row, col, 2);
                    beginRecord((short) 545);
                    writeShort((short) area.row1);
                    writeShort((short) area.row2);
                    writeByte((byte) area.col1);
                    writeByte((byte) area.col2);
                    writeShort((short) 0);
                    writeInt(0);
                    writeShort((short) length);
                    writeFormulaBytes();
                    endRecord();
                }
            }
            // STRING follows the formula, and the ARRAY record too when this is the anchor.
            if (!cell.isNumber() && cell.isText()) {
                beginRecord((short) 519);
                writeStringValue(cell.text == null ? "" : cell.text.toString());
                endRecord();
            }
            return;
        }
        if (cell.isNumber()) {
            beginRecord((short) 0x203);
            writeRowIndex(row);
            writeShort((short) col);
            writeShort((short) xf);
            writeDouble(cell.getNumber());
        } else if (cell.isText()) {
            String str = cell.text == null ? "" : cell.text.toString();
            FontSet runs = fontRuns(cell);
            // Rich text goes in a LABEL only when no table was built. With a table, the rich entry
            // is written through the SST.
            if (runs != null && isBiff5Flag && sstIndex == null) {
                // rich text: a LABEL whose string carries its font runs (BinaryReader.readUnicodeChars)
                beginRecord((short) 0x204);
                writeRowIndex(row);
                writeShort((short) col);
                writeShort((short) xf);
                writeShort((short) encodeStringLimited(str, 32767));
                writeRichChars(runs);
            } else if (sstIndex != null && sstIndex.containsKey(runs == null ? (Object) str : cell)) {
                beginRecord((short) 253);
                writeRowIndex(row);
                writeShort((short) col);
                writeShort((short) xf);
                writeInt(((Integer) sstIndex.get(runs == null ? (Object) str : cell)).intValue());
            } else {
                beginRecord((short) 0x204);
                writeRowIndex(row);
                writeShort((short) col);
                writeShort((short) xf);
                writeStringValue(str);
            }
        } else if (cell.isLogical() || cell.isError()) {
            beginRecord((short) 0x205);
            writeRowIndex(row);
            writeShort((short) col);
            writeShort((short) xf);
            writeByte(cell.isError() ? (byte) Cell.toBiffError(cell.getErrorCode()) : (byte) (cell.getBoolean() ? 1 : 0));
            // The second byte tells an error from a logical value.
            writeByte((byte) (cell.isError() ? 1 : 0));
        } else if (useInput && lastRecordId == 13) {
            // code 1 stands for another record in 13: a blank goes as a one-cell MULBLANK
            beginRecord((short) 190);
            writeRowIndex(row);
            writeShort((short) col);
            writeShort((short) xf);
            // The first and last columns are the same, so the record covers one cell.
            writeShort((short) col);
        } else {
            beginRecord((short) 0x201);
            writeRowIndex(row);
            writeShort((short) col);
            writeShort((short) xf);
        }
        endRecord();
    }

    /** The font runs of a cell's rich text, or null for plain text. */
    private static FontSet fontRuns(Cell cell) {
        FontSet runs = cell.text instanceof com.calnodor.util.StyledKey ? ((com.calnodor.util.StyledKey) cell.text).getFontSet() : null;
        // A run set with no runs counts as plain text.
        return runs == null || runs.getCount() == 0 ? null : runs;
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
