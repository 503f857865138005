package com.f1j.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.RsmlHandler;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.ReportParameterRef;
import com.f1j.data.query.QueryParameterCollection;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.ParameterizedQuery;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Query;
import com.f1j.data.source.Source;
import com.f1j.io.SeekableInput;
import com.f1j.io.ProgressInputStream;
import com.f1j.io.InflaterStream;
import com.f1j.math.Bytes;
import com.f1j.paint.Palette;
import com.f1j.paint.FontSet;
import com.f1j.paint.FontRun;
import com.f1j.paint.Brush;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.PenStyle;
import com.f1j.paint.Point2;
import com.f1j.paint.ConnectorShape;
import com.f1j.paint.LineEnd;
import com.f1j.paint.PolyPoint;
import com.f1j.se.RecordDecryptor;
import com.f1j.ss.report.QueryBinding;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.StyledKey;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Guid;
import com.calnodor.util.DataBuffer;
import com.calnodor.util.ByteStream;
import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;
import com.grid.calc.Formula;

import java.io.File;
import java.util.Vector;

public class BinaryReader extends BinaryStream
{
    Reader2 cellReader;
    CalcEngine calcEngine;
    /** Set while a drawing record is being read. */
    boolean busy;
    /** Set when reading the last drawing record failed. */
    private boolean objectPending = false;

    DataBuffer recordBuffer;
    RefCountedList records;

    private int[] rangeIndexes = null;

    protected Resources resources;
    CellFormatArray formatTable;
    /** The file format number of the book being read (4, 11 or 13). */
    short fileFormat;

    SheetImpl currentSheet;

    // cache of the row that cells are currently added to
    RowData rowCells;
    int rowSize;
    int rowIndex;

    int firstDeletedSheet;

    DrawingShape drawingReader;

    private Vector objectStack;

    BinaryReader(BookImpl book, SeekableInput input, boolean listOnly, boolean isBiff5,
                 boolean is32Bit, ReadParams params)
    {
        super(book, input, listOnly, isBiff5, is32Bit, Locale.getCodePage(book.getGroup().getUILocale()), params.password, null, (short) 0);
        resources = Resources.getResources(book.getGroup());
    }

    final CalcEngine getCalcEngine()
    {
        return calcEngine;
    }

    /** Adds the rest of the current record to dst, whose limit then marks the data held. */
    final void appendRecord(DataBuffer dst) throws Exception
    {
        int n = remaining();
        dst.writeBytes(buffer, pos, n);
        dst.setLimit(dst.getPosition());
        skipBytes(n);
    }

    final Reader2 getCellReader()
    {
        Reader2 reader;
        if (cellReader != null)
            reader = cellReader;
        else {
            reader = cellReader = getCalcEngine().getReader(book, biffVersionCode());
        }
        return reader;
    }

// object reading

    void popObject()
    {
        if (objectStack != null && objectStack.size() > 0)
            objectStack.removeElementAt(objectStack.size() - 1);
    }

    /**
     * The pane a Selection record must name to be the sheet's: 3 (top left) with nothing frozen,
     * else the pane below and right of the frozen rows and columns.
     */
    private static int activePane(SheetViewInfo view)
    {
        boolean rows = view.frozenColCount > 0;
        boolean cols = view.frozenRowCount > 0;
        return rows ? (cols ? 0 : 2) : (cols ? 1 : 3);
    }

    /** The book's format equal to format but marked as merged, for the cells of a merged area. */
    private CellFormat2 mergedFormat(CellFormat2 format) throws F1Exception
    {
        if (format.merged)
            return format;
        CellFormat2 merged = (CellFormat2) format.clone(BookImpl.sharedState);
        merged.merged = true;
        return book.formatList.intern(merged);
    }

    private void placeObject(SheetImpl sheet, GRObject obj, boolean wasConsumed) throws F1Exception
    {
        int len = objectStack == null ? 0 : objectStack.size();
        // drop the groups that end with this object
        for (int i = len - 1; i >= 0; --i)
            if (((GRObject) objectStack.elementAt(i)).getNextNonGroupObjectID() == obj.getID()) {
                objectStack.removeElementAt(i);
                --len;
            }
        if (len > 0 && !obj.hasDataLink())
            --len;
        if (wasConsumed) {
            // ids handed out later pass over the ids read, a group's children's as well
            if (obj.getID() >= sheet.objects.nextId)
                sheet.objects.nextId = obj.getID() % 0xffff + 1;
            GRObjectPos pos = obj.getPos();
            // discard objects with invalid coordinates
            if (pos.getX1() >= 0.0 && pos.getX2() >= 0.0 && pos.getY1() >= 0.0 && pos.getY2() >= 0.0)
                if (len > 0 && obj.hasDataLink())
                    ((GRObject) objectStack.elementAt(len - 1)).addObject(obj);
                else {
                    sheet.objects.append(obj);
                    obj.setDataLink((RadioGroup) null);
                }
        }
    }

    private GRObject readObject(SheetImpl sheet) throws Exception
    {
        GRObject obj = null;
        boolean wasConsumed = true;
        try {
            if (!busy || !objectPending) {
                skipBytes(4);
                short objtype = readShort();
                if (objtype == 5) {
                    if (getCellReader() != null)
                        obj = GRObject.createObject(objtype, sheet);
                    if (obj == null)
                        skipRecords(false);
                } else {
                    obj = GRObject.createObject(objtype, sheet);
                }
                if (obj == null) {
                    wasConsumed = false;
                    obj = GRObject.createObject((short) 0, sheet); // read in anyway, to skip ahead
                }
                if (obj.read(this) >= 0) {
                    placeObject(sheet, obj, wasConsumed);
                    // push if it's a group
                    if (wasConsumed && obj.getType() == 0) {
                        if (objectStack == null)
                            objectStack = new Vector();
                        objectStack.addElement(obj);
                    }
                } else {
                    placeObject(sheet, obj, false);
                    obj = null;
                }
            }
        }
        finally {
            objectPending = false;
            busy = false;
        }
        if (!wasConsumed)
            obj = null;
        return obj;
    }

    private GRObject readObjectSafe(SheetImpl sheet)
    {
        GRObject obj;
        try {
            obj = readObject(sheet);
        } catch (Throwable t) {
            obj = null;
        }
        return obj;
    }

// mso reading

