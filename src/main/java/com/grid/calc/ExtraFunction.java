package com.grid.calc;

import java.io.File;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.RowData;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.DateTime;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.WeightTable;

/**
 * The fourth function library: math, reference, information, date and byte-text functions that
 * the built-in entries with libraryIndex 4 hand over to. Each instance replaces the entry of its
 * code and evaluates by that code.
 */
public class ExtraFunction extends SpreadsheetFunction {

    // POWER, RADIANS, DEGREES, SUBTOTAL, ROMAN, GETPIVOTDATA, HYPERLINK, AREAS, CELL, COUNTBLANK,
    // SUMPRODUCT, INFO, REGISTER.ID, DATEDIF, FINDB, SEARCHB, REPLACEB, LEFTB, RIGHTB, MIDB, LENB,
    // ASC, DBCS
    private static final short[] CODES = { 337, 342, 343, 344, 354, 358, 359, 75, 125, 347, 228, 244,
            267, 351, 205, 206, 207, 208, 209, 210, 211, 214, 215 };

    private static final char[] ROMAN_CHARS = { 'M', 'D', 'C', 'L', 'X', 'V', 'I' };
    private static final int[] ROMAN_VALUES = { 1000, 500, 100, 50, 10, 5, 1 };

    // Info types, matched without regard to case; the index selects the case below
    private static final String[] CELL_TYPES = { "address", "col", "contents", "filename", "row", "type" };
    private static final String[] INFO_TYPES = { "directory", "numfile", "osversion", "recalc", "release", "system" };
    private static final String[] DATEDIF_UNITS = { "Y", "M", "D", "MD", "YM", "YD" };

    /**
     * Registers the replacements. The flags are taken over from the entries being replaced, since
     * the copy constructor leaves them at their defaults.
     */
    ExtraFunction() {
        for (int i = 0; i < CODES.length; i++) {
            // Constructing the replacement overwrites functions[code], so the built-in's flags
            // must be read first.
            SpreadsheetFunction builtIn = functions[CODES[i]];
            SpreadsheetFunction fn = new ExtraFunction(CODES[i]);
            fn.flags1 = builtIn.flags1;
            fn.flags2 = builtIn.flags2;
        }
    }

    public ExtraFunction(short code) {
        super(code);
    }

    @Override
    public void evaluate(EvalContext ctx, Operand args[], int argIdx) {
        // Without a count, the argument count is taken as minArgs.
        evaluateRange(ctx, args, argIdx, minArgs);
    }

