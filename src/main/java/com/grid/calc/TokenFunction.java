/*
 * Evaluates built-in spreadsheet functions for a parsed formula token: pushValue reads the
 * argument operands from the evaluation context's operand stack, switches on functionId, and
 * writes the result into the first argument's slot, or pushes a new cell or area reference through
 * the context for OFFSET and INDIRECT. Shared lookup and index routines serve LOOKUP, MATCH,
 * HLOOKUP, VLOOKUP and INDEX. Static financial helpers take their numbers as doubles, take
 * optional values as operands, and write into a result operand: ipmt and ppmt are built from pmt
 * and fv, RATE iterates on futureValue, and DDB and VDB both call vdb. The context's shared text
 * buffer, numericMode flag, DateTime scratch objects and helper aggregators are used by several
 * branches, so each branch clears or resets them around its own use.
 */
package com.grid.calc;

import com.f1j.math.MathUtil;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.CellRangeIterator;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.ReferenceParser;
import com.f1j.spreadsheet.RowData;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.DateTime;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.WeightTable;

/**
 * Function-call token whose functionId, taken from the function's code when the token is built,
 * picks the branch of pushValue that runs.
 */
public class TokenFunction extends FunctionToken {
    /**
     * Switch key for pushValue, also read inside the HLOOKUP/VLOOKUP branch to tell 101 from 102
     * when choosing the search orientation and the index limit.
     */
    public short functionId;

    /**
     * Hands the function, argument count, optional count and reference on to the superclass, then
     * caches func.code for dispatch.
     */
    public TokenFunction(SpreadsheetFunction func, int argCount, short optionalCount, int ref) {
        super(func, argCount, optionalCount, ref);
        functionId = func.code;
    }

    /**
     * Passes getTokenType() as the optional-count argument of the new token and position() as its
     * reference, keeping the same function and argument count.
     */
    public ParsedToken copy(CopyContext context) {
        // The copy is rebuilt from the same function and counts, so functionId is derived again
        // from func.code.
        return new TokenFunction(func, super.argCount, getTokenType(), position());
    }

