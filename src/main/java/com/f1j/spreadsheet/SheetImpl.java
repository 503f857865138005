package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;
import com.f1j.paint.Bounds;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.paint.TextContext;
import com.f1j.paint.TextLayoutPainter;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.io.SeekableOutput;
import com.f1j.io.TextStreamReader;
import com.f1j.ss.report.ReportRange;
import com.grid.calc.Formula;
import com.grid.calc.Operand;

import java.util.Vector;

/**
 * A worksheet of a BookImpl: its cells row by row (rows[row].cells[col]), the sizes, formats and
 * outline levels of its rows and columns (rowRuns, columnRuns), merged ranges, hyperlinks,
 * conditional formats, drawing objects, page setup and view settings.
 * <p>
 * Several fields are known under two names: runsY is rowRuns, runsX is columnRuns, blocks is
 * rows, objects and objectLayer are objectList, verticalOutline is rowOutlines and
 * horizontalOutline is colOutlines.
 */
public class SheetImpl extends Obj implements Sheet {
    /** The largest row and column indexes. */
    public static final int MAX_ROW = 1073741823;
    /**
     * MAX_ROW is 2^30 - 1 and MAX_COL 2^15 - 1; both are the last valid indexes, inclusive.
     */
    public static final int MAX_COL = 32767;

    public BookImpl book;
    public int index;
    public String name;
    public boolean headless;
    /** 0 visible, 1 hidden, 2 very hidden. */
    public short visibility;
    /** 0 worksheet, 1 chart sheet, 2 macro sheet. */
    public short sheetType;
    public int tabIndex = -1;
    public int streamOffset;

    public RowData[] rows = new RowData[0];
    /**
     * blocks is set with rows here and wherever rows is replaced; the two must always hold the
     * same array.
     */
    public RowData[] blocks = rows;
    /** The first and last rows holding cells; -1 while the sheet is empty. */
    public int firstRow = -1;
    public int lastRow = -1;

    public RunList rowRuns;
    public RunList columnRuns;
    public RunList runsY;
    public RunList runsX;
    public OutlineInfo rowOutlines;
    public OutlineInfo colOutlines;
    public OutlineLevels verticalOutline;
    public OutlineLevels horizontalOutline;
    public OutlineSettings outlineSettings = new OutlineSettings();
    public AxisDefaults rowDefaults = new AxisDefaults();
    public AxisDefaults colDefaults = new AxisDefaults();

    public CellFormat2 defaultFormat;
    public CellFormat2[] defaultFormats = new CellFormat2[1];
    public CellFormat2 sheetXf;
    public CellFormat2 rowXf;
    public CellFormat2 colXf;
    public CellFormat2 reservedFormat1;
    public CellFormat2 reservedFormat2;
    public CellFormat2 reservedFormat3;
    public CellFormat2 colHeaderFormat;
    public CellFormat2 rowHeaderFormat;
    public CellFormat2 topLeftFormat;
    public CellFormat2 colFormatUsage;
    public CellFormat2 rowFormatUsage;
    public CellFormat2 sheetFormatUsage;

    public com.calnodor.util.Array mergedRanges = new com.calnodor.util.Array();
    /** The hyperlinks, each owned by hyperlinkList (SheetRegion.getSheet). */
    SheetRegionList hyperlinkList = new SheetRegionList(this);
    /**
     * hyperlinks is the vector hyperlinkList held when the sheet was made; adds and removes go
     * through hyperlinkList.
     */
    Vector hyperlinks = hyperlinkList.regions;
    Vector conditionalFormats = new Vector();
    Vector regions = new Vector();
    /**
     * Undo records waiting to run; applyRecord takes each one off as it runs it.
     */
    Vector pending = new Vector();
    String[] colTexts = new String[0];
    String[] rowTexts = new String[0];
    String topLeftText;
    /** The heading sizes AxisSizer reads: twips (the default row height), 1/256 characters (or twips). */
    int headerHeight = 255;
    int headerWidth = 1024;

    public GRObjectList objectList;
    public GRObjectList objects;
    public GRObjectList objectLayer;
    public int objectDisplayFlags;
    public PageSetup pageSetup;
    public SheetViewInfo view;
    public SheetViewInfo viewInfo;
    public SheetViewInfo sheetState;
    public DataRangeCollection dataRanges;
    public BookImpl copyHelper;
    public GridBorderSet gridBorders;
    public Object metrics;

    public boolean locked;
    public short passwordHash;
    public String password;
    public boolean alternateExpressions;
    public boolean lotusEvaluation;
    public boolean calcEnabled = true;
    public boolean compatMode;
    public boolean recalc;
    boolean dirty;
    public Protection rowProtection;
    public Protection colProtection;

    public SheetImpl(BookImpl book, int index, boolean headless) {
        this.book = book;
        this.index = index;
        this.headless = headless;
        this.copyHelper = book;
        // a new sheet takes a name that no sheet of the book has yet
        int number = index + 1;
        while (book.getSheetByName("Sheet" + number) != null) {
            number++;
        }
        // The number starts at index + 1: sheet index 1 tries Sheet2, then Sheet3 when Sheet2 is
        // taken; an index entry's sheet, index -1, starts at Sheet0.
        this.name = "Sheet" + number;
        // Each pair of names shares one object: runsY must stay rowRuns and runsX columnRuns.
        rowRuns = runsY = new RunList(this);
        columnRuns = runsX = new RunList(this);
        verticalOutline = rowOutlines = new OutlineInfo(this, true);
        horizontalOutline = colOutlines = new OutlineInfo(this, false);
        // Protection and AxisDefaults keep the runs, so the runs are made before them.
        rowProtection = new Protection(rowRuns);
        colProtection = new Protection(columnRuns);
        rowDefaults.runs = rowRuns;
        colDefaults.runs = columnRuns;
        objectList = objects = objectLayer = new GRObjectList(this);
        pageSetup = new PageSetup(this);
        // gridBorders reads the page setup's break lists, so the page setup is made first.
        gridBorders = new GridBorderSet(pageSetup);
        view = viewInfo = sheetState = new SheetViewInfo(this, book.viewListener);
        viewInfo.reset();
        viewInfo.viewState.select(0, 0);
        defaultFormat = defaultFormats[0] = book.getDefaultFormat();
        // setup comes last: it sizes the runs with the defaults set above, and AxisDefaults needs
        // its runs by then.
        setup(true);
    }

    /** An index entry for a new sheet of book, for the book's sheet index table. */
    public static IndexEntry createIndexObj(BookImpl book) {
        // Index -1 and headless: the sheet is none of the book's tabs.
        return new IndexEntry(new SheetImpl(book, -1, true));
    }

    /** Sets the row and column runs to their defaults, with setupDefaults the default sizes too. */
    public void setup(boolean setupDefaults) {
        if (setupDefaults) {
            // 255 twips for rows; 2340 for columns, in the units the column runs use.
            rowDefaults.setDefaultSize(255, false);
            colDefaults.setDefaultSize(2340, false);
        }
        // The runs cover every index up to MAX_ROW (MAX_COL), inclusive.
        rowRuns.initialize(MAX_ROW, rowDefaults.defaultSize, rowDefaults.defaultSize, false);
        columnRuns.initialize(MAX_COL, colDefaults.defaultSize, colDefaults.defaultSize, false);
    }

    // ------------------------------------------------------------------ rows and cells

    /** The row's cells, or null when the row holds none. */
    public RowData getRowData(int row) {
        // Negative rows and rows past the array read as null, not as an error.
        return row >= 0 && row < rows.length ? rows[row] : null;
    }

    public RowData rowDataAt(int row) {
        return getRowData(row);
    }

    /** The row's cells, made when missing. */
    public RowData getRow(int row) {
        if (row >= rows.length) {
            // Grows to at least double: 100 slots needing row 150 become 200, needing row 500
            // become 501.
            RowData[] larger = new RowData[Math.max(row + 1, rows.length * 2)];
            System.arraycopy(rows, 0, larger, 0, rows.length);
            rows = blocks = larger;
        }
        if (rows[row] == null) {
            rows[row] = new RowData();
        }
        // firstRow and lastRow widen even when the new row stays empty, so they bound rows that
        // exist, not only rows with cells.
        if (firstRow < 0 || row < firstRow) {
            firstRow = row;
        }
        if (row > lastRow) {
            lastRow = row;
        }
        return rows[row];
    }

    public RowData createRow(int row) {
        return getRow(row);
    }

    public int getRowCount() {
        // An empty sheet, lastRow -1, counts 0 rows.
        return lastRow + 1;
    }

    public int rowCount() {
        return getRowCount();
    }

    public int getLastBlockIndex() {
        return lastRow;
    }

    public void shrinkArrayOfArrays() {
        // Cuts the array to lastRow + 1; an empty sheet gets a zero-length array.
        if (rows.length > lastRow + 1) {
            RowData[] smaller = new RowData[lastRow + 1];
            System.arraycopy(rows, 0, smaller, 0, lastRow + 1);
            rows = blocks = smaller;
        }
    }

    public FormulaCell2 getCell(int row, int col) {
        RowData data = getRowData(row);
        return data == null ? null : data.getCell(col);
    }

    public FormulaCell2 getCell(short row, short col) {
        return getCell((int) row, (int) col);
    }

    public FormulaCell2 getCellAt(int row, int col) {
        return getCell(row, col);
    }

    /** The cell at row, col, made with the default format when missing. */
    FormulaCell2 cellFor(int row, int col) {
        RowData data = getRow(row);
        FormulaCell2 cell = data.getCell(col);
        if (cell == null) {
            // A new cell takes the sheet's default format, not its row's or column's.
            cell = new FormulaCell2(this, defaultFormat);
            data.setCell(col, cell);
        }
        // dirty is set even when the cell was already there, since the caller is about to change
        // it.
        dirty = true;
        return cell;
    }

    /** The cell at row, col to take a value: a formula cell there is replaced, keeping its format. */
    FormulaCell2 valueCellFor(int row, int col) {
        FormulaCell2 cell = cellFor(row, col);
        // A formula cell is swapped for a plain one with the same format, and the calc order is
        // invalidated, since a formula goes away.
        if (cell.getFormula() != null) {
            cell = new FormulaCell2(this, cell.formulaRef);
            getRow(row).setCell(col, cell);
            book.invalidateOrder();
        }
        // Every value write marks the book for recalc and reports the cell changed.
        book.invalidateRecalc();
        cellModified(row, col);
        return cell;
    }

    /** Counts the book modified (View.flushModifiedEvents) and tells its listeners the cell changed. */
    void cellModified(int row, int col) {
        cellModified(row, col, row, col);
    }

    /** The range form: counts the book modified once and tells its listeners the cells row1, col1 to row2, col2 changed. */
    void cellModified(int row1, int col1, int row2, int col2) {
        // markModified runs once per call, however many cells the range holds.
        book.markModified(false);
        book.notifyModified(0, 63, index, row1, col1, index, row2, col2);
    }

    /** Copies the value at row, col into value; an empty value where there is no cell. */
    public void getCellValue(int row, int col, Cell value) {
        FormulaCell2 cell = getCell(row, col);
        if (cell == null) {
            value.clear();
        } else {
            value.assign(cell);
        }
    }

    /** The value at row, col as a fresh evaluation result. */
    public EvalResult getCellValue(int row, int col) {
        EvalResult value = book.getCalcEngine().getValue();
        getCellValue(row, col, (Cell) value);
        return value;
    }

    public void getValueAt(int row, int col, Operand operand) {
        getCellValue(row, col, operand);
    }

    /** Copies the value at row, col into operand; true when it is a number. */
    public boolean getNumberAt(int row, int col, Operand operand) {
        getCellValue(row, col, operand);
        return operand.isNumber();
    }

    /** Copies the values of row1, col1 to row2, col2 (inclusive) into grid, from its top left. */
    public void copyToArray(int row1, int col1, int row2, int col2, com.calnodor.util.CellGrid grid) {
        // grid is filled from its own 0, 0 whatever row1 and col1 are: B2:C3 goes to grid cells
        // 0..1 by 0..1.
        for (int r = 0; r <= row2 - row1; r++) {
            for (int c = 0; c <= col2 - col1; c++) {
                getCellValue(row1 + r, col1 + c, grid.getCell(r, c));
            }
        }
    }