    /**
     * The argCnt arguments start at args[argIdx]; the result is left in args[argIdx].
     */
    @Override
    public void evaluateRange(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        evaluation:
        switch (code) {
        case 337:           // POWER: the same as the ^ operator
            // ctx.top is pointed at the exponent before the operator is applied, as
            // evaluateBuiltIn does with the last argument.
            ctx.top = args[argIdx + 1];
            ctx.applyOperator(ePower);
            break;

        case 342:           // RADIANS
        case 343:           // DEGREES
            if (result.coerceNumber(ctx)) {
                result.setNumber(code == 342 ? Math.toRadians(result.value) : Math.toDegrees(result.value));
            }
            break;

        case 344:           // SUBTOTAL
            subtotal(ctx, args, argIdx, argCnt);
            break;

        case 354: {         // ROMAN
            Operand form = args[argIdx + 1];
            // args[argIdx + 1] is an argument only when argCnt is 2, so it is read only then.
            if (argCnt == 2) {
                form.coerceValue(ctx);
            }
            if (!result.coerceNumber(ctx) || (argCnt == 2 && !form.isLogical() && !form.checkIntegerOr(ctx, 0))) {
                ctx.handleArgError(argCnt, argIdx);
                break;
            }
            // TRUE is the classic form 0, FALSE the simplest form 4
            int style = argCnt < 2 ? 0 : form.isLogical() ? (form.booleanValue() ? 0 : 4) : (int) form.value;
            // The number is truncated, e.g. 12.9 gives XII; 0 passes the range check and gives
            // empty text.
            int number = (int) result.value;
            if (number < 0 || number > 3999 || style < 0 || style > 4) {
                result.setError((short) 3);
                break;
            }
            // ctx.buffer is shared scratch space, so it is cleared before each use.
            ctx.buffer.clear();
            appendRoman(ctx.buffer, number, style);
            result.setText(ctx.buffer);
        } break;

        case 358:           // GETPIVOTDATA: there are no pivot tables to refer to
            result.setError((short) 4);
            break;

        case 359: {         // HYPERLINK: the friendly name when given, else the link text
            Operand friendly = args[argIdx + 1];
            if (argCnt == 2) {
                friendly.coerceValue(ctx);
            }
            // An empty friendly name falls back to the link text.
            if (argCnt == 2 && !friendly.isEmpty()) {
                result.copyFrom(friendly);
            } else {
                result.coerceText(ctx);
            }
        } break;

        case 75:            // AREAS
            // A single reference or a multi-sheet reference counts as one area; arrayData holds
            // the areas of a union.
            if (result.isSingleRef() || result.isMultiSheet()) {
                result.setInteger(1);
            } else if (result.isArrayData()) {
                result.setInteger(result.arrayData.size());
            } else if (!result.isError()) {
                result.setError((short) 3);
            }
            break;

        case 125:           // CELL
            cell(ctx, args, argIdx, argCnt);
            break;

        case 347: {         // COUNTBLANK: empty cells and empty texts
            double blanks = 0.0;
            if (result.isSingleRef()) {
                SheetImpl sheet = result.sheet;
                if (sheet == null) {
                    result.setError((short) 4);
                    break;
                }
                // For a single cell, row2 and col2 are not set, so the cell's own row and column
                // close the area.
                int row2 = result.isCell() ? result.row1 : result.row2;
                int col2 = result.isCell() ? result.col1 : result.col2;
                // Every cell of the area is blank except the filled ones among the cells that exist
                blanks = (double) (row2 - result.row1 + 1) * (col2 - result.col1 + 1);
                // The product above is computed in double so that a large area cannot overflow
                // int. Rows past the sheet's last row, and columns past a row's last column, hold
                // no cells and are not visited. A cell that exists but holds empty text stays
                // counted.
                int lastRow = Math.min(row2, sheet.getLastRow());
                for (int row = result.row1; row <= lastRow; row++) {
                    RowData data = sheet.getRowData(row);
                    if (data != null) {
                        int lastCol = Math.min(col2, data.getLastCol());
                        for (int col = result.col1; col <= lastCol; col++) {
                            FormulaCell2 cell = data.getCell(col);
                            if (cell != null && !isBlank(cell)) {
                                blanks--;
                            }
                        }
                    }
                }
            } else if (result.isArrayLike()) {
                // Array entries are counted up from zero, while areas are counted down from their
                // size.
                CellGrid grid = result.getActiveArray();
                for (int row = 0; row < grid.getRows(); row++) {
                    for (int col = 0; col < grid.getCols(); col++) {
                        if (isBlank(grid.getCell(row, col))) {
                            blanks++;
                        }
                    }
                }
            } else {
                if (!result.isError()) {
                    result.setError((short) 3);
                }
                break;
            }
            result.setNumber(blanks);
        } break;

        case 228: {         // SUMPRODUCT
            int rows = 0;
            int cols = 0;
            int usedRows = 0;
            int usedCols = 0;
            boolean allRefs = true;
            for (int i = argIdx; i < argIdx + argCnt; i++) {
                Operand arg = args[i];
                if (arg.isError()) {
                    result.copyFrom(arg);
                    break evaluation;
                }
                // For a reference, the used extent is the sheet's last row or column + 1 minus the
                // start, e.g. last row 9 and row1 2 give 8. It is negative when the range starts
                // past the used area, so no rows are summed.
                if (arg.isSingleRef()) {
                    if (!arg.toRange()) {
                        result.copyFrom(arg);
                        break evaluation;
                    }
                    // Past the used area of its sheet a range holds only empty cells
                    usedRows = Math.max(usedRows, arg.sheet.getLastRow() + 1 - arg.row1);
                    usedCols = Math.max(usedCols, arg.sheet.getLastCol() + 1 - arg.col1);
                } else {
                    // Unions and multi-sheet references have no single shape to multiply over.
                    if (arg.isArrayData() || arg.isMultiSheet()) {
                        result.setError((short) 3);
                        break evaluation;
                    }
                    // A single value takes part as a 1 x 1 array
                    arg.convertToArray();
                    // A 1 x 1 array matches only other 1 x 1 arguments.
                    allRefs = false;
                }
                int argRows = arg.isRange() ? arg.getRowCount() : arg.getActiveArray().getRows();
                int argCols = arg.isRange() ? arg.getColCount() : arg.getActiveArray().getCols();
                // The first argument fixes the shape, and every other argument must match it
                // exactly.
                if (i == argIdx) {
                    rows = argRows;
                    cols = argCols;
                } else if (argRows != rows || argCols != cols) {
                    result.setError((short) 3);
                    break evaluation;
                }
            }
            // Cutting to the used area is done only when every argument is a reference. The cut is
            // the largest used extent among them, so no argument loses a filled cell.
            if (allRefs) {
                rows = Math.min(rows, usedRows);
                cols = Math.min(cols, usedCols);
            }
            // Entries that are not numbers count as 0; an error entry is the result
            double sum = 0.0;
            // Cells are scanned row by row, so the first error met in that order is the result,
            // even where an earlier factor was 0.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    double product = 1.0;
                    for (int i = argIdx; i < argIdx + argCnt; i++) {
                        // getCell may give null for a cell that does not exist; it is then taken
                        // as 0.
                        Cell entry = args[i].getCell(row, col);
                        if (entry != null && entry.isError()) {
                            result.setError(entry.getErrorCode());
                            break evaluation;
                        }
                        product = entry != null && entry.isNumber() ? product * entry.value : 0.0;
                    }
                    sum += product;
                }
            }
            result.setNumber(sum);
        } break;