    /**
     * Arguments sit in context.operands from index start up to context.top.extra, and most
     * branches overwrite args[start] with the result. For example, with top.extra = 7 and three
     * arguments, start = 7 - 2 = 5, so the arguments are slots 5, 6 and 7 and slot 5 receives the
     * value. Only INDIRECT's defined-name path returns early. Every other path reaches the reset
     * of context.top after the switch.
     */
    public void pushValue(EvalContext context) throws InterruptedException {
        // Set before any branch runs, so code called from the branches can reach the token being
        // evaluated through the context.
        context.activeFormula = this;
        Operand[] args = context.operands;
        int numArgs = super.argCount;
        // With no arguments (ROW or COLUMN written bare), start = extra + 1, the slot just above
        // the current top, which then receives the result.
        int start = context.top.extra - (numArgs - 1);

        // Labelled so that CONCATENATE can leave the whole switch from inside its argument loop. A
        // plain break there would only leave the loop.
        dispatch:
        switch (this.functionId) {
            // COUNT and COUNTA pass true as the last aggregate argument, while AND and OR pass
            // false. Each aggregate helper lives in context.helpers and is shared across
            // evaluations.
            case 0:             // COUNT
                context.aggregate(context.helpers.count, numArgs, start, true);
                break;

            // When the condition cannot be coerced to a logical value, handleArgError decides the
            // result, and neither branch argument is copied.
            case 1:             // IF
                // The condition picks args[start + 1] when true and args[start + 2] when false;
                // with two arguments a false condition gives logical false.
                if (!args[start].coerceLogical(context, false))
                    context.handleArgError(numArgs, start);
                else if (args[start].booleanValue() || numArgs == 3)
                    args[start].copyFrom(args[start + (args[start].booleanValue() ? 1 : 2)]);
                else
                    args[start].setLogical(false);
                break;

            case 5:             // AVERAGE
                // numericMode is shared context state. It is set to 1 only around this
                // aggregateNumbers call and put back to 0 right after, so the next function starts
                // in mode 0. SUMSQ further down calls aggregateNumbers without changing it.
                context.numericMode = 1;
                context.aggregateNumbers(context.helpers.average, numArgs, start);
                context.numericMode = 0;
                break;

            case 6:             // MIN
                context.numericMode = 1;
                context.aggregateNumbers(context.helpers.min, numArgs, start);
                context.numericMode = 0;
                break;

            case 7:             // MAX
                context.numericMode = 1;
                context.aggregateNumbers(context.helpers.max, numArgs, start);
                context.numericMode = 0;
                break;

            // Four result shapes: a bare call outside an array context gives one integer, a bare
            // call inside an array context gives one number per row of the array formula's range,
            // a cell argument gives its 1-based row, and a range argument gives a one-column array
            // of its 1-based rows.
            case 8: {          // ROW
                Operand arg = args[start];
                // A defined name that resolves to exactly one area is turned into that range
                // first, so the same cell and range paths handle it.
                if (numArgs == 0) {
                    int row;
                    if (!context.isArrayContext()) {
                        // No argument to ROW and not in an array context:
                        // return row being evaluated
                        row = (context.formulaCell != null ? context.formulaCell.row : context.row);
                        // With no argument outside an array context, the result is the 1-based row
                        // of the cell being evaluated. context.row is used when there is no formula
                        // cell.
                        arg.setInteger(row + 1);
                    } else {
                        // No argument to ROW:
                        // return 2-dimensional array of row
                        // numbers using the range ROW was
                        // entered as an array over
                        RangeToken ref = (RangeToken) context.formulaCell.formula.head;
                        // The formula's head token is read as a RangeToken holding the range the
                        // array formula was entered over. For rows 3..5 (0-based), numRows is 3
                        // and the column holds 4, 5 and 6.
                        row = ref.row1;
                        int endRow = ref.row2;
                        int numRows = endRow - row + 1;
                        // The one-column grid is created in the result operand and filled in place
                        // through the returned CellGrid.
                        CellGrid rows = arg.setArrayCell(numRows, 1);
                        for (int i = 0; i < numRows; i++)
                            rows.getCell(i, 0).setInteger(row + i + 1);
                    }
                } else {
                    // Check for NameData object in args
                    if (arg.isArrayData()) {
                        // Only handle NameData object of one name, not an array constant
                        NameExpression arrayData = arg.arrayData;
                        // A name holding several areas has no single row set, so the result is
                        // error code 4. The break leaves only the switch, so the top reset after
                        // it still runs.
                        if (arrayData.size() != 1) {
                            arg.setError((short) 4);
                            break;
                        }
                        // Set arg to this name
                        arg.setRangeFrom(arrayData.sheet, arrayData.rangeAt(0));
                    }

                    if (arg.isCell())
                        // Argument is a cell; return 1-based row number
                        arg.setInteger(arg.getRow1() + 1);
                    else if (arg.isRange()) {
                        // Argument is a range; return array of row
                        // numbers using the range ROW was entered
                        // as an array over
                        int row = arg.getRow1();
                        int endRow = arg.getRow2();
                        int numRows = endRow - row + 1;
                        // The operand becomes a numRows-by-1 array before it is filled. Its row
                        // count must equal the span read from the range beforehand, or the result
                        // is error code 4.
                        arg.setArrayCell(numRows, 1);

                        // Handle when ROW's function argument is used as an array
                        if (numRows != arg.getRowCount()) {
                            arg.setError((short) 4);
                        } else {
                            // Each row index is read before the operand turns into an array. Rows
                            // 1..3 (0-based) give 2, 3 and 4.
                            for (int i = 0; i < numRows; i++) {
                                Cell cell = arg.grid.getCell(i, 0);
                                cell.setInteger(row + i + 1);
                            }
                        }
                    } else {
                        arg.setError((short) 4);
                    }
                }
            } break;

            // Mirrors ROW with columns: the array results are one row high, and a multi-area name
            // gives error code 4.
            case 9: {          // COLUMN
                Operand arg = args[start];
                if (numArgs == 0) {
                    int col;
                    if (!context.isArrayContext()) {
                        // No argument to COLUMN and not in an array context:
                        // return column being evaluated
                        col = (context.formulaCell != null ? (int) context.formulaCell.col : context.col);
                        arg.setInteger(col + 1);
                    } else {
                        // No argument to COLUMN:
                        // return 2-dimensional array of column
                        // numbers using the range COLUMN was
                        // entered as an array over
                        RangeToken ref = (RangeToken) context.formulaCell.formula.head;
                        col = ref.col1;
                        int endCol = ref.col2;
                        int numCols = endCol - col + 1;
                        // For an array formula over columns 2..4 (0-based), this builds a 1-by-3
                        // grid holding 3, 4 and 5.
                        CellGrid cols = arg.setArrayCell(1, numCols);
                        for (int i = 0; i < numCols; i++)
                            cols.getCell(0, i).setInteger(col + i + 1);
                    }
                } else {
                    // Check for NameData object in args
                    if (arg.isArrayData()) {
                        // Only handle NameData object of one name, not an array constant
                        NameExpression arrayData = arg.arrayData;
                        if (arrayData.size() != 1) {
                            arg.setError((short) 4);
                            break;
                        }
                        // Set arg to this name
                        arg.setRangeFrom(arrayData.sheet, arrayData.rangeAt(0));
                    }

                    if (arg.isCell())
                        // Argument is a cell; return 1-based col number
                        arg.setInteger(arg.getCol1() + 1);
                    else if (arg.isRange()) {
                        // Argument is a range; return array of column
                        // numbers using the range COLUMN was entered
                        // as an array over
                        int col = arg.getCol1();
                        int endCol = arg.getCol2();
                        int numCols = endCol - col + 1;
                        arg.setArrayCell(1, numCols);

                        // Handle when COLUMN's function argument is used as an array
                        if (numCols != arg.getColCount()) {
                            arg.setError((short) 4);
                        } else {
                            // The single grid row is taken as a Cell array and filled directly.
                            // For columns 0..1 it holds 1 and 2.
                            Cell[] arr = arg.grid.getRow(0);
                            for (int i = 0; i < numCols; i++)
                                arr[i].setInteger(col + i + 1);
                        }
                    } else {
                        arg.setError((short) 4);
                    }
                }
            } break;

            // npv reads the rate from args[start] and aggregates the cash flows that follow it.
            case 11: npv(context, args, start, numArgs); break; // NPV

            case 12:            // STDEV
                context.numericMode = 1;
                context.aggregateNumbers(context.helpers.stdev, numArgs, start);
                context.numericMode = 0;
                break;

            // Formats a number as text using the locale settings' currency and negative-number
            // affixes.
            case 13: {         // DOLLAR
                Cell arg = args[start];
                // All arguments, including the decimal count, must coerce to numbers. Otherwise
                // handleArgError sets the result.
                if (!context.coerceNumbers(numArgs, start)) {
                    context.handleArgError(numArgs, start);
                } else {
                    // Get number of digits to the right of the decimal point
                    if (numArgs >= 2 && !args[start + 1].checkIntegerOr(context, context.settings.m_nCurrencyDecimalPlaces)) {
                        context.handleArgError(numArgs, start);
                        break;
                    }
                    // With one argument the decimal count is 2. Otherwise it is the second
                    // argument's value cut to an int by the cast, so 2.9 gives 2.
                    int decimals = (numArgs < 2 ? 2 : (int) ((Cell) args[start + 1]).value);
                    // Counts above 127 give error code 3. Negative counts round the value to the
                    // left of the decimal point with MathUtil.round and then print no decimals.
                    if (decimals > 127) {
                        arg.setError((short) 3);
                        break;
                    } else if (decimals < 0) {
                        arg.value = MathUtil.round(arg.value, decimals);
                        decimals = 0;
                    }

                    // context.buffer is shared by the text-building branches, so it is cleared
                    // before each use and copied into the result by setText.
                    context.buffer.clear();

                    // A negative value is printed as its absolute value between the settings'
                    // negative prefix and suffix. Any other value gets the currency prefix and
                    // suffix.
                    if (arg.value < 0) {
                        context.settings.appendNegPrefix(context.buffer, true);
                        context.buffer.appendNumber(-arg.value, true, decimals, context.helpers.group);
                        context.settings.appendNegSuffix(context.buffer, true);
                    } else {
                        context.settings.appendCurrencyPrefix(context.buffer, 0);
                        context.buffer.appendNumber(arg.value, true, decimals, context.helpers.group);
                        context.settings.appendCurrencySuffix(context.buffer, 0);
                    }

                    // Result cannot exceed the limit of a cell
                    context.buffer.truncate(32767);
                    arg.setText(context.buffer);
                }
            } break;

            case 14: {      // FIXED
                // The number slot is also the result slot, so its value is read and then replaced
                // by text.
                Cell arg = args[start];
                if (!context.coerceNumbers(numArgs, start)) {
                    context.handleArgError(numArgs, start);
                }
                // Check arguments for correctness
                else if ((numArgs >= 2 && !args[start + 1].checkIntegerOr(context, 2)) ||
                    (numArgs >= 3 && !args[start + 2].coerceOr(context, false, false))) {
                    // Reached when any argument fails coercion, or when the decimal count is not
                    // an integer or the third argument is not a logical value.
                    context.handleArgError(numArgs, start);
                }
                else {
                    // Defaults when the optional arguments are absent: two decimals and grouping
                    // separators shown.
                    int decimals = 2;
                    boolean noCommas = false;
                    if (numArgs >= 2)
                        decimals = (int) ((Cell) args[start + 1]).value;
                    if (numArgs >= 3)
                        noCommas = args[start + 2].booleanValue();

                    // Check number of digits to the right of the decimal point
                    if (decimals > 127) {
                        // Same limits as DOLLAR: more than 127 decimals gives error code 3, and a
                        // negative count rounds first and then prints zero decimals.
                        arg.setError((short) 3);
                    } else {
                        if (decimals < 0) {
                            arg.value = MathUtil.round(arg.value, decimals);
                            decimals = 0;
                        }

                        // Generate the fixed point output
                        context.buffer.clear();
                        // The third argument turns grouping off, so !noCommas is passed as the
                        // grouping flag. No currency affixes are added, unlike DOLLAR.
                        context.buffer.appendNumber(arg.value, !noCommas, decimals, context.helpers.group);
                        context.buffer.truncate(32767);    // result cannot exceed the limit of a cell
                        arg.setText(context.buffer);
                    }
                }
            } break;

            case 28: {          // LOOKUP
                // args[start] is both the value looked up and the slot that receives the result.
                // With two arguments the lookup vector also supplies the result.
                Operand result = args[start];
                Operand lookupVector = args[start + 1];
                Operand resultVector = numArgs < 3 ? lookupVector : args[start + 2];
                result.coerceValue(context);
                // Each vector must already be an array or convert to a cell reference through
                // prepareCell. Otherwise handleArgError at the end of the branch runs.
                if (!result.isError() && (lookupVector.isArrayLike() || lookupVector.prepareCell())
                        && (resultVector.isArrayLike() || resultVector.prepareCell())) {
                    int row1 = lookupVector.getRow1();
                    int row2 = lookupVector.getRow2();
                    int col1 = lookupVector.getCol1();
                    int col2 = lookupVector.getCol2();
                    int resultRow1 = resultVector.getRow1();
                    int resultRow2 = resultVector.getRow2();
                    int resultCol1 = resultVector.getCol1();
                    int resultCol2 = resultVector.getCol2();
                    // Array operands are searched in their own 0-based grid coordinates rather
                    // than in sheet coordinates, so their bounds are replaced by the grid's size.
                    if (lookupVector.isArrayLike()) {
                        CellGrid grid = lookupVector.getActiveArray();
                        row1 = 0;
                        row2 = grid.getRows() - 1;
                        col1 = 0;
                        col2 = grid.getCols() - 1;
                    }
                    if (resultVector.isArrayLike()) {
                        CellGrid grid = resultVector.getActiveArray();
                        resultRow1 = 0;
                        resultRow2 = grid.getRows() - 1;
                        resultCol1 = 0;
                        resultCol2 = grid.getCols() - 1;
                    }
                    // A result vector must be a single row or column
                    if ((row2 + 1 - row1) * (col2 + 1 - col1) > 1 && numArgs == 3 && resultRow1 != resultRow2
                            && resultCol1 != resultCol2) {
                        // Reached only with three arguments, a lookup vector of more than one cell
                        // and a result area that spans several rows and several columns, for
                        // example B1:C5.
                        result.setError((short) 7);
                        break;
                    }
                    // Orientation 2 lets lookup search down when the lookup area is at least as
                    // tall as it is wide. Result index -1 makes it read the last column or row of
                    // the result area. Match type 1 selects the approximate search. For A1:A5,
                    // rows 0..4 and column 0 give a vertical search.
                    lookup(context, lookupVector.sheet, result, result, lookupVector, row1, col1, row2, col2,
                            resultVector.sheet, resultVector, resultRow1, resultCol1, resultRow2, resultCol2,
                            (short) 1, (short) 2, -1, false);
                    break;
                }
                // Reached when the value is an error or either vector cannot be used.
                context.handleArgError(numArgs, start);
            } break;

            // index handles the area number, the row and column numbers and array inputs.
            case 29:            // INDEX
                index(context, args, start, numArgs);
                break;

            case 36:            // AND
                context.aggregate(context.helpers.and, numArgs, start, false);
                break;

            case 37:            // OR
                context.aggregate(context.helpers.or, numArgs, start, false);
                break;

            case 46:            // VAR
                context.numericMode = 1;
                context.aggregateNumbers(context.helpers.variance, numArgs, start);
                context.numericMode = 0;
                break;

            case 56:            // PV
                // With five arguments only the first four are coerced to numbers. The fifth is
                // coerced to a logical value and selects payments at the start of each period.
                if (!context.coerceNumbers((numArgs == 5 ? 4 : numArgs), start) ||
                    (numArgs >= 5 && !args[start + 4].coerceOr(context, false, false))) {
                    context.handleArgError(numArgs, start);
                } else {
                    boolean due = (numArgs >= 5 ? args[start + 4].booleanValue() : false);
                    // The future value is passed as an operand, or null when absent, and pv treats
                    // null as zero.
                    pv(args[start], ((Cell) args[start]).value, ((Cell) args[start + 1]).value,
                            ((Cell) args[start + 2]).value, (numArgs >= 4 ? args[start + 3] : null), due);
                }
                break;

            case 57: {         // FV
                Operand result = args[start];
                if (!context.coerceNumbers((numArgs == 5 ? 4 : numArgs), start) ||
                    (numArgs >= 5 && !args[start + 4].coerceOr(context, false, false))) {
                    context.handleArgError(numArgs, start);
                } else {
                    boolean due = (numArgs >= 5 ? args[start + 4].booleanValue() : false);
                    // result is args[start], so the rate is read from it as a double before fv
                    // overwrites it with the future value.
                    fv(result, ((Cell) result).value, ((Cell) args[start + 1]).value,
                            ((Cell) args[start + 2]).value, (numArgs >= 4 ? args[start + 3] : null), due);
                }
            } break;

            case 58:            // NPER
                if (!context.coerceNumbers((numArgs == 5 ? 4 : numArgs), start) ||
                    (numArgs >= 5 && !args[start + 4].coerceOr(context, false, false))) {
                    context.handleArgError(numArgs, start);
                } else {
                    boolean due = (numArgs >= 5 ? args[start + 4].booleanValue() : false);
                    // Same argument layout as PV. The fourth argument, when present, is the future
                    // value operand.
                    nper(args[start], ((Cell) args[start]).value, ((Cell) args[start + 1]).value,
                            ((Cell) args[start + 2]).value, (numArgs >= 4 ? args[start + 3] : null), due);
                }
                break;

            case 59:            // PMT
                if (!context.coerceNumbers((numArgs == 5 ? 4 : numArgs), start) ||
                    (numArgs >= 5 && !args[start + 4].coerceOr(context, false, false))) {
                    context.handleArgError(numArgs, start);
                } else {
                    boolean due = (numArgs >= 5 ? args[start + 4].booleanValue() : false);
                    // Same argument layout as PV, with the payment written back into the rate's
                    // slot.
                    pmt(args[start], ((Cell) args[start]).value, ((Cell) args[start + 1]).value,
                            ((Cell) args[start + 2]).value, (numArgs >= 4 ? args[start + 3] : null), due);
                }
                break;

            case 60: {         // RATE
                // The period count's slot, args[start], is also the result slot. The secant search
                // reads its value on every call to futureValue and replaces it with the rate at
                // the end.
                Cell result = args[start];
                Cell payment = args[start + 1];
                Cell presentValue = args[start + 2];
                // The first four arguments must be numbers, the fifth a logical value and the
                // sixth a numeric guess. Any failure falls through to handleArgError at the end of
                // the branch.
                if (context.coerceNumbers((numArgs > 4 ? 4 : numArgs), start) && (numArgs < 5 ||
                    args[start + 4].coerceOr(context, false, false)) && (numArgs < 6 ||
                    args[start + 5].coerceNumber(context))) {
                    try {
                        boolean due = (numArgs >= 5 ? args[start + 4].booleanValue() : false);
                        Operand fv = (numArgs >= 4 ? args[start + 3] : null);
                        double val;
                        double nperValue = result.value;
                        double pmtValue = payment.value;
                        double pvValue = presentValue.value;
                        // The starting rate is 0.1 when no guess is given. A guess of exactly 0 is
                        // replaced by 0.001.
                        double y0 = (numArgs >= 6 ? (((Cell) args[start + 5]).value == 0.0 ?
                                0.001 : ((Cell) args[start + 5]).value) : 0.1);
                        // The second starting point is 1% below the first. A guess of 0.1 gives
                        // 0.099.
                        double y1 = y0 * 0.99;

                        // Use secant method to solve for root
                        double fy0 = futureValue(y0, result.value, payment.value, presentValue.value, fv, due);
                        double fy1 = futureValue(y1, result.value, payment.value, presentValue.value, fv, due);
                        boolean converged = true;
                        double delta0 = 0.0;
                        // After the swap, y1 is the point whose residual is closer to zero, and
                        // the iteration steps from it.
                        if (MathUtil.abs(fy0) < MathUtil.abs(fy1)) {
                            // Interchange y0 and y1 and fy0 and fy1
                            val = y0; y0 = y1; y1 = val;
                            val = fy0; fy0 = fy1; fy1 = val;
                        }

                        // Iteratively solve for y using the secant method
                        int iter;
                        for (iter = 0; iter < 200; iter++) {
                            // Secant step toward the zero of futureValue. With y0 = 0.1, fy0 = 2,
                            // y1 = 0.099 and fy1 = 1, delta = 0.001 * 1 / (1 - 2) = -0.001, so y1
                            // becomes 0.098.
                            double delta = (y0 - y1) * fy1 / (fy1 - fy0);

                            // Note if the deltas change sign
                            if (delta0 != 0.0) {
                                // The first nonzero step fixes the reference sign. Any later step
                                // of the opposite sign marks the search as oscillating, and that
                                // decides the outcome if the 200 iterations run out.
                                if ((delta * delta0) < 0)
                                    converged = false;
                            }
                            else
                                delta0 = delta;

                            // Limit the step size
                            if (delta > 0.1)
                                delta = 0.1;
                            else if (delta < -0.1)
                                delta = -0.1;

                            // Move y1/fy1 to y0/fy0
                            y0 = y1;
                            // Before the move, delta is clamped to the range -0.1 to 0.1. A raw
                            // step of 0.35 from 0.099 therefore only reaches 0.199.
                            fy0 = fy1;

                            y1 += delta;

                            // Evaluate y1
                            fy1 = futureValue(y1, result.value, payment.value, presentValue.value, fv, due);

                            // Stop if converged or if y is no longer changing the value
                            if ((MathUtil.abs(delta) < 1e-13) || (fy1 == 0.0) || (fy1 == fy0)) {
                                // The search stops when the step is below 1e-13, when the residual
                                // is exactly zero, or when the new residual equals the previous
                                // one.
                                result.value = y1;
                                break;
                            }
                        }

                        // Out of iterations: accept the last value only if the steps kept their sign
                        if (iter == 200) {
                            if (converged) {
                                result.value = y1;
                                break;
                            }
                            // 200 iterations without convergence and with steps that changed sign
                            // give error code 6.
                            result.setError((short) 6);
                        }
                        // Ends the branch on every path inside the try block, so handleArgError
                        // below runs only when coercion failed.
                        break;
                    } catch (ArithmeticException e) {
                        result.setError((short) 6);
                        break;
                    }
                }
                context.handleArgError(numArgs, start);
            } break;

            case 62:            // IRR
                irr(context, args, start, numArgs);
                break;

            case 64: {       // MATCH
                // As in LOOKUP, the value's slot receives the result, here a 1-based position.
                Operand value = args[start];
                Operand lookupArray = args[start + 1];
                Operand typeArg = args[start + 2];
                value.coerceValue(context);
                if (!value.isError() && (lookupArray.isArrayLike() || lookupArray.prepareCell())
                        && (numArgs < 3 || typeArg.checkIntegerOr(context, 1))) {
                    // The match type is the third argument cut to an int, or 1 when absent. Only
                    // its sign matters afterwards.
                    short matchType = numArgs >= 3 ? (short) (int) ((Cell) typeArg).value : (short) 1;
                    // Positive becomes 1 and negative becomes -1. Zero becomes 2 (wildcard
                    // matching) only for a text value and stays 0 (exact) otherwise.
                    if (matchType > 0) {
                        matchType = 1;
                    } else if (matchType < 0) {
                        matchType = -1;
                    } else if (value.isText()) {
                        // Exact text match allows wildcards
                        matchType = 2;
                    }
                    int row1 = lookupArray.getRow1();
                    int row2 = lookupArray.getRow2();
                    int col1 = lookupArray.getCol1();
                    int col2 = lookupArray.getCol2();
                    // Array inputs use 0-based grid bounds instead of sheet coordinates.
                    if (lookupArray.isArrayLike()) {
                        CellGrid grid = lookupArray.getActiveArray();
                        row1 = 0;
                        row2 = grid.getRows() - 1;
                        col1 = 0;
                        col2 = grid.getCols() - 1;
                    }
                    // The lookup area must be a single row or column. A block such as A1:B3 gives
                    // error code 7.
                    if (row1 != row2 && col1 != col2) {
                        value.setError((short) 7);
                        break;
                    }
                    // The lookup area is also passed as the result area, with orientation 2 and
                    // returnPosition true. A match at the third cell of the area gives 3.
                    lookup(context, lookupArray.sheet, value, value, lookupArray, row1, col1, row2, col2,
                            lookupArray.sheet, lookupArray, row1, col1, row2, col2, matchType, (short) 2, 0, true);
                    break;
                }
                // Reached when the value is an error, the area is unusable or the match type is
                // not an integer.
                context.handleArgError(numArgs, start);
            } break;

            case 70: {      // WEEKDAY
                // The coerce helpers return the result operand on success and null on failure. On
                // null the branch does nothing more here.
                Operand result = (numArgs == 1 ? context.coerceOneNumber() : context.coerceTwoNumbers());
                if (result != null) {
                    // Serials rejected by DateTime.isValidDate give error code 6.
                    if (!DateTime.isValidDate(((Cell) result).value)) {
                        result.setError((short) 6);
                    } else {
                        // With two arguments the type is read from result.owner's value. With one
                        // it is 1.
                        int type = (numArgs == 1 ? 1 : (int) ((Cell) result.owner).value);
                        switch (type) {
                        case 1:
                            // Serial 1 traced through each type: type 1 gives (1 + 6) % 7 + 1 = 1,
                            // type 2 gives (1 + 5) % 7 + 1 = 7, and type 3 gives (1 + 5) % 7 = 6.
                            // Fractions of a day are floored first.
                            result.setNumber((Math.floor(((Cell) result).value) + 6.0) % 7.0 + 1.0);
                            break;
                        case 2:
                            result.setNumber((Math.floor(((Cell) result).value) + 5.0) % 7.0 + 1.0);
                            break;
                        case 3:
                            result.setNumber((Math.floor(((Cell) result).value) + 5.0) % 7.0);
                            break;
                        default:
                            result.setError((short) 6);
                            break;
                        }
                    }
                }
            } break;

            case 78: {         // OFFSET
                // Builds a reference shifted from the base reference, optionally resized, and
                // pushes it through the context instead of writing a value.
                Operand ref = args[start];

                // Get range dimensions
                int numRows = 1;
                int numCols = 1;
                if (ref.isRange()) {
                    numRows = ref.getRowCount();
                    numCols = ref.getColCount();
                }
                else if (!ref.isCell()) {
                    // A base that is neither a cell nor a range gives error code 3 before any
                    // other argument is read.
                    ref.setError((short) 3);
                    break;
                }
                // The base's sheet and top-left corner are read before the offsets are checked,
                // because only the corner moves.
                SheetImpl sheet = ref.sheet;
                int startRow = ref.getRow1();
                int startCol = ref.getCol1();

                // Handle row-offset and column-offset arguments
                if (!args[start + 1].checkIntRange(context) || !args[start + 2].checkIntRange(context) ||
                    (numArgs >= 4 && !args[start + 3].checkIndexOr(context, numRows)) ||
                    (numArgs >= 5 && !args[start + 4].checkIndexOr(context, numCols))) {
                    // The offsets must be integers in range. The height and width must be valid
                    // counts, and they default to the base's own dimensions when absent.
                    context.handleArgError(numArgs, start);
                    break;
                } else {
                    int rowOffset = (int) ((Cell) args[start + 1]).value;
                    int colOffset = (int) ((Cell) args[start + 2]).value;

                    // Handle new-height and new-width arguments
                    if (numArgs >= 4) {
                        numRows = (int) ((Cell) args[start + 3]).value;
                        if (numArgs >= 5)
                            numCols = (int) ((Cell) args[start + 4]).value;
                    }

                    // The shifted area must start at row and column 0 or more and end within
                    // column 32767 and row 1073741823. A base in column 2 with a column offset of
                    // -3 starts at -1, giving error code 4.
                    if (numCols < 1 || numRows < 1 ||
                        ((startCol + colOffset) < 0) ||
                            ((startCol + colOffset + (numCols - 1)) > 32767) ||
                            ((startRow + rowOffset) < 0) ||
                            ((startRow + rowOffset + (numRows - 1)) > 1073741823)) {
                        ref.setError((short) 4);
                    } else {
                        // Resolve result depending on new dimensions
                        startRow += rowOffset;
                        startCol += colOffset;
                        // context.top moves to ref.link before the push. The reset after the
                        // switch then moves it back to operands[start].
                        context.top = ref.link;
                        // A 1-by-1 result is pushed as a single cell value. Anything larger is
                        // pushed as an area from the new corner.
                        if (numCols == 1 && numRows == 1)
                            context.pushValue(sheet, startRow, startCol);
                        else {
                            int endRow = startRow + numRows - 1;
                            int endCol = startCol + numCols - 1;
                            context.pushArea(sheet, startRow, startCol, endRow, endCol);
                        }
                    }
                }
            } break;

            case 82: {          // SEARCH
                Cell search = args[start];
                Cell whole = args[start + 1];
                Operand startArg = args[start + 2];
                // The start position is 1-based and defaults to 1.
                int num = 1;
                if (numArgs == 3) {
                    if (!startArg.checkIntegerOr(context, 1)) {
                        context.handleArgError(3, start);
                        break;
                    }
                    num = (int) ((Cell) startArg).value;
                }

                // String search uses the collation table and patterns
                if (context.coerceTexts(2, start)) {
                    int result = -1;
                    // The pre-decrement makes num 0-based. A start of 3 searches from index 2. A
                    // start of 0, or one past the end of the text, skips the search and leaves
                    // result at -1.
                    if (--num >= 0 && num < whole.text.length())
                        result = whole.text.matchPattern(WeightTable.getInstance(context.helpers.group), num, search.text, 0, true, true, false, null);
                    // matchPattern's 0-based index is reported 1-based, so index 4 gives 5. No
                    // match gives error code 3, in the first argument's slot.
                    if (result >= 0)
                        search.setInteger(result + 1);
                    else
                        search.setError((short) 3);
                }
            } break;

            case 100: {         // CHOOSE
                Operand index = args[start];
                // The index must be an integer in range, greater than 0 and less than numArgs.
                // With an index and two choices, 2 copies args[start + 2] and 3 gives error code
                // 3.
                if (index.checkIntRange(context) && ((Cell) index).value > 0.0 && ((Cell) index).value < numArgs) {
                    index.copyFrom(args[start + (int) ((Cell) index).value]);
                    break;
                }
                index.setError((short) 3);
            } break;

            case 101:           // HLOOKUP
            case 102: {         // VLOOKUP
                // HLOOKUP and VLOOKUP share this code. functionId 101 searches across the top row
                // and limits the index by the table's height, and 102 searches down the first
                // column and limits it by the width.
                Operand value = args[start];
                Operand table = args[start + 1];
                value.coerceValue(context);
                if (!value.isError() && (table.isArrayLike() || table.prepareCell()) && args[start + 2].checkIntRange(context)
                        && (numArgs < 4 || args[start + 3].coerceOr(context, true, false))) {
                    // The third argument is the 1-based row or column of the table to return,
                    // taken after the integer range check.
                    int resultIndex = (int) ((Cell) args[start + 2]).value;
                    int row1 = table.getRow1();
                    int row2 = table.getRow2();
                    int col1 = table.getCol1();
                    int col2 = table.getCol2();
                    if (table.isArrayLike()) {
                        CellGrid grid = table.getActiveArray();
                        row1 = 0;
                        row2 = grid.getRows() - 1;
                        col1 = 0;
                        col2 = grid.getCols() - 1;
                    }
                    // Approximate matching is the default. Only an explicit false fourth argument
                    // gives match type 0, an exact linear search.
                    boolean approximate = numArgs < 4 || args[start + 3].booleanValue();
                    if (resultIndex >= 1 && resultIndex <= (this.functionId == 101 ? row2 + 1 - row1 : col2 + 1 - col1)) {
                        // resultIndex - 1 selects the result row or column as an offset from the
                        // table's first row or column. VLOOKUP with index 3 on columns 1..4 reads
                        // column 3.
                        lookup(context, table.sheet, value, value, table, row1, col1, row2, col2, table.sheet, table,
                                row1, col1, row2, col2,
                                approximate ? (short) 1 : (short) 0, this.functionId == 101 ? (short) 1 : (short) 0,
                                resultIndex - 1, resultIndex == 1 && value.isText() && context.sheet.compatMode);
                        break;
                    }
                    // An index below 1 gives error code 3, and an index beyond the table gives
                    // error code 4. A three-column table with index 4 gives 4.
                    if (resultIndex < 1) {
                        value.setError((short) 3);
                        break;
                    }
                    value.setError((short) 4);
                    break;
                }
                // Reached when the value is an error, the table is unusable, or an index or flag
                // argument fails coercion.
                context.handleArgError(numArgs, start);
            } break;

            case 109:           // LOG
                // When coercion fails, coerceNumbers already decides the outcome and the branch
                // does nothing more.
                if (context.coerceNumbers(numArgs, start)) {
                    Cell number = args[start];
                    Cell base = args[start + 1];
                    // Note the special case of base 1
                    if (number.value > 0.0 && (numArgs == 1 || base.value > 0.0 && base.value != 1.0)) {
                        // One argument gives a base-10 logarithm. Two arguments divide natural
                        // logarithms, so LOG(8, 2) = ln 8 / ln 2 = 3.
                        number.value = (numArgs == 1 ? MathUtil.log10(number.value) :
                            Math.log(number.value) / Math.log(base.value));
                        break;
                    }
                    // Base exactly 1 with two arguments gives error code 2. A number of 0 or less,
                    // or a base of 0 or less, gives error code 6.
                    number.setError(numArgs == 2 && base.value == 1.0 ? (short) 2 : (short) 6);
                }
                break;

            case 115: {         // LEFT
                Operand text = args[start];
                // The count defaults to 1 and must be a valid count. The text is then cut in place
                // to its first count characters.
                if (text.coerceText(context) && (numArgs == 1 || args[start + 1].checkIndexOr(context, 1))) {
                    ((Cell) text).text.truncate(numArgs >= 2 ? (int) ((Cell) args[start + 1]).value : 1);
                    break;
                }
                context.handleArgError(numArgs, start);
            } break;

            case 116: {         // RIGHT
                Operand text = args[start];
                // Same checks as LEFT, but keepLast keeps the last count characters of the text.
                if (text.coerceText(context) && (numArgs == 1 || args[start + 1].checkIndexOr(context, 1))) {
                    ((Cell) text).text.keepLast(numArgs >= 2 ? (int) ((Cell) args[start + 1]).value : 1);
                    break;
                }
                context.handleArgError(numArgs, start);
            } break;

            case 120: {         // SUBSTITUTE
                Cell result = args[start];
                if (context.coerceTexts(3, start) && (numArgs == 3 ||
                        args[start + 3].checkIndexOr(context, 0))) {
                    // Without a fourth argument the instance number passed to replaceAll is 0. An
                    // explicit 0 is rejected just below.
                    int instance = (numArgs == 4 ? (int) ((Cell) args[start + 3]).value : 0);
                    // An explicit instance of 0 runs handleArgError and then sets error code 3 on
                    // the result.
                    if (numArgs == 4 && instance == 0) {
                        context.handleArgError(4, start);
                        result.setError((short) 3);
                        break;
                    }

                    // Bail out if 2nd argument is empty
                    if ((((Cell) args[start + 1]).text).length == 0) {
                        // Empty search text goes to handleArgError without any replacement.
                        context.handleArgError(4, start);
                        break;
                    }

                    // Search strings are case sensitive
                    result.text.replaceAll(((Cell) args[start + 1]).text,
                        ((Cell) args[start + 2]).text, instance);
                    // The replacement happens in the first argument's text buffer, which is the
                    // result, and the text is cut to 32767 characters afterwards.
                    result.text.truncate(32767); // result cannot exceed the limit of a cell
                }
            } break;

            case 124: {          // FIND
                Cell result = args[start];
                // The start position is 1-based and defaults to 1. A non-integer third argument
                // leaves through handleArgError.
                int inBuffPos = 1;
                if (numArgs == 3) {
                    if (!args[start + 2].checkIntegerOr(context, 1)) {
                        context.handleArgError(3, start);
                        break;
                    }
                    inBuffPos = (int) ((Cell) args[start + 2]).value;
                }
                if (context.coerceTexts(2, start)) {
                    // inBuff is the text to find; inBuffSub is the text searched
                    TextBuffer inBuff = result.text;
                    // The second argument's text is the text searched, and the first argument's
                    // slot receives the position.
                    TextBuffer inBuffSub = ((Cell) args[start + 1]).text;
                    int result_num = -1;
                    // The start is made 0-based, and positions before the text or at or past its
                    // end skip the search. For "abcabc" with start 4, the search begins at index
                    // 3.
                    if (--inBuffPos >= 0 && inBuffPos < inBuffSub.length()) {
                        result_num = inBuffSub.indexOfBuffer(inBuffPos, inBuff);
                    }
                    // A 0-based hit is reported 1-based. Index 5 in "abcabc" gives 6. No hit gives
                    // error code 3.
                    if (result_num >= 0) {
                        result.setInteger(result_num + 1);
                        break;
                    }
                    result.setError((short) 3);
                }
            } break;

            case 144: {        // DDB
                // All arguments must coerce to numbers. On failure the branch does nothing more,
                // and no handleArgError call is made here.
                Operand cost = args[start];
                if (context.coerceNumbers(numArgs, start)) {
                    // The factor defaults to 2.0 when no fifth argument is given.
                    double factor = (numArgs == 5 ? ((Cell) args[start + 4]).value : 2.0);
                    // DDB is vdb over the single period (period - 1, period) with switching turned
                    // off. Period 3 covers 2 to 3.
                    vdb(cost, ((Cell) cost).value, ((Cell) args[start + 1]).value,
                        ((Cell) args[start + 2]).value, ((Cell) args[start + 3]).value - 1.0,
                        ((Cell) args[start + 3]).value, factor, true);
                }
            } break;

            case 148: {        //  INDIRECT
                // Set-up and argument checking
                Operand ref = args[start];
                Operand a1 = args[start + 1];
                // The A1 flag is checked only when present and must be a logical value. The
                // reference text must coerce to text.
                if ((numArgs != 1 && !a1.coerceOr(context, true, false)) || !ref.coerceText(context)) {
                    context.handleArgError(numArgs, start);
                    break;
                }
                boolean a1b0 = (numArgs == 1 || a1.booleanValue());

                // Function needs a base sheet
                SheetImpl sheet = context.sheet;
                // Without a current sheet, a relative reference has nothing to resolve against, so
                // the result is error code 4.
                if (sheet == null) {
                    ref.setError((short) 4);
                    break;
                }

                // Convert the string to a reference
                NumberParser p = context.parser;
                // The shared NumberParser scans the text and the shared ReferenceParser reads a
                // reference from it.
                p.parse(((Cell) ref).text);

                // Attempt to create the reference
                ReferenceParser rp = context.referenceParser;
                // The parse must succeed, and both ends of a 3-D reference must name the same
                // sheet. Otherwise the result is error code 4.
                if (rp.parseReference(p, sheet, false) && rp.sheet == rp.sheet2) {
                    p.skipWhitespace();
                    // The target sheet is the parsed sheet if one was named, otherwise the first
                    // sheet of a named book, otherwise the current sheet.
                    if (rp.sheet != null)
                        sheet = rp.sheet;
                    else if (rp.book != null)
                        sheet = rp.book.sheets[0];

                    // Text left after the reference and trailing whitespace makes the whole string
                    // invalid, giving error code 4.
                    if (p.atEnd()) {
                        // Handle names
                        DefinedName name = rp.sheetRef;
                        // context.top moves to the reference's link before anything is pushed.
                        context.top = ref.link;
                        if (name != null) {
                            // The name must have a definition and must not already be in
                            // evaluation, which would be a cycle. Otherwise the result is error
                            // code 5.
                            if (name.getDefinition() != null && !context.isInProgress(name)) {
                                // Code expects a defined name
                                context.pushName(name, sheet, false);
                                // return skips the context.top reset after the switch, leaving the
                                // stack as pushName left it.
                                return;
                            }
                            // No definition, or there's a loop
                            context.pushError((short) 5);
                            break;
                        }

                        // Handle cell addresses
                        CellRange range = rp.tokens;
                        // The parsed range's corners become the pushed cell or area.
                        int rowS = range.getRow1();
                        int colS = range.getCol1();
                        int rowE = range.getRow2();
                        int colE = range.getCol2();
                        // A reference to one cell is pushed as a value. A multi-cell reference is
                        // pushed as an area.
                        if (!rp.nameRef.isMultiCell()) {
                            // Save as single reference
                            context.pushValue(sheet, rowS, colS);
                            break;
                        }
                        // Save as a range
                        context.pushArea(sheet, rowS, colS, rowE, colE);
                        break;
                    }
                }
                ref.setError((short) 4);
            } break;

            case 150:           // CALL
                // Arguments are never evaluated. The first slot is always set to error code 7
                // after handleArgError.
                context.handleArgError(numArgs, start);
                args[start].setError((short) 7);
                break;

            case 167: {         // IPMT
                Operand result = args[start];
                // With six arguments the first five must be numbers and the sixth a logical value
                // that selects payments at the start of each period.
                if (!context.coerceNumbers((numArgs == 6 ? 5 : numArgs), start) || (numArgs >= 6 &&
                    !args[start + 5].coerceOr(context, false, false))) {
                    context.handleArgError(numArgs, start);
                } else {
                    boolean due = (numArgs >= 6 ? args[start + 5].booleanValue() : false);
                    // The rate's slot is the result. Arguments are rate, period, count, present
                    // value, then the optional future value and the timing flag.
                    ipmt(result, ((Cell) result).value, ((Cell) args[start + 1]).value,
                            ((Cell) args[start + 2]).value, ((Cell) args[start + 3]).value, (numArgs >= 5 ?
                            args[start + 4] : null), due);
                }
            } break;

            case 168:           // PPMT
                if (!context.coerceNumbers((numArgs == 6 ? 5 : numArgs), start)
                    || (numArgs >= 6 && !args[start + 5].coerceOr(context, false, false))) {
                    context.handleArgError(numArgs, start);
                } else {
                    boolean due = (numArgs >= 6 ? args[start + 5].booleanValue() : false);
                    // Same layout as IPMT. ppmt derives the principal from pmt and ipmt.
                    ppmt(args[start], ((Cell) args[start]).value, ((Cell) args[start + 1]).value,
                            ((Cell) args[start + 2]).value, ((Cell) args[start + 3]).value,
                            (numArgs >= 5 ? args[start + 4] : null), due);
                }
                break;

            case 169:           // COUNTA
                // Same aggregate path as COUNT, with the countA helper.
                context.aggregate(context.helpers.countA, numArgs, start, true);
                break;

            case 183:           // PRODUCT
                context.numericMode = 1;
                // Runs in numericMode 1 like AVERAGE, MIN and MAX, and is reset to 0 afterwards.
                context.aggregateNumbers(context.helpers.product, numArgs, start);
                context.numericMode = 0;
                break;

            case 193:           // STDEVP
                context.numericMode = 1;
                // Uses the population standard deviation helper, and numericMode is set and reset
                // as for STDEV.
                context.aggregateNumbers(context.helpers.stdevp, numArgs, start);
                context.numericMode = 0;
                break;
            case 194:           // VARP
                context.numericMode = 1;
                // Uses the population variance helper, with the same numericMode handling.
                context.aggregateNumbers(context.helpers.varp, numArgs, start);
                context.numericMode = 0;
                break;

            case 197: {        // TRUNC
                Operand number = args[start];
                Operand digits = args[start + 1];
                // The digit count is checked only when present and must be an integer. It defaults
                // to 0, which keeps the whole-number part.
                if (!number.coerceNumber(context) || (numArgs == 1 ? false :
                    !digits.checkIntegerOr(context, 0))) {
                    context.handleArgError(numArgs, start);
                } else {
                    ((Cell) number).value = MathUtil.truncate(((Cell) number).value,
                        (numArgs >= 2 ? (int) ((Cell) digits).value : 0), false);
                }
            } break;

            case 204: {        // USDOLLAR
                // Like DOLLAR, but the affixes are fixed as "$" and parentheses instead of coming
                // from the locale settings.
                Cell result = args[start];
                if (!context.coerceNumbers(numArgs, start) || (numArgs >= 2 &&
                    !args[start + 1].checkIntegerOr(context, 2))) {
                    context.handleArgError(numArgs, start);
                } else {
                    // Get number of digits to the right of the decimal point
                    int decimals = (numArgs < 2 ? 2 : (int) ((Cell) args[start + 1]).value);
                    // Same limits as DOLLAR: more than 127 decimals gives error code 3, and
                    // negative counts round first and then print zero decimals.
                    if (decimals > 127) {
                        result.setError((short) 3);
                        break;
                    } else if (decimals < 0) {
                        result.value = MathUtil.round(result.value, decimals);
                        decimals = 0;
                    }
                    context.buffer.clear();
                    if (result.value < 0) {
                        // Goal format example: ($1,234,567,890.00)
                        context.buffer.appendString("($");
                        context.buffer.appendNumber(-result.value, true, decimals, context.helpers.group);
                        context.buffer.appendChar(')');
                    } else {
                        // Goal format examples: $1,234,567,890.00
                        context.buffer.appendChar('$');
                        context.buffer.appendNumber(result.value, true, decimals, context.helpers.group);
                    }

                    // Result gets truncated if it exceeds the size limit of a cell
                    context.buffer.truncate(32767);
                    result.setText(context.buffer);
                }
            } break;

            case 219: {          // ADDRESS
                // Argument checking
                if (!args[start].checkIntRange(context) ||
                    !args[start + 1].checkIntRange(context) ||
                    (numArgs >= 3 && !args[start + 2].checkIndexOr(context, 1)) ||
                    (numArgs >= 4 && !args[start + 3].coerceOr(context, true, false)) ||
                    (numArgs >= 5 && !args[start + 4].coerceTextOr(context, ""))) {
                    context.handleArgError(numArgs, start);
                    break;
                }

                // Get inputs
                int row = (int) ((Cell) args[start]).value;
                int col = (int) ((Cell) args[start + 1]).value;
                int absType = (numArgs >= 3 ? (int) ((Cell) args[start + 2]).value - 1 : 0);
                // The fourth argument defaults to true. False gives error code 3 below, so only
                // the A1 style is ever written.
                boolean useA1Format = (numArgs >= 4 ? args[start + 3].booleanValue() : true);
                TextBuffer s = context.buffer;
                s.clear();
                // The sheet name is written first, quoted when the parser's character table says
                // it needs quotes, and followed by '!'.
                if (numArgs >= 5) {
                    // Insert the sheet name into the buffer
                    boolean needsQuotes = context.parser.charTable.needsQuotes(((Cell) args[start + 4]).text);
                    if (needsQuotes)
                        s.appendChar('\'');
                    s.appendEscaped(WeightTable.getInstance(context.helpers.group),
                        ((Cell) args[start + 4]).text.toString(), needsQuotes);
                    if (needsQuotes)
                        s.appendChar('\'');
                    s.appendChar('!');
                }

                // Rows 1..1073741824, columns 1..32768 and style values 0..7 are accepted.
                // Anything else, or a false A1 flag, gives error code 3.
                if ((row < 1) || (row > 1073741824) ||
                    (col < 1) || (col > 32768) ||
                    (absType < 0) || (absType > 7) ||
                    (!useA1Format)) {
                    args[start].setError((short) 3);
                } else {
                    // Write the address into the buffer
                    VersionInfo.appendAddress(row - 1, col - 1, (absType & 2) == 0,
                            (absType & 1) == 0, s);
                    // appendAddress receives 0-based row and column numbers. Style 0 passes true
                    // for both flags, and style 3 passes false for both.
                    args[start].setText(s);
                }
            } break;

            case 220:           // DAYS360
                // When coercion fails the branch leaves without handleArgError.
                if (!context.coerceNumbers(numArgs, start)) {
                    break;
                }
                if (numArgs < 3 || args[start + 2].coerceOr(context, false, false)) {
                    boolean european = false;
                    if (numArgs >= 3) european = args[start + 2].booleanValue();
                    // context.date1 and context.date2 are shared scratch dates, filled here from
                    // the two serial numbers.
                    DateTime dateStart = context.date1, dateEnd = context.date2;
                    // A serial that does not convert to a date gives error code 6.
                    if (!dateStart.numberToDate(((Cell) args[start]).value, 0) ||
                        !dateEnd.numberToDate(((Cell) args[start + 1]).value, 0))
                        ((Cell) args[start]).setError((short) 6);
                    else
                        ((Cell) args[start]).setNumber(daysBetween360(dateStart, dateEnd, european));
                }
                break;

            case 222:           // VDB
                // With seven arguments the first six must be numbers and the seventh a logical
                // value.
                if (!context.coerceNumbers((numArgs == 7 ? 6 : numArgs), start) ||
                    (numArgs >= 7 && !args[start + 6].coerceOr(context, false, false))) {
                    context.handleArgError(numArgs, start);
                } else {
                    // Switching to straight-line depreciation stays on unless a seventh argument
                    // is given and is true.
                    boolean noSwitch = (numArgs == 7 && args[start + 6].booleanValue());
                    double factor = (numArgs >= 6 ? ((Cell) args[start + 5]).value : 2.0);
                    vdb(args[start], ((Cell) args[start]).value, ((Cell) args[start + 1]).value,
                            ((Cell) args[start + 2]).value, ((Cell) args[start + 3]).value, ((Cell) args[
                            start + 4]).value, factor, noSwitch);
                }
                break;

            case 247: {        // DB
                // Arguments are cost, salvage and life, then the period and an optional month
                // count for the first year.
                Cell cost = args[start];
                Cell salvage = args[start + 1];
                Cell life = args[start + 2];
                Operand periodArg = args[start + 3];
                Operand monthArg = args[start + 4];
                // Only the first three are coerced as plain numbers. The period must be a valid
                // index, and the month count defaults to 12.
                if (context.coerceNumbers(3, start) && periodArg.checkIndexRange(context) &&
                   (numArgs == 4 || monthArg.checkIndexOr(context, 12))) {
                    int period = (int) ((Cell) periodArg).value;
                    // The month count cut to an int, or 12 with four arguments.
                    int months = (numArgs > 4 ? (int) ((Cell) monthArg).value : 12);

                    // Check all inputs for garbage
                    if (!cost.isNegative() && !salvage.isNegative() && !(life.value <= 0.0) &&
                           period >= 1 && !(period > life.value + (months < 12 ? 1.0 : 0.0)) &&
                           months >= 1 && months <= 12) {
                        // A zero cost or a salvage equal to the cost gives 0.
                        if (!cost.isZero() && cost.value != salvage.value) {
                            // The rate is rounded to three decimals. Cost 1000, salvage 100 and
                            // life 5 give 1 - 0.1^0.2 = 0.369043, rounded to 0.369.
                            double rate = MathUtil.round(1.0 - Math.pow(salvage.value / cost.value, 1.0 / life.value), 3);
                            // The first period covers only months/12 of a year. With 12 months and
                            // the figures above it is 369.
                            double depreciation = cost.value * rate * months / 12.0;
                            double total = depreciation;
                            // Each later period depreciates what is left of the cost. Period 2 is
                            // (1000 - 369) * 0.369 = 232.839.
                            for (int p = 2; p <= period; p++) {
                                // A period past the life exists only when months < 12, and it
                                // takes the remaining (12 - months)/12 of the year.
                                if (p > life.value)
                                    depreciation = (cost.value - total) * rate * (12 - months) / 12.0;
                                else
                                    depreciation = (cost.value - total) * rate;
                                total += depreciation;
                            }
                            cost.value = depreciation;
                            break;
                        }
                        cost.setZero();
                        break;
                    }
                    // Negative cost or salvage, a life of 0 or less, a period out of range, or
                    // months outside 1..12 give error code 6.
                    cost.setError((short) 6);
                    break;
                }
                context.handleArgError(numArgs, start);
            } break;

            case 255: {         // Add-in function
                Operand arg = args[start];
                // The first operand carries the add-in function, so only the remaining operands
                // count as its arguments.
                if (arg.isExtRef()) {
                    SpreadsheetFunction sf = arg.extRef;
                    numArgs--;
                    // Too few arguments give error code 7 and too many give error code 3.
                    if (numArgs >= sf.minArgs && numArgs <= sf.maxArgs) {
                        // The add-in evaluates with context.top at arg.owner, and its result is
                        // then copied from there into the first slot.
                        context.top = arg.owner;
                        sf.evaluateArg(context, numArgs);
                        arg.copyFrom(arg.owner);
                        break;
                    }
                    arg.setError(numArgs < sf.minArgs ? (short) 7 : (short) 3);
                }
            } break;

            case 321:           // SUMSQ
                // Unlike the other numeric aggregates, numericMode is not changed here.
                context.aggregateNumbers(context.helpers.sumSquares, numArgs, start);
                break;

            case 336: {          // CONCATENATE
                // Each argument is coerced to text and appended to the shared buffer. The first
                // failure runs handleArgError and leaves the switch through the label.
                TextBuffer inBuff = context.buffer;
                inBuff.clear();
                for (int i = 0; i < numArgs; i++) {
                    Operand arg = args[start + i];
                    if (!arg.coerceText(context)) {
                        context.handleArgError(numArgs, start);
                        break dispatch;
                    }
                    inBuff.appendBuffer(((Cell) arg).text);
                }
                inBuff.truncate(32767);
                // The joined text is cut to 32767 characters and stored in the first argument's
                // slot.
                args[start].setText(inBuff);
            } break;

            case 345: {       // SUMIF
                // Cells of range are tested against criteria, and the matching cells of sumRange
                // at the same offsets are added up.
                Operand range = args[start];
                Operand criteria = args[start + 1];
                Operand sumRange = args[start + 2];
                // Array criteria give an array of sums, one for each criteria cell.
                boolean criteriaIsArray = criteria.isArrayLike();

                // Work on a copy of tabular criteria
                if (criteriaIsArray && criteria.isTabular()) {
                    // The grid is replaced when it is missing or is the source itself, so copying
                    // the source and later writing sums never changes the original array.
                    if (criteria.source == criteria.grid || criteria.grid == null)
                        criteria.grid = new CellGrid();
                    criteria.grid.copyFrom(criteria.source);
                }

                criteria.coerceValue(context);
                // Scalar criteria must be numbers or text. Both ranges must prepare as cell
                // references, and sumRange must end within 1073741824 rows and 32768 columns.
                if ((!criteriaIsArray && !criteria.isNumber() && !criteria.isText()) ||
                    !range.prepareCell() ||
                    (numArgs >= 3 && (!sumRange.prepareCell() ||
                        sumRange.getRow1() + sumRange.getRowCount() > 1073741824 ||
                        sumRange.getCol1() + sumRange.getColCount() > 32768))) {
                    // Error code 3 is set on the first slot unless it already holds an error.
                    context.handleArgError(numArgs, start);
                    if (!range.isError())
                       range.setError((short) 3);
                } else if (numArgs < 3) {
                    // With two arguments the tested range is also the summed range.
                    sumRange.copyFrom(range);
                }

                // One pass for each criteria grid cell, or a single pass for scalar criteria.
                for (int row = 0; row < (criteriaIsArray ? criteria.grid.getRows() : 1); row++) {
                    for (int col = 0; col < (criteriaIsArray ? criteria.grid.getCols() : 1); col++) {
                        Cell oneVal;
                        // For array criteria, each grid cell is loaded into criteria and then
                        // reused to hold its own sum. For scalar criteria the sum goes into range,
                        // the first slot.
                        if (criteriaIsArray)
                            criteria.copyValue(oneVal = criteria.grid.getCell(row, col));
                        else
                            oneVal = range;
                        criteria.coerceValue(context);
                        // Each sum starts at 0 before any matching cell is added.
                        oneVal.setNumber(0.0);
                        if (criteria.isNumber() || criteria.isText()) {
                            context.cellIterator.init(range.sheet, range.getRow1(), range.getCol1(),
                                range.getRow2(), range.getCol2());
                            // The iterator visits the cells of range. With no cell to visit the
                            // sum stays 0.
                            if (context.cellIterator.first()) {
                                context.criteria.setOperand(criteria);
                                do {
                                    if (context.criteria.matches(context.cellIterator.current, context.sheet.compatMode)) {
                                        // The addend sits at the same offset from sumRange's
                                        // corner as the matching cell has from range's corner. A
                                        // match 2 rows below range's first row reads the cell 2
                                        // rows below sumRange's first row.
                                        Cell addend = sumRange.sheet.getCell(sumRange.getRow1() + (context.cellIterator.row - range.getRow1()),
                                            sumRange.getCol1() + (context.cellIterator.col - range.getCol1()));
                                        if (addend != null) {
                                            // Cells that are neither numbers nor errors are
                                            // skipped.
                                            if (addend.isNumber()) {
                                                oneVal.value += addend.value;
                                            } else if (addend.isError()) {
                                                // An error in the summed cells becomes the result
                                                oneVal.setError(addend.getError());
                                                // The first error in a summed cell replaces the sum
                                                // and stops the scan for this criteria cell.
                                                break;
                                            }
                                        }
                                    }
                                } while (context.cellIterator.next());
                            }
                        }
                    }
                }

                // Array criteria give an array of sums
                if (criteriaIsArray) {
                    // The first slot becomes an array the size of the criteria and receives the
                    // sums held in the criteria grid.
                    range.setArrayCell(criteria.grid.getRows(), criteria.grid.getCols());
                    range.grid.copyFrom(criteria.grid);
                }
            } break;

            default:
                // Function codes with no branch set error code 8 on the first slot.
                context.operands[start].setError((short) 8);
                break;
        }

        // Restore link token
        context.top = context.operands[start];
    }

