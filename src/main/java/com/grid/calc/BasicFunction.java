package com.grid.calc;

import com.f1j.math.MathUtil;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.NameExpression;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.DateTime;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.TextBuffer;

/**
 * The built-in functions that the function token does not compute itself: math of one number,
 * rounding, trigonometry, text, information, date and time, and a few financial ones. Loaded at
 * the end of the registry's static block; each instance replaces the entry of its code and
 * evaluates by that code.
 */
public class BasicFunction extends SpreadsheetFunction {

    // ISNA, ISERROR, NA, SIN, COS, TAN, ATAN, PI, SQRT, EXP, LN, LOG10, ABS, INT, SIGN, ROUND, REPT,
    // MID, LEN, VALUE, TRUE, FALSE, NOT, MOD, TEXT, MIRR, RAND, DATE, TIME, DAY, MONTH, YEAR, HOUR,
    // MINUTE, SECOND, NOW, ROWS, COLUMNS, TYPE, ATAN2, ASIN, ACOS, ISREF, CHAR, LOWER, UPPER,
    // PROPER, EXACT, TRIM, REPLACE, CODE, ISERR, ISTEXT, ISNUMBER, ISBLANK, T, N, DATEVALUE,
    // TIMEVALUE, SLN, SYD, CLEAN, FACT, ISNONTEXT, ISLOGICAL, ROUNDUP, ROUNDDOWN, TODAY, SINH, COSH,
    // TANH, ASINH, ACOSH, ATANH, ERROR.TYPE, EVEN, FLOOR, CEILING, ODD, COUNTIF
    private static final short[] CODES = { 2, 3, 10, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 30,
            31, 32, 33, 34, 35, 38, 39, 48, 61, 63, 65, 66, 67, 68, 69, 71, 72, 73, 74, 76, 77, 86, 97, 98,
            99, 105, 111, 112, 113, 114, 117, 118, 119, 121, 126, 127, 128, 129, 130, 131, 140, 141, 142,
            143, 162, 184, 190, 198, 212, 213, 221, 229, 230, 231, 232, 233, 234, 261, 279, 285, 288, 298,
            346 };

    // Serial number of 1904-01-01 in the 1900 date system, the day the 1904 system counts from
    private static final double DAYS_1900_TO_1904 = 1462.0;

    /**
     * Registers the replacements. Runs inside the registry's static block, after every built-in
     * entry exists; the flags and the array marks are taken over from the entries being replaced,
     * since the copy constructor leaves them at their defaults.
     */
    BasicFunction() {
        for (int i = 0; i < CODES.length; i++) {
            // Read before the new instance exists, since it takes over this slot of functions.
            SpreadsheetFunction builtIn = functions[CODES[i]];
            SpreadsheetFunction fn = new BasicFunction(CODES[i]);
            fn.flags1 = builtIn.flags1;
            fn.flags2 = builtIn.flags2;
            fn.returnsArray = builtIn.returnsArray;
            fn.rangeKind = builtIn.rangeKind;
        }
    }

    public BasicFunction(short code) {
        super(code);
    }

    @Override
    public void evaluate(EvalContext ctx, Operand args[], int argIdx) {
        // The argument count passed on is minArgs.
        evaluateRange(ctx, args, argIdx, minArgs);
    }