        case 244:           // INFO
            info(ctx, result);
            break;

        case 267:           // REGISTER.ID: no external procedures can be called, as with CALL
            result.setError((short) 7);
            break;

        case 351:           // DATEDIF
            datedif(ctx, args, argIdx, argCnt);
            break;

        // The byte forms count one byte a character, as in a single-byte character set, so they
        // are the character forms.
        case 205:           // FINDB
            evaluateBuiltIn(ctx, 124, args, argIdx, argCnt);
            break;

        case 206:           // SEARCHB
            evaluateBuiltIn(ctx, 82, args, argIdx, argCnt);
            break;

        case 208:           // LEFTB
            evaluateBuiltIn(ctx, 115, args, argIdx, argCnt);
            break;

        case 209:           // RIGHTB
            evaluateBuiltIn(ctx, 116, args, argIdx, argCnt);
            break;

        case 207: {         // REPLACEB
            Operand start = args[argIdx + 1];
            Operand count = args[argIdx + 2];
            Operand newText = args[argIdx + 3];
            // REPLACEB(text, start, count, new_text): e.g. "abcdef", 2, 3, "X" gives "aXef".
            if (result.coerceText(ctx) && start.checkIntRange(ctx) && count.checkIntRange(ctx) && newText.coerceText(ctx)) {
                int from = (int) start.value;
                int removed = (int) count.value;
                // start is 1-based; a count of 0 inserts without removing.
                if (from < 1 || removed < 0) {
                    result.setError((short) 3);
                    break;
                }
                TextBuffer text = result.text;
                text.replaceRangeWith(from - 1, Math.min(removed, text.length), newText.text);
                text.truncate(32767);   // result cannot exceed the limit of a cell
                break;
            }
            // This is reached only when one of the coercions above failed.
            ctx.handleArgError(argCnt, argIdx);
        } break;

        case 210: {         // MIDB
            Operand start = args[argIdx + 1];
            Operand count = args[argIdx + 2];
            if (result.coerceText(ctx) && start.checkIntRange(ctx) && count.checkIntRange(ctx)) {
                int from = (int) start.value;
                int kept = (int) count.value;
                // MIDB(text, start, count): e.g. "abcdef", 2, 3 gives "bcd"; the count is clamped
                // to the text length.
                if (from < 1 || kept < 0) {
                    result.setError((short) 3);
                    break;
                }
                result.text.keepRange(from - 1, Math.min(kept, result.text.length));
                break;
            }
            ctx.handleArgError(argCnt, argIdx);
        } break;

        case 211:           // LENB
            if (result.coerceText(ctx)) {
                result.setInteger(result.text.length);
            }
            break;