    /**
     * Counts days in a 30-day-month, 360-day-year model. The day fields of both dates are adjusted
     * for the calculation and then put back.
     */
    public static double daysBetween360(DateTime startDate, DateTime endDate, boolean is_European) {
        // Keep the original days so the adjustments below can be undone
        short originalStartDay = (short)startDate.m_nDay;
        short originalEndDay = (short)endDate.m_nDay;

        // In the European method only a 31st changes. In the US method the start's month length
        // and the end's day interact.
        if (is_European) {
            // European method: the 31st of a month becomes the 30th
            if (endDate.m_nDay == 31)
                endDate.m_nDay = 30;
            if (startDate.m_nDay == 31)
                startDate.m_nDay = 30;
        } else {
            // US method
            int days_in_month = 31;
            // The start's month length is 31 unless the month is February, where 28 or 29 depends
            // on the leap year. A 30-day month's 30th already equals 30.
            if (startDate.m_nMonth == 2) {
                if (DateTime.isLeapYear(startDate.m_nYear))
                    days_in_month = 29;
                else
                    days_in_month = 28;
            }
            if (startDate.m_nDay == days_in_month)
                startDate.m_nDay = 30;
            // An end on the 31st moves to the 1st of the next month when the start is before the
            // 30th, and to the 30th otherwise. 15 Jan to 31 Mar therefore ends on 1 Apr.
            if (endDate.m_nDay == 31)
                if (startDate.m_nDay < 30) {
                    endDate.m_nDay = 1;
                    if (++endDate.m_nMonth > 12) {
                        endDate.m_nMonth = 1;
                        endDate.m_nYear++;
                    }
                } else
                    endDate.m_nDay = 30;
        }
        // Convert the start and end dates to a count of days in a
        // 360-day year, then subtract the start date from the end date
        int nDateStart = (startDate.m_nYear - 1900) * 360 +
            (startDate.m_nMonth - 1) * 30 + (startDate.m_nDay - 1);
        // Each date becomes (year - 1900) * 360 + (month - 1) * 30 + (day - 1). In the same year,
        // 15 Jan to 1 Apr gives 90 - 14 = 76.
        int nDateEnd = (endDate.m_nYear - 1900) * 360 +
            (endDate.m_nMonth - 1) * 30 + (endDate.m_nDay - 1);

        // Restore the original days
        startDate.m_nDay = originalStartDay;
        // Days are restored before returning, because the callers' DateTime objects are shared
        // scratch state.
        endDate.m_nDay = originalEndDay;

        // Result
        return nDateEnd - nDateStart;
    }