    public double getNumber(int row, int col) {
        FormulaCell2 cell = getCell(row, col);
        // Logical values read as their numbers; text, errors and empty cells read 0.
        return cell != null && (cell.isNumber() || cell.isLogical()) ? cell.getNumber() : 0;
    }

    /** The number at row, col; with convert set, text that reads as a number counts too. */
    public double numberAt(int row, int col, boolean convert) {
        book.checkRecalc2(true); // read through the book: a pending auto recalc runs first
        FormulaCell2 cell = getCell(row, col);
        if (cell == null) {
            return 0;
        }
        // Text counts only where isInGroup holds for the book's group; other text reads 0.
        if (convert && cell.isText()) {
            Cell scratch = new Cell();
            scratch.assign(cell);
            return scratch.isInGroup(book.getGroup()) ? scratch.getNumber() : 0;
        }
        return cell.isNumber() || cell.isLogical() ? cell.getNumber() : 0;
    }

    public double getNumber(int row, int col, boolean convert) {
        return numberAt(row, col, convert);
    }

    public boolean getLogical(int row, int col) throws F1Exception {
        FormulaCell2 cell = getCell(row, col);
        return cell != null && cell.getBoolean();
    }

    public boolean isLogicalAt(int row, int col, boolean strict) {
        FormulaCell2 cell = getCell(row, col);
        return cell != null && (cell.isLogical() || !strict && cell.isNumber());
    }

    public short getType(int row, int col) {
        book.checkRecalc2(true); // read through the book: a pending auto recalc runs first
        FormulaCell2 cell = getCell(row, col);
        return cell == null ? 0 : cell.getType();
    }

    /** The value at row, col as general-format text. */
    public String getText(int row, int col) {
        FormulaCell2 cell = getCell(row, col);
        if (cell == null) {
            // An empty cell reads as the empty string, never null.
            return "";
        }
        TextBuffer buf = new TextBuffer();
        cell.formatGeneral(buf, book.getGroup());
        return buf.toString();
    }

    public String getCellString(int row, int col, boolean formatted) {
        return getText(row, col);
    }

    /** Whether setEntry would read text as other than this text: a formula, a value or marked text. */
    private boolean needsMark(String text) {
        // 12 and =A1 need the mark, since setEntry would read them as a value and a formula; abc
        // does not.
        return text.startsWith("=") || text.startsWith("'") || new Cell().parse(book.getGroup(),
                new NumberParser(book.getGroup(), new TextBuffer(text)), null);
    }

    /** The text as setEntry takes it: =formula, {=formula} for an array formula, else the value. */
    public String getEntry(int row, int col) {
        FormulaCell2 cell = getCell(row, col);
        if (cell == null || cell.getFormula() == null) {
            String text = getText(row, col);
            // text that setEntry would read as a formula, a value or marked text leads with the mark '
            return cell != null && cell.isText() && needsMark(text) ? "'" + text : text;
        }
        String formula = "=" + getFormulaText(row, col, book.getGroup().getBasicLocaleInfo(536870912));
        // An array formula comes back wrapped in braces, as {=SUM(A1:B2)}.
        return isArrayFormula(row, col) ? "{" + formula + "}" : formula;
    }

    public String getEntry(String ref) throws F1Exception {
        // ref is evaluated at the active cell, so a relative name resolves from there; only the
        // first cell of what it names is read.
        RangeRef cell = entryRef(ref);
        return ((SheetImpl) cell.getSheet1()).getEntry(cell.getRow1(), cell.getCol1());
    }

    /** The range the text refers to (A1, Sheet2!A1, a defined name), read at the active cell; error 7 when it is no reference. */
    RangeRef entryRef(String ref) throws F1Exception {
        CellPoint active = viewInfo.getViewState().anchor;
        RangeRef range = book.getCalcEngine().evaluate(ref, this, active.row, active.col, false,
                book.getGroup().getBasicLocaleInfo(536870912)).getRangeRef();
        if (range == null) {
            throw new F1Exception((short) 7);
        }
        return range;
    }

    /** The value as its cell's number format shows it. */
    public String getFormattedText(int row, int col) throws F1Exception {
        FormulaCell2 cell = getCell(row, col);
        // With no cell, no format or no number style, the general text stands in.
        if (cell == null || cell.formulaRef == null || cell.formulaRef.style == null) {
            return getText(row, col);
        }
        FormatBuffer buf = new FormatBuffer();
        cell.formulaRef.style.formatValue(book.getGroup(), cell, buf);
        return buf.toString();
    }

    public String getLocalizedText(int row, int col, BasicLocaleInfo info) {
        return getText(row, col);
    }

    public String getFormula(int row, int col) throws F1Exception {
        return getFormulaText(row, col, book.getGroup().getBasicLocaleInfo(536870912));
    }

    /** The cell's formula as the engine writes it back, else its value as text. */
    public String getFormulaText(int row, int col, BasicLocaleInfo info) {
        FormulaCell2 cell = getCell(row, col);
        return cell == null ? "" : getFormulaText(cell, row, col, info).toString();
    }

    public TextBuffer getFormulaText(FormulaCell2 cell, int row, int col, BasicLocaleInfo info) {
        if (cell != null && cell.getFormula() != null) {
            // a block formula reads as at its first cell, where the engine evaluates it
            if (isArrayFormula(row, col)) {
                row = cell.getFormula().getRow1();
                col = cell.getFormula().getCol1();
            }
            return book.getCalcEngine().unparse(cell.getFormula(), book, this, row, col, info);
        }
        // A cell without a formula gives its value's general text.
        return new TextBuffer(getText(row, col));
    }

    public void getFormulaText(int row, int col, boolean local, FormatBuffer buf) {
        buf.assignString(getFormulaText(row, col, local ? book.getGroup().getBasicLocaleInfo()
                : book.getGroup().getBasicLocaleInfo(536870912)));
    }

    public void getCellText(int row, int col, boolean local, FormatBuffer buf) {
        book.checkRecalc2(true); // as formatText: a pending auto recalc runs first
        buf.assignString(getText(row, col));
    }

    public void formatText(int row, int col, boolean formatted, TextBuffer buf) {
        book.checkRecalc2(true);
        String text;
        try {
            text = formatted ? getFormattedText(row, col) : getText(row, col);
        } catch (F1Exception e) {
            // A formatting failure gives the general text rather than an error.
            text = getText(row, col);
        }
        buf.appendString(text);
    }

    /** The text of the range, formulas or formatted values: tab between columns, newline between rows. */
    public String getRangeText(int row1, int col1, int row2, int col2, boolean formulas) {
        StringBuffer sb = new StringBuffer();
        // Rows past lastRow are left out, so no empty lines trail the data; columns always run to
        // col2.
        for (int r = row1; r <= row2 && r <= lastRow; r++) {
            for (int c = col1; c <= col2; c++) {
                if (c > col1) {
                    sb.append('\t');
                }
                try {
                    sb.append(formulas ? getEntry(r, c) : getFormattedText(r, c));
                } catch (F1Exception e) {
                    // One cell's failure gives that cell's general text, and the rest still go
                    // out.
                    sb.append(getText(r, c));
                }
            }
            // Every row ends with a newline, the last one too.
            sb.append('\n');
        }
        return sb.toString();
    }

    public void setNumber(int row, int col, double value) throws F1Exception {
        valueCellFor(row, col).setNumber(value);
    }

    public void setNumber(int row, int col, int value) throws F1Exception {
        setNumber(row, col, (double) value);
    }

    public void setLogical(int row, int col, boolean value) throws F1Exception {
        valueCellFor(row, col).setBoolean(value);
    }

    public void setText(int row, int col, String text) throws F1Exception {
        // null or empty text clears the cell; listeners are still told it changed.
        if (text == null || text.length() == 0) {
            clearCell(row, col);
            cellModified(row, col);
        } else {
            valueCellFor(row, col).setString(text);
        }
    }

    /** Stores text as the user typed it: a number, logical or error when it reads as one. */
    public void setEntry(int row, int col, String text) throws F1Exception {
        if (text == null || text.length() == 0) {
            clearCell(row, col);
            cellModified(row, col);
            return;
        }
        // = is checked first, then ', then a value: '=1 stores the text =1, with the mark dropped.
        if (text.charAt(0) == '=') {
            setFormula(row, col, text.substring(1));
            return;
        }
        if (text.charAt(0) == '\'') {
            setText(row, col, text.substring(1));
            return;
        }
        Group group = book.getGroup();
        NumberParser parser = new NumberParser(group, new TextBuffer(text));
        Cell value = new Cell();
        // Text that reads as no value is stored as typed.
        if (!value.parse(group, parser, null)) {
            setText(row, col, text);
            return;
        }
        // The built-in format of what was typed, as the value parser picks it. A number read sets
        // the parser's value and parsedDate alike; a date read sets parsedDate alone.
        int kind = 0;
        String s = text.trim();
        if (value.isNumber() && parser.parsedDate != parser.value) {
            double serial = value.getNumber();
            kind = !DateTime.hasDisplayableDateComponent(serial)
                    ? group.getExtendedLocaleInfo().getPreferredTimeFormatIndex(false)
                    : DateTime.hasValidTimeComponent(serial) ? 22 : 14;
            // A 1904 book counts serials 1462 days fewer: 40000 becomes 38538. Serials under 1 are
            // times alone and stay as they are.
            if (book.date1904 && serial >= 1.0) {
                value.setNumber(serial - 1462.0);
            }
        } else if (value.isNumber()) {
            // Percent is tested before currency, and currency before exponent and thousands; each
            // takes its decimal form when decimals were typed, as 12.5% or 1,234.00.
            kind = s.endsWith("%") ? (parser.hasDecimals ? 10 : 9)
                    : s.indexOf(group.getBasicLocaleInfo().m_stCurrencySymbol.toString()) >= 0 ? (parser.hasDecimals ? 7 : 5)
                    : parser.hasExponent ? 11 : parser.hasThousands ? (parser.hasDecimals ? 4 : 3) : 0;
        }
        FormulaCell2 cell = valueCellFor(row, col);
        cell.assign(value);
        // Only a cell whose style is still value format 0 takes the typed kind; any other style
        // the cell has is kept.
        if (kind != 0 && cell.formulaRef != null && cell.formulaRef.style == book.getValueFormat(0)) {
            // The format is cloned before the change and stored through getStyleOrDefault, so a
            // format other cells share stays unchanged.
            CellFormat2 format = (CellFormat2) cell.formulaRef.clone(BookImpl.cloneContext);
            format.style = book.getValueFormat(kind);
            cell.formulaRef = book.getStyleOrDefault(format);
        }
    }

    /**
     * Stores a value typed into the cell. An entry for which the validation rule of the cell's
     * format (evaluated at the cell) is not true is taken back; the book's listeners choose what
     * follows (ValidationFailedEvent: 0 fail, 1 show the rule's text and fail, 2 keep the entry,
     * 3 try the entry they set), and a failure throws error 42.
     */
    public void enterValue(View view, BasicLocaleInfo info, int row, int col, String text) throws F1Exception {
        // The rule comes from the cell's format before the entry is stored.
        FormulaCell rule = getFormat(row, col, 0).getProtection();
        FormulaCell2 before = getCell(row, col);
        // The old value and its text runs are saved so a refused entry can be put back into the
        // same cell object.
        Cell saved = new Cell();
        FontSet runs = before == null ? null : before.getRichText();
        if (before != null) {
            saved.assign(before);
        }
        setEntry(row, col, text);
        // No rule, or a rule without a formula, takes any entry.
        if (rule == null || rule.formula == null
                || book.getCalcEngine().evaluate(rule.formula, this, row, col, false).isTrue()) {
            return;
        }
        // A cell that was not there before is removed again.
        if (before == null) {
            clearCell(row, col);
        } else {
            before.assign(saved);
            before.setArray(runs);
            // The old cell object goes back into its slot, since setEntry may have put another
            // there.
            getRow(row).setCell(col, before);
            book.invalidateOrder();
        }
        TextBuffer entry = new TextBuffer(text);
        TextBuffer message = new TextBuffer(rule.text == null ? "" : rule.text);
        short action = book.notifyValidationFailed(this, row, col, (short) 1, entry, message);
        // 2: the entry the listeners set is stored without the rule being checked again.
        if (action == 2) {
            setEntry(row, col, entry.toString());
            return;
        }
        if (action == 3) {
            // 3: the entry the listeners set goes through the whole check again, listeners
            // included.
            enterValue(view, info, row, col, entry.toString());
            return;
        }
        if (action == 1 && view != null) {
            view.messageBox(message.toString(), null, (short) 1);
        }
        // Every other answer ends here, after the old value was put back; 1 shows the rule's text
        // first when there is a view.
        throw new F1Exception((short) 42);
    }