    /**
     * The argCnt arguments start at args[argIdx]; the result is left in args[argIdx].
     */
    @Override
    public void evaluateRange(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        switch (code) {
        case 10:            // NA
            result.setError((short) 7);
            break;

        case 19:            // PI
            result.setNumber(Math.PI);
            break;

        case 34:            // TRUE
        case 35:            // FALSE
            result.setBoolean(code == 34);
            break;

        case 63:            // RAND
            ctx.generateRandom();
            result.setNumber(ctx.randomResult.value);
            break;

        case 15:            // SIN
        case 16:            // COS
        case 17:            // TAN
        case 18:            // ATAN
        case 20:            // SQRT
        case 21:            // EXP
        case 22:            // LN
        case 23:            // LOG10
        case 24:            // ABS
        case 25:            // INT
        case 26:            // SIGN
        case 98:            // ASIN
        case 99:            // ACOS
        case 184:           // FACT
        case 229:           // SINH
        case 230:           // COSH
        case 231:           // TANH
        case 232:           // ASINH
        case 233:           // ACOSH
        case 234:           // ATANH
        case 279:           // EVEN
        case 298:           // ODD
            // When coercion fails the operand is left as coerceNumber left it.
            if (result.coerceNumber(ctx)) {
                setNumber(result, math(code, result.value));
            }
            break;

        case 27:            // ROUND
        case 212:           // ROUNDUP
        case 213:           // ROUNDDOWN
        case 39:            // MOD
        case 97:            // ATAN2
        case 285:           // FLOOR
        case 288:           // CEILING
        case 142:           // SLN
        case 143:           // SYD
            // Every counted argument must be a number; numbers reads two of them, three for SLN
            // and four for SYD.
            if (!ctx.coerceNumbers(argCnt, argIdx)) {
                ctx.handleArgError(argCnt, argIdx);
            } else {
                numbers(args, argIdx);
            }
            break;

        case 61:            // MIRR
            mirr(ctx, args, argIdx, argCnt);
            break;

        case 38:            // NOT
            if (result.coerceLogical(ctx, false)) {
                result.setBoolean(!result.booleanValue());
            } else {
                ctx.handleArgError(argCnt, argIdx);
            }
            break;

        // The character forms are the byte forms, which count a character a byte
        case 31:            // MID
            getFunction(210).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 32:            // LEN
            getFunction(211).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 119:           // REPLACE
            getFunction(207).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 30:            // REPT
        case 111:           // CHAR
        case 112:           // LOWER
        case 113:           // UPPER
        case 114:           // PROPER
        case 117:           // EXACT
        case 118:           // TRIM
        case 121:           // CODE
        case 162:           // CLEAN
            text(ctx, args, argIdx, argCnt);
            break;

        case 33:            // VALUE
            // Empty gives 0, a number passes unchanged, and text is read as a typed entry: a
            // number, else a date or time.
            result.coerceValue(ctx);
            if (result.isEmpty()) {
                result.setZero();
            } else if (!result.isNumber() && result.coerceText(ctx) && !toNumber(ctx, result)) {
                result.setError((short) 3);
            }
            break;

        case 48:            // TEXT
            formatText(ctx, args, argIdx, argCnt);
            break;

        case 130:           // T: text stays, errors pass, anything else is empty text
            result.coerceValue(ctx);
            if (!result.isText() && !result.isError()) {
                result.setText("");
            }
            break;

        case 131:           // N: logicals as 1 and 0, text and empty as 0
            result.coerceValue(ctx);
            if (result.isText() || result.isEmpty()) {
                result.setZero();
            } else if (result.isLogical()) {
                result.setNumber(result.value);
            }
            break;

        case 76:            // ROWS
        case 77:            // COLUMNS
            dimension(result, code == 76);
            break;

        case 105:           // ISREF
            // Tested before any coercion, which would replace a reference by its value.
            result.setBoolean(result.isSingleRef() || result.isArrayData() || result.isMultiSheet());
            break;

        case 86:            // TYPE: 1 number, 2 text, 4 logical, 16 error, 64 array
            // An array is tested before a reference; a reference to more than one cell or sheet
            // gives 16, one cell the type of its value.
            if (result.isArrayLike()) {
                result.setInteger(64);
            } else if (result.isArrayData() || result.isMultiSheet()
                    || result.isRange() && (result.row1 != result.row2 || result.col1 != result.col2)) {
                result.setInteger(16);
            } else {
                result.coerceValue(ctx);
                result.setInteger(result.isText() ? 2 : result.isLogical() ? 4 : result.isError() ? 16 : 1);
            }
            break;

        case 2:             // ISNA
        case 3:             // ISERROR
        case 126:           // ISERR
        case 127:           // ISTEXT
        case 128:           // ISNUMBER
        case 129:           // ISBLANK
        case 190:           // ISNONTEXT
        case 198:           // ISLOGICAL
            result.coerceValue(ctx);
            result.setBoolean(is(code, result));
            break;

        case 261:           // ERROR.TYPE: the code of the error, #N/A for any other value
            result.coerceValue(ctx);
            if (result.isError()) {
                result.setInteger(result.getErrorCode());
            } else {
                result.setError((short) 7);
            }
            break;

        case 65:            // DATE
        case 66:            // TIME
        case 67:            // DAY
        case 68:            // MONTH
        case 69:            // YEAR
        case 71:            // HOUR
        case 72:            // MINUTE
        case 73:            // SECOND
        case 74:            // NOW
        case 221:           // TODAY
        case 140:           // DATEVALUE
        case 141:           // TIMEVALUE
            dateTime(ctx, args, argIdx, argCnt);
            break;

        case 346:           // COUNTIF
            countIf(ctx, args, argIdx, argCnt);
            break;

        default:
            result.setError((short) 8);
            break;
        }
    }