    /**
     * Declining-balance depreciation between two fractional periods, optionally switching to
     * straight line. The result goes into result, or error code 6 for invalid input.
     */
    public static void vdb(Operand result, double cost, double salvage, double life, double startPeriod,
            double endPeriod, double factor, boolean noSwitch) {
        // Negative cost or salvage, a factor or life of 0 or less, a negative start, a start after
        // the end, or an end beyond the life give error code 6.
        if (!(cost < 0.0) && !(salvage < 0.0) && !(factor <= 0.0) && !(life <= 0.0) && !(startPeriod < 0.0)
                && !(startPeriod > endPeriod) && !(endPeriod > life)) {
            try {
                // Per-period rate of the declining balance. Factor 2 over a life of 10 gives 0.2.
                double rate = factor / life;
                double switchPeriod = 0.0;
                double originalEnd = 0.0;
                // The first switch candidate is floor(life - life/factor) + 1, which is 6 for life
                // 10 and factor 2, or 0 when the factor is 1 or less.
                if (!noSwitch) {
                    // Find the period from which straight-line depreciation is larger
                    if ((switchPeriod = factor <= 1.0 ? 0.0 : MathUtil.floor(life - life / factor) + 1.0) < endPeriod) {
                        // With a salvage value the candidate moves later while the declining rate
                        // still exceeds the straight-line rate on what is left. If it reaches the
                        // end period, no switch happens.
                        if (salvage > 0.0) {
                            double salvageRatio = salvage / cost;
                            double growth = 1.0 + factor / (life - factor);
                            for (double growthPower = Math.pow(growth, switchPeriod);
                                    rate > 1.0 / (life - switchPeriod) * (1.0 - salvageRatio * growthPower);
                                    growthPower *= growth) {
                                if ((switchPeriod += 1.0) >= endPeriod) {
                                    noSwitch = true;
                                    break;
                                }
                            }
                        }
                        // On a switch, the declining part stops at the switch period and the
                        // original end is kept for the straight-line part. A start after the
                        // switch moves the straight-line start to it.
                        if (!noSwitch) {
                            originalEnd = endPeriod;
                            endPeriod = switchPeriod;
                            if (startPeriod > switchPeriod) {
                                switchPeriod = startPeriod;
                            }
                        }
                    } else {
                        noSwitch = true;
                    }
                }

                // Declining balance depreciation up to the end period
                double wholeEnd = MathUtil.floor(endPeriod);
                // Cumulative declining depreciation after n whole periods is cost * (1 - (1 -
                // rate)^n). Cost 1000, rate 0.2 and 2 periods give 360.
                double endDepreciation = cost * (1.0 - Math.pow(1.0 - rate, wholeEnd));
                // Partial fractional periods accumulate depreciation
                if (wholeEnd != endPeriod) {
                    // A fractional end adds the same fraction of the next period. At 2.5 the total
                    // is 360 + (488 - 360) * 0.5 = 424.
                    endDepreciation += (cost * (1.0 - Math.pow(1.0 - rate, wholeEnd + 1.0)) - endDepreciation)
                            * (endPeriod - wholeEnd);
                }
                // The amount for the interval is the cumulative value at the end minus the one at
                // the start, each capped at cost minus salvage.
                if (endPeriod > startPeriod) {
                    // Subtract the depreciation taken before the start period
                    double wholeStart = MathUtil.floor(startPeriod);
                    double startDepreciation = cost * (1.0 - Math.pow(1.0 - rate, wholeStart));
                    if (wholeStart != startPeriod) {
                        startDepreciation += (cost * (1.0 - Math.pow(1.0 - rate, wholeStart + 1.0)) - startDepreciation)
                                * (startPeriod - wholeStart);
                    }
                    // cost holds cost minus salvage from here on, and that is the cap for both
                    // cumulative values.
                    cost -= salvage;
                    if (startDepreciation > cost) {
                        startDepreciation = cost;
                    }
                    if (endDepreciation > cost) {
                        endDepreciation = cost;
                    }
                    ((Cell) result).value = endDepreciation - startDepreciation;
                } else {
                    ((Cell) result).value = 0.0;
                }
                // After a switch, the remaining balance is spread evenly over the life left, and
                // only a positive share is added.
                if (!noSwitch) {
                    // Straight-line depreciation for the rest of the range
                    double straightLine = (originalEnd - switchPeriod) / (life - endPeriod) * (cost - endDepreciation - salvage);
                    if (straightLine > 0.0) {
                        ((Cell) result).value += straightLine;
                    }
                }
                return;
            } catch (ArithmeticException e) {
                // Arithmetic exceptions during the calculation give error code 6.
                result.setError((short) 6);
                return;
            }
        }
        result.setError((short) 6);
    }