    void readDrawingRecords(RecordStream rd) throws Exception
    {
        records = new RefCountedList();
        records.preAllocate(rd.instance);
        rd.enterRecord();
        for (;;) {
            if (!rd.readRecordHeader()) {
                rd.exitRecord();
                return;
            }
            switch (rd.type) {
                case -4089: // BSE
                {
                    if (rd.position() < 36)
                        failEof();
                    GRObjectDrawingInfo tx = new GRObjectDrawingInfo();
                    tx.blipType = (short) rd.readInt(1);
                    rd.skip(1);
                    tx.uid = new Guid();
                    rd.read(tx.uid.bytes, 16);
                    rd.skip(2);
                    int size = rd.readInt(4);
                    tx.refCount = rd.readInt(4);
                    rd.skip(4);
                    tx.usage = (short) rd.readInt(1);
                    int cch = rd.readInt(1);
                    rd.skip(2);
                    if (cch > 0) {
                        TextBuffer buf = new TextBuffer();
                        char ch;
                        while ((ch = (char) rd.readInt(2)) != '\0')
                            buf.append(ch);
                        tx.name = buf.toString();
                    }
                    if (rd.position() != size)
                        failFormat();
                    rd.enterRecord();
                    if (!rd.readRecordHeader()) {
                        tx.data = null;
                        tx.blipType = 0;
                    }
                    else {
                        boolean hasSecondUid = (rd.instance & 1) != 0;
                        switch (rd.type) {
                            case -4071:
                                tx.blipType = 1;
                                tx.data = new byte[rd.position()];
                                rd.read(tx.data, rd.position());
                                break;
                            case -4070: // EMF
                            case -4069: // WMF
                            case -4068: { // PICT
                                tx.blipUid = new Guid();
                                rd.read(tx.blipUid.bytes, 16);
                                if (hasSecondUid)
                                    rd.read(tx.uid.bytes, 16);
                                int ofs = rd.readInt(4);
                                tx.boundsLeft = rd.readInt(4);
                                tx.boundsTop = rd.readInt(4);
                                tx.boundsRight = rd.readInt(4);
                                tx.boundsBottom = rd.readInt(4);
                                tx.width = rd.readInt(4);
                                tx.height = rd.readInt(4);
                                int len = rd.readInt(4);
                                int compression = rd.readInt(1);
                                if (rd.readInt(1) != 254)
                                    failFormat();
                                switch (compression) {
                                    case 0: { // compressed
                                        byte[] packed = new byte[len];
                                        rd.read(packed, len);
                                        DataBuffer dc = new DataBuffer(packed, 1024);
                                        dc.inflate(ofs);
                                        tx.data = dc.toByteArray();
                                        break;
                                    }
                                    case 254: // uncompressed
                                        tx.data = new byte[ofs];
                                        rd.read(tx.data, ofs);
                                        break;
                                    default:
                                        failFormat();
                                        break;
                                }
                                break;
                            }
                            case -4067: // JPEG
                            case -4066: // PNG
                            case -4065: // DIB
                                tx.blipUid = new Guid();
                                rd.read(tx.blipUid.bytes, 16);
                                if (hasSecondUid)
                                    rd.read(tx.uid.bytes, 16);
                                rd.skip(1);
                                tx.data = new byte[rd.position()];
                                rd.read(tx.data, rd.position());
                                break;
                            default:
                                tx.blipType = 0;
                                break;
                        }
                    }
                    rd.exitRecord();
                    records.add(tx);
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    void readDrawingGroup() throws Exception
    {
        boolean inGroup = false;
        boolean inDrawing = false;

        RecordStream rd = new RecordStream(new ByteStream(recordBuffer.getBuffer(), 0, recordBuffer.getLength()));
        for (;;) {
            if (!rd.readRecordHeader()) {
                if (!inGroup && !inDrawing)
                    return;
                rd.exitRecord();
                inDrawing = false;
                inGroup = false;
                continue;
            }
            switch (rd.type) {
                case -4096: // DggContainer
                case -4094: // DgContainer
                    if (!inGroup && !inDrawing) {
                        inGroup = rd.type == -4096;
                        inDrawing = rd.type == -4094;
                        rd.enterRecord();
                    }
                    continue;
                case -4095: // BstoreContainer
                    if (inGroup)
                        readDrawingRecords(rd);
                    continue;
                default:
                    continue;
            }
        }
    }

    boolean readSheetProperties(BookImpl book, SheetImpl sheet, boolean hasBookOptions, short hScrollMode, short vScrollMode) throws Exception
    {
        int flags = readUShort();
        sheet.view.scrollCol = readRowIndex();
        sheet.view.scrollRow = readColIndex();
        readColorIndex();
        sheet.view.showFormulas = (flags & 0x1) != 0;
        sheet.view.autoFilter = (flags & 0x2) != 0;
        if (!hasBookOptions) {
            sheet.view.fullScreen = sheet.view.showTitles = (flags & 0x4) != 0;
            sheet.view.hScrollMode = hScrollMode;
            sheet.view.vScrollMode = vScrollMode;
        }
        sheet.view.showZeroValues = (flags & 0x10) != 0;
        sheet.view.defaultGridColor = (flags & 0x20) != 0;
        sheet.view.rightToLeft = (flags & 0x40) != 0;
        sheet.view.showOutlines = (flags & 0x80) != 0;
        if (sheet.tabIndex >= 0) {
            book.viewInfo.setSelected(sheet.tabIndex, (flags & 0x200) != 0);
        }
        return (flags & 0x08) != 0;
    }

// BIFF version specific

    short readSheetRecords() throws Exception
    {
        int hScrollMode = 2;
        int vScrollMode = 2;
        int namedFormulaCount = 0;
        int fontCount = 0;
        GRObject object = null;
        FormulaCell2 formulaCell = null;
        boolean hasBookOptions = false;
        int version = isBiff5Flag ? 11 : 4;
        fileFormat = lastRecordId = (short) version;
        // the writing program's build, from record 0xee
        int build = 0;
        isBiff5 = false;
        BasicLocaleInfo lastLocaleInfo = book.getGroup().getBasicLocaleInfo(1073741825);
        int recCount = 0;
        formatTable = book.formatList;
        // sheet #0 is to be loaded initially
        SheetImpl sheet = currentSheet = book.getSheetAt(0);
        int wsheetIndex = -1;
        int gsheet = -1;
        int nSheets = 0;
        int nameIndex = 0;
        boolean dynamicResize = false;
        boolean uncalced = false;
        byte[] sstPos = null;
        TextBuffer[] sst = null;
        TextBuffer sstBefore = new TextBuffer();
        Palette pal = book.getPalette();
        ConditionalFormatSet conditionalFormatSet = null;
        int nFormats = 0;
        DataRangeImpl dataRange = null;

        calcEngine = book.getCalcEngine();
        book.securityInfo.passwordHash = 0;
        book.securityInfo.userName = null;
        book.ar = book.aq = book.at = book.as = book.av = book.aw = book.au = book.ax = book.ay = false;
        byte[] sharedResult = null;
        while (true) {
            readNextRecord();
            recCount++;
            switch (recordId & 0xFF) {
                case 0x00: { // Dimensions
                    if (recordId == 0x800) {
                        SheetHyperlink.readPlainText(this, sheet);
                        continue;
                    }
                    int firstRow = isBiff5Flag ? readInt() : readUShort();
                    int lastRow = isBiff5Flag ? readInt() : readUShort();
                    if (lastRow > 0)
                        sheet.getRow(lastRow - 1);
                    continue;
                }
                case 0x01: { // Blank
                    newCell(readRowIndex(), readColIndex(), readFormat());
                    continue;
                }
                case 0x03: // Number
                    newCell(readRowIndex(), readColIndex(), readFormat()).setNumber(readDouble());
                    continue;
                case 0x04:  // Label
                case 0xD6:  // RString
                case 0xFD:  // LabelSST
                {
                    FormulaCell2 cell = newCell(readRowIndex(), readColIndex(), readFormat());
                    TextBuffer str;
                    FontSet fontSet;
                    if ((recordId & 0xFF) == 0xFD) {
                        int idx = readInt();
                        str = sst[idx];
                        fontSet = str.getFontSet();
                        int elem = idx / 8;
                        int mask = 1 << idx % 8;
                        // the first occurrence of the string takes the shared instance
                        if ((sstPos[elem] & mask) == 0) {
                            sstPos[elem] |= mask;
                            ((Cell) cell).text = str;
                            ((Cell) cell).type = 2;
                            if (fontSet != null) {
                                if (fontSet.getFont(0) == null)
                                    fontSet.setFont(0, cell.formulaRef.fill);
                                cell.flags |= 0x800;
                            }
                            continue;
                        }
                    }
                    else {
                        readUnicodeChars(scratch, readUShort());
                        str = scratch;
                        fontSet = scratch.palette;
                    }
                    if (fontSet == null) {
                        cell.prepareText(str.length).assign(str);
                        continue;
                    }
                    if (fontSet.getFont(0) == null)
                        fontSet.setFont(0, cell.formulaRef.fill);
                    cell.setSharedFormula(new StyledKey(str, fontSet));
                    continue;
                }
                case 0x05: { // BoolErr
                    Cell cell = newCell(readRowIndex(), readColIndex(), readFormat());
                    int val = readUByte();
                    if (readUByte() != 0) {
                        cell.setError(toErrorCode(val));
                        continue;
                    }
                    cell.setBoolean(val != 0);
                    continue;
                }
                case 0x06: { // Formula
                    int row = readRowIndex();
                    int col = readColIndex();
                    CellFormat2 fmt = this.formatTable.get(readUShort());
                    int numPos = pos;
                    byte[] data = buffer;
                    skipBytes(8);
                    int flags1 = readUShort();
                    skipBytes(4);
                    Formula formulaBinary = null;
                    int formulaLen = readUShort();
                    int gBuff = remaining();
                    if (gBuff < formulaLen)
                        failEof();
                    int formulaPos = pos;
                    ensureRow(row, col);
                    boolean parsed = false;
                    boolean arrayBlock = false;
                    int shF = 0;
                    int lfU = 0;
                    int shL = 0;
                    int lfL = 0;
                    if (buffer[formulaPos] == 1) { // shared formula reference
                        if ((flags1 & 8) == 0)
                            parsed = true;
                        shF = peekChar(formulaPos + 1);
                        lfU = peekChar(formulaPos + 3);
                        shL = shF;
                        lfL = lfU;
                        if (shF == row && lfU == col) {
                            // the defining cell: keep its result, the formula follows in SHRFMLA/ARRAY
                            if (sharedResult == null)
                                sharedResult = new byte[8];
                            Obj.arraycopy(data, numPos, sharedResult, 0, 8);
                            data = sharedResult;
                            numPos = 0;
                            readNextRecord();
                            if (recordId != 1212 && recordId != 545)
                                failEof();
                            else {
                                arrayBlock = recordId == 545;
                                shF = readUShort();
                                shL = readUShort();
                                lfU = readUByte();
                                lfL = readUByte();
                                readUShort();
                                if (parsed)
                                    skipBytes(4);
                                formulaLen = readUShort();
                                gBuff = remaining();
                                if (gBuff < formulaLen)
                                    failEof();
                                formulaPos = pos;
                            }
                        }
                        else {
                            formulaBinary = (Formula) sheet.rows[shF].cells[lfU].getFormula();
                        }
                    }
                    if (formulaBinary == null) {
                        Formula newFormula = readFormula(sheet, row, col, formulaPos, formulaLen, gBuff, parsed ? 6 : 2);
                        // an ARRAY record's block is an array (flags 12), a SHRFMLA's a shared formula
                        if (arrayBlock && newFormula != null && newFormula.isShared())
                            newFormula.flags |= 4;
                        formulaCell = getCalcEngine().getFormulaCell(sheet, fmt, row, col, newFormula);
                        if (parsed && newFormula != null && newFormula.isFlagged())
                            newFormula.setArea(getCalcEngine(), shF, lfU, shL, lfL);
                    }
                    else
                        formulaCell = getCalcEngine().getFormulaCell(sheet, fmt, row, col, formulaBinary);

                    rowCells.cells[col] = formulaCell;
                    if (data[numPos + 6] == -1 && data[numPos + 7] == -1) {
                        switch (data[numPos]) {
                            case 1:  // boolean result
                                formulaCell.setBoolean(data[numPos + 2] != 0);
                                break;
                            case 2: // error result
                                formulaCell.setError(toErrorCode(data[numPos + 2]));
                                break;
                            default:
                                break;
                        }
                    }
                    else {
                        ((Cell) formulaCell).value = Bytes.toDouble(data, numPos);
                        ((Cell) formulaCell).type = 1;
                    }
                    book.hasFormulas = true;
                    continue;
                }
                case 0x07: { // String (cached formula result)
                    int gStr = readUShort();
                    if (formulaCell == null)
                        failEof();
                    readUnicodeChars(scratch, gStr);
                    formulaCell.prepareText(gStr).assign(scratch);
                    continue;
                }
                case 0x08: { // Row
                    if (isBiff8Flag) {
                        int idx = 0;
                        while (remaining() > 0) {
                            int lastRow = readRowIndex();
                            int height = readUShort();
                            int flags = readUShort();
                            int xf = readUShort();
                            sheet.setRowInfo(idx, lastRow, (height & 0x8000) != 0, (flags & 0x40) == 0, height & 0x7fff,
                                    (flags & 0x80) != 0 ? book.getFormat(xf) : book.getDefaultFormat(), flags & 7,
                                    (flags & 0x10) != 0, (flags & 0x20) != 0);
                            idx = lastRow + 1;
                        }
                        continue;
                    }
                    int row1 = readRowIndex();
                    int firstCol = readUShort();
                    int lastCol = readUShort();
                    int height = readUShort();
                    readUShort();
                    readUShort();
                    int flags = readUShort();
                    int xf = readUShort() & 0xFFF;
                    if (firstCol < 0 || firstCol > lastCol || lastCol > 16384)
                        failEof();
                    if (lastCol > 0)
                        sheet.getRow(row1).setColumnLimit(lastCol - 1);
                    boolean changed = (flags & 0x40) == 0;
                    int format = height & 0x7fff;
                    sheet.setRowInfo(row1, row1,
                            BinaryStream.isCustomHeight(sheet.rowDefaults.defaultSize, sheet.rowDefaults.defaultCustom, changed, format),
                            (flags & 0x40) == 0, format,
                            (flags & 0x80) != 0 ? book.getFormat(xf) : book.getDefaultFormat(), flags & 7,
                            (flags & 0x10) != 0, (flags & 0x20) != 0);
                    continue;
                }
                case 0x09: // BOF
                    if (recCount == 1) {
                        if (isBiff5Flag) {
                            if (!useInput && remaining() >= 12) {
                                skipBytes(8);
                                int mask = readInt();
                                book.aq = (mask & 0x8) != 0;
                                book.ar = (mask & 0x10) != 0;
                                book.as = (mask & 0x20) != 0;
                                book.at = (mask & 0x100) != 0;
                            }
                            continue;
                        }
                        book.ax = useInput;
                        book.ay = !useInput;
                        continue;
                    }
                    // skip embedded substreams
                    do {
                        readNextRecord();
                    } while (recordId != 0x0a);
                    continue;
                case 0x0a: { // EOF
                    if (recordLength != 0)
                        failEof();
                    if (recordBuffer != null && recordBuffer.getLength() != 0) {
                        recordBuffer.setLimit(recordBuffer.getLength());
                        recordBuffer.setPosition(0);
                        readDrawingGroup();
                        recordBuffer.setPosition(0);
                    }
                    boolean nextSheetFound = false;
                    while (true) {
                        if (!isBiff5Flag && wsheetIndex < 0 && getCellReader() != null) {
                            for (int i = 0; i < book.getDefinedNameCount(); i++) {
                                DefinedName definedName = book.getDefinedNameAt(i);
                                if (definedName.getNewIndex() > 0)
                                    definedName.sheet = getCellReader().getSheet(definedName.getNewIndex());
                            }
                        }
                        int sheetCount = book.sheetIndexes.getSize();
                        if (++gsheet < sheetCount)
                            sheet = currentSheet = book.getIndexObj(gsheet).getSheet();
                        else {
                            if (gsheet == sheetCount && sheetCount > 0) {
                                sheet = currentSheet = book.sheets[0];
                                nextSheetFound = true;
                                break;
                            }
                            wsheetIndex++;
                            if (wsheetIndex == book.getSheetCount())
                                break;
                            sheet = currentSheet = book.sheets[wsheetIndex];
                        }
                        rowIndex = -1;
                        PageSetup psetup = sheet.pageSetup;
                        psetup.defaultHeader = "";
                        psetup.defaultFooter = "";
                        if (sheet.streamOffset != 0) {
                            try {
                                if (isLegacy)
                                    sheetReader.skip(sheet.streamOffset - (int) input.position());
                                input.seek(sheet.streamOffset);
                            }
                            catch (Exception e) {
                            }
                        }
                        // read the next sheet substream
                        readNextRecord();
                        if (recordId != 0x809)
                            failEof();
                        readUShort();
                        int subType = readUShort();
                        if (subType == 16 || subType == 64) {
                            nextSheetFound = true;
                            break;
                        }
                        if (subType == 32) { // chart
                            GRObject chart = null;
                            if (getCellReader() != null) {
                                chart = GRObject.createObject((short) 5, sheet);
                                if (chart != null) {
                                    sheet.objects.append(chart);
                                    new ChartRecordParser((GRChart) chart, this, false).parseRecords();
                                    if (!isSkipping())
                                        chart.displayFlags = sheet.objectDisplayFlags;
                                    chart.m_pos.setAnchor(1, 1, 14, 8);
                                    while (recordId != 0x0a) {
                                        readNextRecord();
                                        if (recordId == 0x23e)
                                            dynamicResize = readSheetProperties(book, sheet, hasBookOptions, (short) hScrollMode, (short) vScrollMode);
                                    }
                                }
                            }
                            if (chart == null)
                                skipRecords(true);
                            continue;
                        }
                        // unsupported sheet types only get a descriptive text
                        String desType = resources.getString(19);
                        switch (subType) {
                            case 6:
                                desType = resources.getString(20);
                                break;
                            case 64:
                                desType = resources.getString(21);
                                break;
                            default:
                                break;
                        }
                        sheet.setText(0, 0, desType);
                        sheet.view.startCol = 0;
                        sheet.view.startRow = 0;
                        sheet.setColumnWidth(0, 0, 10240, false);
                    }
                    if (nextSheetFound)
                        continue;
                    for (int i = book.getGroup().getExtendedLocaleInfo().m_valueFormats.length; i < book.valueFormats.getSize(); i++) {
                        FormatSpec fspec = book.getOrCreateValueFormat(i, 0, true);
                        if (fspec.getType() == 9) {
                            sstBefore.assignString(resources.getFormattedString(22, Integer.toString(i)));
                            fspec.parseString(book.getGroup(), sstBefore, null, lastLocaleInfo);
                        }
                    }
                    if (book.viewInfo.activeSheet >= book.getSheetCount())
                        book.viewInfo.activeSheet = 0;

                    // link the cell formats to their parent formats
                    for (int i = book.getFormatCount(); i-- > 0; ) {
                        CellFormat2 fmt = book.getFormat(i);
                        if (fmt.xfIndex != 4095 && fmt.xfIndex >= 0 && fmt.xfIndex < book.getFormatCount())
                            fmt.parent = book.getFormat(fmt.xfIndex);
                    }
                    book.shrink();
                    book.afterLoad();
                    refreshDataSources();

                    if (isBiff5 && firstDeletedSheet > 0)
                        book.deleteSheets(firstDeletedSheet, book.getSheetCount() - firstDeletedSheet);

                    if (uncalced)
                        book.invalidateRecalc();

                    if (!isBiff5) {
                        // the option flags are stored in a hidden defined name
                        DefinedName fName = book.findDefinedName("\ufffcF1\ufffc");
                        if (fName != null) {
                            String opt = fName.getFormulaText(book, 0, 0, book.getGroup().getBasicLocaleInfo(536870912));
                            if (opt.length() >= 9) {
                                if (opt.charAt(1) == '1') book.au = true;
                                if (opt.charAt(2) == '1') book.av = true;
                                if (opt.charAt(3) == '1') book.aw = true;
                                if (opt.charAt(4) == '1') book.ax = true;
                                if (opt.charAt(5) == '1') book.ay = true;
                            }
                            book.deleteDefinedName("\ufffcF1\ufffc");
                        }
                    }
                    return (short) version;
                }
                case 0x0C: // CalcCount
                    book.iterationMax = readUShort();
                    continue;
                case 0x0D:     // CalcMode
                    if (isSkipping()) {
                        int mode = readUShort();
                        book.manualCalc = (mode & 0x1) != 0;
                        book.recalcOnLoad = (mode & 0x2) != 0;
                        continue;
                    }
                    book.manualCalc = readBool();
                    continue;
                case 0x0E:     // Precision
                    book.precisionAsDisplayed = !readBool();
                    continue;
                case 0x10:  // Delta
                    book.iterationMaxChange = readDouble();
                    continue;
                case 0x11:  // Iteration
                    book.iterationEnabled = readBool();
                    continue;
                case 0x12:  // Protect
                    sheet.locked = readUShort() != 0;
                    continue;
                case 0x13:  // Password
                    if (sheet != null) {
                        sheet.passwordHash = (short) readUShort();
                        continue;
                    }
                    if (readUShort() != 0)
                        failFormat();
                    continue;
                case 0x14:  // Header
                    if (recordLength > 0)
                        sheet.pageSetup.setHeader(readString());
                    continue;
                case 0x15:  // Footer
                    if (recordLength > 0)
                        sheet.pageSetup.setFooter(readString());
                    continue;
                case 0x17: { // ExternSheet
                    Reader2 isolatedCell = getCellReader();
                    if (isolatedCell != null) {
                        if (isBiff5Flag) {
                            int nCount = readUShort();
                            for (int i = 0; i < nCount; ++i)
                                isolatedCell.setLimits(nCount, i, readUShort(), readShort(), readShort());
                            continue;
                        }
                        readUByte();
                        int start = pos;
                        skipBytes(recordLength - 1);
                        int i = start;
                        sstBefore.clear();
                        short linkType = (short) (buffer[i++] & 0xFF);
                        switch (linkType) {
                            case 0:
                            case 58:
                                break;
                            case 1: // encoded path
                                while (i < pos) {
                                    char c = (char) (buffer[i++] & 0xFF);
                                    switch (c) {
                                        case '\u0001': // drive
                                            sstBefore.append((char) (buffer[i++] & 0xFF));
                                            sstBefore.append(':');
                                            sstBefore.append('\\');
                                            continue;
                                        case '\u0002':
                                        case '\u0003':
                                            break;
                                        case '\u0004': // parent directory
                                            sstBefore.append("..");
                                            break;
                                        case '\u0005':
                                        case '\u0006':
                                        case '\u0007':
                                        case '\b':
                                        case '\t':
                                            continue;
                                        case '[':
                                            sstBefore.insert('[', 0);
                                            continue;
                                        default:
                                            sstBefore.append(c);
                                            continue;
                                    }
                                    // insert a path separator unless one is already there
                                    char last = sstBefore.lastChar();
                                    if (!Obj.isPathSeparator(last) && last != '[')
                                        sstBefore.append(File.separatorChar);
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                                sstBefore.append(buffer, i, pos - i);
                                break;
                            default:
                                linkType = 1;
                                sstBefore.append(buffer, i - 1, pos - (i - 1));
                                break;
                        }
                        FormattedText fText = new FormattedText();
                        fText.parseText(sstBefore.toString(), linkType);
                        isolatedCell.addFormatted(wsheetIndex > -1 ? sheet : null, wsheetIndex, fText);
                    }
                    continue;
                }
                case 0x18: { // Name
                    int optionFlags = readUShort();
                    readUByte();
                    int nameLen = readUByte();
                    Formula formulaBinary = null;
                    int formulaLen = 0;
                    if (isBiff8Flag)
                        formulaBinary = readFormulaRef(8);
                    else
                        formulaLen = readUShort();
                    int newIndex = readUShort();
                    int sheetNumber = readUShort();
                    int menuLen = readUByte();
                    int descriptionLen = readUByte();
                    int helpLen = readUByte();
                    int statusLen = readUByte();
                    DefinedName definedName = book.newDefinedName(nameIndex++);
                    definedName.hidden = (optionFlags & 1) != 0;
                    definedName.function = (optionFlags & 2) != 0;
                    definedName.vbProcedure = (optionFlags & 4) != 0;
                    definedName.macro = (optionFlags & 8) != 0;
                    definedName.complexFormula = (optionFlags & 0x10) != 0;
                    definedName.builtIn = (optionFlags & 0x20) != 0;
                    definedName.functionGroup = (optionFlags & 0xfc0) >> 6;
                    if (isBiff5) {
                        definedName.extended = (optionFlags & 0x8000) != 0;
                        definedName.isParameter = (optionFlags & 0x1000) != 0;
                        definedName.prompt = (optionFlags & 0x2000) != 0;
                        definedName.readOnly = definedName.isParameter ? false : (optionFlags & 0x4000) != 0;
                        definedName.required = definedName.isParameter ? (optionFlags & 0x4000) != 0 : false;
                    }
                    definedName.setName(readStringOfLength(nameLen));
                    if (definedName.isParameter) {
                        definedName.formula = formulaBinary;
                        book.getReportParameterCollection(false).add(definedName.getLabel(), definedName.getDescription(), false);
                    }
                    else {
                        definedName.formula = formulaBinary != null ? formulaBinary : readFormula(sheet, 0, 0, pos, formulaLen, remaining(), 8);
                    }
                    if (isBiff8Flag) {
                        if (menuLen != 0)
                            readStringOfLength(menuLen);
                        if (descriptionLen != 0)
                            readStringOfLength(descriptionLen);
                        if (helpLen != 0)
                            readStringOfLength(helpLen);
                        if (statusLen != 0)
                            readStringOfLength(statusLen);
                        if (remaining() >= 4) {
                            int extra = readInt();
                            if (definedName.isParameter)
                                definedName.parameterType = (short) (extra & 0xf);
                            int ordinal = (extra >>> 16) - 1;
                            definedName.setDataRangeName(ordinal >= 0 ? Integer.toString(ordinal) : null);
                        }
                    }
                    if (isBiff5Flag) {
                        if (sheetNumber > 0)
                            definedName.sheet = book.getSheetAt(sheetNumber - 1);
                        continue;
                    }
                    definedName.setNewIndex(newIndex);
                    continue;
                }
                case 0x1a:  // VerticalPageBreaks
                    readIndexList(sheet.pageSetup.rowBreaks, maxRow);
                    continue;
                case 0x1b:  // HorizontalPageBreaks
                    break;
                case 0x1d: { // Selection
                    int gPane = readUByte();
                    int row = readRowIndex();
                    int col = readColIndex();
                    int gIdx = readUShort();
                    int gSelections = readUShort();
                    if (gPane == activePane(sheet.view)) {
                        SelectionModel model = sheet.view.viewState;
                        if (model.getMode() == 1)
                            model.clear();
                        while (gSelections-- > 0) {
                            int firstRow;
                            int lastRow;
                            int firstCol;
                            int lastCol;
                            if (isBiff8Flag) {
                                firstRow = readRowIndex();
                                lastRow = readRowIndex();
                                firstCol = readColIndex();
                                lastCol = readColIndex();
                            }
                            else {
                                firstRow = readUShort();
                                lastRow = readUShort();
                                firstCol = readUByte();
                                lastCol = readUByte();
                            }
                            model.addRange(firstRow, firstCol, lastRow, lastCol);
                        }
                        try {
                            model.setActiveCell(row, col, gIdx);
                        }
                        catch (Exception e) {
                            model.select(0, 0);
                        }
                    }
                    continue;
                }
                case 0x1e: { // Format
                    int formatIndex = readUShort();
                    readText();
                    FormatSpec fontName = book.getOrCreateValueFormat(formatIndex, formatIndex, false);
                    if (!fontName.parse(book.getGroup(), locale, null, lastLocaleInfo)) {
                        locale.trim();
                        fontName.literalText = new TextBuffer(locale.toString());
                    }
                    continue;
                }
                case 0x23: { // ExternName
                    Reader2 isolatedCell = getCellReader();
                    if (isolatedCell != null) {
                        int optionFlags = readUShort();
                        int lc = readShort() - 1;
                        readShort();
                        isolatedCell.addName(readStringOfLength(readUByte()), (optionFlags & 0x1) != 0, lc);
                    }
                    continue;
                }
                case 0x25: { // DefaultRowHeight
                    int optionFlags = readUShort();
                    int height = readUShort();
                    sheet.rowDefaults.setDefaultSize(height, (optionFlags & 0x01) == 0);
                    continue;
                }
                case 0x26: // LeftMargin
                    sheet.pageSetup.leftMargin = readDouble();
                    continue;
                case 0x27: // RightMargin
                    sheet.pageSetup.rightMargin = readDouble();
                    continue;
                case 0x28: // TopMargin
                    sheet.pageSetup.topMargin = readDouble();
                    continue;
                case 0x29: // BottomMargin
                    sheet.pageSetup.bottomMargin = readDouble();
                    continue;
                case 0x2a: // PrintGridlines
                    if (!hasBookOptions)
                        sheet.pageSetup.printHeadings = sheet.pageSetup.printGridLines = readBool();
                    continue;
                case 0x2b: // PrintHeaders
                    sheet.pageSetup.headerFooterEnabled = readBool();
                    continue;
                case 0x2f: // FilePass
                    if (!isSkipping()) {
                        sheetReader = new RecordDecryptor(book.getGroup(), (int) input.position(), buffer, pos, remaining(), codePage);
                        if (!isBiff5Flag && sheetReader.cipherType == 1)
                            book.securityInfo.encryptionType = 0;
                        else
                            book.securityInfo.encryptionType = sheetReader.cipherType;
                        book.securityInfo.encryptionInfo = sheetReader.cipherInfo;
                        book.readResults.encryption = (short) (book.securityInfo.encryptionType + 1);
                        book.readResults.openPassword = codePage; // the password the reader was given
                        isLegacy = true;
                    }
                    continue;
                case 0x31: { // Font
                    short fontHeight = readShort();
                    int optionFlags = readUShort();
                    int colorPalIndex = readUShort();
                    int boldness = readUShort();
                    readUShort();
                    boolean underlined = readUByte() != 0;
                    readUByte();
                    int charSet = readUByte();
                    if (readUByte() == 165)
                        book.aw = true;
                    String name = readStringOfLength(readUByte());
                    // font index 4 is not used
                    if (fontCount == 4)
                        fontCount++;
                    book.getOrCreateFont(fontCount++)
                            .set(fontHeight, boldness >= 700, (optionFlags & 0x02) != 0, underlined, (optionFlags & 0x08) != 0,
                            (optionFlags & 0x10) != 0, (optionFlags & 0x20) != 0, colorIndex(colorPalIndex, 0), name, charSet);
                    continue;
                }
                case 0x32:
                    dataRange = readDataRangeProperties(book, dataRange);
                    continue;
                case 0x35:
                    if (isBiff5 && object != null)
                        object.readBrushURLName(this);
                    continue;
                case 0x39: {
                    short recordType = readShort();
                    switch (recordType) {
                        case 8: {
                            short extraCount = readShort();
                            if (extraCount > 0) {
                                book.ensureIndexObjs(extraCount);
                                if (++gsheet != 0)
                                    failEof();
                                sheet = currentSheet = book.getIndexObj(gsheet).getSheet();
                                rowIndex = -1;
                                PageSetup psetup = sheet.pageSetup;
                                psetup.defaultHeader = "";
                                psetup.defaultFooter = "";
                                readNextRecord();
                                if (recordId != 0x809)
                                    failEof();
                            }
                            continue;
                        }
                        default:
                            readReportRecord(recordType);
                            continue;
                    }
                }
                case 0x3c: // Continue
                    if (prevRecordId != 93) {
                        if (prevRecordId == 235)
                            appendRecord(recordBuffer);
                        continue;
                    }
                    // a Continue following an Obj is read as drawing data
                case 0xec: // MsoDrawing
                    if (hasBookOptions || !isBiff5Flag)
                        continue;
                    try {
                        this.objectPending = false;
                        this.busy = true;
                        if (drawingReader == null)
                            drawingReader = new DrawingShape(this);
                        drawingReader.load();
                        continue;
                    }
                    catch (Throwable e) {
                        this.objectPending = true;
                        continue;
                    }
                case 0x3d: { // Window1
                    BookViewInfo wi = book.viewInfo;
                    wi.left = readShort();
                    wi.top = readShort();
                    wi.right = book.viewInfo.left + readUShort();
                    wi.bottom = book.viewInfo.top + readUShort();
                    int optionFlags = readUShort();
                    wi.activeSheet = readUShort();
                    wi.firstVisibleTab = readUShort();
                    wi.selectedTabs = readUShort();
                    wi.tabRatio = readUShort();
                    wi.hidden = (optionFlags & 0x01) != 0;
                    wi.iconic = (optionFlags & 0x02) != 0;
                    vScrollMode = (optionFlags & 0x10) != 0 ? 2 : 0;
                    hScrollMode = (optionFlags & 0x08) != 0 ? 2 : 0;
                    if (!hasBookOptions)
                        wi.tabMode = (optionFlags & 0x20) != 0 ? (short) 1 : (short) 0;
                    continue;
                }
                case 0x3e: // Window2
                    dynamicResize = readSheetProperties(book, sheet, hasBookOptions, (short) hScrollMode, (short) vScrollMode);
                    continue;
                case 0x41: { // Pane
                    int splitX = isBiff8Flag ? readInt() : readUShort();
                    int splitY = isBiff8Flag ? readInt() : readUShort();
                    int topRow = readRowIndex();
                    int leftCol = readColIndex();
                    if (dynamicResize) {
                        sheet.view.frozenRowTop = sheet.view.scrollRow;
                        sheet.view.frozenColLeft = sheet.view.scrollCol;
                        sheet.view.frozenRowCount = splitX;
                        if (splitX > 0)
                            sheet.view.scrollRow = leftCol;
                        sheet.view.frozenColCount = splitY;
                        if (splitY > 0)
                            sheet.view.scrollCol = topRow;
                    }
                    continue;
                }
                case 0x5b: // FileSharing
                    skipBytes(2);
                    book.securityInfo.passwordHash = (short) readUShort();
                    if (book.securityInfo.passwordHash != 0)
                        book.securityInfo.userName = readString();
                    book.readResults.savePasswordHash = book.securityInfo.passwordHash;
                    book.readResults.savePasswordUser = book.securityInfo.userName;
                    continue;
                case 0xf0:
                    if (!isBiff5)
                        continue;
                case 0x5d: // Obj
                    object = isBiff5 ? readObject(sheet) : readObjectSafe(sheet);
                    continue;
                case 0x5e: // Uncalced
                    uncalced = true;
                    continue;
                case 0x5f: // SaveRecalc
                    book.refreshAll = readBool();
                    continue;
                case 0x61:
                    if (isBiff5Flag && !isSkipping() && readUShort() == 1)
                        version = 14;
                    continue;
                case 0x7D: { // ColInfo
                    int gCol = readUShort();
                    int colEnd = readUShort();
                    int width = readUShort();
                    int xf = readUShort();
                    int options = readUShort();
                    if (colEnd == this.maxCol + 1)
                        colEnd = this.maxCol;
                    if (colEnd < gCol)
                        failEof();
                    sheet.setColumnInfo(gCol, colEnd, false, width, book.getFormat(xf), (options & 0x700) >> 8, (options & 0x1000) != 0,
                            (options & 1) != 0);
                    continue;
                }
                case 0x7E: // Rk
                    newCell(readRowIndex(), readColIndex(), readFormat()).setNumber(readRk());
                    continue;
                case 0x7F: // ImData
                    if (object != null && object.getType() == 8)
                        ((ImageObject) object).readImageRecord(this);
                    continue;
                case 0x81: { // WsBool
                    int optionFlags = readUShort();
                    sheet.pageSetup.fitToPage = (optionFlags & 0x100) != 0;
                    sheet.alternateExpressions = (optionFlags & 0x4000) != 0;
                    sheet.rowDefaults.summaryAfter = (optionFlags & 0x0040) == 0;
                    sheet.colDefaults.summaryAfter = (optionFlags & 0x0080) == 0;
                    continue;
                }
                case 0x83: // HCenter
                    sheet.pageSetup.centerHorizontally = readBool();
                    continue;
                case 0x84: // VCenter
                    sheet.pageSetup.centerVertically = readBool();
                    continue;
                case 0x85: { // BoundSheet
                    int startPos = isSkipping() ? 0 : readInt();
                    if (isLegacy) {
                        sheetReader.skip(pos);
                        sheetReader.decrypt(buffer, pos, recordLength);
                    }
                    int state = readUByte();
                    int sheetType = readUByte();
                    String name = readStringOfLength(readUByte());
                    if (nSheets == book.getSheetCount()) // a sheet past the reset book's
                        book.insertSheets(nSheets, 1);
                    SheetImpl newSheet = book.getSheetAt(nSheets);
                    newSheet.setSheetName(name, false, false);
                    newSheet.streamOffset = startPos;
                    newSheet.visibility = (short) (state & 3);
                    switch (sheetType) {
                        case 1:
                            newSheet.sheetType = 2;
                            break;
                        case 2:
                            if (getCellReader() != null)
                                newSheet.sheetType = 1;
                            break;
                        default:
                            break;
                    }
                    nSheets++;
                    continue;
                }
                case 0x86:
                case 0xa5:
                    failFormat();
                    break;
                case 0x92: { // Palette
                    int numEntries = readUShort();
                    for (int i = 0; i < numEntries; i++) {
                        int red = readUByte();
                        int green = readUByte();
                        int blue = readUByte();
                        skipBytes(1);
                        pal.setColor(i + 8, red, green, blue);
                    }
                    continue;
                }
                case 0x99: // StandardWidth
                    sheet.colDefaults.setDefaultSize(readUShort(), false);
                    continue;
                case 0xA0: { // Scl
                    short multi = readShort();
                    short divi = readShort();
                    sheet.view.zoom = (short) (int) ((multi * 100L + divi / 2) / divi);
                    continue;
                }
                case 0xA1: { // Setup
                    short paperSize = readShort();
                    short scale = readShort();
                    sheet.pageSetup.pageStart = readUShort();
                    sheet.pageSetup.fitWidth = readUShort();
                    sheet.pageSetup.fitHeight = readUShort();
                    int options = readUShort();
                    short resolution = readShort();
                    short verticalResolution = readShort();
                    sheet.pageSetup.headerMargin = readDouble();
                    sheet.pageSetup.footerMargin = readDouble();
                    int copies = readUShort();
                    sheet.pageSetup.noPrinterSettings = (options & 0x0004) != 0;
                    sheet.pageSetup.blackAndWhite = (options & 0x0008) != 0;
                    // printer settings are only valid if present
                    if (!sheet.pageSetup.noPrinterSettings) {
                        sheet.pageSetup.paperSize = paperSize;
                        sheet.pageSetup.scale = scale;
                        sheet.pageSetup.leftToRight = (options & 0x1) != 0;
                        sheet.pageSetup.landscape = (options & 0x2) == 0;
                        sheet.pageSetup.printResolution = resolution;
                        sheet.pageSetup.verticalResolution = verticalResolution;
                        sheet.pageSetup.copies = copies;
                        sheet.pageSetup.autoFirstPageNumber = (options & 0x80) == 0;
                    }
                    continue;
                }
                case 0xa9:
                    if (object != null)
                        object.readStart(this);
                    continue;
                case 0xad:
                    if (isBiff8Flag)
                        dataRange = readDataRange(book, sheet);
                    continue;
                case 0xae: { // SupBook
                    Reader2 isolatedCell = getCellReader();
                    if (isolatedCell != null) {
                        boolean selfRef = false;
                        boolean addIn = false;
                        int sheetCount = readUShort();
                        String path = null;
                        String[] sheetNames = null;
                        if (remaining() == 2 && buffer[2] == 1) {
                            if (buffer[3] == 4)
                                selfRef = true;
                            else if (buffer[3] == 58)
                                addIn = true;
                        }
                        if (!selfRef && !addIn) {
                            readUnicodeChars(scratch, readUShort());
                            if (scratch.charAt(0) == '\u0001') {
                                // decode the encoded path in place
                                scratch.delete(0, 1);
                                int idx = scratch.length;
                                while (idx-- > 0) {
                                    switch (scratch.charAt(idx)) {
                                        case '\u0001':
                                            if (scratch.charAt(idx + 1) == '@') {
                                                scratch.chars[idx] = scratch.chars[idx + 1] = File.separatorChar;
                                                continue;
                                            }
                                            scratch.chars[idx] = scratch.chars[idx + 1];
                                            scratch.chars[idx + 1] = ':';
                                            scratch.insert('\\', idx + 2);
                                            continue;
                                        case '\u0002':
                                        case '\u0003':
                                            scratch.chars[idx] = File.separatorChar;
                                            continue;
                                        case '\u0004':
                                            scratch.chars[idx] = scratch.chars[idx + 1] = '.';
                                            scratch.insert(File.separatorChar, idx + 2);
                                            continue;
                                        case '\u0005':
                                        case '\u0006':
                                        case '\u0007':
                                        case '\b':
                                            scratch.delete(idx, 1);
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                            }
                            path = scratch.toString();
                            sheetNames = new String[sheetCount];
                            for (int i = 0; i < sheetCount; i++)
                                sheetNames[i] = readString();
                        }
                        isolatedCell.setOptions(selfRef, addIn, path, sheetNames);
                    }
                    continue;
                }
                case 0xb0: { // CondFmt
                    ConditionalFormatSet formatSet = new ConditionalFormatSet();
                    formatSet.formats = new ConditionalFormat[readUShort()];
                    formatSet.hasType2Format = (readUShort() & 1) != 0;
                    formatSet.fillInfo.top = readRowIndex();
                    formatSet.fillInfo.bottom = readRowIndex() + 1;
                    formatSet.fillInfo.left = readColIndex();
                    formatSet.fillInfo.right = readColIndex() + 1;
                    int rangeCount = isBiff8Flag ? readInt() : readUShort();
                    for (int i = 0; i < rangeCount; i++) {
                        int r1 = readRowIndex();
                        int r2 = readRowIndex();
                        int c1 = readColIndex();
                        int c2 = readColIndex();
                        formatSet.region.add(c1, r1, c2 + 1, r2 + 1);
                    }
                    conditionalFormatSet = formatSet;
                    nFormats = 0;
                    sheet.addConditionalFormatSet(formatSet);
                    continue;
                }
                case 0xb1: { // CF
                    ConditionalFormat format = new ConditionalFormat(sheet);
                    format.formatType = (short) readUByte();
                    format.formatOperator = (short) readUByte();
                    int formula1Len = 0;
                    int formula2Len = 0;
                    if (isBiff8Flag) {
                        format.m_formula1 = readFormulaRef(0);
                        format.m_formula2 = readFormulaRef(0);
                    }
                    else {
                        formula1Len = readUShort();
                        formula2Len = readUShort();
                    }
                    skipBytes(1);
                    int borderFlags = readUByte();
                    format.leftBorderSet = (borderFlags & 4) == 0;
                    format.rightBorderSet = (borderFlags & 8) == 0;
                    format.topBorderSet = (borderFlags & 0x10) == 0;
                    format.bottomBorderSet = (borderFlags & 0x20) == 0;
                    int patternFlags = readUByte();
                    format.patternSet = (patternFlags & 1) == 0;
                    format.patternFGSet = (patternFlags & 2) == 0;
                    format.patternBGSet = (patternFlags & 4) == 0;
                    int blocks = readUByte();
                    format.hasAttributes = (blocks & 4) != 0;
                    format.hasBorders = (blocks & 0x10) != 0;
                    format.hasPattern = (blocks & 0x20) != 0;
                    skipBytes(2);
                    if (format.hasAttributes) {
                        skipBytes(68);
                        int fontOptions = readUByte();
                        format.italic = (fontOptions & 2) != 0;
                        format.strikeout = (fontOptions & 0x80) != 0;
                        skipBytes(3);
                        format.bold = readUShort() > 400;
                        skipBytes(2);
                        format.underline = (short) (readUByte() & 0x1f);
                        skipBytes(3);
                        int color = readInt();
                        if (format.colorSet = color >= 0)
                            format.fontColorIndex = colorIndex((short) color, 0);
                        skipBytes(4);
                        int modified = readUByte();
                        format.strikeoutSet = (modified & 0x80) == 0;
                        format.fontStyleSet = (modified & 2) == 0;
                        skipBytes(7);
                        format.underlineSet = readUShort() == 0;
                        skipBytes(20);
                    }
                    if (format.hasBorders) {
                        int lines = readUShort();
                        int colors = readUShort();
                        int diagonal = readInt();
                        format.borders.set(lines & 0xf, (lines & 0xf00) >> 8, (lines & 0xf0) >> 4, (lines & 0xf000) >> 12,
                                (diagonal & 0x1e00000) >> 21, colorIndex(colors & 0x7f, 0), colorIndex(diagonal & 0x7f, 0), colorIndex((colors & 0x3f80) >> 7, 0),
                                colorIndex((diagonal & 0x3f80) >> 7, 0), colorIndex((diagonal & 0x1fc000) >> 14, 0), (colors & 0x8000) != 0,
                                (colors & 0x4000) != 0);
                    }
                    else {
                        format.rightBorderSet = false;
                        format.bottomBorderSet = false;
                        format.leftBorderSet = false;
                        format.topBorderSet = false;
                    }
                    if (format.hasPattern) {
                        format.pattern = (byte) ((readUShort() & 0xfc00) >> 10);
                        int colors = readUShort();
                        format.patternFGIndex = (byte) colorIndex((colors & 0x3f80) >> 7, 0);
                        format.patternBGIndex = (byte) colorIndex(colors & 0x7f, 1);
                        if (format.patternBGSet && !format.patternSet)
                            format.pattern = 1;
                        format.patternSet = true;
                    }
                    else {
                        format.patternFGSet = false;
                        format.patternBGSet = false;
                        format.patternSet = false;
                    }
                    if (formula1Len > 0)
                        format.m_formula1 = readFormula(sheet, 0, 0, pos, formula1Len, formula1Len, 0);
                    if (formula2Len > 0)
                        format.m_formula2 = readFormula(sheet, 0, 0, pos + formula1Len, formula2Len, formula2Len, 0);
                    conditionalFormatSet.formats[nFormats++] = format;
                    continue;
                }
                case 0xb8: // HLink
                    SheetHyperlink.read(this, sheet);
                    continue;
                case 0xbd: { // MulRk
                    int row = readRowIndex();
                    int col = readColIndex();
                    int lastCol = col + remaining() / 6 - 1;
                    ensureRow(row, lastCol);
                    FormulaCell2[] cells = rowCells.cells;
                    while (col <= lastCol)
                        (cells[col++] = new FormulaCell2(sheet, readFormat())).setNumber(readRk());
                    continue;
                }
                case 0xbe: { // MulBlank
                    int row = readRowIndex();
                    int col = readColIndex();
                    int lastCol = col + (remaining() - 1) / 2 - 1;
                    ensureRow(row, lastCol);
                    FormulaCell2[] cells = rowCells.cells;
                    while (col <= lastCol)
                        cells[col++] = new FormulaCell2(sheet, readFormat());
                    continue;
                }
                case 0xe0: { // XF
                    int fontIndex = readUShort();
                    int formatIndex = readUShort();
                    int typeProt = readUShort();
                    int align = readUShort();
                    int indentFlags = readUShort();
                    int borderLines = readUShort();
                    int borderColors = readUShort();
                    int borderExtra = readUShort();
                    CellFormat2 fmt = new CellFormat2();
                    if (isBiff5Flag) {
                        int borderBits = borderExtra | readUShort() << 16;
                        int patternColors = readUShort();
                        int foreColor = patternColors & 0x7f;
                        int backColor = (patternColors & 0x3f80) >> 7;
                        if ((!isBiff5Flag || fileFormat != 13) && Brush.swapsColors((borderBits & 0xfc000000) >> 26)) {
                            int swap = foreColor;
                            foreColor = backColor;
                            backColor = swap;
                        }
                        short rotation = (short) ((align & 0xff00) >> 8);
                        if (rotation > 90) {
                            if (rotation > 180) {
                                if (rotation == 255)
                                    rotation = 91;
                                else
                                    rotation = 0;
                            }
                            else
                                rotation = (short) (90 - rotation);
                        }
                        fmt.init(book.getOrCreateFont(fontIndex), book.getOrCreateValueFormat(formatIndex, 0, true), book.getOrCreateStyle(0), (typeProt & 1) != 0, (typeProt & 2) != 0,
                                (typeProt & 4) != 0, (typeProt & 8) != 0, (typeProt & 0xfff0) >> 4, null, (short) (align & 7),
                                (align & 8) != 0, (short) ((align & 0x70) >> 4), rotation, false, (short) ((indentFlags & 0xc0) >> 6),
                                (indentFlags & 0x400) != 0, (indentFlags & 0x800) != 0, (indentFlags & 0x1000) != 0, (indentFlags & 0x2000) != 0,
                                (indentFlags & 0x4000) != 0, (indentFlags & 0x8000) != 0, (borderBits & 0xfc000000) >> 26, colorIndex(foreColor, 1),
                                colorIndex(backColor, 0));
                        fmt.merged = (indentFlags & 0x20) != 0;
                        fmt.borders.set(borderLines & 0xf, (borderLines & 0xf00) >> 8, (borderLines & 0xf0) >> 4, (borderLines & 0xf000) >> 12,
                                (borderBits & 0x1e00000) >> 21, colorIndex(borderColors & 0x7f, 0), colorIndex(borderBits & 0x7f, 0),
                                colorIndex((borderColors & 0x3f80) >> 7, 0), colorIndex((borderBits & 0x3f80) >> 7, 0), colorIndex((borderBits & 0x1fc000) >> 14, 0),
                                (borderColors & 0x8000) != 0, (borderColors & 0x4000) != 0);
                    }
                    else {
                        int foreColor = indentFlags & 0x7f;
                        int backColor = (indentFlags & 0x1f80) >> 7;
                        if ((!isBiff5Flag || fileFormat != 13) && Brush.swapsColors(borderLines & 0x3f)) {
                            int swap = foreColor;
                            foreColor = backColor;
                            backColor = swap;
                        }
                        int rotation = 0;
                        switch ((align & 0x300) >> 8) {
                            case 2:
                                rotation = -90;
                                break;
                            case 3:
                                rotation = 90;
                                break;
                            default:
                                break;
                        }
                        fmt.init(book.getOrCreateFont(fontIndex), book.getOrCreateValueFormat(formatIndex, 0, true), book.getOrCreateStyle(0), (typeProt & 1) != 0, (typeProt & 2) != 0,
                                (typeProt & 4) != 0, (typeProt & 8) != 0, (typeProt & 0xfff0) >> 4, null, (short) (align & 7),
                                (align & 8) != 0, (short) ((align & 0x70) >> 4), (short) rotation, false,
                                (align & 0x80) != 0 ? (short) 1 : (indentFlags & 0x8000) != 0 ? (short) 2 : (short) 0,
                                (align & 0x400) != 0, (align & 0x800) != 0, (align & 0x1000) != 0, (align & 0x2000) != 0,
                                (align & 0x4000) != 0, (align & 0x8000) != 0, borderLines & 0x3f, colorIndex(foreColor, 1), colorIndex(backColor, 0));
                        fmt.borders.set((borderColors & 0x38) >> 3, borderColors & 7, (borderColors & 0x1c0) >> 6, (borderLines & 0x1c0) >> 6, 0,
                                colorIndex(borderExtra & 0x7f, 0), colorIndex((borderColors & 0xfe00) >> 9, 0), colorIndex((borderExtra & 0x3f80) >> 7, 0),
                                colorIndex((borderLines & 0xfe00) >> 9, 0), 0, false, false);
                    }
                    if (isBiff5) {
                        int namedFormulaIndex = readUShort();
                        int extraFlags = readUShort();
                        fmt.setProtection(book.getOrCreateStyle(namedFormulaIndex));
                        fmt.setExtraFlags(extraFlags);
                    }
                    book.formatList.setFormat(book.formatList.getSize(), fmt);
                    continue;
                }
                case 0xe4:
                    readDataSource();
                    continue;
                case 0xe5: { // MergedCells
                    int nMergedCells = isBiff8Flag ? readInt() : readUShort();
                    sheet.mergedRanges.safePreAllocate(sheet.mergedRanges.getSize() + nMergedCells);
                    for (int i = 0; i < nMergedCells; i++) {
                        int r1 = readRowIndex();
                        int r2 = readRowIndex();
                        int c1 = readColIndex();
                        int c2 = readColIndex();
                        CellRange cellRange = new CellRange(r1, c1, r2, c2);
                        // ensure the range is neither column nor row based
                        if (!(cellRange.isColumnRange() | cellRange.isRowRange())) {
                            sheet.mergedRanges.add(cellRange);
                            CellRangeIterator cellRangeIterator = new CellRangeIterator();
                            cellRangeIterator.init(sheet, r1, c1, r2, c2);
                            if (cellRangeIterator.first())
                                do
                                    cellRangeIterator.current.formulaRef = mergedFormat(cellRangeIterator.current.formulaRef);
                                while (cellRangeIterator.next());
                        }
                        sheet.mergedRanges.shrink();
                    }
                    continue;
                }
                case 0xe6:
                    readDataQuery();
                    continue;
                case 0xe7:
                    readQueryParameters();
                    continue;
                case 0xe8:
                    applyRangeName(0);
                    continue;
                case 0xe9:
                    readXsltDocument();
                    continue;
                case 0xea:
                    readIntermediateXml();
                    continue;
                case 0xeb: // MsoDrawingGroup
                    if (recordBuffer == null)
                        recordBuffer = new DataBuffer(2048, 4096);
                    appendRecord(recordBuffer);
                    continue;
                case 0xed:
                    if (isBiff5 && (build < 1552 || build == 1792)) {
                        int charLen = readUShort();
                        Formula formulaBinary = null;
                        int formulaLen = 0;
                        if (isBiff8Flag)
                            formulaBinary = readFormulaRef(0);
                        else
                            formulaLen = readUShort();
                        if (pos + charLen > recordLength)
                            failEof();
                        pos += charLen;
                        String name = new String(buffer, 0, pos - charLen, charLen);
                        skipBytes(1);
                        FormulaCell f = book.getOrCreateStyle(namedFormulaCount++);
                        f.text = name;
                        f.formula = formulaBinary != null ? formulaBinary : readFormula(sheet, 0, 0, pos, formulaLen, remaining(), 0);
                    }
                    continue;
                case 0xee:
                    build = (short) readInt();
                    if (build < 1792 && !isBiff8Flag) {
                        book.ax = true;
                        if (build < 1536 && !isBiff5Flag) {
                            version = 5;
                        }
                        else {
                            if (build < 1537)
                                failEof();
                            version = 12;
                        }
                    }
                    else {
                        version = 13;
                        if (build < 1792)
                            build = 1792;
                        if (remaining() >= 4) {
                            int mask = readInt();
                            book.aq = (mask & 0x8) != 0;
                            book.ar = (mask & 0x10) != 0;
                            book.as = (mask & 0x20) != 0;
                            book.at = (mask & 0x100) != 0;
                            book.au = (mask & 0x80000000) != 0;
                            book.av = (mask & 0x40000000) != 0;
                            book.aw = (mask & 0x20000000) != 0;
                            book.ax = (mask & 0x10000000) != 0;
                            book.ay = (mask & 0x8000000) != 0;
                        }
                        else {
                            book.ax = true;
                        }
                    }
                    fileFormat = lastRecordId = (short) version;
                    isBiff5 = true;
                    lastLocaleInfo = book.getGroup().getBasicLocaleInfo(1073741824);
                    continue;
                case 0xef:
                    if (isBiff5) {
                        hasBookOptions = true;
                        short[] genOpt = new short[10];
                        for (int i = 0; i < 10; ++i)
                            genOpt[i] = readShort();
                        BookViewInfo docInfo = book.viewInfo;
                        docInfo.statusBarVisible = (genOpt[9] & 0x0001) != 0;
                        docInfo.tabMode = (short) (genOpt[9] >> 1 & 0x7);
                        if (docInfo.tabMode > 2)
                            docInfo.tabMode = 1;
                        docInfo.commentsVisible = (genOpt[9] & 0x0010) != 0;
                        docInfo.objectsVisible = (genOpt[9] & 0x0020) != 0;
                        docInfo.objectPlaceholders = (genOpt[9] & 0x0040) != 0;
                        book.date1904 = (genOpt[4] & 0x0001) != 0;
                        docInfo.hiddenWorkbook = (genOpt[4] & 0x0002) != 0;
                        docInfo.iconicWorkbook = (genOpt[4] & 0x0004) != 0;
                    }
                    continue;
                case 0xf1:
                    if (isBiff5 && object != null)
                        object.readName(this);
                    continue;
                case 0xf2:
                    if (isBiff5) {
                        if (isBiff8Flag) {
                            sheet.view.lastCol = readColIndex();
                            sheet.view.lastRow = readRowIndex();
                        }
                        else {
                            sheet.view.lastCol = readUShort();
                            sheet.view.lastRow = readUShort();
                        }
                        readUShort();
                        if (remaining() != 0) {
                            readUShort();
                            readUShort();
                            readUShort();
                            int colors = readUShort();
                            int options = readUShort();
                            if ((colors & 0x8000) != 0) {
                                sheet.view.frameColor = colorIndex((colors & 0x7f00) >> 8, 1);
                                sheet.view.frameTextColor = colorIndex(colors & 0x7f, 2);
                            }
                            sheet.view.allowEdit = (options & 0x0001) != 0; // enter moves down
                            sheet.view.showTypeAhead = (options & 0x0002) != 0;
                            sheet.view.showEditBar = (options & 0x0004) != 0;
                        }
                    }
                    continue;
                case 0xf3:
                    if (isBiff5)
                        sheet.setColText(readColIndex(), readString());
                    continue;
                case 0xf4:
                    if (isBiff5)
                        sheet.setRowText(readRowIndex(), readString());
                    continue;
                case 0xf5:
                    if (isBiff5)
                        sheet.setTopLeftText(readString());
                    continue;
                case 0xf6:
                    if (isBiff5) {
                        sheet.colHeaderFormat = book.getFormat(readUShort());
                        sheet.rowHeaderFormat = book.getFormat(readUShort());
                        sheet.topLeftFormat = book.getFormat(readUShort());
                        sheet.setHeaderHeight(readUShort(), false);
                        sheet.setHeaderWidth(readUShort(), false);
                    }
                    continue;
                case 0xf7: {
                    if (!isBiff5)
                        continue;
                    int modes = readUShort();
                    int options = readUShort();
                    sheet.view.backColorIndex = colorIndex(readColorIndex(), 1);
                    sheet.view.extraColorIndex = colorIndex(readColorIndex(), 2);
                    sheet.view.startCol = readColIndex();
                    sheet.view.startRow = readRowIndex();
                    if (isBiff8Flag) {
                        sheet.view.frozenRowTop = readColIndex();
                        sheet.view.frozenRowCount = readInt();
                        sheet.view.frozenColLeft = readRowIndex();
                        sheet.view.frozenColCount = readInt();
                    }
                    else {
                        sheet.view.frozenRowTop = readUShort();
                        sheet.view.frozenRowCount = readUShort();
                        sheet.view.frozenColLeft = readUShort();
                        sheet.view.frozenColCount = readUShort();
                    }
                    sheet.view.tabMode = (short) (modes & 0x07);
                    sheet.view.hScrollMode = (short) (modes >> 3 & 0x07);
                    sheet.view.vScrollMode = (short) (modes >> 6 & 0x07);
                    sheet.view.showObjects = (options & 0x0001) != 0;
                    sheet.view.allowFormatting = (options & 0x0002) != 0;
                    sheet.view.allowResize = (options & 0x0004) != 0;
                    sheet.view.showSelection = (options & 0x0008) != 0;
                    sheet.view.showSheetTabs = (options & 0x0010) != 0;
                    sheet.view.showVScrollBar = (options & 0x0020) != 0;
                    sheet.view.fullScreen = (options & 0x0040) != 0;
                    sheet.view.showTitles = (options & 0x0080) != 0;
                    sheet.pageSetup.printHeadings = (options & 0x0100) != 0;
                    sheet.pageSetup.printGridLines = (options & 0x0200) != 0;
                    sheet.view.allowObjectSelection = (options & 0x0400) != 0;
                    sheet.view.protectedCells = (options & 0x0800) != 0;
                    sheet.view.showGridlines = (options & 0x1000) != 0;
                    sheet.locked = (options & 0x2000) != 0;
                    sheet.view.showHScrollBar = (options & 0x4000) != 0;
                    sheet.view.showRowHeaders = (options & 0x8000) != 0;
                    continue;
                }
                case 0xf8:
                    if (isBiff5 && build >= 1552 && build != 1792) {
                        FormulaCell f = book.getOrCreateStyle(namedFormulaCount++);
                        f.text = readString();
                        if (isBiff8Flag) {
                            f.formula = readFormulaRef(0);
                            continue;
                        }
                        int fCch = readUShort();
                        f.formula = readFormula(sheet, 0, 0, pos, fCch, remaining(), 0);
                    }
                    continue;
                case 0xf9:
                    if (isBiff5) {
                        Reader2 isoCell = getCellReader();
                        if (isoCell != null)
                            isoCell.readStream(this);
                    }
                    continue;
                case 0xfa:
                    isBiff5 = true;
                    if (remaining() >= 2) {
                        int keyLen = readUShort();
                        if (keyLen > 0) {
                            sheetReader = new RecordDecryptor(book.getGroup(), keyLen, buffer, pos, keyLen, codePage);
                            book.securityInfo.encryptionType = sheetReader.cipherType;
                            book.securityInfo.encryptionInfo = sheetReader.cipherInfo;
                            book.readResults.encryption = (short) (book.securityInfo.encryptionType + 1);
                            book.readResults.openPassword = codePage; // the password the reader was given
                            pos += keyLen;
                            input = new ProgressInputStream(input, sheetReader);
                        }
                    }
                    lastLocaleInfo = book.getGroup().getBasicLocaleInfo(1073741824);
                    input = new InflaterStream(input);
                    continue;
                case 0xfb:
                    if (isBiff5) {
                        short cellType = 1;
                        CellFormat2 cFmt = book.getDefaultFormat();
                        double d = 0.0;
                        StyledKey str = new StyledKey();
                        Formula fStr = null;
                        int lastRow = -1;
                        int lastCol = -1;
                        FormulaCell2[] altArray = null;
                        while (true) {
                            int nFlags = readUByte();
                            if (nFlags == 255)
                                break;
                            if ((nFlags & 0x01) != 0)
                                cellType = (short) readUByte();
                            if ((nFlags & 0x02) != 0)
                                d = readDouble();
                            if ((nFlags & 0x04) != 0)
                                readUnicodeString(str);
                            if ((nFlags & 0x08) != 0)
                                cFmt = readFormat();
                            if ((nFlags & 0x10) != 0)
                                fStr = readFormulaRef(0);
                            int row = (nFlags & 0x20) != 0 ? readRowIndex() : (nFlags & 0x80) != 0 ? lastRow - 1 : lastRow;
                            lastCol = (nFlags & 0x40) != 0 ? readColIndex() : lastCol - 1;
                            if (row != lastRow) {
                                lastRow = row;
                                RowData rowData = sheet.getRow(row);
                                rowData.ensureColumn(lastCol, true);
                                altArray = rowData.cells;
                            }
                            FormulaCell2 cell = altArray[lastCol] = fStr != null ? getCalcEngine().getFormulaCell(sheet, cFmt, lastRow, lastCol, fStr)
                                    : new FormulaCell2(sheet, cFmt);
                            if ((((Cell) cell).type = (byte) cellType) == 2) {
                                FontSet fontset = str.getFontSet();
                                if (fontset == null) {
                                    ((Cell) cell).text = new TextBuffer(str);
                                    continue;
                                }
                                ((Cell) cell).text = new StyledKey(str, fontset);
                                cell.flags |= 0x800;
                                continue;
                            }
                            if (cellType != 0)
                                ((Cell) cell).value = d;
                        }
                    }
                    continue;
                case 0xfc: { // SST
                    skipBytes(4);
                    int nStrings = readInt();
                    sst = new TextBuffer[nStrings];
                    sstPos = new byte[(nStrings + 7) / 8];
                    for (int i = 0; i < nStrings; i++)
                        sst[i] = readUnicodeChars((StyledKey) null, readUShort());
                    continue;
                }
                default:
                    continue;
            }
            readIndexList(sheet.pageSetup.colBreaks, this.maxCol);
        }
    }

    void refreshDataSources() throws F1Exception
    {
        calcEngine.invalidateAllDataExtensions();

        DataSourceCollectionImpl sourceCollection = (DataSourceCollectionImpl) book.getDataSourceCollection();

        Source[] sources = sourceCollection.get();
        int sc = sources == null ? 0 : sources.length;

        if (sc > 0) {
            for (int i = 0; i < sc; ++i) {
                DataQuery[] queries = sources[i].getDataQueryCollection().get();
                for (int j = 0; j < (queries != null ? queries.length : 0); ++j)
                    queries[j].setValid(false);
            }
            book.getReportParameterCollection().bind(book.getDataSourceCollection());
        }
        for (int i = 0; i < sc; ++i) {
            DataQuery[] queries = sources[i].getDataQueryCollection().get();
            for (int j = 0; j < (queries != null ? queries.length : 0); ++j) {
                DataRange[] d = queries[j].getDataRanges();
                for (int k = 0; k < (d != null ? d.length : 0); ++k)
                    d[k].update();
            }
        }
    }

    void skipRecords(boolean isRecursive) throws Exception
    {
        boolean e = useInput;
        useInput = false;
        try {
            if (isRecursive) {
                while (recordId != 0x0200)
                    readNextRecord();
                useInput = e;
            }
            // skip until the end of the substream
            while (recordId != 0x0A)
                readNextRecord();
        }
        finally {
            useInput = e;
        }
    }

    final boolean isSkipping()
    {
        return useInput;
    }

    public final int readRowIndex() throws Exception
    {
        int r = isBiff8Flag ? readInt() : readUShort();
        if (r < 0 || r > maxRow)
            failEof();
        return r;
    }

    public final int readColIndex() throws Exception
    {
        int c = readUShort();
        if (c > maxCol)
            failEof();
        return c;
    }

    void readIndexList(PageBreaks list, int limit) throws Exception
    {
        int cBrk = list.count = readUShort();
        int k = 0;
        int[] breaks = new int[cBrk];
        boolean matchRange = remaining() == 6 * cBrk;
        for (int i = 0; i < cBrk; i++) {
            int idx = readUShort();
            if (matchRange) {
                int start = readUShort();
                int end = readUShort();
                // only breaks spanning the whole sheet are kept
                if (start != 0 || end != limit)
                    continue;
            }
            breaks[k++] = idx;
        }
        list.breaks = breaks;
        list.count = k;
    }

// read strings

    final CellFormat2 readFormat() throws Exception
    {
        return formatTable.get(readUShort());
    }

    public final String readString() throws Exception
    {
        return readStringOfLength(isBiff5Flag ? readUShort() : readUByte());
    }

    final String readStringOfLength(int gchars) throws Exception
    {
        if (isBiff5Flag) {
            readUnicodeChars(scratch, gchars);
            return scratch.toString();
        }
        if (pos + gchars > recordLength)
            failEof();
        pos += gchars;
        return new String(buffer, 0, pos - gchars, gchars);
    }

    final void readText() throws Exception
    {
        readUnicodeChars(scratch, isBiff5Flag ? readUShort() : readUByte());
        locale.clear(); // the parser holds this record's text only
        locale.append(scratch);
    }

    final TextBuffer readUnicodeString(StyledKey str) throws Exception
    {
        return readUnicodeChars(str, isBiff5Flag ? readUShort() : readUByte());
    }

    final TextBuffer readUnicodeChars(StyledKey str, int gchars) throws Exception
    {
        TextBuffer buf = str;

        if (isBiff5Flag) {
            int flags = readUByte();
            if (flags == 0 && buf == null && gchars <= remaining()) {
                buf = new TextBuffer(gchars);
                buf.length = gchars;
                while (gchars > 0) {
                    --gchars;
                    buf.chars[gchars] = (char) (buffer[pos + gchars] & 0xFF);
                }
                pos += buf.length;
                return buf;
            }

            boolean compressedUnicode = (flags & 1) == 0;
            boolean asian = (flags & 0x04) != 0;
            int numFmts = (flags & 0x08) != 0 ? readUShort() : 0;
            int numRich = asian ? readInt() : 0;

            if (str == null) {
                if (numFmts != 0)
                    buf = str = new StyledKey(gchars);
                else
                    buf = new TextBuffer(gchars);
            }
            else {
                str.palette = null;
                str.clear();
                str.ensureCapacity(gchars);
            }

            // a character split between two records
            boolean needMSB = false;
            byte msb = 0;

            for (int num = 0; ; ) {
                int pass = gchars - num;

                if (compressedUnicode) {
                    if (pass > recordLength - pos)
                        pass = recordLength - pos;
                    for (int i = 0; i < pass; i++)
                        buf.chars[buf.length++] = (char) (buffer[pos++] & 0xFF);
                }
                else {
                    if (needMSB && recordLength > pos) {
                        buf.chars[buf.length++] = (char) (msb & 0xFF | buffer[pos++] << 8);
                        --pass;
                        ++num;
                        needMSB = false;
                    }
                    if (pass > (recordLength - pos) / 2)
                        pass = (recordLength - pos) / 2;
                    for (int i = 0; i < pass; i++) {
                        buf.chars[buf.length++] = (char) (buffer[pos] & 0xFF | buffer[pos + 1] << 8);
                        pos += 2;
                    }
                    if (num + pass < gchars && pos < recordLength) {
                        msb = buffer[pos++];
                        needMSB = true;
                    }
                }

                if ((num += pass) == gchars) {
                    // read the formatting runs
                    if (numFmts != 0) {
                        int iStartRun = readUShort();
                        int nFontIndex = readUShort();
                        int first = iStartRun > 0 ? 1 : 0;
                        int total = numFmts + first;
                        FontRun[] runs = new FontRun[total];
                        if (first > 0)
                            runs[0] = new FontRun();
                        int n = first;
                        while (true) {
                            FontRun run = runs[n] = new FontRun();
                            run.font = book.getFont(nFontIndex);
                            run.start = iStartRun;
                            if (++n == total) {
                                str.palette = new FontSet(runs);
                                break;
                            }
                            iStartRun = readUShort();
                            nFontIndex = readUShort();
                        }
                    }
                    // skip phonetic data
                    if (numRich > 0)
                        skipBytes(numRich);
                    return buf;
                }
                readNextRecord();
                if (recordId != 0x3C)
                    failEof();
                if (isBiff5Flag)
                    compressedUnicode = (readUByte() & 1) == 0;
            }
        }

        // byte strings are converted with the code page
        if (buf == null)
            buf = new TextBuffer(gchars);
        ensureTmp(gchars);
        readBytes(extraBuffer, gchars);
        textConverter.toUnicode(buf, extraBuffer, 0, gchars);
        return buf;
    }

    /** Reads a palette colour index stored in two bytes. */
    final int readColorIndex() throws Exception
    {
        return readUShort();
    }

    /** The palette index hi, or lo where hi is not a palette index (the colorIndex rule). */
    static int combine(int hi, int lo)
    {
        return colorIndex(hi, lo);
    }

    static final int colorIndex(int index, int defaultIndex)
    {
        return index >= 8 && index <= 63 ? index : defaultIndex;
    }

    /** The error code (1 #NULL! to 7 #N/A) of an error as files store it (0x00 #NULL! to 0x2A #N/A). */
    public static short toErrorCode(int fileCode)
    {
        for (short code = 1; code < 7; code++)
            if (Cell.toBiffError(code) == fileCode)
                return code;
        return 7;
    }

// cell creation

    final void ensureRow(int row, int col) throws F1Exception
    {
        if (row != rowIndex) {
            SheetImpl sheet = currentSheet;
            rowIndex = row;
            rowCells = sheet.getRow(row);
            rowSize = rowCells.getSize();
        }
        if (col >= rowSize) {
            rowCells.setSize(rowSize = col + 1, true);
        }
    }

    final FormulaCell2 newCell(int aRow, int aCol, CellFormat2 gFmt) throws F1Exception
    {
        ensureRow(aRow, aCol);
        return rowCells.cells[aCol] = new FormulaCell2(currentSheet, gFmt);
    }

    final Formula readFormulaRef(int flags) throws Exception
    {
        int kKey = readInt();
        if (kKey == -1)
            return null;
        Reader2 isoCell = getCellReader();
        if (isoCell == null)
            return null;
        return (Formula)isoCell.getCachedRange(kKey, flags);
    }

    final Formula readFormula(SheetImpl sheet, int aRow, int aCol, int offset, int gCch, int available, int flags) throws Exception
    {
        if (available > 0) {
            if (available < gCch || offset + available > recordLength)
                failEof();
            Reader2 isoCell = getCellReader();
            if (isoCell != null)
                return (Formula)isoCell.readRangeData(buffer, offset, gCch, available, sheet, aRow, aCol, flags);
        }
        return null;
    }

// shape reading

    public RefCountedObject getDrawingInfo()
    {
        if (drawingReader != null)
            return drawingReader.getTextObject();
        return null;
    }

    public void setBrush(ClipHelper shpFillType)
    {
        if (drawingReader != null)
            drawingReader.applyShapeType(shpFillType);
    }

    public void setStyle(PenStyle shpLineType)
    {
        if (drawingReader != null)
            drawingReader.applyLineStyle(shpLineType);
    }

    public short getDrawingType()
    {
        return drawingReader == null ? (short) 0 : drawingReader.getFlipMode();
    }

    public ConnectorShape getFillColor()
    {
        return drawingReader == null ? null : toConnector(drawingReader.getHeadEnd());
    }

    public ConnectorShape getLineColor()
    {
        return drawingReader == null ? null : toConnector(drawingReader.getTailEnd());
    }

    public Point2[] getDrawingShapes()
    {
        return drawingReader == null ? null : toPoints(drawingReader.getScaledPoints());
    }

    /** The decoration a drawing's line end describes, or null for none. */
    private static ConnectorShape toConnector(LineEnd end)
    {
        if (end == null)
            return null;
        ConnectorShape shape = new ConnectorShape(end.isHead());
        shape.setType(end.getStyle());
        shape.setStartHead(end.getWidth());
        shape.setEndHead(end.getLength());
        return shape;
    }

    private static Point2[] toPoints(PolyPoint[] points)
    {
        if (points == null)
            return null;
        Point2[] result = new Point2[points.length];
        for (int i = 0; i < points.length; i++)
            result[i] = new Point2(points[i].x, points[i].y);
        return result;
    }

    void setDrawingSource(AnchorWriter gC)
    {
        if (drawingReader != null)
            drawingReader.writeBounds(gC);
    }

    boolean hasDrawing()
    {
        return drawingReader == null ? false : drawingReader.isAnchored();
    }

// data range support

    DataRangeImpl readDataRange(BookImpl book, SheetImpl sheet) throws Exception
    {
        int optionFlags = readUShort();
        readShort();
        readShort();
        readInt();
        String name = readStringOfLength(readUShort());
        readShort();

        DataRangeCollectionImpl drc = (DataRangeCollectionImpl) sheet.getDataRangeCollection();
        if (drc == null)
            return null;

        readNextRecord();
        if (recordId != 0x7e38)
            failEof();

        int firstRow = readInt();
        int firstCol = readInt();

        DataRangeImpl newRange = (DataRangeImpl) drc.add(name, firstRow, firstCol, firstRow, firstCol, false, 0);
        if (newRange == null)
            return null;

        newRange.setIncludeFieldNames((optionFlags & 0x0001) != 0);
        newRange.setIncludeRowNumbers((optionFlags & 0x0002) != 0);
        boolean disa = (optionFlags & 0x0008) != 0;
        boolean adjust = (optionFlags & 0x0020) != 0;
        newRange.setFillDownFormulasAdjacentToRange((optionFlags & 0x0080) != 0);

        // Insert mode
        int insertMode = 2;
        if ((optionFlags & 0x0040) != 0)
            insertMode = 1;
        else if ((optionFlags & 0x2000) != 0)
            insertMode = 3;
        newRange.setInsertMode((short) insertMode);

        // Formatting mode
        switch (readUShort() & 0x0007) {
            case 1:
                newRange.setCellFormattingMode((short) 2);
                break;
            case 2:
                newRange.setCellFormattingMode((short) 3);
                break;
            case 3:
                newRange.setCellFormattingMode((short) 1);
                break;
            case 4:
            case 5:
                newRange.setCellFormattingMode((short) 5);
                break;
            default:
                break;
        }

        int cchFile = readUShort();
        String srcFile = readStringOfLength(cchFile);
        int cchXSLT = readUShort();
        String XSLTdoc = readStringOfLength(cchXSLT);

        if (cchFile > 1 || cchXSLT > 1) {
            XSLTDocument xslt = newRange.getXSLTDocument();
            if (cchFile > 1)
                xslt.setDocumentPath(srcFile);
            if (cchXSLT > 1)
                xslt.setDocument(XSLTdoc);
        }

        readNextRecord();
        if (recordId == 0x7e37)
            readDataRangeQuery(book, drc, newRange, disa, adjust);
        else
            failEof();

        return newRange;
    }

    void readDataRangeQuery(BookImpl book, DataRangeCollection drc, DataRangeImpl dataRange,
                            boolean disa, boolean adjust) throws Exception
    {
        if (!isBiff8Flag)
            failEof();
        int qtf = readUShort();
        int dss = readUShort();
        int firstRow = readInt();
        char nDelim = (char) readUByte();
        int tblIdx = readInt();
        int[] tblCols = null;
        if (tblIdx > 0) {
            tblCols = new int[tblIdx];
        }
        for (int i = 0; i < tblIdx; i++)
            tblCols[i] = readInt();
        String tablename = readStringOfLength(readUShort());
        DataSourceCollectionImpl dataSources = (DataSourceCollectionImpl) book.getDataSourceCollection();
        Source dataSource = null;
        boolean isNew = true;
        try {
            dataSources.checkName(tablename);
        } catch (F1Exception f1e) {
            if (f1e.getError() == 57)
                isNew = false;
        }
        if (isNew) {
            switch (qtf & 0x07) {
                case 1:
                    dataSource = dataSources.factory(tablename, 0);
                    break;
                case 3:
                    dataSource = dataSources.factory(tablename, 2);
                    break;
                default:
                    failEof();
                    break;
            }
        }
        else
            dataSource = dataSources.find(tablename);

        // data handler type
        switch (dss & 0x07) {
            case 1:
                dataSource.setDataHandler(0);
                break;
            case 2:
                break;
            case 3: {
                dataSource.setDataHandler(2);
                DelimitedText dt = (DelimitedText) dataSource.getDataHandler();
                dt.setDelimiter(nDelim);
                dt.setStartRow(firstRow);
                break;
            }
            case 4:
                dataSource.setDataHandler(3);
                break;
            case 5: {
                dataSource.setDataHandler(4);
                PositionalText pt = (PositionalText) dataSource.getDataHandler();
                pt.setStartRow(firstRow);
                pt.setDataPositions(tblCols);
                break;
            }
            default:
                failEof();
                break;
        }

        // query text
        readNextRecord();
        if (recordId != 0xCD)
            failEof();
        tblIdx = readUShort();
        if (tblIdx > 0) {
            String query = readStringOfLength(tblIdx);
            ((Query) dataSource).setQuery(query);
        }
        // file path or connection parameters
        readNextRecord();
        if (recordId != 0xCD)
            failEof();
        String source = readStringOfLength(readUShort());
        if (dataSource.getType() == 2)
            ((com.f1j.data.source.File) dataSource).setFilePath(source);
        else
            ((Query) dataSource).setConnectionParameters(source);

        // parameters
        readNextRecord();
        if (recordId != 0x7e34)
            failEof();
        tblIdx = readInt();
        for (int i = 0; i < tblIdx; ++i) {
            int sx = readInt();
            String param = readString();
            if (dataSource instanceof ParameterizedQuery)
                ((ParameterizedQuery) dataSource).setParameter(i, sx, param);
        }
        dataSource.setEnableBackgroundRefresh(disa);
        drc.setDataSource(dataRange, dataSource);
    }

    DataRangeImpl readDataRangeProperties(BookImpl book, DataRangeImpl dataRange) throws Exception
    {
        if (!isBiff8Flag)
            failEof();
        if (dataRange == null)
            return null;

        readShort();
        readShort();
        readShort();
        readShort();
        dataRange.setAdjustColWidth((readUShort() & 0x02) != 0);
        readShort();
        readShort();
        readUByte();
        readUByte();
        readStringOfLength(readUByte());

        readNextRecord();
        if (recordId != 0x7e33)
            failEof();
        readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        readInt();
        readInt();
        readInt();
        readShort();
        readInt();

        return dataRange;
    }

    private void readReportRecord(short wRecordType) throws Exception
    {
        switch (wRecordType) {
            case 0x0000:
                book.setPromptForReportParameters(readInt() != 0);
                book.setReportCallback(readString());
                if (book.getReportCallback() != null && book.getReportCallback().length() > 0)
                    book.setCallbackDir(readString());
                book.setReportMode(readShort());
                firstDeletedSheet = readInt();
                break;
            case 0x0001: // range name
                getCellReader().setTitle(readString());
                break;
            case 0x0002: // workbook name
                getCellReader().addEntry(readString());
                break;
            case 0x0003: // sheet name
                getCellReader().removeEntry(readString());
                break;
            case 0x0004: { // column range
                short start = readShort();
                short end = readShort();
                getCellReader().setRange(start, end);
                break;
            }
            case 0x0005:
                applyRangeName(5);
                break;
            case 0x0009:
                rangeIndexes = QueryBinding.readIntArray(this);
                break;
            default:
                break;
        }
    }

    private void readDataSource() throws Exception
    {
        int mask = readInt();
        int refreshIndex = readUByte();
        String srcName = readString();

        short type = (short) (mask & 0x7);
        Source dataSource = null;
        switch (type) {
            case 0: {
                String driver = readString();
                String dbQ = readString();
                String user = readString();
                String password = readString();
                int optiz = (mask & 0x70000) >> 16;
                dataSource = currentSheet.getBook().getDataSourceCollection().factory(srcName, type);
                JDBC jdbc = (JDBC) dataSource;
                jdbc.setDriverName(driver);
                jdbc.setDatabase(dbQ);
                jdbc.setUserName(user);
                jdbc.setPassword(password);
                jdbc.setConnectionUseOptimizationFlag(optiz);
                jdbc.setODBC((mask & 0x80000) != 0);
                break;
            }
            case 2: {
                String srcPath = readString();
                dataSource = currentSheet.getBook().getDataSourceCollection().factory(srcName, type);
                com.f1j.data.source.File fileSource = (com.f1j.data.source.File) dataSource;
                fileSource.setFilePath(srcPath);
                if ((mask & 0x10000) != 0) {
                    fileSource.setCodePage(readShort());
                    fileSource.setLocaleId(readInt());
                }
                break;
            }
            case 7: { // plug-in source
                String className = readString();
                int dataLength = readInt();
                byte[] data = null;
                if (dataLength > 0) {
                    data = new byte[dataLength];
                    readBytes(data, dataLength);
                }
                // only plug-in classes may be instantiated from the file
                DataPlugIn plugIn = Class.forName(className, false, BinaryReader.class.getClassLoader())
                        .asSubclass(DataPlugIn.class).newInstance();
                dataSource = currentSheet.getBook().getDataSourceCollection().factory(srcName, type, plugIn);
                ((PlugInSourceHolder) dataSource).getPlugIn().read(data);
                break;
            }
            default:
                break;
        }
        if (dataSource != null)
            dataSource.setRefreshIndex(refreshIndex == 255 ? -1 : refreshIndex);

        skipBytes(remaining());
    }

    private void readDataQuery() throws Exception
    {
        int flags = readInt();
        boolean hasDelimiterList = (flags & 0x8000) != 0;
        boolean hasQueryData = (flags & 0x4000) != 0;
        int refreshIndex = readUByte();
        readInt();
        short handlerCodePage = readShort();
        int firstRow = readInt();

        char delim = '\0';
        String delimiters;
        if (!hasDelimiterList) {
            StringBuffer sb = new StringBuffer(1);
            sb.append((char) readShort());
            delimiters = sb.toString();
        }
        else {
            delim = (char) readShort();
            delimiters = readString();
        }

        int positionCount = readInt();
        int[] positions = new int[positionCount];
        for (int i = 0; i < positionCount; i++)
            positions[i] = readInt();

        int[] dataFormats = new int[0];
        String[] fieldNames = new String[0];
        if (hasDelimiterList) {
            int formatCount = readInt();
            dataFormats = new int[formatCount];
            for (int i = 0; i < formatCount; i++)
                dataFormats[i] = readInt();
            int nameCount = readInt();
            fieldNames = new String[nameCount];
            for (int i = 0; i < nameCount; i++)
                fieldNames[i] = readString();
        }

        String queryName = readString();
        String datasourcename = readString();
        short queryTag = hasQueryData ? readShort() : (short) -1;
        int handlerType = (flags & 0xe) >> 1;
        boolean conDlim = (flags & 0x20) != 0;

        Source dataSource = currentSheet.getBook().getDataSourceCollection().find(datasourcename);
        if (dataSource != null && Handler.isValidType(handlerType)) {
            DataQuery query = dataSource.getDataQueryCollection().factory(queryName);
            query.setRefreshIndex(refreshIndex == 255 ? -1 : refreshIndex);
            query.setDataHandlerType(handlerType);
            query.getDataHandler().setCodePage(handlerCodePage);

            switch (handlerType) {
                case 2: {
                    DelimitedText delimited = (DelimitedText) query.getDataHandler();
                    delimited.setDelimiters(delimiters);
                    delimited.setStartRow(firstRow);
                    delimited.setTreatConsecutiveDelimitersAsOne(conDlim);
                    delimited.setTextQualifier(delim);
                    for (int i = 0; i < fieldNames.length; i++)
                        delimited.setColumnName(i, fieldNames[i]);
                    for (int i = 0; i < dataFormats.length; i++)
                        delimited.setColumnDataFormat(i, dataFormats[i]);
                    if (query instanceof FileQuery)
                        ((FileQuery) query).updateColumns();
                    break;
                }
                case 4: {
                    PositionalText positional = (PositionalText) query.getDataHandler();
                    positional.setDataPositions(positions);
                    positional.setStartRow(firstRow);
                    for (int i = 0; i < fieldNames.length; i++)
                        positional.setColumnName(i, fieldNames[i]);
                    for (int i = 0; i < dataFormats.length; i++)
                        positional.setColumnDataFormat(i, dataFormats[i]);
                    if (query instanceof FileQuery)
                        ((FileQuery) query).updateColumns();
                    break;
                }
                case 5:
                    dataSource.setDataHandler(5);
                    ((RsmlHandler) query.getDataHandler()).setText(delimiters);
                    break;
                default:
                    break;
            }
            if (!hasQueryData) {
                switch (dataSource.getType()) {
                    case 0: {
                        boolean queryExists = (flags & 0x10000) != 0;
                        short fetchSize = readShort();
                        String queryDef = readString();
                        DatabaseQuery databaseQuery = (DatabaseQuery) query;
                        databaseQuery.setFetchSize(fetchSize);
                        databaseQuery.setQuery(queryDef, queryExists);
                        if (databaseQuery.getType() == 0) {
                            JdbcQuery jdbcQuery = (JdbcQuery) databaseQuery;
                            jdbcQuery.setContext((QueryContext) null);
                            if ((flags & 0x20000) != 0)
                                jdbcQuery.readDefinition(this);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            else {
                query.readFrom(this);
            }
        }

        skipBytes(remaining());
    }

    private void readIntermediateXml() throws Exception
    {
        String catalog = readString();
        String table = readString();
        int count = readInt();
        readInt();

        Source source = currentSheet.getBook().getDataSourceCollection().find(catalog);
        if (source != null) {
            DataQuery query = source.getDataQueryCollection().find(table);
            if (query != null) {
                for (int i = 0; i < count; i++)
                    query.setIntermediateXmlOption(readString(), readString());
            }
        }

        skipBytes(remaining());
    }

    private void readQueryParameters() throws Exception
    {
        int useOrdinal = readUByte();
        short flags = readShort();
        int paramTypeUID = flags & 0x03;
        boolean hasValue = (flags & 0x08) > 0;
        int dataType = readInt();
        String fieldName = readString();
        String inColArrayName = readString();
        String tableName = readString();
        String datasourceName = readString();
        String value = hasValue ? readString() : null;

        Source dataSource = currentSheet.getBook().getDataSourceCollection().find(datasourceName);
        if (dataSource != null) {
            DataQuery query = dataSource.getDataQueryCollection().find(tableName);
            DatabaseQuery dquery = (DatabaseQuery) query;
            if (dquery != null) {
                DatabaseQueryParamCollection parameterCollection = dquery.getParameterCollection();
                if (paramTypeUID == 1) {
                    if ((flags & 0x0004) == 0)
                        inColArrayName = ReportParameterRef.buildParameterName(book, query, useOrdinal);
                    ((QueryParameterCollection) parameterCollection).addParameter(useOrdinal, flags,
                            (flags & 0x0020) == 0 ? 16390 : dataType, value, fieldName, inColArrayName, false);
                }
                else if (paramTypeUID == 2) {
                    parameterCollection.setOutputParameterInfo(useOrdinal, dataType, inColArrayName);
                }
            }
        }
        skipBytes(remaining());
    }

    private void applyRangeName(int widthType) throws Exception
    {
        DataRangeCollection dataRanges = currentSheet.getDataRangeCollection();
        DataRange dataRange = dataRanges.read(this, widthType, rangeIndexes);
        rangeIndexes = null;
        skipBytes(remaining());

        // names referring to the new range by its ordinal get its name
        String czd = Integer.toString(dataRanges.getNames().length - 1);

        for (int i = 0; i < book.getDefinedNameCount(); ++i) {
            DefinedName iName = book.getDefinedNameAt(i);
            String iWsid = iName.getDataRangeName();
            if (currentSheet == iName.sheet && czd.equals(iWsid))
                iName.setDataRangeName(dataRange.getName());
        }
    }

    private void readXsltDocument() throws Exception
    {
        short flags = readShort();
        boolean isPath = (flags & 0x01) == 0;
        boolean isStream = (flags & 0x10) != 0;
        boolean isUtf8 = (flags & 0x20) != 0;
        String rangeName = readString();
        String xsltOrPath;
        if (isUtf8) {
            byte[] transformBody = new byte[readInt()];
            readBytes(transformBody, transformBody.length);
            xsltOrPath = new String(transformBody, "UTF-8");
        }
        else
            xsltOrPath = readString();

        DataRange dataRange = currentSheet.getDataRangeCollection().find(rangeName);
        if (dataRange != null) {
            XSLTDocument xslt = dataRange.getXSLTDocument();
            if (isPath)
                xslt.setDocumentPath(xsltOrPath);
            else
                xslt.setDocument(xsltOrPath);
            if (isStream)
                xslt.setSourceType((short) 3);
        }

        skipBytes(remaining());
    }

    String getDrawingText()
    {
        return drawingReader == null ? null : drawingReader.getShapeName();
    }
}