        case 214:           // ASC: full-width characters to half-width
        case 215:           // DBCS: half-width characters to full-width
            if (result.coerceText(ctx)) {
                TextBuffer text = result.text;
                for (int i = 0; i < text.length; i++) {
                    char ch = text.chars[i];
                    if (code == 214) {
                        // The offset 0xfee0 maps '!'..'~' onto U+FF01..U+FF5E, e.g. 'A' (0x41) to
                        // U+FF21. Characters outside those ranges and the two spaces are left as
                        // they are.
                        if (ch >= '\uff01' && ch <= '\uff5e') {
                            text.chars[i] = (char) (ch - 0xfee0);
                        } else if (ch == '\u3000') {
                            text.chars[i] = ' ';
                        }
                    } else if (ch >= '!' && ch <= '~') {
                        text.chars[i] = (char) (ch + 0xfee0);
                    } else if (ch == ' ') {
                        text.chars[i] = '\u3000';
                    }
                }
            }
            break;

        default:
            result.setError((short) 8);
            break;
        }
    }

    /**
     * Hands the arguments to the token evaluation of the built-in function builtInCode.
     */
    private static void evaluateBuiltIn(EvalContext ctx, int builtInCode, Operand args[], int argIdx, int argCnt) {
        // The token evaluation takes argCnt operands ending at ctx.top, so top must be the last
        // argument.
        ctx.top = args[argIdx + argCnt - 1];
        try {
            new TokenFunction(functions[builtInCode], argCnt, eFuncVarV, 0).pushValue(ctx);
        } catch (InterruptedException e) {
            // Only INDIRECT evaluates further formulas; the text functions are never interrupted
        }
    }

    /**
     * SUBTOTAL(function_num, refs...): function 1 to 11 (AVERAGE, COUNT, COUNTA, MAX, MIN,
     * PRODUCT, STDEV, STDEVP, SUM, VAR, VARP) over the refs, leaving out cells whose formula holds
     * a SUBTOTAL.
     */
    private static void subtotal(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        if (!result.checkIntRange(ctx)) {
            return;
        }
        CalcEngine engine = ctx.helpers;
        // The function number is truncated, e.g. 9.7 is SUM.
        int function = (int) result.value;
        NumericAccumulator numeric = null;
        Accumulator counter = null;
        switch (function) {
        case 1:
        case 9:             // SUM reads the sum the average keeps
            numeric = engine.average;
            break;
        case 2:
            counter = engine.count;
            break;
        case 3:
            counter = engine.countA;
            break;
        case 4:
            numeric = engine.max;
            break;
        case 5:
            numeric = engine.min;
            break;
        case 6:
            numeric = engine.product;
            break;
        case 7:
            numeric = engine.stdev;
            break;
        case 8:
            numeric = engine.stdevp;
            break;
        case 10:
            numeric = engine.variance;
            break;
        case 11:
            numeric = engine.varp;
            break;
        default:
            result.setError((short) 3);
            return;
        }
        // The accumulators belong to ctx.helpers and are reused by every call, so they are reset
        // before feeding.
        if (numeric != null) {
            numeric.reset();
        } else {
            counter.reset();
        }
        int error = 0;
        // Feeding stops at the first error code, which then becomes the result.
        for (int i = argIdx + 1; i < argIdx + argCnt && error == 0; i++) {
            Operand arg = args[i];
            switch (arg.type) {
            case 5:
            case 6:
                if (arg.sheet == null) {
                    error = 4;
                } else {
                    // For a single cell, row2 and col2 are not set, so row1 and col1 close the
                    // area.
                    error = feedArea(ctx, arg.sheet, arg.row1, arg.col1, arg.isCell() ? arg.row1 : arg.row2,
                            arg.isCell() ? arg.col1 : arg.col2, numeric, counter);
                }
                break;
            case 7: {
                NameExpression names = arg.arrayData;
                // Each area of the union is fed in turn, all on names.sheet.
                for (int k = 0; k < names.size() && error == 0; k++) {
                    CellRange range = names.rangeAt(k);
                    error = feedArea(ctx, names.sheet, range.getRow1(), range.getCol1(), range.getRow2(),
                            range.getCol2(), numeric, counter);
                }
            } break;
            case 8:
                // The same area is fed on every sheet from sheetIdx1 to sheetIdx2 inclusive.
                for (int s = arg.sheetIdx1; s <= arg.sheetIdx2 && error == 0; s++) {
                    error = feedArea(ctx, arg.book.sheets[s], arg.row1, arg.col1, arg.row2, arg.col2, numeric, counter);
                }
                break;
            case 9:
            case 10: {
                // Array entries are not cells with formulas, so none are left out as subtotals.
                CellGrid grid = arg.getActiveArray();
                for (int row = 0; row < grid.getRows() && error == 0; row++) {
                    for (int col = 0; col < grid.getCols() && error == 0; col++) {
                        error = feedCell(ctx, grid.getCell(row, col), numeric, counter);
                    }
                }
            } break;
            default:
                // A single value: the counts take it as COUNT and COUNTA do, the others as a number
                if (counter != null) {
                    // An empty single value is skipped by the numeric aggregates. A value that
                    // cannot be made a number ends the feeding with its error code.
                    counter.accumulateRef(ctx, arg);
                } else if (!arg.isEmpty()) {
                    if (arg.coerceNumber(ctx)) {
                        numeric.accumulate(arg.value);
                    } else {
                        error = arg.getErrorCode();
                    }
                }
                break;
            }
        }
        // An error takes precedence over any partial result.
        if (error != 0) {
            result.setError(error);
        } else if (counter != null) {
            counter.setResult(result);
        } else if (function == 9) {
            result.setNumber(engine.average.sum);
        } else {
            numeric.setResult(result);
        }
    }

    /**
     * Feeds the existing cells of the area, except the results of other SUBTOTALs. Returns the
     * code of an error met by a numeric aggregate, else 0.
     */
    private static int feedArea(EvalContext ctx, SheetImpl sheet, int row1, int col1, int row2, int col2,
            NumericAccumulator numeric, Accumulator counter) {
        // Only existing cells are fed: the loops stop at the sheet's last row and at each row's
        // last column.
        int lastRow = Math.min(row2, sheet.getLastRow());
        for (int row = row1; row <= lastRow; row++) {
            RowData data = sheet.getRowData(row);
            if (data != null) {
                int lastCol = Math.min(col2, data.getLastCol());
                for (int col = col1; col <= lastCol; col++) {
                    FormulaCell2 cell = data.getCell(col);
                    // Cells holding a SUBTOTAL are skipped so that nested subtotals are not
                    // counted twice.
                    if (cell != null && !isSubtotal(cell)) {
                        int error = feedCell(ctx, cell, numeric, counter);
                        if (error != 0) {
                            return error;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The counts take every value; the numeric aggregates take numbers (and logicals where
     * logicals count) and stop at an error, whose code is returned.
     */
    private static int feedCell(EvalContext ctx, Cell cell, NumericAccumulator numeric, Accumulator counter) {
        if (counter != null) {
            // The counts take every cell, including errors, and decide for themselves what counts.
            counter.accumulateValue(ctx.helpers.group, cell);
        } else if (cell.isError()) {
            return cell.getErrorCode();
        } else if (cell.isNumber() || ctx.includeLogical && cell.isLogical()) {
            numeric.accumulate(cell.value);
        }
        return 0;
    }

    // True for a formula cell whose formula calls SUBTOTAL
    private static boolean isSubtotal(Cell cell) {
        if (cell instanceof FormulaCell && ((FormulaCell) cell).formula != null) {
            // Every token is checked, so a formula that uses SUBTOTAL anywhere, e.g.
            // =SUBTOTAL(9,A1:A5)*2, counts.
            for (ParsedToken token = ((FormulaCell) cell).formula.head; token != null; token = token.next) {
                if (token instanceof FunctionToken && ((FunctionToken) token).func.code == 344) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isBlank(Cell cell) {
        // Text of length 0, such as the result of ="", is blank as well.
        return cell.isEmpty() || cell.isText() && cell.text.length == 0;
    }

    /**
     * CELL(info_type, [reference]): about the upper-left cell of the reference, or without one
     * about the cell being evaluated.
     */
    private static void cell(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        Operand ref = args[argIdx + 1];
        // The info type is coerced into the result slot, which the answer later overwrites.
        if (!result.coerceText(ctx)) {
            return;
        }
        SheetImpl sheet;
        int row;
        int col;
        // An omitted or empty reference means the cell being evaluated.
        if (argCnt < 2 || ref.isEmpty()) {
            sheet = ctx.sheet;
            row = ctx.getCurrentRow();
            col = ctx.getCurrentCol();
        } else if (ref.isSingleRef()) {
            sheet = ref.sheet;
            row = ref.row1;
            col = ref.col1;
        } else {
            // A value that is not a reference gives error 3, but an error already present is
            // passed on.
            if (!ref.isError()) {
                ref.setError((short) 3);
            }
            result.copyFrom(ref);
            return;
        }
        int infoType = indexOf(CELL_TYPES, result.text);
        // An unknown info type is reported before a missing sheet.
        if (infoType < 0 || sheet == null) {
            result.setError(infoType < 0 ? (short) 3 : (short) 4);
            return;
        }
        TextBuffer s = ctx.buffer;
        s.clear();
        switch (infoType) {
        case 0:             // address, with the sheet when it is not the formula's
            if (sheet != ctx.sheet) {
                appendSheetName(ctx, sheet.getName(), s);
            }
            VersionInfo.appendAddress(row, col, true, true, s);
            result.setText(s);
            break;
        case 1:             // col
            // Rows and columns are 0-based here, and CELL answers 1-based.
            result.setInteger(col + 1);
            break;
        case 2:             // contents
            sheet.getValueAt(row, col, result);
            break;
        case 3: {           // filename: directory[file]sheet, empty for a book not saved
            String name = ((BookImpl) sheet.getBook()).getName();
            if (name != null && name.length() > 0) {
                // file ends up just past the last path separator, e.g. "/data/book.xls" with
                // Sheet1 gives "/data/[book.xls]Sheet1". Without a separator, the directory part
                // is empty.
                int file = name.length();
                while (file > 0 && !Obj.isPathSeparator(name.charAt(file - 1))) {
                    file--;
                }
                s.appendString(name.substring(0, file));
                s.appendChar('[');
                s.appendString(name.substring(file));
                s.appendChar(']');
                s.appendString(sheet.getName());
            }
            result.setText(s);
        } break;
        case 4:             // row
            result.setInteger(row + 1);
            break;
        default: {          // type: b blank, l text, v any other value
            FormulaCell2 cell = sheet.getCell(row, col);
            result.setText(cell == null || cell.isEmpty() ? "b" : cell.isText() ? "l" : "v");
        } break;
        }
    }

    // The sheet name followed by '!', quoted as ADDRESS quotes it
    private static void appendSheetName(EvalContext ctx, String name, TextBuffer s) {
        boolean needsQuotes = ctx.parser.charTable.needsQuotes(name);
        if (needsQuotes)
            s.appendChar('\'');
        s.appendEscaped(WeightTable.getInstance(ctx.helpers.group), name, needsQuotes);
        if (needsQuotes)
            s.appendChar('\'');
        s.appendChar('!');
    }

    /**
     * INFO(type_text) about the environment the book is calculated in.
     */
    private static void info(EvalContext ctx, Operand result) {
        if (!result.coerceText(ctx)) {
            return;
        }
        BookImpl book = ctx.getBook();
        int infoType = indexOf(INFO_TYPES, result.text);
        // Only numfile and recalc need a book; the other types read the environment.
        if (book == null && (infoType == 1 || infoType == 3)) {
            result.setError((short) 7);
            return;
        }
        switch (infoType) {
        case 0:             // directory
            result.setText(System.getProperty("user.dir") + File.separator);
            break;
        case 1:             // numfile
            result.setInteger(book.getSheetCount());
            break;
        case 2:             // osversion
            result.setText(System.getProperty("os.name") + " " + System.getProperty("os.version"));
            break;
        case 3:             // recalc
            result.setText(book.isAutoRecalc() ? "Automatic" : "Manual");
            break;
        case 4:             // release
            result.setText(VersionInfo.getVersion());
            break;
        case 5: {           // system
            String os = System.getProperty("os.name");
            // Windows gives "pcdos" and Mac gives "mac"; any other system name is passed through
            // as it is.
            result.setText(os.startsWith("Windows") ? "pcdos" : os.startsWith("Mac") ? "mac" : os);
        } break;
        default:
            result.setError((short) 3);
            break;
        }
    }

    /**
     * DATEDIF(start, end, unit): whole years (Y), months (M) or days (D) from start to end; MD,
     * YM and YD leave out the months and years, the years, or the years.
     */
    private static void datedif(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        Operand unitArg = args[argIdx + 2];
        // Both dates are coerced as numbers, and the unit as text.
        if (!ctx.coerceNumbers(2, argIdx) || !unitArg.coerceText(ctx)) {
            ctx.handleArgError(argCnt, argIdx);
            return;
        }
        // Flooring drops the time of day from each date.
        double start = Math.floor(result.value);
        double end = Math.floor(args[argIdx + 1].value);
        int unit = indexOf(DATEDIF_UNITS, unitArg.text);
        DateTime from = ctx.date1;
        DateTime to = ctx.date2;
        if (start > end || unit < 0 || !from.numberToDate(start, 0) || !to.numberToDate(end, 0)) {
            result.setError((short) 6);
            return;
        }
        // Whole months: the end day must reach the start day to complete the last one
        int months = (to.m_nYear - from.m_nYear) * 12 + to.m_nMonth - from.m_nMonth
                - (to.m_nDay < from.m_nDay ? 1 : 0);
        // Whole-month example: Jan 31 to Mar 30 of one year gives 3 - 1 - 1 = 1 month, because day
        // 30 falls short of day 31.
        switch (unit) {
        case 0:             // Y
            result.setInteger(months / 12);
            break;
        case 1:             // M
            result.setInteger(months);
            break;
        case 2:             // D
            result.setNumber(end - start);
            break;
        case 3: {           // MD: the days past the last whole month
            int days = to.m_nDay - from.m_nDay;
            if (days < 0) {
                // A negative day difference borrows the length of the month before the end month.
                // For January that month is December, with 31 days. Example: Jan 15 to Mar 10,
                // 2021 gives 10 - 15 + 28 = 23.
                days += to.m_nMonth == 1 ? 31 : DateTime.getDaysInMonth(to.m_nMonth - 1, to.m_nYear);
            }
            result.setInteger(days);
        } break;
        case 4:             // YM
            result.setInteger(months % 12);
            break;
        default:            // YD: from the last anniversary of the start day
            // The last anniversary is on or before end. Example: start 2019-03-10 and end
            // 2021-02-05 give the anniversary 2020-03-10 and 332 days. This overwrites ctx.date1,
            // which is scratch space.
            boolean beforeEnd = from.m_nMonth < to.m_nMonth || from.m_nMonth == to.m_nMonth && from.m_nDay <= to.m_nDay;
            from.m_nYear = beforeEnd ? to.m_nYear : to.m_nYear - 1;
            from.dateToNumber();
            result.setNumber(end - from.m_nNumber);
            break;
        }
    }

    /**
     * Roman numeral of 0..3999 in form 0 (classic) to 4 (simplest). A digit 4 or 9 is written
     * as a smaller symbol before a larger one; each step of form may take a still smaller symbol
     * to subtract while the rest of the number covers it, e.g. 499 is CDXCIX in form 0, LDVLIV in
     * form 1 and ID in form 4.
     */
    static void appendRoman(TextBuffer out, int number, int form) {
        // The symbols of one (M, C, X, I) give one decimal digit each
        for (int one = 0; one < ROMAN_VALUES.length; one += 2) {
            // With number at most 3999, the M digit never exceeds 3, so larger never goes below
            // index 0.
            int digit = number / ROMAN_VALUES[one];
            if (digit % 5 == 4) {
                // A digit of 4 subtracts from the five symbol and a digit of 9 from the next one
                // symbol, e.g. XL and XC.
                int larger = digit == 4 ? one - 1 : one - 2;
                int smaller = one;
                // For example, 499 in form 1 steps C to L because 500 - 50 <= 499, giving LD. The
                // remaining 49 gives VL and then IV.
                for (int step = 0; step < form && smaller < ROMAN_VALUES.length - 1
                        && ROMAN_VALUES[larger] - ROMAN_VALUES[smaller + 1] <= number; step++) {
                    smaller++;
                }
                out.appendChar(ROMAN_CHARS[smaller]);
                out.appendChar(ROMAN_CHARS[larger]);
                number -= ROMAN_VALUES[larger] - ROMAN_VALUES[smaller];
            } else {
                // Digits 5 to 8 start with the five symbol, e.g. 7 gives VII.
                if (digit > 4) {
                    out.appendChar(ROMAN_CHARS[one - 1]);
                }
                out.appendRepeated(ROMAN_CHARS[one], digit % 5);
                // This leaves the part below this symbol for the next, smaller one.
                number %= ROMAN_VALUES[one];
            }
        }
    }

    // Index of key in names without regard to case, or -1
    private static int indexOf(String names[], TextBuffer key) {
        String text = key.toString();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(text)) {
                return i;
            }
        }
        return -1;
    }
}