    public void npv(EvalContext context, Operand[] args, int start, int numArgs) {
        Operand rate = args[start];
        if (rate.coerceNumber(context)) {
            // The helper receives 1 + rate, so a rate of 0.1 is stored as 1.1.
            context.helpers.npv.rate = 1.0 + ((Cell) rate).value;
            // Only the cash-flow arguments after the rate are aggregated, and the helper's result
            // ends up in args[start + 1].
            context.aggregateNumbers(context.helpers.npv, numArgs - 1, start + 1);
            // The result is then moved into the rate's slot, the function's result position.
            args[start].copyFrom(args[start + 1]);
        } else {
            context.handleArgError(numArgs, start);
        }
    }

    public static void ppmt(Operand result, double rate, double per, double nper, double pv, Operand fv, boolean timing)
    {
        // Principal equals the payment minus its interest part. Interest comes first and is kept
        // in a local, because pmt overwrites result.
        ipmt(result, rate, per, nper, pv, fv, timing);
        if (result.isNumber()) {
            double interest = ((Cell) result).value;
            // If either step sets an error, the error stays in result and nothing is subtracted.
            pmt(result, rate, nper, pv, fv, timing);
            if (result.isNumber())
                ((Cell) result).value -= interest;
        }
    }

    public static void fv(Operand result, double rate, double nper, double pmt, Operand pv, boolean timing)
    {
        try {
            // At zero rate the future value is -(nper * pmt + pv). Ten payments of -100 with no
            // present value give 1000.
            if (rate == 0.0) {
                double val = nper * pmt;
                if (pv != null)
                    val += ((Cell) pv).value;
                result.setNumber(-val);
            } else {
                double rpv = rate + 1.0;
                // growth is (1 + rate)^nper. Rate 0.1 over 2 periods gives 1.21.
                double growth = Math.pow(rpv, nper);
                double pvPart = pv != null ? ((Cell) pv).value * growth : 0.0;   // PV * growth over the periods
                double payment = pmt;
                // Payments at the start of each period earn one more period of interest.
                if (timing)
                    payment *= rpv;            // Payments at beginning instead of end

                // Negate as per spreadsheet convention
                result.setNumber(-(pvPart + payment * ((growth - 1.0) / rate)));
            }
        } catch (ArithmeticException e) {
            result.setError((short) 6);
        }
    }