    // A number result; overflow and undefined results are #NUM!
    private static void setNumber(Operand result, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            result.setError((short) 6);
        } else {
            result.setNumber(value);
        }
    }

    /**
     * The functions of one number; NaN or an infinity where the function is not defined.
     */
    private static double math(int code, double x) {
        switch (code) {
        case 15:
            return Math.sin(x);
        case 16:
            return Math.cos(x);
        case 17:
            return Math.tan(x);
        case 18:
            return Math.atan(x);
        case 20:
            return Math.sqrt(x);
        case 21:
            return Math.exp(x);
        case 22:
            return Math.log(x);
        case 23:
            return Math.log10(x);
        case 24:
            return Math.abs(x);
        case 25:
            // Rounds down, so INT(-1.5) is -2.
            return Math.floor(x);
        case 26:
            return Math.signum(x);
        case 98:
            return Math.asin(x);
        case 99:
            return Math.acos(x);
        case 184: {         // of the integer part
            if (x < 0.0) {
                return Double.NaN;
            }
            double fact = 1.0;
            // Stops once the product is infinite, so 171 and above become #NUM!. FACT(5.9) is 5 ×
            // 4 × 3 × 2 = 120; 0 and 1 give 1.
            for (double n = Math.floor(x); n > 1.0 && !Double.isInfinite(fact); n--) {
                fact *= n;
            }
            return fact;
        }
        case 229:
            return Math.sinh(x);
        case 230:
            return Math.cosh(x);
        case 231:
            return Math.tanh(x);
        case 232:
            // With the sign taken out, a large negative x does not cancel inside the log.
            return Math.signum(x) * Math.log(Math.abs(x) + Math.sqrt(x * x + 1.0));
        case 233:
            // Below 1 the square root is NaN, which setNumber reports.
            return Math.log(x + Math.sqrt(x * x - 1.0));
        case 234:
            // At 1 the quotient is infinite and at -1 it is zero, both giving an infinite log;
            // beyond ±1 the log of a negative is NaN.
            return 0.5 * Math.log((1.0 + x) / (1.0 - x));
        case 279: {         // EVEN: away from zero to an even integer
            // EVEN(3) = 4, EVEN(2) = 2, EVEN(-1.5) = -2.
            double even = Math.ceil(Math.abs(x) / 2.0) * 2.0;
            return x < 0.0 ? -even : even;
        }
        default: {          // ODD: away from zero to an odd integer
            // Reached only by ODD. ODD(2) = 3, ODD(1) = 1, ODD(0) = 1, ODD(-2.5) = -3.
            double odd = Math.ceil((Math.abs(x) + 1.0) / 2.0) * 2.0 - 1.0;
            return x < 0.0 ? -odd : odd;
        }
        }
    }

    /**
     * The functions of two or more numbers, already coerced.
     */
    private void numbers(Operand args[], int argIdx) {
        Operand result = args[argIdx];
        double x = result.value;
        double y = args[argIdx + 1].value;
        switch (code) {
        case 27:            // ROUND: digits beyond these change nothing
        case 212:           // ROUNDUP
        case 213: {         // ROUNDDOWN
            // Clamped before the int cast. A double spans fewer than 330 decimal places either
            // way, so ±400 loses nothing.
            int digits = (int) Math.max(-400.0, Math.min(400.0, y));
            setNumber(result, code == 27 ? MathUtil.round(x, digits)
                    : MathUtil.truncate(x, digits, code == 212));
        } break;

        case 39:            // MOD: the sign of the divisor
            if (y == 0.0) {
                result.setError((short) 2);
            } else {
                // MOD(-7, 3) = -7 - 3 × floor(-2.33) = 2, and MOD(7, -3) = -2.
                setNumber(result, x - y * Math.floor(x / y));
            }
            break;

        case 97:            // ATAN2(x, y)
            // Math.atan2 takes y first, so ATAN2(1, 1) is π/4. The origin has no angle.
            if (x == 0.0 && y == 0.0) {
                result.setError((short) 2);
            } else {
                setNumber(result, Math.atan2(y, x));
            }
            break;

        case 285:           // FLOOR
        case 288:           // CEILING
            // A zero step is an error for FLOOR but gives 0 for CEILING; a zero value gives 0;
            // otherwise value and step must have the same sign.
            if (y == 0.0 && code == 285) {
                result.setError((short) 2);
            } else if (x == 0.0 || y == 0.0) {
                result.setZero();
            } else if (x > 0.0 != y > 0.0) {
                result.setError((short) 6);
            } else {
                // The quotient without the noise of binary fractions, so 0.3 is three times 0.1
                double multiples = MathUtil.round(x / y);
                multiples = code == 285 ? Math.floor(multiples) : Math.ceil(multiples);
                // FLOOR(-2.5, -1) floors the quotient 2.5 to 2 and gives -2, toward zero.
                setNumber(result, MathUtil.round(multiples * y));
            }
            break;

        case 142: {         // SLN(cost, salvage, life)
            double life = args[argIdx + 2].value;
            // SLN(1000, 100, 9) is 100 a period.
            if (life == 0.0) {
                result.setError((short) 2);
            } else {
                setNumber(result, (x - y) / life);
            }
        } break;

        default: {          // SYD(cost, salvage, life, period)
            double life = args[argIdx + 2].value;
            double period = args[argIdx + 3].value;
            // SYD(1000, 100, 3, 1) = 900 × 3 × 2 / 12 = 450; periods 2 and 3 give 300 and 150, 900
            // in all.
            if (life <= 0.0 || period <= 0.0 || period > life) {
                result.setError((short) 6);
            } else {
                setNumber(result, (x - y) * (life - period + 1.0) * 2.0 / (life * (life + 1.0)));
            }
        } break;
        }
    }

    /**
     * MIRR(values, finance_rate, reinvest_rate): the numbers of values in order, the payments
     * financed at the first rate and the receipts reinvested at the second.
     */
    private static void mirr(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        // The values argument is walked as a grid, so only the two rates are coerced.
        if (result.isError() || !ctx.coerceNumbers(2, argIdx + 1)) {
            ctx.handleArgError(argCnt, argIdx);
            return;
        }
        double financeRate = args[argIdx + 1].value;
        double reinvestRate = args[argIdx + 2].value;
        result.prepareGrid();
        CellGrid grid = result.source;
        double count = 0.0;
        double receipts = 0.0;
        double payments = 0.0;
        for (int row = 0; row < grid.getRows(); row++) {
            for (int col = 0; col < grid.getCols(); col++) {
                Cell cell = grid.getCell(row, col);
                // The first error cell in row order is the result.
                if (cell.isError()) {
                    result.setError(cell.getErrorCode());
                    return;
                }
                // Other cells are skipped and do not advance the period count; a zero counts as a
                // payment.
                if (cell.isNumber()) {
                    count++;
                    if (cell.value > 0.0) {
                        // Both sums are discounted to one period before the first value. The
                        // formula then carries receipts forward to the last value and payments to
                        // the first, count - 1 periods apart.
                        receipts += cell.value / Math.pow(1.0 + reinvestRate, count);
                    } else {
                        payments += cell.value / Math.pow(1.0 + financeRate, count);
                    }
                }
            }
        }
        // Needs at least one receipt, one nonzero payment and two numbers.
        if (receipts == 0.0 || payments == 0.0 || count < 2.0) {
            result.setError((short) 2);
            return;
        }
        setNumber(result, Math.pow(-receipts * Math.pow(1.0 + reinvestRate, count) / (payments * (1.0 + financeRate)),
                1.0 / (count - 1.0)) - 1.0);
    }

    /**
     * The text functions that work on the text of their first argument.
     */
    private void text(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        if (code == 111) {  // CHAR: the character of code 1 to 255
            if (result.coerceNumber(ctx)) {
                // The cast truncates, so 65.9 gives code 65.
                int ch = (int) result.value;
                if (ch < 1 || ch > 255) {
                    result.setError((short) 3);
                } else {
                    // The character with that Unicode value.
                    result.setText(String.valueOf((char) ch));
                }
            }
            return;
        }
        if (!result.coerceText(ctx)) {
            return;
        }
        // The functions below change this buffer in place, and the operand keeps it as its result.
        TextBuffer text = result.text;
        switch (code) {
        case 30: {          // REPT
            Operand count = args[argIdx + 1];
            if (!count.checkIntRange(ctx)) {
                ctx.handleArgError(argCnt, argIdx);
                break;
            }
            int times = (int) count.value;
            // The result cannot exceed the limit of a cell
            if (times < 0 || (long) times * text.length > 32767) {
                result.setError((short) 3);
                break;
            }
            // Built in the context's reusable buffer, since text is the source being repeated.
            TextBuffer repeated = ctx.buffer;
            repeated.clear();
            while (times-- > 0) {
                repeated.appendBuffer(text);
            }
            result.setText(repeated);
        } break;

        case 112:           // LOWER
            text.toLowerCase();
            break;

        case 113:           // UPPER
            text.toUpperCase();
            break;

        case 114:           // PROPER
            text.capitalizeWords();
            break;

        case 117: {         // EXACT: with regard to case
            Operand other = args[argIdx + 1];
            if (other.coerceText(ctx)) {
                result.setBoolean(text.contentEquals(other.text));
            } else {
                ctx.handleArgError(argCnt, argIdx);
            }
        } break;

        case 118:           // TRIM
            text.trimWhitespace();
            break;

        case 121:           // CODE: of the first character
            if (text.length == 0) {
                result.setError((short) 3);
            } else {
                result.setInteger(text.chars[0]);
            }
            break;

        default: {          // CLEAN: without the control characters 0 to 31
            // Compacts in place: kept never passes i, so no character is overwritten before it is
            // read.
            int kept = 0;
            for (int i = 0; i < text.length; i++) {
                if (text.chars[i] >= ' ') {
                    text.chars[kept++] = text.chars[i];
                }
            }
            text.truncate(kept);
        } break;
        }
    }

    /**
     * TEXT(value, format_text): the value shown with the number format as a cell shows it. Text
     * that reads as a number or a date is formatted as that number.
     */
    private static void formatText(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand value = args[argIdx];
        Operand format = args[argIdx + 1];
        value.coerceValue(ctx);
        if (value.isError() || !format.coerceText(ctx)) {
            ctx.handleArgError(argCnt, argIdx);
            return;
        }
        if (value.isEmpty()) {
            value.setZero();
        } else if (value.isText()) {
            // Text that is neither number nor date goes to the formatter as text; toNumber's
            // result is not used.
            toNumber(ctx, value);
        }
        Group group = ctx.helpers.group;
        FormatSpec spec = new FormatSpec();
        FormatBuffer formatted = new FormatBuffer();
        if (!spec.parseString(group, format.text, null, ctx.settings) || !spec.formatValue(group, value, formatted)) {
            value.setError((short) 3);
            return;
        }
        // A result longer than a cell holds is cut to 32767 characters.
        formatted.truncate(32767);
        value.setText(formatted);
    }

    /**
     * Reads text as the sheet reads a typed entry: a number, else a date or a time. On success the
     * operand holds the number.
     */
    private static boolean toNumber(EvalContext ctx, Operand op) {
        if (op.parseNumber(ctx.helpers.group, op.text, null)) {
            // Makes the operand a number with the value parseNumber left in it.
            op.setNumber(op.value);
            return true;
        }
        double serial = parseDate(ctx, op.text);
        if (serial < 0.0) {
            return false;
        }
        op.setNumber(serial);
        return true;
    }

    /**
     * The serial number of a date or time text in the book's date system; negative when the text
     * is neither.
     */
    private static double parseDate(EvalContext ctx, TextBuffer text) {
        NumberParser parser = ctx.parser;
        parser.setSourceBuffer(text);
        DateTime date = ctx.workDate;
        if (!date.stringToDateTime(ctx.helpers.group, parser, null)) {
            return -1.0;
        }
        // DateTime counts in the 1900 system; the serial moves to the book's.
        return toBookSerial(ctx, date.m_nNumber);
    }

    // 1 in a book of the 1904 date system, the flag DateTime takes for it; else 0
    private static int dateFlags(EvalContext ctx) {
        BookImpl book = ctx.getBook();
        return book != null && book.date1904 ? 1 : 0;
    }

    // A serial number of the 1900 date system in the book's; negative for a day before its first
    private static double toBookSerial(EvalContext ctx, double serial) {
        // In a 1904 book 1462 becomes 0. Serials under 1 stay unchanged, so a time with no date is
        // not shifted.
        return serial >= 1.0 && dateFlags(ctx) != 0 ? serial - DAYS_1900_TO_1904 : serial;
    }

    /**
     * The date and time functions; serial numbers count in the book's date system.
     */
    private void dateTime(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand result = args[argIdx];
        DateTime date = ctx.workDate;
        switch (code) {
        case 65: {          // DATE(year, month, day): months and days past their ends roll over
            if (!result.checkIntRange(ctx) || !args[argIdx + 1].checkIntRange(ctx) || !args[argIdx + 2].checkIntRange(ctx)) {
                ctx.handleArgError(argCnt, argIdx);
                break;
            }
            int year = (int) result.value;
            if (year < 0 || year > 9999) {
                result.setError((short) 6);
                break;
            }
            // Years before 1900 count from 1900
            date.setDate((int) args[argIdx + 1].value, (int) args[argIdx + 2].value, year < 1900 ? year + 1900 : year);
            // A day before the first of the book's date system gives #NUM!.
            double serial = date.dateToNumber() ? toBookSerial(ctx, date.m_nNumber) : -1.0;
            if (serial < 0.0) {
                result.setError((short) 6);
            } else {
                result.setNumber(serial);
            }
        } break;

        case 66: {          // TIME(hour, minute, second): the fraction of a day, past a day wraps
            if (!result.checkIntRange(ctx) || !args[argIdx + 1].checkIntRange(ctx) || !args[argIdx + 2].checkIntRange(ctx)) {
                ctx.handleArgError(argCnt, argIdx);
                break;
            }
            // Summed in long so large hours cannot overflow. TIME(25, 0, 0): 90000 seconds wrap to
            // 3600, about 0.0417 of a day; TIME(1, -30, 0) is 1800 seconds, and only a negative
            // total is refused.
            long seconds = (long) result.value * 3600L + (long) args[argIdx + 1].value * 60L + (long) args[argIdx + 2].value;
            if (seconds < 0L) {
                result.setError((short) 6);
            } else {
                result.setNumber((seconds % 86400L) / 86400.0);
            }
        } break;

        case 74:            // NOW
        case 221:           // TODAY
            if (code == 74) {
                date.getDateTime(ctx.helpers.group);
            } else {
                date.getDate(ctx.helpers.group);
            }
            result.setNumber(toBookSerial(ctx, date.m_nNumber));
            break;

        case 140:           // DATEVALUE: the day of a date text
        case 141: {         // TIMEVALUE: the time of day of a date or time text
            if (!result.coerceText(ctx)) {
                break;
            }
            double serial = parseDate(ctx, result.text);
            if (serial < 0.0) {
                result.setError((short) 3);
            } else {
                // DATEVALUE keeps the whole days and TIMEVALUE the fraction; 100.25 gives 100 and
                // 0.25.
                result.setNumber(code == 140 ? Math.floor(serial) : serial - Math.floor(serial));
            }
        } break;

        default: {          // DAY, MONTH, YEAR, HOUR, MINUTE, SECOND of a serial number or date text
            result.coerceValue(ctx);
            // Outside compatibility mode, text is first read as a typed entry; when that fails, or
            // in that mode, coerceNumber decides.
            if (result.isText() && !ctx.sheet.compatMode && toNumber(ctx, result) || result.coerceNumber(ctx)) {
                // Codes 67 to 69 are date parts, read in the book's date system; the time parts
                // need none.
                boolean valid = code <= 69 ? date.numberToDate(result.value, dateFlags(ctx))
                        : date.numberToTime(result.value, 0);
                if (!valid) {
                    result.setError((short) 6);
                    break;
                }
                result.setInteger(code == 67 ? date.m_nDay : code == 68 ? date.m_nMonth : code == 69 ? date.m_nYear
                        : code == 71 ? date.m_nHour : code == 72 ? date.m_nMinute : date.m_nSecond);
            }
        } break;
        }
    }

    // ROWS or COLUMNS of a reference, an array or a single value
    private static void dimension(Operand ref, boolean rows) {
        if (ref.isArrayData()) {
            // A name of one area counts as that area
            NameExpression areas = ref.arrayData;
            // A name of several areas is refused.
            if (areas.size() != 1) {
                ref.setError((short) 4);
                return;
            }
            ref.setRangeFrom(areas.sheet, areas.rangeAt(0));
        }
        int count;
        if (ref.isRange() || ref.isMultiSheet()) {
            count = rows ? ref.getRowCount() : ref.getColCount();
        } else if (ref.isArrayLike()) {
            CellGrid grid = ref.getActiveArray();
            count = rows ? grid.getRows() : grid.getCols();
        } else if (ref.isError()) {
            return;
        } else {
            count = 1;
        }
        ref.setInteger(count);
    }

    // The IS functions of a value
    private static boolean is(int code, Operand value) {
        switch (code) {
        case 2:
            // Error 7 is #N/A: ISNA accepts only it, and ISERR every error but it.
            return value.isError() && value.getErrorCode() == 7;
        case 3:
            return value.isError();
        case 126:
            return value.isError() && value.getErrorCode() != 7;
        case 127:
            return value.isText();
        case 128:
            return value.isNumber();
        case 129:
            return value.isEmpty();
        case 190:
            // True for blanks, logicals and errors as well.
            return !value.isText();
        default:
            return value.isLogical();
        }
    }

    /**
     * COUNTIF(range, criteria): the cells of the range, or the entries of an array, that meet the
     * criteria, read as SUMIF reads them.
     */
    private static void countIf(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
        Operand range = args[argIdx];
        Operand criteria = args[argIdx + 1];
        criteria.coerceValue(ctx);
        // The criteria must come out as a number or text, and the range must be a reference or an
        // array.
        if (!criteria.isNumber() && !criteria.isText() || !range.isSingleRef() && !range.isArrayLike()) {
            ctx.handleArgError(argCnt, argIdx);
            return;
        }
        ctx.criteria.setOperand(criteria);
        boolean compatible = ctx.sheet.compatMode;
        int count = 0;
        if (range.isSingleRef()) {
            if (range.sheet == null) {
                range.setError((short) 4);
                return;
            }
            // A one-cell reference covers that cell alone; row2 and col2 are read only for a
            // range.
            ctx.cellIterator.init(range.sheet, range.row1, range.col1, range.isCell() ? range.row1 : range.row2,
                    range.isCell() ? range.col1 : range.col2);
            if (ctx.cellIterator.first()) {
                do {
                    if (ctx.criteria.matches(ctx.cellIterator.current, compatible)) {
                        count++;
                    }
                } while (ctx.cellIterator.next());
            }
        } else {
            CellGrid grid = range.getActiveArray();
            for (int row = 0; row < grid.getRows(); row++) {
                for (int col = 0; col < grid.getCols(); col++) {
                    if (ctx.criteria.matches(grid.getCell(row, col), compatible)) {
                        count++;
                    }
                }
            }
        }
        range.setInteger(count);
    }
}
