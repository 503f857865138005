package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryBase;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

/**
 * A data range on a sheet. A refresh writes the query's rows into the cells from the range's
 * top-left cell on: an optional header row of field names, an optional first column of row
 * numbers, then one sheet row per data row. The range then takes the size of what was written,
 * and cells left over from a larger earlier result are cleared.
 */
public class DataRangeImpl extends IndexObj implements DataRange {

    protected BookImpl book;
    protected Sheet sheet;
    /** True while the range is being read from a file. */
    protected boolean loading;
    protected final DataLink dataLink = new DataLink();

    private String name;
    private final CellRange range = new CellRange();
    private DataQuery query;
    private String sourceName;
    private String queryName;
    private XsltDocumentImpl xslt;

    private boolean includeFieldNames = true;
    private boolean includeRowNumbers;
    private boolean adjustColWidth = true;
    private boolean resetColWidths;
    private boolean fillDown;
    private short insertMode = 2;
    private short formattingMode = 1;
    private boolean editable = true;
    private boolean designMode;

    // refresh cursor
    private int row;
    private int col;
    private int dataRows;
    private int maxCol;

    /**
     * Re-runs the range's query into the range.
     */
    protected class DataLink {
        public void refresh() throws F1Exception {
            DataQuery q = getQuery();
            if (q == null || book == null)
                return;
            try {
                q.refresh(book.getDataSourceCollection().getAdapter());
            } catch (F1Exception e) {
                throw e;
            } catch (Exception e) {
                throw new F1Exception((short) 76, e.getMessage());
            }
        }
    }

    public DataRangeImpl(Sheet sheet, String name, int top, int left, int bottom, int right,
            boolean allowEmptyName) throws F1Exception {
        if (!allowEmptyName && (name == null || name.trim().length() == 0))
            throwF1Exception((short) 31);
        this.sheet = sheet;
        this.book = (BookImpl) sheet.getBook();
        this.name = name;
        setCells(Math.min(top, bottom), Math.min(left, right), Math.max(top, bottom),
                Math.max(left, right));
    }

    /**
     * Reads a range written by {@link #writeRange(DataWriter)}.
     */
    public DataRangeImpl(DataRangeCollection drc, Sheet sheet, BinaryReader reader) throws Exception {
        this.sheet = sheet;
        this.book = (BookImpl) sheet.getBook();
        loading = true;
        name = reader.readString();
        sourceName = reader.readString();
        queryName = reader.readString();
        int flags = reader.readInt();
        includeFieldNames = (flags & 0x01) != 0;
        includeRowNumbers = (flags & 0x02) != 0;
        adjustColWidth = (flags & 0x04) != 0;
        fillDown = (flags & 0x08) != 0;
        editable = (flags & 0x10) != 0;
        insertMode = reader.readShort();
        formattingMode = reader.readShort();
        short xsltType = reader.readShort();
        String path = reader.readString();
        String text = reader.readString();
        if (xsltType != 0) {
            XsltDocumentImpl doc = (XsltDocumentImpl) getXSLTDocument();
            if (path.length() > 0)
                doc.setDocumentPath(path);
            if (text.length() > 0)
                doc.setDocument(text);
            doc.setSourceType(xsltType);
        }
        int r1 = reader.readInt();
        int c1 = reader.readInt();
        int r2 = reader.readInt();
        int c2 = reader.readInt();
        setCells(r1, c1, r2, c2);
        loading = false;
    }

    /**
     * Writes what the reading constructor reads.
     */
    public void writeRange(DataWriter writer) throws Exception {
        DataQuery q = getQuery();
        writer.writeStringValue(name);
        writer.writeStringValue(q == null ? "" : q.getDataSource().getName());
        writer.writeStringValue(q == null ? "" : q.getName());
        int flags = (includeFieldNames ? 0x01 : 0) | (includeRowNumbers ? 0x02 : 0)
                | (adjustColWidth ? 0x04 : 0) | (fillDown ? 0x08 : 0) | (editable ? 0x10 : 0);
        writer.writeInt(flags);
        writer.writeShort(insertMode);
        writer.writeShort(formattingMode);
        writer.writeShort(xslt == null ? 0 : xslt.getSourceType());
        String path = xslt == null ? null : xslt.getDocumentPath();
        StringBuffer text = xslt == null ? null : xslt.getDocument();
        writer.writeStringValue(path == null ? "" : path);
        writer.writeStringValue(text == null ? "" : text.toString());
        writer.writeInt(range.getRow1());
        writer.writeInt(range.getCol1());
        writer.writeInt(range.getRow2());
        writer.writeInt(range.getCol2());
    }