    public static void pv(Operand result, double rate, double nper, double pmt, Operand fv, boolean timing)
    {
        try {
            // At zero rate the present value is -(nper * pmt + fv).
            if (rate == 0.0) {
                double val = nper * pmt;
                if (fv != null)
                    val += ((Cell) fv).value;
                result.setNumber(-val);
            } else {
                double rpv = rate + 1.0;
                double growth = Math.pow(rpv, nper);
                // Beware underflow because we divide by this later
                if (growth == 0.0) {
                    // A growth that underflows to zero gives error code 2 instead of a division by
                    // zero.
                    result.setError((short) 2);
                    return;
                }
                double payment = pmt;
                if (timing)
                    payment *= rpv;                             // Payments at beginning instead of end
                // The annuity's future value, plus fv, is discounted by growth. Rate 0.1, 2
                // periods and a payment of -100 give -(-210 / 1.21) = 173.55.
                double val = payment * (growth - 1.0) / rate;
                if (fv != null)
                    val += ((Cell) fv).value;

                // Negate as per spreadsheet convention
                result.setNumber(-(val / growth));
            }
        } catch (ArithmeticException e) {
            result.setError((short) 6);
        }
    }

    public static void ipmt(Operand result, double rate, double per, double nper, double pv, Operand fv, boolean timing)
    {
        // Interest for period per accrues on the balance left after per - 1 payments.
        double periodsBefore = per - 1.0;
        // The period must lie in 1..nper and nper must be positive. Otherwise the result is error
        // code 6.
        if (!(per < 1.0) && !(nper <= 0.0) && !(per > nper)) {
            // With payments at the start, the first period's payment comes before any interest
            // accrues, so it is 0.
            if (timing && per < 2.0) {
                result.setNumber(0.0);
            } else {
                // pmt writes the full payment into result, and the branch stops if that is an
                // error.
                pmt(result, rate, nper, pv, fv, timing);
                if (result.isNumber()) {
                    // Interest is on the balance left after the earlier payments
                    double payment = ((Cell) result).value;
                    ((Cell) result).value = pv;
                    // result serves as both the present-value input and the output. fv reads its
                    // value before overwriting it. Rate 0.1, per 1, nper 2 and pv 1000 give a
                    // balance of -1000 and interest -100.
                    fv(result, rate, periodsBefore, payment, result, timing);
                    if (result.isNumber()) {
                        // With payments at the start, the balance is discounted by one period
                        // before the rate is applied.
                        if (timing) {
                            ((Cell) result).value /= rate + 1.0;
                        }
                        ((Cell) result).value *= rate;
                    }
                }
            }
        } else {
            result.setError((short) 6);
        }
    }