    public void setEntry(int row, int col, TextBuffer text) throws F1Exception {
        setEntry(row, col, text == null ? null : text.toString());
    }

    public void setEntry(Object target, BasicLocaleInfo info, int row, int col, FormatBuffer text) throws F1Exception {
        setEntry(row, col, text == null ? null : text.toString());
    }

    public void setEntry(String ref, String text) throws F1Exception {
        RangeRef cell = entryRef(ref);
        ((SheetImpl) cell.getSheet1()).setEntry(cell.getRow1(), cell.getCol1(), text);
    }

    /** Stores a formula: the book's engine parses it into a formula cell and the book recalculates. */
    public void setFormula(int row, int col, String formula) throws F1Exception {
        setFormula(row, col, formula, book.getGroup().getBasicLocaleInfo(536870912));
    }

    public void setFormula(int row, int col, String formula, BasicLocaleInfo info) throws F1Exception {
        CalcEngine engine = book.getCalcEngine();
        CachedRange parsed = engine.parse(formula, book, this, row, col, 16, info);
        // A formula that parses to nothing clears the cell rather than storing an empty formula.
        if (parsed == null) {
            clearCell(row, col);
        } else {
            FormulaCell2 old = getCell(row, col);
            // The new formula cell keeps the old cell's format, or the sheet default when there
            // was no cell.
            getRow(row).setCell(col, engine.getFormulaCell(this, old == null ? defaultFormat : old.formulaRef, row, col, parsed));
            dirty = true;
        }
        // The calc order is invalidated on both paths, since a formula was added or taken away.
        book.invalidateOrder();
        cellModified(row, col);
    }

    /**
     * Stores one formula for the block, as the reader does: parsed at the first cell with the
     * block's range at its head (flag 8), every cell of the block holding it.
     */
    public void setArrayFormula(int row1, int col1, int row2, int col2, String formula) throws F1Exception {
        CalcEngine engine = book.getCalcEngine();
        Formula parsed = (Formula) engine.parse(formula, book, this, row1, col1, 8, book.getGroup().getBasicLocaleInfo(536870912));
        // flag 4 with 8 marks an array block (evaluated at its first cell), not a shared formula
        parsed.flags |= 4;
        parsed.setArea(engine, row1, col1, row2, col2);
        // Every cell of the block holds the same parsed formula object, and each keeps its own old
        // format.
        for (int r = row1; r <= row2; r++) {
            for (int c = col1; c <= col2; c++) {
                FormulaCell2 old = getCell(r, c);
                getRow(r).setCell(c, engine.getFormulaCell(this, old == null ? defaultFormat : old.formulaRef, r, c, parsed));
            }
        }
        dirty = true;
        book.invalidateOrder();
        cellModified(row1, col1, row2, col2);
    }

    public void setArrayFormula(Object target, int row1, int col1, int row2, int col2, FormatBuffer formula)
            throws F1Exception {
        setArrayFormula(row1, col1, row2, col2, formula.toString());
    }

    /** Whether the cell holds a block formula (its range at the head, flag 8). */
    public boolean isArrayFormula(int row, int col) {
        FormulaCell2 cell = getCell(row, col);
        // Only Formula objects can be blocks; any other CachedRange never counts.
        return cell != null && cell.getFormula() instanceof Formula && ((Formula) cell.getFormula()).isFlagged();
    }

    public RangeRef getArrayFormulaRange(int row, int col) {
        if (!isArrayFormula(row, col)) {
            return null;
        }
        CachedRange block = getCell(row, col).getFormula();
        return new RangeRef(block.getRow1(), block.getCol1(), block.getRow2(), block.getCol2(), this);
    }

    void clearCell(int row, int col) {
        RowData data = getRowData(row);
        // Columns past the row's size hold nothing to clear; neither the row nor its size shrinks.
        if (data != null && col < data.getSize()) {
            data.cells[col] = null;
            dirty = true;
            book.invalidateOrder();
        }
    }

    public void clearRange(int row1, int col1, int row2, int col2, short type) throws F1Exception {
        // No undo, mode 0 and no notify: listeners are not told of the change.
        clearRange(row1, col1, row2, col2, false, (short) 0, type, false);
    }

    /**
     * Clears the cells of the range: type eClearValues drops their values, eClearFormats their
     * formats, both (eClearAll) the cells; mode is the caller's action mode (6 or 0).
     */
    public void clearRange(int row1, int col1, int row2, int col2, boolean undo, short mode, short type, boolean notify) {
        boolean values = (type & eClearValues) != 0;
        boolean formats = (type & eClearFormats) != 0;
        // Negative starts clamp to 0 and rows past lastRow are skipped, so a whole-sheet range
        // costs only the rows in use.
        for (int r = Math.max(row1, 0); r <= row2 && r <= lastRow; r++) {
            RowData data = rows[r];
            if (data == null) {
                continue;
            }
            for (int c = Math.max(col1, 0); c <= col2 && c < data.getSize(); c++) {
                FormulaCell2 cell = data.cells[c];
                if (cell == null) {
                    continue;
                }
                // plain: nothing of the cell's own would be left once its value goes, either
                // because formats are cleared too or because it has no format but the default.
                boolean plain = formats || cell.formulaRef == null || cell.formulaRef == defaultFormat;
                // Clearing values drops a plain cell and empties the rest; clearing formats alone
                // drops a cell already empty and gives the rest the default format.
                if (values ? plain : cell.isEmpty()) {
                    data.cells[c] = null;
                } else if (values) {
                    cell.clearValue();
                } else if (formats) {
                    cell.formulaRef = defaultFormat;
                }
            }
        }
        // dirty and the calc order are set even when the range held no cell.
        dirty = true;
        book.invalidateOrder();
        if (notify) {
            cellModified(row1, col1, row2, col2);
        }
    }