    /**
     * Writes the range as one record with subtype 0.
     */
    public void write(DataWriter writer, short tag) throws Exception {
        writer.beginRecord(tag);
        writer.writeShort((short) 0);
        writeRange(writer);
        writer.endRecord();
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        DataRangeImpl copy = new DataRangeImpl(sheet, name, getRowNumber(), getColumnNumber(),
                range.getRow2(), range.getCol2(), true);
        copy.copy(this, info);
        return copy;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        DataRangeImpl other = (DataRangeImpl) obj;
        name = other.name;
        setBounds(other.range);
        includeFieldNames = other.includeFieldNames;
        includeRowNumbers = other.includeRowNumbers;
        adjustColWidth = other.adjustColWidth;
        fillDown = other.fillDown;
        insertMode = other.insertMode;
        formattingMode = other.formattingMode;
        editable = other.editable;
        DataQuery q = other.getQuery();
        sourceName = q == null ? other.sourceName : q.getDataSource().getName();
        queryName = q == null ? other.queryName : q.getName();
        if (other.xslt != null)
            ((XsltDocumentImpl) getXSLTDocument()).copy(other.xslt, info);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws F1Exception {
        if (name == null || name.trim().length() == 0)
            throwF1Exception((short) 31);
        DataRangeCollection drc = sheet.getDataRangeCollection();
        DataRange other = drc == null ? null : drc.find(name);
        if (other != null && other != this)
            throwF1Exception((short) 57);
        this.name = name.trim();
    }

    public short getType() {
        return 0;
    }

    public boolean isReportRange() {
        return false;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public BookImpl getBookImpl() {
        return book;
    }

    public Group getGroup() {
        return book.getGroup();
    }

    public CellRange getRange() {
        return range;
    }

    public int getRowNumber() {
        return range.getRow1();
    }

    public int getColumnNumber() {
        return range.getCol1();
    }

    /** 1 for a range on a worksheet, 2 for a range on a chart or dialog sheet. */
    public short getLocationType() {
        return (short) (sheet.getSheetType() == 0 ? 1 : 2);
    }

    public boolean intersects(CellRange other) {
        return range.intersects(other);
    }

    public boolean intersects(int row, int col) {
        return range.contains(row, col);
    }

    /**
     * Moves the range so that it starts at the given cell. A move to another sheet makes a new
     * range of its kind there, linked to the same query, and deletes this one.
     */
    public DataRange move(Sheet target, int row, int col) throws F1Exception {
        if (target == sheet) {
            move(row - getRowNumber(), col - getColumnNumber());
            return this;
        }
        DataRangeCollection drc = target.getDataRangeCollection();
        DataQuery q = getQuery();
        sheet.getDataRangeCollection().delete(this);
        DataRange moved = ((DataRangeCollectionImpl) drc).add(name, row, col, row, col, false, isReportRange() ? 1 : 0);
        DataRangeImpl impl = (DataRangeImpl) moved;
        impl.copyOptions(this);
        if (q != null)
            drc.setDataQuery(moved, q);
        return moved;
    }

    private void copyOptions(DataRangeImpl other) {
        includeFieldNames = other.includeFieldNames;
        includeRowNumbers = other.includeRowNumbers;
        adjustColWidth = other.adjustColWidth;
        fillDown = other.fillDown;
        insertMode = other.insertMode;
        formattingMode = other.formattingMode;
        editable = other.editable;
        xslt = other.xslt;
    }

    /**
     * Moves the range by the given numbers of rows and columns.
     */
    public void move(int rows, int cols) throws F1Exception {
        if (range.getRow1() + rows < 0 || range.getCol1() + cols < 0)
            throwF1Exception((short) 7);
        range.set(range.getRow1() + rows, range.getCol1() + cols, range.getRow2() + rows,
                range.getCol2() + cols);
    }

    /**
     * Sets the range to the given bounds.
     */
    public void updateRangeSize(CellRange bounds) {
        if (bounds != null && bounds != range)
            setBounds(bounds);
    }

    private void setCells(int firstRow, int firstCol, int lastRow, int lastCol) {
        range.set(firstRow, firstCol, lastRow, lastCol);
    }

    private void setBounds(CellRange r) {
        range.set(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
    }

    public DataQuery getQuery() {
        if (query == null && queryName != null && queryName.length() > 0 && book != null) {
            // a range read from a file finds its query once the query exists
            Source src = book.getDataSourceCollection().find(sourceName);
            DataQuery q = src == null ? null : src.getDataQueryCollection().find(queryName);
            if (q != null) {
                try {
                    applyQuery(q);
                } catch (F1Exception e) {
                }
            }
        }
        return query;
    }

    /**
     * Links the range to the query, or unlinks it with null.
     */
    public void applyQuery(DataQuery q) throws F1Exception {
        if (query == q)
            return;
        if (query instanceof QueryBase)
            ((QueryBase) query).removeListener(this);
        query = null;
        if (q instanceof QueryBase)
            ((QueryBase) q).addListener(this);
        query = q;
        sourceName = q == null ? null : q.getDataSource().getName();
        queryName = q == null ? null : q.getName();
    }

    /**
     * Relinks the range to the given query, which replaces its current one.
     */
    public void updateQuery(DataQuery q) {
        try {
            applyQuery(q);
        } catch (F1Exception e) {
        }
    }

    /**
     * Called before the query runs into the range.
     */
    public void prepare() throws F1Exception {
        if (getQuery() == null)
            throwF1Exception((short) 31);
    }

    public XSLTDocument getXSLTDocument() {
        if (xslt == null)
            xslt = new XsltDocumentImpl(book);
        return xslt;
    }

    public CellFormat getCellFormat() throws F1Exception {
        // the cell the refresh is writing
        int s = sheet.getSheetNumber();
        return book.getCellFormat(s, row, col, s, row, col);
    }

    public CellFormat getRowFormat() throws F1Exception {
        int s = sheet.getSheetNumber();
        int r = getRowNumber() + (includeFieldNames ? 1 : 0);
        return book.getCellFormat(s, r, range.getCol1(), s, r, range.getCol2());
    }

    public boolean isIncludeFieldNames() {
        return includeFieldNames;
    }

    public void setIncludeFieldNames(boolean include) {
        includeFieldNames = include;
    }

    public boolean isIncludeRowNumbers() {
        return includeRowNumbers;
    }

    public void setIncludeRowNumbers(boolean include) {
        includeRowNumbers = include;
    }

    public boolean isAdjustColWidth() {
        return adjustColWidth;
    }

    public void setAdjustColWidth(boolean adjust) {
        adjustColWidth = adjust;
    }

    public void setResetAutoColumnWidthsAfterFirstRefresh(boolean reset) {
        resetColWidths = reset;
    }

    public boolean isFillDownFormulasAdjacentToRange() {
        return fillDown;
    }

    public void setFillDownFormulasAdjacentToRange(boolean fillDown) {
        this.fillDown = fillDown;
    }

    public short getInsertMode() {
        return insertMode;
    }

    public void setInsertMode(short mode) throws F1Exception {
        if (mode < 1 || mode > 3)
            throwF1BadArgument();
        insertMode = mode;
    }

    public short getCellFormattingMode() {
        return formattingMode;
    }

    public void setCellFormattingMode(short mode) throws F1Exception {
        if (mode < 1 || mode > 5)
            throwF1BadArgument();
        formattingMode = mode;
    }

    public boolean isUseDrmlFormatting() {
        return formattingMode == 5;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void invokeDesignMode() {
        designMode = true;
    }

    public void invokeRunMode() {
        designMode = false;
    }

    public boolean isDesignMode() {
        return designMode;
    }

    /**
     * Brings the range up to date after its cells were edited; a plain range keeps its bounds.
     */
    public void update() throws F1Exception {
        updateRangeSize(getRange());
    }

    public void reset() {
    }

    public void fixupUndo() throws F1Exception {
    }

    public void clearCache() {
        dataRows = 0;
    }

    /**
     * Drops the link to the query.
     */
    public void clearBindings() {
        updateQuery(null);
    }

    /**
     * Called when the range is removed from its sheet.
     */
    public void delete() {
        clearBindings();
    }

    public void release() {
        delete();
    }

    // ---- refresh ----

    public void startRange() throws F1Exception {
        row = getRowNumber();
        col = getColumnNumber();
        maxCol = col;
        dataRows = 0;
    }

    public void startMetaData() throws F1Exception {
        col = firstDataColumn();
    }

    public void startFieldInfo() throws F1Exception {
    }

    public void setFieldName(String fieldName) throws F1Exception {
    }

    public void setFieldLabel(String label) throws F1Exception {
        if (includeFieldNames)
            sheet.setText(row, col, label == null ? "" : label);
        col++;
        maxCol = Math.max(maxCol, col - 1);
    }

    public void setTableName(String tableName) throws F1Exception {
    }

    public void endFieldInfo() throws F1Exception {
    }

    public void startColumnName() throws F1Exception {
    }

    public void setColumnName(String columnName) throws F1Exception {
        setFieldLabel(columnName);
    }

    public void endColumnName() throws F1Exception {
    }

    public void endMetaData() throws F1Exception {
        if (includeFieldNames) {
            if (includeRowNumbers)
                sheet.setText(row, getColumnNumber(), "");
            row++;
        }
    }

    public void startRow() throws F1Exception {
        col = getColumnNumber();
        if (includeRowNumbers) {
            sheet.setNumber(row, col, dataRows + 1);
            col++;
        }
    }

    public void startCell() throws F1Exception {
    }

    /** Text data is stored as text, never read as a formula. */
    public void setCell(String data) throws F1Exception {
        if (data == null)
            sheet.clearRange(row, col, row, col, (short) 2);
        else
            sheet.setText(row, col, data);
    }

    /** A formula, as a report's stylesheet gives it for the cell. */
    public void setCellFormula(String formula) throws F1Exception {
        ((SheetImpl) sheet).setFormula(row, col, formula);
    }

    public void setCell(double data) throws F1Exception {
        sheet.setNumber(row, col, data);
    }

    public void setCell(boolean data) throws F1Exception {
        sheet.setLogical(row, col, data);
    }

    /** A cell in the General format takes the value format of a parsed entry, as a typed one does. */
    public void setCellValueFormat(String valueFormat) throws F1Exception {
        CellFormat format = getCellFormat();
        if (format.getValueFormatType() == 0 && !valueFormat.equals(format.getValueFormatLocal())) {
            format.setValueFormatLocal(valueFormat);
            format.setCellFormats(sheet, row, col, row, col);
        }
    }

    public void setCellAsText(String text) throws F1Exception {
        sheet.setText(row, col, text == null ? "" : text);
    }

    public void setCellHyperlink(String linkName, int displayType, String linkTo) throws F1Exception {
        sheet.setText(row, col, linkName == null ? "" : linkName);
        sheet.setHyperlink(row, col, row, col, linkTo, displayType, linkName);
    }

    public void endCell() throws F1Exception {
        maxCol = Math.max(maxCol, col);
        col++;
    }

    /** A row shorter than the range clears the rest of its row in the range, as an empty cell does. */
    public void endRow() throws F1Exception {
        if (row <= range.getRow2() && col <= range.getCol2())
            sheet.clearRange(row, col, row, range.getCol2(), (short) 2);
        row++;
        dataRows++;
    }

    /**
     * Sizes the range to what was written and clears the cells of a larger earlier result.
     */
    public void endRange() throws F1Exception {
        int top = getRowNumber();
        int left = getColumnNumber();
        int lastRow = Math.max(row - 1, top);
        int oldLastRow = range.getRow2();
        int oldLastCol = range.getCol2();
        if (oldLastRow > lastRow)
            sheet.clearRange(lastRow + 1, left, oldLastRow, Math.max(oldLastCol, maxCol), (short) 2);
        if (oldLastCol > maxCol)
            sheet.clearRange(top, maxCol + 1, lastRow, oldLastCol, (short) 2);
        setCells(top, left, lastRow, maxCol);
        if (adjustColWidth || resetColWidths) {
            sheet.setColWidthAuto(top, left, lastRow, maxCol, true);
            resetColWidths = false;
        }
    }

    private int firstDataColumn() {
        return getColumnNumber() + (includeRowNumbers ? 1 : 0);
    }
}