    public static void nper(Operand result, double rate, double pmt, double pv, Operand fv, boolean timing)
    {
        if (rate == 0.0) {
            // At zero rate a zero payment can never settle the balance, so the result is error
            // code 2.
            if (pmt == 0.0) {
                result.setError((short) 2);
                return;
            }
            double val = pv;
            if (fv != null)
                val += ((Cell) fv).value;
            // pv 1000, no fv and a payment of -100 give 10 periods.
            result.setNumber(-val / pmt);
        } else {
            try {
                double payment = pmt;
                double rpv = rate + 1.0;
                if (timing)
                    payment *= rpv;                       // Payments at beginning instead of end
                // payment/rate is the annuity's present-value term used in the logarithm form
                // below.
                double ratio = payment / rate;
                double numerator = ratio;
                if (fv != null)
                    numerator -= ((Cell) fv).value;
                // Rate 0.1, payment -100 and pv 500 give ln(-1000 / -500) / ln(1.1), about 7.27
                // periods.
                result.setNumber(Math.log(numerator / (pv + ratio)) / Math.log(rpv)); // x^y converted to logs
            } catch (ArithmeticException e) {
                result.setError((short) 6);
            }
        }
    }

    public static void pmt(Operand result, double rate, double nper, double pv, Operand fv, boolean timing)
    {
        try {
            // Zero periods give error code 2 before any division.
            if (nper == 0.0) {
                result.setError((short) 2);
                return;
            }
            double val = pv;
            double payment;
            if (rate == 0.0) {
                if (fv != null)
                    val += ((Cell) fv).value;
                // At zero rate the payment is -(pv + fv) / nper.
                payment = val / -nper;
            } else {
                double rpv = rate + 1.0;
                // fv is discounted to the present and added to pv, so one annuity formula covers
                // both.
                if (fv != null)
                    val += ((Cell) fv).value / Math.pow(rpv, nper);
                // pv 1000, rate 0.1 and 2 periods give 1000 * (-0.1 / (1 - 1.1^-2)) = -576.19.
                payment = val * (-rate / (1.0 - Math.pow(rpv, -nper)));
                if (timing)
                    payment /= rpv;                        // Payments at beginning instead of end
            }
            result.setNumber(payment);
        } catch (ArithmeticException e) {
            result.setError((short) 6);
        }
    }

    /**
     * Net balance after nper periods, pv * growth + payment annuity + fv, without the sign change
     * used by fv. RATE searches for the rate where it is zero. Rate 0.1, 2 periods, pmt -576.19
     * and pv 1000 give 1210 - 1210, about 0.
     */
    public static double futureValue(double rate, double nper, double pmt, double pv, Operand fv, boolean startOfPeriod)
        throws ArithmeticException
    {
        if (rate == 0.0)
            return pmt * nper + pv + (fv == null ? 0.0 : ((Cell) fv).value);
        double growth = rate + 1.0;
        if (startOfPeriod)
            pmt *= growth;
        double power = Math.pow(growth, nper);
        double value = pv * power + pmt * ((power - 1.0) / rate);
        if (fv != null)
            value += ((Cell) fv).value;
        return value;
    }

    /**
     * Finds the rate where the helper's sum of discounted cash flows is zero, by secant steps from
     * a guess. Error code 6 if it does not converge.
     */
    public void irr(EvalContext context, Operand[] args, int start, int numArgs) {
        Cell result = args[start];
        Operand guessArg = args[start + 1];
        double rate0 = 0.1;
        // With two arguments the guess must coerce to a number. Otherwise the guess is 0.1.
        if (numArgs == 2) {
            if (!guessArg.coerceNumber(context)) {
                context.handleArgError(2, start);
                return;
            }
            rate0 = ((Cell) guessArg).value;
        }
        // Secant method on the net present value
        if (context.helpers.irr.computeGrowth(context, rate0, start)) {
            double npv0 = context.helpers.irr.sumOfRatios;
            // The second point is half the guess, or 0.05 when the guess is 0.
            double rate1 = rate0 != 0.0 ? rate0 * 0.5 : 0.05;
            if (context.helpers.irr.computeGrowth(context, rate1, start)) {
                double npv1 = context.helpers.irr.sumOfRatios;
                // After the swap, rate1 holds the point with the smaller residual.
                if (MathUtil.abs(npv0) < MathUtil.abs(npv1)) {
                    double swap = rate0;
                    rate0 = rate1;
                    rate1 = swap;
                    swap = npv0;
                    npv0 = npv1;
                    npv1 = swap;
                }
                for (int iter = 0; iter < 100; iter++) {
                    // Standard secant step from the last two points. The older point is dropped
                    // before the new rate is evaluated.
                    double delta = (rate0 - rate1) * npv1 / (npv1 - npv0);
                    rate0 = rate1;
                    npv0 = npv1;
                    if (!context.helpers.irr.computeGrowth(context, rate1 += delta, start)) {
                        break;
                    }
                    npv1 = context.helpers.irr.sumOfRatios;
                    double step;
                    // Accepted when the residual is exactly zero, or when the step is below 1e-16,
                    // or when the residual stops changing and the step is also below 1e-7.
                    if (((step = MathUtil.abs(delta)) < 1e-16 || npv1 == 0.0 || npv1 == npv0) && (step < 1e-07 || npv1 == 0.0)) {
                        result.setNumber(rate1);
                        return;
                    }
                }
            }
        }
        // Reached when evaluation fails or after 100 iterations without acceptance.
        result.setError((short) 6);
    }