    public void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] data) throws F1Exception {
        for (int r = row1; r <= row2; r++) {
            for (int c = col1; c <= col2; c++) {
                // data counts from the range's top left: data[0][0] is row1, col1. Each number
                // goes through setNumber, so each cell is reported on its own.
                setNumber(r, c, data[r - row1][c - col1]);
            }
        }
    }

    public void copyDataToArray(int row1, int col1, int row2, int col2, double[][] data) throws F1Exception {
        for (int r = row1; r <= row2; r++) {
            for (int c = col1; c <= col2; c++) {
                // Cells with no number read 0.
                data[r - row1][c - col1] = getNumber(r, c);
            }
        }
    }

    /**
     * Copies the source range of src to the destination range of this sheet, tiling it when the
     * destination is a multiple of the source, else at the source's size. type is the copy type:
     * 1 formulas (their relative references follow the new position), 2 values (a formula
     * pastes its result), 4 formats.
     */
    public void copyRange(int dstRow1, int dstCol1, int dstRow2, int dstCol2, Sheet src, int srcRow1, int srcCol1,
                          int srcRow2, int srcCol2, short type) throws F1Exception {
        SheetImpl from = (SheetImpl) src;
        int rows = srcRow2 - srcRow1 + 1;
        int cols = srcCol2 - srcCol1 + 1;
        // The destination tiles only in whole multiples: source 2 rows into 6 repeats three times;
        // into 5 it is cut to 2.
        if ((dstRow2 - dstRow1 + 1) % rows != 0) {
            dstRow2 = dstRow1 + rows - 1;
        }
        if ((dstCol2 - dstCol1 + 1) % cols != 0) {
            dstCol2 = dstCol1 + cols - 1;
        }
        // Past the last row (column) of both sheets there is nothing to copy unless the source repeats.
        if (dstRow2 - dstRow1 < rows) {
            // With source rows 5 on, from.lastRow 20, this lastRow 10 and dstRow1 0, rows up to
            // max(10, 15) = 15 are copied.
            dstRow2 = Math.min(dstRow2, Math.max(lastRow, dstRow1 + from.lastRow - srcRow1));
        }
        if (dstCol2 - dstCol1 < cols) {
            dstCol2 = Math.min(dstCol2, Math.max(getLastCol(), dstCol1 + from.getLastCol() - srcCol1));
        }
        // Within one book the shared context serves; between books a new one maps formats and
        // references across.
        CopyContext context = from.book == book ? BookImpl.sharedState : new CopyContext(this, from);
        CalcEngine engine = book.getCalcEngine();
        // Overlapping ranges of one sheet are walked from the side the copy moves towards.
        boolean up = from == this && dstRow1 > srcRow1, left = from == this && dstCol1 > srcCol1;
        for (int i = 0; i <= dstRow2 - dstRow1; i++) {
            // Copying rows 1..3 to rows 2..4 writes row 4 first, so row 2 is read before it is
            // overwritten.
            int r = up ? dstRow2 - i : dstRow1 + i;
            for (int j = 0; j <= dstCol2 - dstCol1; j++) {
                int c = left ? dstCol2 - j : dstCol1 + j;
                // The modulo repeats the source over a tiled destination.
                FormulaCell2 cell = from.getCell(srcRow1 + (r - dstRow1) % rows, srcCol1 + (c - dstCol1) % cols);
                FormulaCell2 old = getCell(r, c);
                // An empty source cell clears the target when formats are copied or the target is
                // empty too; otherwise the target keeps its cell.
                if (cell == null && ((type & 4) != 0 || old == null)) {
                    clearCell(r, c);
                    continue;
                }
                // Without type 4 the target keeps its own format; with it the source format is
                // mapped through the context while isBusy holds, else taken as is.
                CellFormat2 format = (type & 4) == 0 ? (old == null ? defaultFormat : old.formulaRef)
                        : context.isBusy() ? from.book.formatList.mapEntry(book.formatList, cell.formulaRef, context)
                        : cell.formulaRef;
                // With neither type 1 nor 2 only the format is set, and the target keeps its
                // value.
                if ((type & 3) == 0) {
                    cellFor(r, c).formulaRef = format;
                    continue;
                }
                // Without type 1 a formula cell pastes as a plain cell holding its value.
                CachedRange formula = cell == null || (type & 1) == 0 ? null : cell.getFormula();
                FormulaCell2 target = formula == null ? new FormulaCell2(this, format)
                        : engine.getFormulaCell(this, format, r, c, formula.resolve(context));
                if (cell != null) {
                    target.assign(cell);
                }
                getRow(r).setCell(c, target);
            }
        }
        dirty = true;
        book.invalidateOrder();
        cellModified(dstRow1, dstCol1, dstRow2, dstCol2);
    }

    public void copyRange(int row1, int col1, int row2, int col2, SheetImpl src, int srcRow1, int srcCol1, int srcRow2,
                          int srcCol2, short type) throws F1Exception {
        copyRange(row1, col1, row2, col2, (Sheet) src, srcRow1, srcCol1, srcRow2, srcCol2, type);
    }

    /** Copies the range from of this sheet into the range to of toSheet; flags is the copy type. */
    public void copyRangeTo(CellRange from, Sheet toSheet, CellRange to, Sheet lastSheet, short type, boolean undo,
                            short flags) throws F1Exception {
        ((SheetImpl) toSheet).copyRange(to, this, from, null, type, undo, flags);
    }

    public void copyRangeTo3D(CellRange from, Sheet fromSheet, CellRange to, Sheet toSheet, Sheet lastSheet, short type,
                              boolean undo, short flags) throws F1Exception {
        // Each sheet from toSheet's index to lastSheet's, inclusive, gets the copy; a lastSheet
        // before toSheet copies to none.
        int last = ((SheetImpl) lastSheet).index;
        for (int i = ((SheetImpl) toSheet).index; i <= last; i++) {
            book.sheets[i].copyRange(to, (SheetImpl) fromSheet, from, null, type, undo, flags);
        }
    }

    /** Copies the range from of fromSheet into the range to of this sheet. */
    public void copyRangeTo(CellRange from, SheetImpl fromSheet, CellRange to, Object target, short type, boolean undo,
                            short flags) throws F1Exception {
        copyRange(to, fromSheet, from, target, type, undo, flags);
    }

    /** Copies the range from of fromSheet into the range to of this sheet; flags is the copy type. */
    public void copyRange(CellRange to, SheetImpl fromSheet, CellRange from, Object target, short type, boolean undo,
                          short flags) throws F1Exception {
        copyRange(to.getRow1(), to.getCol1(), to.getRow2(), to.getCol2(), (Sheet) fromSheet,
                from.getRow1(), from.getCol1(), from.getRow2(), from.getCol2(), flags);
    }

    /**
     * Pastes the range from of fromSheet into the range to of this sheet; activeSheet and
     * scratchSheet are the clipboard's sheets, which the copy reads through fromSheet.
     */
    public void pasteRange(CellRange to, SheetImpl fromSheet, CellRange from, SheetImpl activeSheet,
                           SheetImpl scratchSheet, short type, boolean undo, short flags) throws F1Exception {
        copyRange(to, fromSheet, from, null, type, undo, flags);
        if (activeSheet != null) {
            // the first paste after a cut moves the cut cells (cleared at the cut) of activeSheet:
            // references to them follow them here, as moveRange does
            int s = activeSheet.getSheetNumber(), d = getSheetNumber();
            int dr = to.getRow1() - from.getRow1(), dc = to.getCol1() - from.getCol1();
            book.getCalcEngine().fixup(activeSheet.book, s, from.getRow1(), from.getCol1(), s, from.getRow2(),
                    from.getCol2(), book, d, to.getRow1(), to.getCol1(), d, from.getRow2() + dr, from.getCol2() + dc, 0,
                    null);
        }
    }

    /** Copies all of from into this sheet: cells, sizes and settings. */
    public void copyFrom(SheetImpl from) throws F1Exception {
        // Copies up to the later last row of the two sheets, at least row 0, so rows this sheet
        // has beyond from are cleared too.
        int last = Math.max(0, Math.max(lastRow, from.lastRow));
        // Type 7 takes formulas, values and formats together.
        copyRange(0, 0, last, MAX_COL, from, 0, 0, last, MAX_COL, (short) 7);
        CopyContext context = from.book == book ? BookImpl.sharedState : new CopyContext(this, from);
        rowRuns.copyFrom(from.rowRuns, context);
        columnRuns.copyFrom(from.columnRuns, context);
        mergedRanges.copy(from.mergedRanges, context);
        // Hyperlinks are replaced, each cloned, so the two sheets share no link object.
        hyperlinks.removeAllElements();
        for (int i = 0; i < from.hyperlinks.size(); i++) {
            hyperlinkList.add((SheetHyperlink) ((SheetHyperlink) from.hyperlinks.elementAt(i)).clone(context));
        }
        // The name is taken as it is, without the length check setSheetName makes.
        name = from.name;
        visibility = from.visibility;
        sheetType = from.sheetType;
        locked = from.locked;
        passwordHash = from.passwordHash;
    }

    public void copy(SheetImpl from, CopyContext context) throws F1Exception {
        copyFrom(from);
    }

    public void copyRowInfo(SheetImpl from, int row1, int row2) throws F1Exception {
        for (int r = row1; r <= row2; r++) {
            // Heights are read through getRowHeight, so a hidden row copies as height 0.
            rowRuns.setRunSize(r, r, from.getRowHeight(r), false, false);
        }
    }

    public void copyFormats(SheetImpl from, CellRange area) {
        // Only source cells that exist pass on their format; empty ones leave the target as it is.
        for (int r = area.getRow1(); r <= area.getRow2() && r <= from.lastRow; r++) {
            for (int c = area.getCol1(); c <= area.getCol2(); c++) {
                FormulaCell2 cell = from.getCell(r, c);
                if (cell != null) {
                    cellFor(r, c).formulaRef = cell.formulaRef;
                }
            }
        }
    }

    /** Moves point to the edge of the data block in direction 0 left, 1 right, 2 up, 3 down. */
    public void moveToEdge(short direction, CellPoint point) {
        int dr = direction == 2 ? -1 : direction == 3 ? 1 : 0;
        int dc = direction == 0 ? -1 : direction == 1 ? 1 : 0;
        int r = point.row, c = point.col;
        // back from past the data: the cells up to it are empty
        if (dr < 0 && r > lastRow + 1) {
            r = lastRow + 1;
        }
        if (dc < 0 && c > getLastCol() + 1) {
            c = getLastCol() + 1;
        }
        // filled: the start and its neighbour both hold cells, so the move runs to the end of this
        // block; otherwise it runs to the start of the next.
        boolean filled = getCell(r + dr, c + dc) != null && getCell(r, c) != null;
        while (r + dr >= 0 && c + dc >= 0 && r + dr <= MAX_ROW && c + dc <= MAX_COL) {
            boolean next = getCell(r + dr, c + dc) != null;
            // Down from row 1 over filled rows 1..4 stops at 4; down from an empty row 0 with
            // cells from row 3 on stops at 3.
            if (filled ? !next : next) {
                if (!filled) {
                    r += dr;
                    c += dc;
                }
                break;
            }
            r += dr;
            c += dc;
            if (!filled && (dr > 0 && r > lastRow || dc > 0 && c > getLastCol())) {
                // nothing further on: go to the sheet's last row or column
                r = dr > 0 ? MAX_ROW : r;
                c = dc > 0 ? MAX_COL : c;
                break;
            }
        }
        point.row = r;
        point.col = c;
    }

    /** Sets range to the cells in use, or to nothing. */
    public void getUsedRange(CellRange range) {
        // An empty sheet gives the single cell 0, 0.
        range.set(Math.max(firstRow, 0), 0, Math.max(lastRow, 0), Math.max(getLastCol(), 0));
    }

    /** Cuts range down to the cells in use. */
    public void boundRange(CellRange range) {
        range.set(range.getRow1(), range.getCol1(), Math.min(range.getRow2(), Math.max(lastRow, 0)),
                Math.min(range.getCol2(), Math.max(getLastCol(), 0)));
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getLastDataRow() {
        return lastRow;
    }

    public int getLastCol() {
        // Scans every row in use, so the cost grows with the rows the sheet holds.
        int last = -1;
        for (int r = Math.max(firstRow, 0); r <= lastRow; r++) {
            if (rows[r] != null) {
                last = Math.max(last, rows[r].getLastCol());
            }
        }
        return last;
    }

    public int getLastDataCol() {
        return getLastCol();
    }

    public int getLastColForRow(int row) {
        RowData data = getRowData(row);
        return data == null ? -1 : data.getLastCol();
    }

    public int getLastDataColForRow(int row) {
        return getLastColForRow(row);
    }

    public int getMaxRow() {
        return MAX_ROW;
    }

    // ------------------------------------------------------------------ rows and columns

    public int getRowHeight(int row) {
        // A hidden row reads height 0, whatever its run size.
        return isRowHidden(row) ? 0 : rowRuns.getRunSize(row);
    }

    public int getColWidth(int col) {
        return isColHidden(col) ? 0 : columnRuns.getRunSize(col);
    }

    public int getDefaultRowHeight() {
        return rowRuns.getDefaultHeight();
    }

    public int getDefaultColWidth() {
        return columnRuns.getDefaultWidth();
    }

    public boolean isDefaultRowHeightAutomatic() {
        return rowDefaults.defaultCustom;
    }

    // A run's collapsed flag is its automatic size, useDefault (or size 0) hides it: see RunList.

    public boolean isRowHeightAutomatic(int row) {
        return rowRuns.findRun(row).collapsed;
    }

    public boolean isRowHidden(int row) {
        return rowRuns.findRun(row).isDefault();
    }

    public boolean isColHidden(int col) {
        return columnRuns.findRun(col).isDefault();
    }

    /** Whether the sheet allows the action of the kAllow flag (Controller asks before resizing and editing). */
    public boolean isRowFiltered(int flag) {
        return supportsFeature(flag);
    }

    public FormatRun getRowInfo(int row) {
        return rowRuns.findRun(row);
    }

    public FormatRun getColInfo(int col) {
        return columnRuns.findRun(col);
    }

    public FormatRun getColumn(int col) {
        return getColInfo(col);
    }

    public CellFormat2 getRowFormat(int row) {
        return rowRuns.findRun(row).getFormat();
    }

    public CellFormat2 getColFormat(int col) {
        return columnRuns.findRun(col).getFormat();
    }

    /** setDefault: the columns take the default width (all columns: width becomes the default). */
    public void setColumnWidth(int col1, int col2, int width, boolean setDefault) throws F1Exception {
        columnRuns.setRunSize(col1, col2, width, setDefault, false);
        // Listeners hear of every row of the columns.
        cellModified(0, col1, MAX_ROW, col2);
    }

    /**
     * Sets the height, hidden state and format of rows row1 to row2, as a file's row record gives
     * them; defaultSize: the rows follow the sheet's default height.
     */
    public void setRowInfo(int row1, int row2, boolean defaultSize, boolean automatic, int height, CellFormat2 format,
                           int level, boolean collapsed, boolean hidden) throws F1Exception {
        rowRuns.setRun(row1, row2, defaultSize, automatic, height, format, level, collapsed, hidden);
    }

    /** Sets the width, format, outline level and hidden state of columns col1 to col2, as a file's column record gives them. */
    public void setColumnInfo(int col1, int col2, boolean defaultSize, int width, CellFormat2 format,
                              int level, boolean collapsed, boolean hidden) throws F1Exception {
        columnRuns.setRun(col1, col2, defaultSize, false, width, format, level, collapsed, hidden);
    }

    /** Gives columns col1 to col2 the size width (XMLWriter copies column widths through it). */
    public void setRowHidden(int col1, int col2, int width, boolean hide) throws F1Exception {
        columnRuns.setRunSize(col1, col2, width, hide, false);
    }

    public void setColHiddenRange(int col1, int col2, boolean hide) throws F1Exception {
        columnRuns.setHiddenRange(col1, col2, hide);
        cellModified(0, col1, MAX_ROW, col2);
    }

    public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefault) throws F1Exception {
        for (int c = col1; c <= col2; c++) {
            int longest = 0;
            for (int r = row1; r <= row2 && r <= lastRow; r++) {
                // The width follows the longest general text: 9 characters give (9 + 1) * 256 =
                // 2560. Columns with no text keep their width.
                longest = Math.max(longest, getText(r, c).length());
            }
            if (longest > 0) {
                columnRuns.setRunSize(c, c, (longest + 1) * 256, false, true);
            }
        }
        cellModified(0, col1, MAX_ROW, col2);
    }

    /**
     * Rows row1 to row2 that keep the automatic height take the height of their tallest cell, at
     * least the default; a row never sized takes it when that is taller than the default.
     */
    public void updateRowHeights(int row1, int row2, boolean force, boolean notify) throws F1Exception {
        for (int r = row1; r <= row2; r++) {
            FormatRun run = rowRuns.findRun(r);
            // the default 255 twips fit the default 10 point (200 twips) font; a run that follows
            // the default (its hidden flag, see RunList.mergeRuns) was never sized
            int height = Math.max(rowRuns.getDefaultHeight(), tallestCell(r, null));
            // A row takes the height when forced, when its height is automatic, or when never
            // sized and its cells need more than the default.
            if (force || isRowHeightAutomatic(r) || run.hidden && !run.isDefault() && height > rowRuns.getDefaultHeight()) {
                // as setRunSize sets it, whose mergeRuns walked all the runs for each row: they merge once below
                rowRuns.setRun(r, r, false, true, height, run.format, run.outlineLevel, run.selected, false);
            }
        }
        rowRuns.mergeRuns();
        if (notify) {
            cellModified(row1, 0, row2, MAX_COL);
        }
    }

    /** The heights the cells of rows row1 to row2 need, by row and column, taken before a change that growRowHeights follows. */
    public int[][] neededHeights(int row1, int row2) {
        // A reversed range gives an empty array.
        int[][] heights = new int[Math.max(0, row2 - row1 + 1)][];
        for (int r = row1; r <= row2; r++) {
            RowData data = getRowData(r);
            // A row with no cells gets a zero-length entry, so every cell it gains later counts as
            // new in tallestCell.
            heights[r - row1] = new int[data == null ? 0 : data.getSize()];
            for (int c = 0; c < heights[r - row1].length; c++) {
                heights[r - row1][c] = cellHeight(data.getCell(c), r, c);
            }
        }
        return heights;
    }

    /**
     * Rows row1 to row2, automatic or never sized, grow to the tallest of their cells that a change
     * made need more height than before (neededHeights; a row or cell past those taken needed
     * none) when it needs more than the row has, as a format or an entered text asks (a hidden row
     * stays hidden, to show at that height); rows sized by the user and rows in which a change made
     * no cell taller (a file's height) keep theirs.
     */
    public void growRowHeights(int row1, int row2, int[][] before, boolean notify) throws F1Exception {
        for (int r = row1; r <= row2; r++) {
            FormatRun run = rowRuns.findRun(r);
            // Rows past those taken compare with nothing, so all their cells count.
            int height = tallestCell(r, r - row1 < before.length ? before[r - row1] : null);
            // Rows only grow here: at 255 twips, a row whose new text needs 510 takes 510, one
            // needing 200 keeps 255.
            if ((run.collapsed || run.hidden) && height > run.runSize) {
                // setRun, not setRunSize: its mergeRuns would walk all the rows for each row
                rowRuns.setRun(r, r, false, true, height, run.format, run.outlineLevel, run.selected, run.isDefault());
            }
        }
        if (notify) {
            cellModified(row1, 0, row2, MAX_COL);
        }
    }

    /**
     * The height in twips the row's tallest cell needs, of the cells that need more than before
     * holds for them (a cell past its end needed none), of all cells when before is null.
     */
    private int tallestCell(int row, int[] before) {
        int tallest = 0;
        RowData data = getRowData(row);
        for (int c = 0; data != null && c < data.getSize(); c++) {
            int height = cellHeight(data.getCell(c), row, c);
            // A cell counts only when it now needs more than before: 400 against a former 300
            // counts, 300 against 300 does not.
            if (before == null || c >= before.length || height > before[c]) {
                tallest = Math.max(tallest, height);
            }
        }
        return tallest;
    }

    /**
     * The height in twips a cell needs, 255 twips for each 200 of a line's tallest font (its text
     * runs included): one line, or for a text with line breaks or wrapped (unturned) the lines the
     * grid paints in the column's width; a merged cell's lines the grid paints over its area.
     */
    private int cellHeight(FormulaCell2 cell, int row, int col) {
        int tallest = 0;
        FontSet runs = cell == null ? null : cell.getRichText();
        for (int i = 0; runs != null && i < runs.getCount(); i++) {
            // A 12 point font, 240 twips, needs 240 * 255 / 200 = 306 twips.
            tallest = Math.max(tallest, runs.getFont(i).getSizeTwips() * 255 / 200);
        }
        CellFormat2 format = cell == null ? null : cell.formulaRef;
        if (format != null) {
            tallest = Math.max(tallest, format.fill.getSizeTwips() * 255 / 200);
        }
        // Numbers, indented text and cells without a format take their single line.
        if (format == null || !cell.isText() || format.indent != 0) {
            return tallest;
        }
        TextBuffer text = new TextBuffer();
        cell.formatGeneral(text, book.getGroup());
        if ((format.wrapped || format.fontSize == 5 || text.indexOfLineBreak(0) >= 0) && getMergedRange(row, col) == null) {
            LineMeasure measure = new LineMeasure();
            measure.setFont(book.getDefaultFont(), null, 100, SCREEN_YPI);
            // the grid wraps in the column less 4 pixels, sized by the default font's 0 (DrawContext)
            int width = getColWidth(col);
            // Both forms round to the nearest pixel: 2560 in 1/256 characters with a 7-pixel 0
            // gives (2560 * 7 + 128) / 256 = 70 pixels.
            width = book.isColWidthInTwips() ? (width * SCREEN_XPI + 720) / 1440 : (width * measure.width('0') + 128) / 256;
            Bounds box = new Bounds(0, 0, width - 4, 0);
            measure.setFont(format.fill, null, 100, SCREEN_YPI);
            new TextLayoutPainter(measure).layoutText(null, text, box, 0x4100, runs);
            tallest = Math.max(tallest, box.getHeight());
        }
        return tallest;
    }

    /** Widths as the screen paints them, in pixels, and for heights 255 twips a line for 200 of its font. */
    private static class LineMeasure extends TextContext {
        private java.awt.FontMetrics metrics;

        public void setFont(Font2 font, com.f1j.paint.DrawContext context, int zoom, int resolution) {
            textFont = font;
            this.resolution = resolution;
            height = font.getSizeTwips() * 255 / 200;
            int style = (font.isBold() ? java.awt.Font.BOLD : 0) | (font.isItalic() ? java.awt.Font.ITALIC : 0);
            // The point size rounded to pixels at the resolution, at least 1: 200 twips at 96 give
            // (200 * 96 + 720) / 1440 = 13.
            metrics = java.awt.Toolkit.getDefaultToolkit().getFontMetrics(
                    new java.awt.Font(font.getName(), style, Math.max(1, (font.getSizeTwips() * resolution + 720) / 1440)));
        }

        public int width(char[] chars, int offset, int length) {
            return metrics.charsWidth(chars, offset, length);
        }

        public int width(char ch) {
            return metrics.charWidth(ch);
        }

        public boolean canRotateText() {
            return false;
        }
    }

    public int getRowOutlineLevel(int row) {
        return rowRuns.getLevel(row);
    }

    public int getColOutlineLevel(int col) {
        return columnRuns.getLevel(col);
    }

    public short getRowOutlineType(int row) {
        return rowRuns.getRunState(row);
    }

    public short getColOutlineType(int col) {
        return columnRuns.getRunState(col);
    }

    public void setRowOutlineLevel(int row1, int row2, int level, boolean collapse) throws F1Exception {
        rowRuns.adjustLevel(row1, row2, level, collapse);
        // The groups are worked out again after each level change, so outline lookups see it.
        rowOutlines.refresh();
    }

    public void setColOutlineLevel(int col1, int col2, int level, boolean collapse) throws F1Exception {
        columnRuns.adjustLevel(col1, col2, level, collapse);
        colOutlines.refresh();
    }

    public void setRowOutlineCollapsed(int row, boolean collapse) throws F1Exception {
        rowRuns.setHiddenRange(row, row, collapse);
    }

    public void setColOutlineCollapsed(int col, boolean collapse) throws F1Exception {
        columnRuns.setHiddenRange(col, col, collapse);
    }

    /** The range comes as its CellRange sides top, left, bottom, right; levels[i] goes to its i-th row (column). */
    public void setOutlineLevels(int col1, int row1, int col2, int row2, boolean rows, int[] levels, int count)
            throws F1Exception {
        int first = rows ? row1 : col1;
        for (int i = 0; i < count; i++) {
            (rows ? rowRuns : columnRuns).adjustLevel(first + i, first + i, levels[i], false);
        }
        (rows ? rowOutlines : colOutlines).refresh();
    }

    public void setRowSummaryFirst(boolean summaryFirst) {
        // summaryAfter set means summaries before detail, so the runs are reversed to match.
        rowDefaults.summaryAfter = summaryFirst;
        rowRuns.setReversed(summaryFirst);
    }

    public void applyColSummaryBeforeDetail(boolean before) {
        colDefaults.summaryAfter = before;
        columnRuns.setReversed(before);
        outlineSettings.colSummaryBeforeDetail = before;
    }

    public String getRowText(int row) {
        // Rows past the array, and rows never given a text, read as null.
        return row < rowTexts.length && rowTexts[row] != null ? rowTexts[row] : null;
    }

    public String getColText(int col) {
        return col < colTexts.length && colTexts[col] != null ? colTexts[col] : null;
    }

    public void setRowText(int row, String text) {
        if (row >= rowTexts.length) {
            // Grows to exactly row + 1, so each new higher row copies the whole array.
            String[] larger = new String[row + 1];
            System.arraycopy(rowTexts, 0, larger, 0, rowTexts.length);
            rowTexts = larger;
        }
        rowTexts[row] = text;
    }

    public void setColText(int col, String text) {
        if (col >= colTexts.length) {
            String[] larger = new String[col + 1];
            System.arraycopy(colTexts, 0, larger, 0, colTexts.length);
            colTexts = larger;
        }
        colTexts[col] = text;
    }

    public String getTopLeftText() {
        return topLeftText;
    }

    /** The header formats read with the sheet, or the book's default format. */
    public CellFormat2 getRowHeaderFormat() {
        return rowHeaderFormat != null ? rowHeaderFormat : book.formatList.getDefaultFormat();
    }

    public CellFormat2 getColHeaderFormat() {
        return colHeaderFormat != null ? colHeaderFormat : book.formatList.getDefaultFormat();
    }

    /** The corner where the headers meet is drawn like the column headers. */
    public CellFormat2 getCornerFormat() {
        return getColHeaderFormat();
    }

    public void setTopLeftText(String text) {
        topLeftText = text;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getHeaderWidth() {
        return headerWidth;
    }

    public void setHeaderHeight(int height, boolean notify) {
        // notify is not read here; only the field changes.
        headerHeight = height;
    }

    public void setHeaderWidth(int width, boolean notify) {
        headerWidth = width;
    }

    public void addRowPageBreak(int row) {
        pageSetup.rowBreaks.addBreak(row);
    }

    public void addColPageBreak(int col) {
        pageSetup.colBreaks.addBreak(col);
    }

    // ------------------------------------------------------------------ formats

    public CellFormat2 getFormat(int row, int col, int flags) {
        FormulaCell2 cell = getCell(row, col);
        if (cell != null && cell.formulaRef != null) {
            return cell.formulaRef;
        }
        // A cell with no format of its own takes its row's run format, then the sheet default.
        CellFormat2 format = getRowFormat(row);
        return format != null ? format : defaultFormat;
    }

    public CellFormat2 getCellFormat(FormulaCell2 cell, int row, int col, int flags) {
        return cell != null && cell.formulaRef != null ? cell.formulaRef : getFormat(row, col, flags);
    }

    /**
     * The format the cell is painted with: dflt, or a copy of it with the first conditional format
     * that holds for the cell laid over it.
     */
    public CellFormat2 resolveFormat(FormulaCell2 cell, int row, int col, CellFormat2 dflt) {
        for (int i = 0; i < conditionalFormats.size(); i++) {
            ConditionalFormatSet set = (ConditionalFormatSet) conditionalFormats.elementAt(i);
            // The first set covering the cell with a true format wins; later sets are not tried.
            if (!coversRange(set.region, new CellRange(row, col, row, col))) {
                continue;
            }
            for (int j = 0; j < set.getFormatCount(); j++) {
                if (set.getFormat(j).evaluate(cell, row, col)) {
                    try {
                        // dflt is cloned so the stored format stays unchanged; a failed clone
                        // paints with dflt itself.
                        CellFormat2 format = (CellFormat2) dflt.clone(BookImpl.cloneContext);
                        set.getFormat(j).applyToStyle(format);
                        return format;
                    } catch (F1Exception e) {
                        return dflt;
                    }
                }
            }
        }
        return dflt;
    }

    public CellFormat2 getCellIterator(FormulaCell2 cell, int row, int col, int flags) {
        return getCellFormat(cell, row, col, flags);
    }

    public CellFormat2 getRangeIterator(int row, int col, int flags) {
        return getFormat(row, col, flags);
    }

    /** The book's format table index of the cell's format. */
    public int getFormatIndex(FormulaCell2 cell, int row, int col, int flags) {
        return cell == null ? 0 : cell.getXfIndex();
    }

    /** Gives every cell of the range the format. */
    public void setFormatRange(int row1, int col1, int row2, int col2, CellFormat2 format) {
        for (int r = row1; r <= row2 && r <= MAX_ROW; r++) {
            // A whole-row or whole-column range stops past the last row in use rather than making
            // cells out to MAX_ROW.
            if (r > lastRow && (col2 == MAX_COL || row2 == MAX_ROW)) {
                break;
            }
            // With col2 at MAX_COL only columns up to each row's last cell are formatted.
            for (int c = col1; c <= col2 && (c <= getLastColForRow(r) || col2 != MAX_COL); c++) {
                cellFor(r, c).formulaRef = format;
            }
        }
        cellModified(row1, col1, row2, col2);
    }

    /** base with the attribute groups that format sets laid over it, as the book's stored format. */
    public CellFormat2 combineFormats(CellFormat2 base, CellFormat2 format, CopyContext context) throws F1Exception {
        if (format == null || base == null) {
            // Either one null gives the other; both null give null.
            return format != null ? format : base;
        }
        // base is cloned before the merge, so it stays unchanged, and the result is the book's
        // stored copy.
        CellFormat2 merged = (CellFormat2) base.clone(context);
        merged.mergeFrom(format);
        return book.getStyleOrDefault(merged);
    }

    public void compactRange(int first, int last) {
        shrinkArrayOfArrays();
    }

    public void recordRangeChange(int first, int last, int flags, int kind, boolean undo, boolean adjustStyles) {
        dirty = true;
        cellModified(first, 0, last, MAX_COL);
    }

    public void refreshFormats(boolean all, boolean notify) {
        rowRuns.mergeRuns();
        columnRuns.mergeRuns();
    }

    public void setRangeFormat(int row1, int col1, int row2, int col2, boolean undo, short type, short flags,
                               boolean notify) throws F1Exception {
        setFormatRange(row1, col1, row2, col2, defaultFormat);
    }

    public PageSetup getPageSetup() {
        return pageSetup;
    }

    public PageSetup getFormatTable() {
        return pageSetup;
    }

    // ------------------------------------------------------------------ merged ranges

    public int getMergedRangeCount() {
        return mergedRanges.getSize();
    }

    public int getMergedCount() {
        return getMergedRangeCount();
    }

    public CellRange getMergedRange(int i) {
        CellRange range = (CellRange) mergedRanges.getObject(i);
        // The merged flag is set on the stored range itself, each time it is read.
        range.merged = true;
        return range;
    }

    public CellRange getMergedAreaAt(int i) {
        return getMergedRange(i);
    }

    /** The merged range that holds row, col, or null. */
    public CellRange getMergedRange(int row, int col) {
        // The first match in list order is returned.
        for (int i = 0; i < mergedRanges.getSize(); i++) {
            CellRange range = getMergedRange(i);
            if (range.contains(row, col)) {
                return range;
            }
        }
        return null;
    }

    public CellRange getMergeRange(int row, int col) {
        return getMergedRange(row, col);
    }

    /** The merged range holding row, col, or the cell alone. */
    /** The merged area that holds row, col, or null; callers step over it when there is one. */
    public CellRange getMergedArea(int row, int col) {
        return getMergedRange(row, col);
    }

    public CellFormat2 getMergedCells() {
        return defaultFormat;
    }

    public CellFormat2 getSelection() {
        return defaultFormat;
    }

    public CellFormat2 getSelectionCells() {
        return defaultFormat;
    }

    // ------------------------------------------------------------------ hyperlinks

    /** With notify the link's text goes into its empty cells. */
    public void addHyperlink(SheetHyperlink link, boolean notify) {
        hyperlinkList.add(link);
        if (notify) {
            link.onUpdate();
        }
    }

    public void setHyperlink(int row1, int col1, int row2, int col2, String link, int type, String tip) throws F1Exception {
        removeHyperlink(row1, col1, row2, col2);
        addHyperlink(new SheetHyperlink(row1, col1, row2, col2, type, link, tip), true);
    }

    /** The text of a tool tip record (0x800) goes to the link it follows, at row1, col1. */
    public void addHyperlinkRange(int row1, int col1, int row2, int col2, String link, boolean notify) throws F1Exception {
        SheetHyperlink found = hyperlinkAt(row1, col1);
        if (found != null) {
            found.setToolTipString(link);
        }
    }

    SheetHyperlink hyperlinkAt(int row, int col) {
        // Walked from the end, so where links overlap the one added last wins.
        for (int i = hyperlinks.size() - 1; i >= 0; i--) {
            SheetHyperlink link = (SheetHyperlink) hyperlinks.elementAt(i);
            if (covers(link, row, col, row, col)) {
                return link;
            }
        }
        return null;
    }

    /** Whether one of the link's rectangles (x columns, y rows) meets the cells. */
    static boolean covers(SheetHyperlink link, int row1, int col1, int row2, int col2) {
        for (int i = 0; i < link.getNrRects(); i++) {
            Bounds b = link.getRect(i);
            // Rectangles are end-exclusive: a rect with left 2 and right 4 covers columns 2 and 3.
            if (b.left <= col2 && b.right > col1 && b.top <= row2 && b.bottom > row1) {
                return true;
            }
        }
        return false;
    }

    public boolean isHyperlink(int row, int col) {
        return hyperlinkAt(row, col) != null;
    }

    /** Whether the hyperlink at row, col covers more cells than that one. */
    public boolean isSharedHyperlink(int row, int col) {
        SheetHyperlink link = hyperlinkAt(row, col);
        // Shared when the link also covers one of the four cells beside this one.
        return link != null && (covers(link, row, col + 1, row, col + 1) || covers(link, row + 1, col, row + 1, col)
                || covers(link, row, col - 1, row, col - 1) || covers(link, row - 1, col, row - 1, col));
    }

    public String getHyperlinkText(int row, int col) throws F1Exception {
        SheetHyperlink link = hyperlinkAt(row, col);
        return link == null ? null : link.getLinkString();
    }

    public String getHyperlinkToolTipText(int row, int col) throws F1Exception {
        SheetHyperlink link = hyperlinkAt(row, col);
        return link == null ? null : link.getToolTipString();
    }

    public int getHyperlinkType(int row, int col) throws F1Exception {
        SheetHyperlink link = hyperlinkAt(row, col);
        return link == null ? -1 : link.getType();
    }

    public Hyperlink[] getHyperlinks() {
        Hyperlink[] result = new Hyperlink[hyperlinks.size()];
        hyperlinks.copyInto(result);
        return result;
    }

    public Hyperlink[] getHyperlinks(int row1, int col1, int row2, int col2) {
        Vector found = new Vector();
        for (int i = 0; i < hyperlinks.size(); i++) {
            SheetHyperlink link = (SheetHyperlink) hyperlinks.elementAt(i);
            if (covers(link, row1, col1, row2, col2)) {
                found.addElement(link);
            }
        }
        Hyperlink[] result = new Hyperlink[found.size()];
        found.copyInto(result);
        return result;
    }

    public void removeHyperlink(int row1, int col1, int row2, int col2) {
        // Walked backwards, so a removal does not skip the following link.
        for (int i = hyperlinks.size() - 1; i >= 0; i--) {
            SheetHyperlink link = (SheetHyperlink) hyperlinks.elementAt(i);
            if (covers(link, row1, col1, row2, col2)) {
                hyperlinkList.remove(link);
            }
        }
    }

    public void removeHyperlinks(int row1, int col1, int row2, int col2) {
        removeHyperlink(row1, col1, row2, col2);
    }

    // ------------------------------------------------------------------ conditional formats, regions

    public void addConditionalFormatSet(ConditionalFormatSet set) {
        conditionalFormats.addElement(set);
    }

    public int getConditionalFormatCount() {
        return conditionalFormats.size();
    }

    public ConditionalFormatSet getConditionalFormat(int i) {
        return (ConditionalFormatSet) conditionalFormats.elementAt(i);
    }

    public ConditionalFormat[] getConditionalFormats(int row, int col) {
        return getConditionalFormats(new CellRange[] { new CellRange(row, col, row, col) });
    }

    public ConditionalFormat[] getConditionalFormats(CellRange[] ranges) {
        for (int i = 0; i < conditionalFormats.size(); i++) {
            ConditionalFormatSet set = (ConditionalFormatSet) conditionalFormats.elementAt(i);
            for (int j = 0; j < rangeCount(ranges); j++) {
                // Sets with no rectangles are skipped; the first set meeting any range hands back
                // its own formats array.
                if (set.region.getNrRects() > 0 && coversRange(set.region, ranges[j])) {
                    return set.formats;
                }
            }
        }
        return new ConditionalFormat[0];
    }

    /**
     * Gives the cells of ranges the formats, in place of a set over the same cells; no formats
     * drop that set.
     */
    public void setConditionalFormats(ConditionalFormat[] formats, CellRange[] ranges) {
        ConditionalFormatSet set = new ConditionalFormatSet();
        for (int i = 0; i < rangeCount(ranges); i++) {
            // Region rects are end-exclusive: B2:C3, columns 1..2 and rows 1..2, goes in as 1, 1,
            // 3, 3.
            set.region.add(ranges[i].getCol1(), ranges[i].getRow1(), ranges[i].getCol2() + 1, ranges[i].getRow2() + 1);
        }
        set.region.getRgnBox(set.fillInfo);
        set.setFormats(formats, BookImpl.sharedState);
        for (int i = conditionalFormats.size(); i-- > 0;) {
            com.f1j.paint.Rgn other = new com.f1j.paint.Rgn();
            other.copy(((ConditionalFormatSet) conditionalFormats.elementAt(i)).region);
            // The xor is empty only when both regions cover exactly the same cells, so only such a
            // set is replaced.
            other.xor(set.region);
            if (other.isEmpty()) {
                conditionalFormats.removeElementAt(i);
            }
        }
        // No formats only take the old set away.
        if (formats.length > 0) {
            conditionalFormats.addElement(set);
        }
    }

    /** The ranges in use: the selection's array (BookModelImpl passes it) holds count of them. */
    int rangeCount(CellRange[] ranges) {
        // The view's own ranges array may be longer than the selection; its count says how many
        // are in use.
        return viewInfo != null && ranges == viewInfo.viewState.ranges ? viewInfo.viewState.count : ranges.length;
    }

    public void setConditionalFormats(ConditionalFormat[] formats, int row, int col) {
        setConditionalFormats(formats, new CellRange[] { new CellRange(row, col, row, col) });
    }

    static boolean coversRange(com.f1j.paint.Rgn region, CellRange range) {
        for (int i = 0; i < region.getNrRects(); i++) {
            Bounds b = region.getRect(i);
            if (b.left <= range.getCol2() && b.right > range.getCol1() && b.top <= range.getRow2() && b.bottom > range.getRow1()) {
                return true;
            }
        }
        return false;
    }

    public int getRegionCount() {
        return regions.size();
    }

    public SheetRegion getRegion(int i) {
        return (SheetRegion) regions.elementAt(i);
    }

    // ------------------------------------------------------------------ objects

    public GRObjectList getObjects() {
        return objectList;
    }

    public GRObjectIterator getObjectIterator() {
        return new GRObjectIterator(objectList);
    }

    public GRObject getFirstGRObject() {
        return objectList.firstObject;
    }

    public GRObject getGRObject(int id) {
        for (GRObject object = objectList.firstObject; object != null; object = object.nextObject) {
            if (object.objectId == id) {
                return object;
            }
        }
        return null;
    }

    public GRObject getGRObject(String name) {
        for (GRObject object = objectList.firstObject; object != null; object = object.nextObject) {
            if (name.equals(object.getName())) {
                return object;
            }
        }
        return null;
    }

    /** Makes an object of the given type, adds it to the sheet and returns it. */
    public GRObject createObject(short type) throws F1Exception {
        return addGRObject(type, 0, 0, 0, 0);
    }

    public GRObject addGRObject(short type, double left, double top, double right, double bottom) throws F1Exception {
        GRObject object = GRObject.createObject(type, this);
        object.setPos(left, top, right, bottom);
        // The id is taken from the list before the object is appended to it.
        object.objectId = objectList.getNextId();
        objectList.append(object);
        invalidateObject(object, true, false);
        return object;
    }

    public void removeGRObject(GRObject object) throws F1Exception {
        objectList.remove(object);
        invalidateObject(object, true, false);
    }

    public void invalidateObject(GRObject object, boolean full, boolean layoutOnly) {
        book.notifyObjectsInvalidated(this, full, layoutOnly);
    }

    public void updateObjects() {
        book.notifyObjectsInvalidated(this, true, false);
    }

    public boolean isObjectSheet() {
        return sheetType == 1;
    }

    // ------------------------------------------------------------------ sheet settings

    public Book getBook() {
        return book;
    }

    public int getSheetNumber() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws F1Exception {
        setSheetName(name, true, true);
    }

    public void setSheetName(String name, boolean check, boolean notify) throws F1Exception {
        // With check, names must be 1 to 31 characters, else error 11.
        if (check && (name == null || name.length() == 0 || name.length() > 31)) {
            throw new F1Exception((short) 11);
        }
        this.name = name;
        // references to the sheet go by its name in the book's sheet tables
        if (notify) {
            book.invalidateSupBooks();
        }
    }

    public boolean matchesName(String other) {
        // Case is ignored: Sheet1 matches SHEET1.
        return name != null && name.equalsIgnoreCase(other);
    }

    public String getTitle(boolean full) {
        return name;
    }

    public short getHiddenState() {
        return visibility;
    }

    public void setHiddenState(short state) throws F1Exception {
        visibility = state;
    }

    public boolean isHidden() {
        // Both hidden and very hidden count as hidden.
        return visibility != 0;
    }

    public short getSheetType() {
        return sheetType;
    }

    public void setSheetType(short type) {
        sheetType = type;
    }

    /** The pixel width of the digit 0 in the book's default font at the view's zoom. */
    int getCharWidth(SheetViewInfo view) {
        com.f1j.paint.TextContext ctx = book.createTextLayout2();
        if (ctx == null) {
            // no text context: the book's estimate of the width of '0', at the view's zoom
            return (int) (book.getDefaultFont().getHeightPoints() * 0.035D * view.zoom / 100 + 0.5D);
        }
        ctx.init(book.getDefaultFont(), book.getGroup(), view.zoom);
        int width = ctx.width('0');
        // The text context is released right after the one measurement.
        ctx.release();
        return width;
    }

    public SheetViewInfo getViewInfo() {
        return view;
    }

    public void setViewInfo(SheetViewInfo info) {
        // view and viewInfo stay on one object; sheetState is left as it was.
        view = viewInfo = info;
    }

    public SheetViewInfo getSheetState() {
        return sheetState;
    }

    public RangeRef getActiveRange() {
        CellRange range = new CellRange();
        getUsedRange(range);
        return new RangeRef(range, this);
    }

    public int getFirstVisibleRow() {
        return view.getScrollRow();
    }

    public DataRangeCollection getDataRangeCollection() {
        if (dataRanges == null) {
            // Made on first use and kept from then on.
            dataRanges = new DataRangeCollectionImpl(this);
        }
        return dataRanges;
    }

    /**
     * Whether a data range of the sheet meets the cells. Report ranges (what DataRangeEditor makes
     * and edits in place) are left to DataRangeCollectionImpl.checkPlacement.
     */
    public boolean intersectsDataRange(int row1, int col1, int row2, int col2) {
        CellRange cells = new CellRange(row1, col1, row2, col2);
        for (int i = 0; dataRanges != null && i < dataRanges.getSize(); i++) {
            if (!dataRanges.getDataRange(i).isReportRange() && dataRanges.getDataRange(i).getRange().intersects(cells)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the sheet allows the action of the kAllow flag: all of them unprotected; protected,
     * only selecting cells and editing them in place (each cell's lock still applies).
     */
    public boolean supportsFeature(int feature) {
        // Unprotected, every feature is allowed; protected, only a mask holding one of the three
        // select and edit bits passes.
        return !locked || (feature & (kAllowSelectLocked | kAllowSelectUnlocked | kAllowLockedInCellEdit)) != 0;
    }

    public boolean isFlagSet(int flag) {
        return supportsFeature(flag);
    }

    /** The feature bits of this sheet: each single bit for which supportsFeature holds. */
    public int getFlags() {
        int flags = 0;
        // Each of the 32 bits is tried once; the loop ends when the shift moves the bit out of the
        // int.
        for (int bit = 1; bit != 0; bit <<= 1) {
            if (supportsFeature(bit)) {
                flags |= bit;
            }
        }
        return flags;
    }

    public boolean isEnableProtection() {
        return locked;
    }

    public void setEnableProtection(boolean enable) {
        locked = enable;
    }

    public void setEnableProtection(boolean enable, String password) throws F1Exception {
        // Unprotecting needs the stored password when there is one, else error 35; enabling needs
        // none and replaces it.
        if (!enable && this.password != null && !this.password.equals(password)) {
            throw new F1Exception((short) 35);
        }
        locked = enable;
        // Unprotecting forgets the password.
        this.password = enable ? password : null;
    }

    public boolean isPasswordProtected() {
        return password != null;
    }

    /** The painter's test for a sheet that one drawing object fills (a chart sheet). */
    public boolean isWriteProtected() {
        return isObjectSheet();
    }

    /** Whether the cell's format locks it while the sheet is protected. */
    public boolean isCellLocked(int row, int col) {
        return locked && getFormat(row, col, 0).isLocked();
    }

    /** The range comes as its CellRange sides top, left, bottom, right (Controller's format paint). */
    public void applyProtection(int col1, int row1, int col2, int row2, short kind) throws F1Exception {
        // Stops with error 35 at the first locked cell; nothing is changed either way.
        for (int r = row1; r <= row2; r++) {
            for (int c = col1; c <= col2; c++) {
                if (isCellLocked(r, c)) {
                    throw new F1Exception((short) 35);
                }
            }
        }
    }

    public boolean isLotusEvaluation() {
        return lotusEvaluation;
    }

    public void setLotusEvaluation(boolean on) {
        lotusEvaluation = on;
    }

    public void markDirty() {
        dirty = true;
    }

    public void markUsed(boolean all) {
        for (int r = Math.max(firstRow, 0); r <= lastRow; r++) {
            RowData data = rows[r];
            for (int c = 0; data != null && c < data.getSize(); c++) {
                if (data.cells[c] != null) {
                    data.cells[c].markUsed();
                    if (data.cells[c].getFormula() != null) // its references and names are written too
                        data.cells[c].getFormula().setUsed();
                }
            }
        }
        for (GRObject object = objectList.firstObject; object != null; object = object.nextObject) {
            object.markFormulasUsed();
        }
        for (int i = 0; i < conditionalFormats.size(); i++) {
            ((ConditionalFormatSet) conditionalFormats.elementAt(i)).markFormulasAsUsed();
        }
    }

    // ------------------------------------------------------------------ layout and pending work

    public void refreshLayout() {
        resetDefaultFormat();
        refreshLayout(true, true);
    }

    /**
     * Takes the book's default format again: a sheet made before the book had its formats holds none,
     * nor do its row and column runs.
     * After a load (BookImpl.afterLoad) the runs also take the summary direction the reader stored.
     */
    void resetDefaultFormat() {
        defaultFormat = defaultFormats[0] = book.getDefaultFormat();
        for (RunList runs : new RunList[] {rowRuns, columnRuns})
            for (FormatRun run = runs.head; run != null; run = run.next)
                if (run.format == null)
                    run.format = defaultFormat;
        rowRuns.setReversed(rowDefaults.summaryAfter);
        columnRuns.setReversed(colDefaults.summaryAfter);
        outlineSettings.colSummaryBeforeDetail = colDefaults.summaryAfter;
    }

    public void refreshLayout(boolean rows, boolean cols) {
        // the layouts read the outline level counts (AxisLayout)
        rowOutlines.refresh();
        colOutlines.refresh();
        book.notifyObjectsInvalidated(this, rows, cols);
    }

    public void updateLayout(boolean rows, boolean cols, boolean objects) {
        refreshLayout(rows, cols);
    }

    /**
     * Marks the cells of rows first to last changed at a new recalc pass (the stamp the calc
     * engine gives a changed formula), so the next recalc calculates them and what depends on them.
     */
    public void invalidateRange(int first, int last) {
        dirty = true;
        book.invalidateRecalc();
        int pass = book.relatedBooks.getRecalcId();
        // Rows past lastRow hold no cells and are skipped.
        for (int r = Math.max(first, 0); r <= last && r <= lastRow; r++) {
            RowData data = rows[r];
            for (int c = 0; data != null && c < data.getSize(); c++) {
                if (data.cells[c] != null) {
                    data.cells[c].setXfIndex(pass);
                }
            }
        }
    }

    public int pendingCount() {
        return pending.size();
    }

    public UndoRecord getRecordAt(int i) {
        return (UndoRecord) pending.elementAt(i);
    }

    public void releaseLists() {
        pending.removeAllElements();
    }

    /** Carries out a pending record and drops it from the pending list; a record that fails is dropped too. */
    public void applyRecord(UndoRecord record) {
        // The record is removed before it runs, so a failed record is gone too.
        pending.removeElement(record);
        try {
            record.execute();
        } catch (F1Exception e) {
            // the sheet stays as it is
        }
    }

    public void releaseCaches() {
        shrinkArrayOfArrays();
    }

    public int prepare() {
        return pending.size();
    }

    /** UndoRecord.restore, in the book's mark-used pass: what this snapshot sheet holds stays in use. */
    public void restoreState(boolean fail) {
        markUsed(fail);
    }

    public void copyViewInfo(SheetImpl source, CopyContext context) {
        view.copyFrom(source.view);
    }

    /** Whole rows (columns) keep their formats and outline levels in the runs, which only a whole-sheet copy takes. */
    public boolean needsFullCopy(NameExpression ranges) {
        for (int i = 0; i < ranges.size(); i++) {
            if (ranges.rangeAt(i).isFullRows() || ranges.rangeAt(i).isFullColumns()) {
                return true;
            }
        }
        return false;
    }

    /** Fills expression with the ranges of the sheet's print area name. */
    public void getPrintAreas(NameExpression expression) {
        DefinedName name = book.findDefinedName(DefinedName.forType(6), this);
        if (name != null && name.getCachedRange() != null) { // a cleared name stays in the table until collected
            name.fillNameExpression(expression);
        } else if (lastRow >= 0) {
            getUsedRange(expression.appendRange());
        }
    }

    public void getPrintTitles(NameExpression expression) {
        DefinedName name = book.findDefinedName(DefinedName.forType(7), this);
        if (name != null) {
            name.fillNameExpression(expression);
        }
    }

    // ------------------------------------------------------------------ text in and out

    /** Reads tab-separated text into the sheet from range's top left cell on. */
    public void loadText(RangeRef range, TextStreamReader reader, boolean valuesOnly) throws Exception {
        int row = range.getRow1();
        StringBuffer line = new StringBuffer();
        // Stops at the end of input, (char) -1, or at a NUL; \r is dropped, so \r\n lines read
        // like \n lines.
        for (char c = reader.readChar(); c != (char) -1 && c != 0; c = reader.readChar()) {
            if (c == '\n') {
                pasteLine(line.toString(), row++, range.getCol1(), valuesOnly, true);
                line.setLength(0);
            } else if (c != '\r') {
                line.append(c);
            }
        }
        // A last line without a newline is still read; an empty one is not.
        if (line.length() > 0) {
            pasteLine(line.toString(), row, range.getCol1(), valuesOnly, true);
        }
    }

    /**
     * Returns the last column written. fromFile: a leading ' marks text only where getEntry writes one,
     * as a values-only file holds a text's own '.
     */
    private int pasteLine(String line, int row, int col, boolean valuesOnly, boolean fromFile) throws F1Exception {
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == '\t') {
                String item = line.substring(start, i);
                // From a file, 'abc stays 'abc since getEntry would not have marked abc, while '12
                // goes to setEntry and stores the text 12. valuesOnly stores every item as text.
                if (valuesOnly || fromFile && item.startsWith("'") && !needsMark(item.substring(1))) {
                    setText(row, col, item);
                } else {
                    try {
                        setEntry(row, col, item);
                    } catch (F1Exception e) {
                        setText(row, col, item); // a formula over a sheet or name this book lacks stays text
                    }
                }
                // Each tab moves one column: a, two tabs, b writes a, clears the next cell and
                // writes b.
                col++;
                start = i + 1;
            }
        }
        // An empty line still clears its first cell and returns col.
        return col - 1;
    }

    /** Pastes from range's top left cell on; range becomes the pasted cells (BookModelImpl.setTabbedText returns it). */
    public void pasteTabbedText(String text, RangeRef range, boolean valuesOnly) throws F1Exception {
        int row = range.getRow1();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                String line = text.substring(start, i);
                // A \r before the \n is dropped.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                // A trailing newline makes no extra empty row: a\nb\n pastes two rows.
                if (i < text.length() || line.length() > 0) {
                    // range widens to the widest line and the last row pasted; col2 never falls
                    // below its old value.
                    range.col2 = Math.max(range.col2, pasteLine(line, row, range.getCol1(), valuesOnly, false));
                    range.row2 = row++;
                }
                start = i + 1;
            }
        }
    }

    public boolean pasteText(String text, RangeRef range, boolean valuesOnly) throws F1Exception {
        pasteTabbedText(text, range, valuesOnly);
        return true;
    }

    /** Writes the range as tab-separated lines to writer. */
    public void writeTabbedText(int row1, int col1, int row2, int col2, boolean formatted, DataWriter writer, Object info,
                                short codePage) throws Exception {
        // Clamped to the data, so empty rows and columns past it are not written.
        String text = getRangeText(row1, col1, Math.min(row2, lastRow), Math.min(col2, getLastCol()), !formatted);
        byte[] bytes = text.getBytes(textEncoding(codePage));
        writer.write(bytes, 0, bytes.length);
    }

    static String textEncoding(short codePage) {
        // Java's UTF-16 writes big-endian with a byte order mark; any other code page writes
        // ISO-8859-1. (short) 65001 wraps to a negative short, matching that value passed as a
        // short.
        return codePage == 1200 ? "x-UTF-16LE-BOM" : codePage == 1201 ? "UTF-16" : codePage == (short) 65001 ? "UTF-8" : "ISO-8859-1";
    }

    public void writeRange(int row1, int col1, int row2, int col2, boolean formatted, SeekableOutput output, Object info,
                           short codePage) throws Exception {
        String text = getRangeText(row1, col1, Math.min(row2, lastRow), Math.min(col2, getLastCol()), !formatted);
        byte[] bytes = text.getBytes(textEncoding(codePage));
        output.write(bytes, 0, bytes.length);
    }

    // ------------------------------------------------------------------ sorting and moving

    public void sort(int row1, int col1, int row2, int col2, boolean byRows, int[] keys) throws F1Exception {
        sortByKeys(row1, col1, row2, col2, byRows, keys, keys == null ? 0 : keys.length);
    }

    /**
     * Sorts the rows (byRows) or columns of the range by the key columns (rows); a negative key
     * sorts descending. Key numbers count from 1.
     */
    public void sortByKeys(int row1, int col1, int row2, int col2, boolean byRows, int[] keys, int keyCount) throws F1Exception {
        int n = byRows ? row2 - row1 + 1 : col2 - col1 + 1;
        int width = byRows ? col2 - col1 + 1 : row2 - row1 + 1;
        FormulaCell2[][] lines = new FormulaCell2[n][width];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < width; j++) {
                lines[i][j] = byRows ? getCell(row1 + i, col1 + j) : getCell(row1 + j, col1 + i);
            }
        }
        // Insertion sort: equal keys keep their order, and the cost grows with the square of the
        // lines.
        for (int i = 1; i < n; i++) {
            FormulaCell2[] line = lines[i];
            int j = i - 1;
            while (j >= 0 && compareLines(lines[j], line, keys, keyCount) > 0) {
                lines[j + 1] = lines[j];
                j--;
            }
            lines[j + 1] = line;
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < width; j++) {
                int r = byRows ? row1 + i : row1 + j, c = byRows ? col1 + j : col1 + i;
                // An empty slot clears its target cell.
                if (lines[i][j] == null) {
                    clearCell(r, c);
                } else {
                    getRow(r).setCell(c, lines[i][j]);
                    lines[i][j].setPosition(r, c);
                }
            }
        }
        book.invalidateOrder();
        cellModified(row1, col1, row2, col2);
    }

    /** Key k is the 1-based column (row) of the range, counted from its first one. */
    private int compareLines(FormulaCell2[] a, FormulaCell2[] b, int[] keys, int keyCount) {
        for (int k = 0; k < keyCount; k++) {
            // keys {2, -1} sort by the range's second column ascending, ties by its first column
            // descending.
            int key = Math.abs(keys[k]) - 1;
            FormulaCell2 x = a[key], y = b[key];
            // Empty cells sort after values ascending; a negative key flips that too, putting them
            // first.
            int cmp = x == null ? (y == null ? 0 : 1) : y == null ? -1 : x.compare(book.getGroup(), y);
            if (cmp != 0) {
                return keys[k] < 0 ? -cmp : cmp;
            }
        }
        return 0;
    }

    /**
     * Moves the cells of the range by rowShift, colShift (insert or delete), clearing what they
     * leave behind.
     */
    public void shiftCells(int row1, int col1, int row2, int col2, int rowShift, int colShift, boolean undo,
                           boolean adjust, boolean notify, int flags, Object context) throws F1Exception {
        int last = Math.min(row2, lastRow);
        // Walked from the far side when moving down or right, so shifting rows 1..3 down by 1
        // moves row 3 first and overwrites nothing.
        boolean down = rowShift > 0, right = colShift > 0;
        for (int ri = 0; ri <= last - row1; ri++) {
            int r = down ? last - ri : row1 + ri;
            RowData data = getRowData(r);
            if (data == null) {
                continue;
            }
            int lastCol = Math.min(col2, data.getSize() - 1);
            for (int ci = 0; ci <= lastCol - col1; ci++) {
                int c = right ? lastCol - ci : col1 + ci;
                FormulaCell2 cell = data.getCell(c);
                // The slot empties before the write, so a cell moving into the range lands after
                // that slot's own cell has gone.
                data.cells[c] = null;
                int nr = r + rowShift, nc = c + colShift;
                // Cells shifted off the sheet are dropped.
                if (cell != null && nr >= 0 && nc >= 0 && nr <= MAX_ROW && nc <= MAX_COL) {
                    getRow(nr).setCell(nc, cell);
                    cell.setPosition(nr, nc);
                }
            }
        }
        dirty = true;
        book.invalidateOrder();
        if (notify) {
            // Listeners hear of both where the cells were and where they went, clamped to the
            // sheet.
            cellModified(Math.max(0, row1 + Math.min(rowShift, 0)), Math.max(0, col1 + Math.min(colShift, 0)),
                    Math.min(MAX_ROW, row2 + Math.max(rowShift, 0)), Math.min(MAX_COL, col2 + Math.max(colShift, 0)));
        }
    }

    /**
     * Moves the merged ranges and hyperlinks lying within first..last on the other axis for an
     * insert (count > 0) or delete (count < 0) of count rows (byRows) or columns at index at: what
     * lies past at moves by count, what spans it grows or shrinks, and what was deleted whole goes.
     */
    public void shiftRegions(int at, int count, boolean byRows, int first, int last) {
        for (int i = mergedRanges.getSize(); i-- > 0;) {
            CellRange r = (CellRange) mergedRanges.getObject(i);
            int a1 = byRows ? r.getCol1() : r.getRow1(), a2 = byRows ? r.getCol2() : r.getRow2();
            // Only ranges lying wholly within first..last on the other axis move.
            if (a1 < first || a2 > last) {
                continue;
            }
            int b1 = shiftIndex(byRows ? r.getRow1() : r.getCol1(), at, count, false);
            int b2 = shiftIndex(byRows ? r.getRow2() : r.getCol2(), at, count, true);
            // b2 before b1 means every index of the range was deleted.
            if (b2 < b1) {
                mergedRanges.delete(i, 1);
            } else if (byRows) {
                r.set(b1, a1, b2, a2);
            } else {
                r.set(a1, b1, a2, b2);
            }
        }
        for (int i = hyperlinks.size(); i-- > 0;) {
            SheetHyperlink link = (SheetHyperlink) hyperlinks.elementAt(i);
            com.f1j.paint.Rgn old = new com.f1j.paint.Rgn();
            old.copy(link);
            // The link is rebuilt rect by rect from a copy of itself.
            link.clear();
            for (int j = 0; j < old.getNrRects(); j++) {
                Bounds b = old.getRect(j);
                if (byRows ? b.left < first || b.right - 1 > last : b.top < first || b.bottom - 1 > last) {
                    link.add(b);
                } else if (byRows) {
                    // End-exclusive sides are shifted as their last index, then made exclusive
                    // again.
                    link.add(b.left, shiftIndex(b.top, at, count, false), b.right,
                            shiftIndex(b.bottom - 1, at, count, true) + 1);
                } else {
                    link.add(shiftIndex(b.left, at, count, false), b.top,
                            shiftIndex(b.right - 1, at, count, true) + 1, b.bottom);
                }
            }
            // A link whose cells were all deleted goes.
            if (link.isEmpty()) {
                hyperlinkList.remove(link);
            }
        }
    }

    /**
     * Where index i goes when count indexes are inserted (count > 0) or deleted at at; a deleted
     * index goes to at, or just before it when it ends a span.
     */
    static int shiftIndex(int i, int at, int count, boolean end) {
        if (i < at) {
            return i;
        }
        // Deleting 2 at 5 (indexes 5 and 6): 4 stays, 7 becomes 5, and 6 becomes 4 as an end or 5
        // as a start. Inserting 3 at 5 moves 5 to 8.
        if (count > 0 || i >= at - count) {
            return i + count;
        }
        return end ? at - 1 : at;
    }

    // ------------------------------------------------------------------ reports

    public void compileReferences(ReportRange range) {
        dirty = true;
    }

    public void updateReportRange(ReportRange range, FixupContext context) {
        dirty = true;
    }

    public CellGrid filterRange(CellGrid grid, int[] rows, int[] cols, boolean unique, boolean byRows, boolean copy) {
        grid.refreshCells(rows, cols, unique, byRows, copy, this);
        return grid;
    }

    /** The default size of rows or columns, and where their outline summaries go. */
    public static class AxisDefaults {
        public int defaultSize;
        /**
         * As the reader sets it (flag bit clear in the default row height record): the default
         * size follows the font, the automatic flag of RunList.setDefaultWidth.
         */
        public boolean defaultCustom;
        /**
         * As the reader sets it (WSBOOL bit clear): summary rows (columns) come BEFORE their detail,
         * the RunList.reversed of runs.
         */
        public boolean summaryAfter;
        /** The runs whose default these are. */
        RunList runs;

        public void setDefaultSize(int size, boolean automatic) {
            defaultSize = size;
            defaultCustom = automatic;
            // the runs that follow the default take the new size (RunList.mergeRuns)
            if (runs != null && runs.head != null) {
                runs.setDefaultHeight(size);
                runs.setDefaultWidth(size, automatic);
            }
        }
    }

    /** The outline settings shown in the sheet's options. */
    public static class OutlineSettings {
        public boolean colSummaryBeforeDetail;
    }

    /** Whether any row (column) run carries a locked format. */
    public class Protection {
        final RunList runs;

        Protection(RunList runs) {
            this.runs = runs;
        }

        public boolean isProtected(SheetViewInfo view) {
            return isProtectedIn(book);
        }

        public boolean isProtectedIn(BookImpl book) {
            // The view is not read: an unlocked sheet is never protected, a locked one only when
            // some run carries a locked format.
            return locked && !runs.allPlain(book);
        }
    }
}
