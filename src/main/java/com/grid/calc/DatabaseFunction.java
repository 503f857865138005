package com.grid.calc;

import com.f1j.spreadsheet.NameExpression;
import com.calnodor.util.F1Exception;

/**
 * Library 1: the database functions, each called with a database range, a field and a criteria
 * range. Database filters the rows and summarises the field; this class turns those figures into
 * the function's result.
 */
public class DatabaseFunction extends SpreadsheetFunction {

    /**
     * Registers one replacement per function code. The opcode picks the result in evaluateRange:
     * 8 and up are the variances, odd ones over the population, 10 and up their square roots.
     */
    DatabaseFunction() {
        new DatabaseFunction((short) 41, (byte) 0).flags1 = 4128;     // DSUM
        new DatabaseFunction((short) 40, (byte) 1).flags1 = 4128;     // DCOUNT
        new DatabaseFunction((short) 199, (byte) 2).flags1 = 4128;    // DCOUNTA
        new DatabaseFunction((short) 235, (byte) 3).flags1 = 4128;    // DGET
        new DatabaseFunction((short) 42, (byte) 4).flags1 = 4128;     // DAVERAGE
        new DatabaseFunction((short) 44, (byte) 5).flags1 = 4128;     // DMAX
        new DatabaseFunction((short) 43, (byte) 6).flags1 = 4128;     // DMIN
        new DatabaseFunction((short) 189, (byte) 7).flags1 = 4128;    // DPRODUCT
        new DatabaseFunction((short) 47, (byte) 8).flags1 = 4128;     // DVAR
        new DatabaseFunction((short) 196, (byte) 9).flags1 = 4128;    // DVARP
        new DatabaseFunction((short) 45, (byte) 10).flags1 = 4128;    // DSTDEV
        new DatabaseFunction((short) 195, (byte) 11).flags1 = 4128;   // DSTDEVP
    }

    byte opcode;

    public DatabaseFunction(short id, byte opcode) {
        super(id);
        this.opcode = opcode;
    }

    @Override
    public void evaluate(EvalContext ctx, Operand args[], int argIdx) {
        evaluateRange(ctx, args, argIdx, minArgs);
    }

    /**
     * The result replaces the database argument in args[argIdx]. An error found in the field
     * column of a matching row becomes the result, except for the counts, which still count.
     */
    @Override
    public void evaluateRange(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        Operand field = args[argIdx + 1];
        // The database is read from args[argIdx] before that slot is overwritten with the result.
        NameExpression dbRanges = toRanges(result, result);
        NameExpression critRanges;
        // The criteria are read only when the database is valid, so a database error takes
        // precedence.
        if (dbRanges == null || (critRanges = toRanges(args[argIdx + 2], result)) == null)
            return;
        // The field is coerced after both ranges pass, so range errors win over a field error.
        field.coerceValue(ctx);
        if (field.isError()) {
            result.setError(field.getError());
            return;
        }
        boolean counting = opcode == 1 || opcode == 2;
        Database db = new Database(ctx);
        db.setDatabaseRef(dbRanges);
        db.setCriteriaRef(critRanges);
        try {
            // A failure while filtering the rows gives #VALUE!.
            db.filterRows(true);
        } catch (F1Exception e) {
            result.setError((short) 3);
            return;
        }
        db.collectMatchingRows();
        // The counts may leave the field out, and then count the matching rows.
        db.computeStatistics(ctx, result, counting && field.isEmpty() ? null : field);
        // With no value seen, an error can only come from a bad field.
        if (result.isError() && (db.countValues == 0 || !counting && opcode != 3))
            return;

        // Numbers only, unless compat mode also counts logicals and text (as 0) as numbers.
        double sum = ctx.sheet.compatMode ? db.sumValues : db.sumValuesSecond;
        // Only the counts and DGET, with values seen, reach here with an error still in result,
        // and every case below overwrites it.
        switch (opcode) {
        case 0:
            result.setNumber(sum);
            break;
        case 1:
            result.setNumber(db.countNumeric);
            break;
        case 2:
            result.setNumber(db.countValues);
            break;
        // An empty matching cell gives 0 rather than an empty result.
        case 3:
            // No match is #VALUE!, more than one is #NUM!
            if (db.matchCount != 1)
                result.setError(db.matchCount == 0 ? (short) 3 : (short) 6);
            else if (db.firstRowCell.isEmpty())
                result.setNumber(0.0);
            else
                result.copyValue(db.firstRowCell);
            break;
        case 4:
            if (db.countNumeric == 0)
                result.setError((short) 2);
            else
                result.setNumber(sum / db.countNumeric);
            break;
        case 5:
            // With no values seen these give 0, whatever maxValue, minValue and productValues
            // hold.
            result.setNumber(db.countValues == 0 ? 0.0 : db.maxValue);
            break;
        case 6:
            result.setNumber(db.countValues == 0 ? 0.0 : db.minValue);
            break;
        case 7:
            result.setNumber(db.countValues == 0 ? 0.0 : db.productValues);
            break;
        default: {
                // Variance over the numeric values: the sample form divides by n - 1
                double n = db.countAll;
                double div = (opcode & 1) == 0 ? n - 1 : n;
                // One value for DVAR or DSTDEV, or none at all, gives error 2.
                if (div <= 0) {
                    result.setError((short) 2);
                    break;
                }
                // The sum of squares less the squared sum over n, clamped at 0 against rounding.
                // E.g. for 2 and 4: 20 - 36 / 2 = 2, so DVAR is 2 / 1 = 2 and DVARP is 2 / 2 = 1.
                double var = Math.max(0.0, (db.sumSquares - db.sumValuesSecond * db.sumValuesSecond / n) / div);
                result.setNumber(opcode >= 10 ? Math.sqrt(var) : var);
            }
        }
    }

    /**
     * A database or criteria argument must be one area on a sheet. Otherwise result takes the
     * argument's error, or #VALUE!, and null is returned.
     */
    private static NameExpression toRanges(Operand arg, Operand result) {
        NameExpression ranges = new NameExpression();
        // Several areas, or a reference without a sheet, fail.
        if (arg.copyRangeTo(ranges) && ranges.sheet != null && ranges.getRangeCount() == 1)
            return ranges;
        result.setError(arg.isError() ? arg.getError() : (short) 3);
        return null;
    }
}