    /**
     * Narrows ref, args[start], to one cell, row, column or area of a reference or array.
     * Arguments are row number, column number and area number.
     */
    void index(EvalContext context, Operand[] args, int start, int numArgs) {
        Operand ref = args[start];
        int rowNum = -1;
        int colNum = -1;
        int areaNum = 1;
        boolean areaGiven = false;
        // The area number must be an integer of at least 1. Below 1 gives error code 3.
        if (numArgs == 4) {
            if (!args[start + 3].checkIntegerOr(context, 1)) {
                context.handleArgError(numArgs, start);
                return;
            }
            areaNum = (int) ((Cell) args[start + 3]).value;
            if (areaNum < 1) {
                if (!ref.isError()) {
                    ref.setError((short) 3);
                }
                context.handleArgError(numArgs, start);
                return;
            }
            areaGiven = true;
        }
        // A name holding several areas becomes the chosen area's range. An area number beyond the
        // count gives error code 4.
        if (ref.isArrayData()) {
            NameExpression names = ref.arrayData;
            SheetImpl sheet = names.sheet;
            if (areaNum > names.size()) {
                if (!ref.isError()) {
                    ref.setError((short) 4);
                }
                context.handleArgError(numArgs, start);
                return;
            }
            ref.setRangeFrom(sheet, names.rangeAt(areaNum - 1));
        } else if (areaNum > 1) {
            if (!ref.isError()) {
                ref.setError((short) 4);
            }
            context.handleArgError(numArgs, start);
            return;
        }
        boolean range = ref.isRange();
        ref.isCell();
        // A value that is not a single reference is accepted only as an array, and only without an
        // area number. Otherwise error code 3.
        if (!ref.isSingleRef() && (areaGiven || !ref.isArrayLike())) {
            if (!ref.isError()) {
                ref.setError((short) 3);
            }
            context.handleArgError(numArgs, start);
            return;
        }
        int row1 = 0;
        int rowSpan = 0;
        int col1 = 0;
        int colSpan = 0;
        CellGrid array = null;
        // Array inputs use their grid, and the bounds below are then 0-based grid indices.
        if (ref.isArrayLike()) {
            ref.fillRange();
            array = ref.getActiveArray();
        }
        int row2;
        int col2;
        if (ref.isSingleRef()) {
            row1 = ref.getRow1();
            col1 = ref.getCol1();
            if (range) {
                row2 = ref.getRow2();
                col2 = ref.getCol2();
            } else {
                row2 = row1;
                col2 = col1;
            }
        } else {
            row2 = array.getRows() - 1;
            col2 = array.getCols() - 1;
        }
        if (numArgs >= 2) {
            Operand rowArg = args[start + 1];
            // With a single row, a lone second argument is the column number
            if (numArgs == 2 && row2 == row1) {
                rowArg.owner.copyFrom(rowArg);
                rowArg.setMissing();
                numArgs = 3;
            }
            // A missing row number means the whole column, except for a one-row source, where it
            // is row 1.
            if (!rowArg.isEmpty()) {
                if (!rowArg.checkIntRange(context)) {
                    context.handleArgError(numArgs, start);
                    return;
                }
                rowNum = (int) ((Cell) rowArg).value;
                // Negative row numbers give error code 3, while 0 keeps every row.
                if (rowNum < 0) {
                    ref.setError((short) 3);
                    context.handleArgError(numArgs, start);
                    return;
                }
            } else if (row2 == row1) {
                rowNum = 1;
            }
            if (numArgs >= 3) {
                Operand colArg = args[start + 2];
                if (!colArg.isEmpty()) {
                    if (!colArg.checkIntRange(context)) {
                        context.handleArgError(numArgs, start);
                        return;
                    }
                    colNum = (int) ((Cell) colArg).value;
                    if (colNum < 0) {
                        ref.setError((short) 3);
                        context.handleArgError(numArgs, start);
                        return;
                    }
                    // A column number wider than the source gives error code 4. A missing column
                    // on a one-column source means column 1.
                    if (colNum > col2 + 1 - col1) {
                        ref.setError((short) 4);
                        context.handleArgError(numArgs, start);
                        return;
                    }
                } else if (col2 == col1) {
                    colNum = 1;
                }
            }
            // A row number deeper than the source gives error code 4.
            if (rowNum > row2 + 1 - row1) {
                ref.setError((short) 4);
                context.handleArgError(numArgs, start);
                return;
            }
            // In an array context in external mode, a 0 for either number is treated as 1, which
            // picks the first row or column instead of all of them.
            if (context.isArrayContext() && isExternalMode()) {
                if (rowNum == 0) {
                    rowNum = 1;
                }
                if (colNum == 0) {
                    colNum = 1;
                }
            }
            // References are narrowed in place. B2:D5 (rows 1..4, columns 1..3) with row 2 and
            // column 3 becomes the single cell at row 2, column 3, which is D3. A row alone gives
            // that row across B:D.
            if (!ref.isArrayLike()) {
                if (rowNum > 0) {
                    if (colNum > 0) {
                        ref.setCell(ref.sheet, row1 + rowNum - 1, col1 + colNum - 1);
                    } else {
                        ref.setRange(ref.sheet, row1 + rowNum - 1, col1, row1 + rowNum - 1, col2);
                    }
                } else if (colNum > 0) {
                    ref.setRange(ref.sheet, row1, col1 + colNum - 1, row2, col1 + colNum - 1);
                }
            } else if (rowNum > 0) {
                // With both numbers given, the array cell's value is copied into ref. With only a
                // row number, the row is kept as a one-row array.
                if (colNum <= 0) {
                    // Move the selected row to the top and keep only that row
                    Cell[] firstRow = array.cells[0];
                    Cell[] selectedRow = array.cells[rowNum - 1];
                    int col = array.getCols();
                    // Swapping rows keeps every cell object owned by the grid, and resize then
                    // drops all but row 0.
                    while (col-- > 0) {
                        Cell saved = firstRow[col];
                        firstRow[col] = selectedRow[col];
                        selectedRow[col] = saved;
                    }
                    array.resize(1, array.getCols());
                    return;
                }
                ref.copyValue(array.getCell(rowNum - 1, colNum - 1));
            } else if (colNum > 0) {
                // Move the selected column to the left and keep only that column
                int row = array.getRows();
                // The column is swapped into column 0 row by row, and resize keeps one column.
                while (row-- > 0) {
                    Cell saved = array.cells[row][0];
                    array.cells[row][0] = array.cells[row][colNum - 1];
                    array.cells[row][colNum - 1] = saved;
                }
                array.resize(array.getRows(), 1);
            }
        }
    }

    /**
     * Shared search for LOOKUP, MATCH, HLOOKUP and VLOOKUP. It finds value in a row or column of
     * lookupArea, then writes either a 1-based position or the matching cell of resultArea, at
     * resultIndex across from the hit, into result.
     */
    private static void lookup(EvalContext context, SheetImpl lookupSheet, Operand result, Operand value,
            Operand lookupArea, int row1, int col1, int row2, int col2, SheetImpl resultSheet, Operand resultArea,
            int resultRow1, int resultCol1, int resultRow2, int resultCol2, short matchType, short orientation,
            int resultIndex, boolean returnPosition) {
        boolean isArray = lookupArea.isArrayLike();
        // Search down the rows or across the columns
        boolean vertical = orientation == 0 ? true : orientation == 1 ? false : col2 - col1 <= row2 - row1;
        boolean wildcard = matchType == 2;
        boolean compatible = context.sheet.compatMode;
        // The failure code is 3 in compatibility mode and 7 otherwise. It is cleared to 0 only
        // when a hit within the sheet bounds is written.
        int error = compatible ? 3 : 7;
        int row = row1;
        int col = col1;
        // Match type -1 reverses comparisons so the binary search works on descending data.
        int direction = matchType == -1 ? -1 : 1;
        NumberParser patternParser = null;
        NumberParser textParser = null;
        // Wildcard matching parses the pattern and each cell's text with two pooled parsers. They
        // are released once the search ends.
        if (matchType == 2) {
            patternParser = context.helpers.group.getStringParser();
            textParser = context.helpers.group.getStringParser();
        }
        RowData[] rows = null;
        RowData rowData = null;
        CellGrid grid = null;
        Cell[] gridRow = null;
        if (isArray) {
            grid = lookupArea.getActiveArray();
            if (!vertical) {
                gridRow = grid.getRow(row);
            }
        } else {
            // Sheet areas are clipped to the rows the sheet has. For a horizontal search, a
            // missing row sets col2 to -1 so the loop never runs.
            rows = lookupSheet.rows;
            if (row2 >= lookupSheet.rowCount()) {
                row2 = lookupSheet.rowCount() - 1;
            }
            if (!vertical) {
                if ((rowData = lookupSheet.getRow(row)) == null) {
                    col2 = -1;
                } else if (col2 >= rowData.getCellCount()) {
                    col2 = rowData.getCellCount() - 1;
                }
            }
        }
        int foundRow = -1;
        int foundCol = -1;
        short valueType = ((Cell) value).type;
        // The search is exact when the match type is 0, or in compatibility mode when the value's
        // type code is 2. Binary search is used only for non-exact match types 1 and -1.
        boolean exact = !(matchType != 0 && (valueType != 2 || !compatible));
        boolean binary = !exact && (matchType == -1 || matchType == 1);
        // In compatibility mode empty and logical values are coerced to numbers and given type
        // code 1.
        if (compatible && (value.isEmpty() || value.isLogical())) {
            valueType = 1;
            value.coerceNumber(context);
        }
        if (row1 <= row2 && col1 <= col2) {
            // Binary search starts in the middle of the area. Otherwise the scan starts at the
            // first cell.
            if (binary) {
                if (vertical) {
                    row = (row1 + row2) / 2;
                } else {
                    col = (col1 + col2) / 2;
                }
            }
            Object previous = null;
            while (true) {
                Cell cell;
                if (!isArray) {
                    if (vertical) {
                        // Missing rows or cells read as the context's shared empty cell, so the
                        // comparisons below always have a cell.
                        if ((rowData = rows[row]) == null || col >= rowData.getCellCount() || (cell = rowData.cells[col]) == null) {
                            cell = context.emptyCell;
                        }
                    } else if ((cell = rowData.cells[col]) == null) {
                        cell = context.emptyCell;
                    }
                } else {
                    if (vertical) {
                        gridRow = grid.getRow(row);
                    }
                    cell = gridRow[col];
                }
                if (wildcard) {
                    // Only text cells can match a wildcard pattern, and the first match ends the
                    // scan.
                    if (cell.isText() && Obj.strMatch(patternParser.parse(((Cell) value).text), textParser.parse(cell.text))) {
                        foundRow = row;
                        foundCol = col;
                        break;
                    }
                } else {
                    short cellType = cell.getType();
                    if (!exact) {
                        // Binary search in sorted data
                        int cmp = (compatible && valueType == 1 && cellType == 2 ? 1 : value.compareValues(cell, context)) * direction;
                        if (cmp > 0 && cell.isEmpty()) {
                            cmp = -1;
                        }
                        if (cmp >= 0) {
                            // A cell at or below the value becomes the candidate when the types
                            // fit. The next cell then narrows the range upward. Data 10, 20, 30,
                            // 40, 50 and value 35 end with the candidate at 30.
                            if (cmp == 0 ? (valueType == 2) == (cellType == 2)
                                    : valueType == cellType || valueType == 1 && cellType == 2) {
                                foundRow = row;
                                foundCol = col;
                            }
                            if (vertical) {
                                row1 = row + 1;
                            } else {
                                col1 = col + 1;
                            }
                        } else if (vertical) {
                            row2 = row - 1;
                        } else {
                            col2 = col - 1;
                        }
                        // The search ends when the bounds cross, leaving the last candidate, which
                        // is the highest position at or below the value.
                        if (vertical) {
                            if (row1 > row2) {
                                break;
                            }
                            row = (row1 + row2) / 2;
                            continue;
                        }
                        if (col1 > col2) {
                            break;
                        }
                        col = (col1 + col2) / 2;
                        continue;
                    }
                    // Exact matches need equal type codes. Text in compatibility mode compares
                    // with textEquals, and everything else with compareValues.
                    if (valueType == cellType && (compatible && valueType == 2 ? ((Cell) value).text.textEquals(cell.text)
                            : value.compareValues(cell, context) == 0)) {
                        foundRow = row;
                        foundCol = col;
                        break;
                    }
                }
                // The linear scan moves one step along the chosen direction and stops past the
                // last cell.
                if (vertical ? ++row > row2 : ++col > col2) {
                    break;
                }
            }
        }
        if (patternParser != null) {
            context.helpers.group.release(textParser);
            context.helpers.group.release(patternParser);
        }
        if (foundRow >= 0) {
            int position;
            if (vertical) {
                // A negative result index selects the last column or row of the result area. A
                // vertical hit's position counts from resultRow1.
                if (resultIndex < 0) {
                    resultIndex = resultCol2 - resultCol1;
                }
                foundCol = resultCol1 + resultIndex;
                position = foundRow - resultRow1;
            } else {
                if (resultIndex < 0) {
                    resultIndex = resultRow2 - resultRow1;
                }
                foundRow = resultRow1 + resultIndex;
                position = foundCol - resultCol1;
            }
            // A result outside column 32767 or row 1073741823 leaves the failure code set.
            if (foundCol >= 0 && foundCol <= 32767 && foundRow >= 0 && foundRow <= 1073741823) {
                // Positions are written 1-based. Array result areas give a copied value, and sheet
                // areas give a cell reference.
                if (returnPosition) {
                    result.setInteger(position + 1);
                } else if (resultArea.isArrayLike()) {
                    result.copyValue(resultArea.getActiveArray().getCell(foundRow, foundCol));
                } else {
                    result.setCell(resultSheet, foundRow, foundCol);
                }
                error = 0;
            }
        }
        if (error != 0) {
            // No hit, or a hit outside the sheet bounds, sets the failure code chosen at the
            // start.
            result.setError((short) error);
        }
    }
}
