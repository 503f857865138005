/*
 * Evaluates a family of spreadsheet functions through one class: radix conversions among bases 2,
 * 8, 10 and 16, unit conversion, Delta and GEStep comparisons, fractional-dollar formats, rounding
 * and integer helpers, working-day and week arithmetic, and present value and rate solving for
 * dated payments. The no-argument constructor builds one instance per functionIndex, and
 * evaluateArg switches on that index. It reads operands from an EvalContext and writes the result
 * or an error code into them. Helpers and state are shared between cases: parseRadixArg and
 * formatRadix do the radix work, and the static tables drive Convert. The context's scratch
 * DateTime objects and lazily created accumulators are reused from call to call.
 */
package com.grid.calc;

import com.calnodor.util.CellGrid;
import com.calnodor.util.Cell;
import com.calnodor.util.DateTime;
import com.calnodor.util.Group;
import com.calnodor.util.TextBuffer;

public class AnalysisFunction extends SpreadsheetFunction {
    /**
     * Selects which branch of evaluateArg runs; the no-argument constructor gives its instances
     * the values 0 to 34.
     */
    byte functionIndex;
    /**
     * Forty-eight unit names searched by findUnitIndex; a match's index is also that unit's row in
     * conversionFactors, so both arrays must keep the same order and length.
     */
    private static final TextBuffer[] unitNames;
    /**
     * Jagged table with one row per unit; rows fall into consecutive square blocks of 3, 5, 8, 5,
     * 3, 3, 9, 2, 2 and 8 units, and entry k of row i multiplies a value in unit i to give it in
     * the k-th unit of the same block, so every block's diagonal is 1.0.
     */
    private static final double[][] conversionFactors;
    /**
     * Added after the multiplication, only when the source index is 0, 1 or 2; the row is the
     * source unit and the column the target's position, so row 0 column 1 gives value × 1.8 + 32.0
     * and 100 becomes 212.
     */
    private static final double[][] temperatureOffsets;
    /**
     * One character per unit index; a '0' at a unit's index rejects that unit when Convert reached
     * it by stripping a prefix.
     */
    private static final TextBuffer digitTable;
    /**
     * The position of a unit text's leading character in this buffer picks the multiplier at the
     * same position in prefixScales.
     */
    private static final TextBuffer prefixSymbols;
    /**
     * Sixteen multipliers from 1e18 down to 1e-18; Convert multiplies by the source's and divides
     * by the target's.
     */
    private static final double[] prefixScales;

    static {
        unitNames = new TextBuffer[]{
                new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
                new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
                new TextBuffer("Pica"), new TextBuffer(""), new TextBuffer("day"), new TextBuffer(""), new TextBuffer(""), new TextBuffer("sec"), new TextBuffer(""), new TextBuffer(""),
                new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
                new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
                new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
                new TextBuffer("")};
        conversionFactors = new double[][]{new double[]{1.0, 1.8, 1.0}, new double[]{0.555555555555556, 1.0, 0.555555555555556}, new double[]{1.0, 1.8, 1.0}, new double[]{1.0, 6.8521779647661E-5, 0.00220462262184878, 6.02213665167516E23, 0.0352739619495804}, new double[]{14593.9, 1.0, 32.1740420809988, 8.78864600808821E27, 514.784673295982}, new double[]{453.59237, 0.0310809564270003, 1.0, 2.7315952362972E26, 16.0}, new double[]{1.6605402E-24, 1.13783169680483E-28, 3.66086448940929E-27, 1.0, 5.85738318305486E-26}, new double[]{28.349523125, 0.00194255977668752, 0.0625, 1.70724702268575E25, 1.0}, new double[]{1.0, 6.21371192237334E-4, 5.39956803455724E-4, 39.3700787401575, 3.28083989501312, 1.09361329833771, 1.0E10, 2834.64566929134}, new double[]{1609.344, 1.0, 0.868976241900648, 63360.0, 5280.0, 1760.0, 1.609344E13, 4.56192E6}, new double[]{1852.0, 1.15077944802354, 1.0, 72913.3858267717, 6076.1154855643, 2025.37182852143, 1.852E13, 5.24976377952756E6}, new double[]{0.0254, 1.57828282828282E-5, 1.37149028077754E-5, 1.0, 0.0833333333333333, 0.0277777777777778, 2.54E8, 72.0}, new double[]{0.3048, 1.89393939393939E-4, 1.64578833693305E-4, 12.0, 1.0, 0.333333333333333, 3.048E9, 864.0}, new double[]{0.9144, 5.68181818181818E-4, 4.93736501079914E-4, 36.0, 3.0, 1.0, 9.144E9, 2592.0}, new double[]{1.0E-10, 6.21371192237334E-14, 5.39956803455724E-14, 3.93700787401575E-9, 3.28083989501312E-10, 1.09361329833771E-10, 1.0, 2.83464566929134E-7}, new double[]{3.52777777777778E-4, 2.19205948372615E-7, 1.90484761219102E-7, 0.0138888888888888, 0.0011574074074074, 3.85802469135802E-4, 3.52777777777778E6, 1.0}, new double[]{1.0, 365.25, 8766.0, 525960.0, 3.15576E7}, new double[]{0.0027378507871321, 1.0, 24.0, 1440.0, 86400.0}, new double[]{1.14077116130504E-4, 0.0416666666666667, 1.0, 60.0, 3600.0}, new double[]{1.90128526884174E-6, 6.94444444444444E-4, 0.0166666666666667, 1.0, 60.0}, new double[]{3.16880878140289E-8, 1.15740740740741E-5, 2.77777777777778E-4, 0.0166666666666667, 1.0}, new double[]{1.0, 9.86923266716013E-6, 0.0075006168270417}, new double[]{101325.0, 1.0, 760.0}, new double[]{133.322368421053, 0.00131578947368421, 1.0}, new double[]{1.0, 100000.0, 0.224808943099711}, new double[]{1.0E-5, 1.0, 2.24808943099711E-6}, new double[]{4.4482216152605, 444822.16152605, 1.0}, new double[]{1.0, 1.0E7, 0.239005736137667, 0.238845896627496, 6.24150636309403E18, 3.72506121802856E-7, 2.77777777777778E-4, 23.7303604570562, 9.47816987913438E-4}, new double[]{1.0E-7, 1.0, 2.39005736137667E-8, 2.38845896627496E-8, 6.24150636309403E11, 3.72506121802856E-14, 2.77777777777778E-11, 2.37303604570562E-6, 9.47816987913438E-11}, new double[]{4.184, 4.184E7, 1.0, 0.999331231489443, 2.61144626231854E19, 1.55856561362315E-6, 0.00116222222222222, 99.2878281523233, 0.00396566627742982}, new double[]{4.1868, 4.1868E7, 1.00066921606119, 1.0, 2.61319388410021E19, 1.5596086307642E-6, 0.001163, 99.354273161603, 0.00396832016499598}, new double[]{1.60217733E-19, 1.60217733E-12, 3.82929572179732E-20, 3.82673480940097E-20, 1.0, 5.96820863638755E-26, 4.45049258333333E-23, 3.80202455570239E-18, 1.51857089102379E-22}, new double[]{2.68451964E6, 2.68451964E13, 641615.592734226, 641186.500429923, 1.67554464149109E25, 1.0, 745.6999, 6.37046187112468E7, 2544.43331917927}, new double[]{3600.0, 3.6E10, 860.420650095602, 859.845227858985, 2.24694229071385E22, 0.00134102203849028, 1.0, 85429.2976454024, 3.41214115648838}, new double[]{0.04214011, 421401.1, 0.0100717280114723, 0.0100649923569313, 2.63017764706482E17, 1.56974489484458E-8, 1.17055861111111E-5, 1.0, 3.99411121305409E-5}, new double[]{1055.056, 1.055056E10, 252.164435946463, 251.995796312219, 6.58513873742053E21, 3.93014818844834E-4, 0.293071111111111, 25036.8591823799, 1.0}, new double[]{1.0, 745.6999}, new double[]{0.00134102203849028, 1.0}, new double[]{1.0, 10000.0}, new double[]{1.0E-4, 1.0}, new double[]{1.0, 0.333333333333333, 0.166666666666666, 0.0208333333333333, 0.0104166666666666, 0.00520833333333333, 0.00130208333333333, 0.00492892166666667}, new double[]{3.0, 1.0, 0.5, 0.0625, 0.03125, 0.015625, 0.00390625, 0.014786765}, new double[]{6.0, 2.0, 1.0, 0.125, 0.0625, 0.03125, 0.0078125, 0.02957353}, new double[]{48.0, 16.0, 8.0, 1.0, 0.5, 0.25, 0.0625, 0.23658824}, new double[]{96.0, 32.0, 16.0, 2.0, 1.0, 0.5, 0.125, 0.4731765}, new double[]{192.0, 64.0, 32.0, 4.0, 2.0, 1.0, 0.25, 0.9463529}, new double[]{768.0, 256.0, 128.0, 16.0, 8.0, 4.0, 1.0, 3.785412}, new double[]{202.884133209664, 67.6280444032214, 33.8140222016107, 4.22675277520134, 2.11337629827348, 1.05668826079573, 0.264172037284185, 1.0}};
        temperatureOffsets = new double[][]{new double[]{0.0, 32.0, 273.15}, new double[]{-17.7777777777778, 0.0, 255.372222222222}, new double[]{-273.15, -459.67, 0.0}};
        digitTable = new TextBuffer("");
        prefixSymbols = new TextBuffer("");
        prefixScales = new double[]{1.0E18, 1.0E15, 1.0E12, 1.0E9, 1.0E6, 1000.0, 100.0, 10.0, 0.1, 0.01, 0.001, 1.0E-6, 1.0E-9, 1.0E-12, 1.0E-15, 1.0E-18};
    }

    /**
     * Creates one instance for each index 0 to 34 with its name, identifier and minimum and
     * maximum argument counts; indexes 0 to 33 also get setParamsNumeric and setParamsValueAll,
     * and index 25 alone is flagged isVolatile. The instances are not stored in any field here.
     */
    AnalysisFunction() {
        SpreadsheetFunction fn0 = new AnalysisFunction((byte) 0, "", 258, 1, 1);
        fn0.setParamsNumeric();
        fn0.setParamsValueAll();
        fn0.flags1 = 4128;
        SpreadsheetFunction fn1 = new AnalysisFunction((byte) 1, "", 259, 1, 2);
        fn1.setParamsNumeric();
        fn1.setParamsValueAll();
        fn1.flags1 = 4128;
        SpreadsheetFunction fn2 = new AnalysisFunction((byte) 2, "", 260, 1, 2);
        fn2.setParamsNumeric();
        fn2.setParamsValueAll();
        fn2.flags1 = 4128;
        SpreadsheetFunction fn3 = new AnalysisFunction((byte) 3, "Convert", 262, 3, 3);
        fn3.setParamsNumeric();
        fn3.setParamsValueAll();
        fn3.flags1 = 4128;
        SpreadsheetFunction fn4 = new AnalysisFunction((byte) 4, "", 263, 1, 2);
        fn4.setParamsNumeric();
        fn4.setParamsValueAll();
        fn4.flags1 = 4128;
        SpreadsheetFunction fn5 = new AnalysisFunction((byte) 5, "", 264, 1, 2);
        fn5.setParamsNumeric();
        fn5.setParamsValueAll();
        fn5.flags1 = 4128;
        SpreadsheetFunction fn6 = new AnalysisFunction((byte) 6, "", 265, 1, 2);
        fn6.setParamsNumeric();
        fn6.setParamsValueAll();
        fn6.flags1 = 4128;
        SpreadsheetFunction fn7 = new AnalysisFunction((byte) 7, "Delta", 266, 1, 2);
        fn7.setParamsNumeric();
        fn7.setParamsValueAll();
        fn7.flags1 = 4128;
        SpreadsheetFunction fn8 = new AnalysisFunction((byte) 8, "Dollarde", 306, 2, 2);
        fn8.setParamsNumeric();
        fn8.setParamsValueAll();
        fn8.flags1 = 4128;
        SpreadsheetFunction fn9 = new AnalysisFunction((byte) 9, "Dollarfr", 307, 2, 2);
        fn9.setParamsNumeric();
        fn9.setParamsValueAll();
        fn9.flags1 = 4128;
        SpreadsheetFunction fn10 = new AnalysisFunction((byte) 10, "FactDouble", 332, 1, 1);
        fn10.setParamsNumeric();
        fn10.setParamsValueAll();
        fn10.flags1 = 4128;
        SpreadsheetFunction fn11 = new AnalysisFunction((byte) 11, "FVSchedule", 310, 2, 2);
        fn11.setParamsNumeric();
        fn11.setParamsValueAll();
        fn11.flags1 = 4128;
        SpreadsheetFunction fn12 = new AnalysisFunction((byte) 12, "", 333, 1, 29);
        fn12.setParamsNumeric();
        fn12.setParamsValueAll();
        fn12.flags1 = 4128;
        SpreadsheetFunction fn13 = new AnalysisFunction((byte) 13, "GEStep", 269, 1, 2);
        fn13.setParamsNumeric();
        fn13.setParamsValueAll();
        fn13.flags1 = 4128;
        SpreadsheetFunction fn14 = new AnalysisFunction((byte) 14, "", 270, 1, 2);
        fn14.setParamsNumeric();
        fn14.setParamsValueAll();
        fn14.flags1 = 4128;
        SpreadsheetFunction fn15 = new AnalysisFunction((byte) 15, "", 271, 1, 1);
        fn15.setParamsNumeric();
        fn15.setParamsValueAll();
        fn15.flags1 = 4128;
        SpreadsheetFunction fn16 = new AnalysisFunction((byte) 16, "", 272, 1, 2);
        fn16.setParamsNumeric();
        fn16.setParamsValueAll();
        fn16.flags1 = 4128;
        SpreadsheetFunction fn17 = new AnalysisFunction((byte) 17, "", 334, 1, 29);
        fn17.setParamsNumeric();
        fn17.setParamsValueAll();
        fn17.flags1 = 4128;
        SpreadsheetFunction fn18 = new AnalysisFunction((byte) 18, "MRound", 335, 2, 2);
        fn18.setParamsNumeric();
        fn18.setParamsValueAll();
        fn18.flags1 = 4128;
        SpreadsheetFunction fn19 = new AnalysisFunction((byte) 19, "Multinomial", 336, 1, 29);
        fn19.setParamsNumeric();
        fn19.setParamsValueAll();
        fn19.flags1 = 4128;
        SpreadsheetFunction fn20 = new AnalysisFunction((byte) 20, "NetWorkDays", 250, 2, 3);
        fn20.setParamsNumeric();
        fn20.setParamsValueAll();
        fn20.flags1 = 4128;
        SpreadsheetFunction fn21 = new AnalysisFunction((byte) 21, "", 290, 1, 2);
        fn21.setParamsNumeric();
        fn21.setParamsValueAll();
        fn21.flags1 = 4128;
        SpreadsheetFunction fn22 = new AnalysisFunction((byte) 22, "", 291, 1, 1);
        fn22.setParamsNumeric();
        fn22.setParamsValueAll();
        fn22.flags1 = 4128;
        SpreadsheetFunction fn23 = new AnalysisFunction((byte) 23, "", 292, 1, 2);
        fn23.setParamsNumeric();
        fn23.setParamsValueAll();
        fn23.flags1 = 4128;
        SpreadsheetFunction fn24 = new AnalysisFunction((byte) 24, "Quotient", 337, 2, 2);
        fn24.setParamsNumeric();
        fn24.setParamsValueAll();
        fn24.flags1 = 4128;
        SpreadsheetFunction fn25 = new AnalysisFunction((byte) 25, "Randbetween", 338, 0, 2);
        // The only instance flagged volatile; its result comes from ctx.generateRandom, not from
        // its arguments alone.
        fn25.isVolatile = true;
        fn25.setParamsNumeric();
        fn25.setParamsValueAll();
        fn25.flags1 = 4128;
        SpreadsheetFunction fn26 = new AnalysisFunction((byte) 26, "SeriesSum", 339, 4, 4);
        fn26.setParamsNumeric();
        fn26.setParamsValueAll();
        fn26.flags1 = 4128;
        SpreadsheetFunction fn27 = new AnalysisFunction((byte) 27, "SqrtPI", 340, 1, 1);
        fn27.setParamsNumeric();
        fn27.setParamsValueAll();
        fn27.flags1 = 4128;
        SpreadsheetFunction fn28 = new AnalysisFunction((byte) 28, "", 253, 1, 2);
        fn28.setParamsNumeric();
        fn28.setParamsValueAll();
        fn28.flags1 = 4128;
        SpreadsheetFunction fn29 = new AnalysisFunction((byte) 29, "Workday", 251, 2, 3);
        fn29.setParamsNumeric();
        fn29.setParamsValueAll();
        fn29.flags1 = 4128;
        SpreadsheetFunction fn30 = new AnalysisFunction((byte) 30, "Xirr", 325, 2, 3);
        fn30.setParamsNumeric();
        fn30.setParamsValueAll();
        fn30.flags1 = 4128;
        SpreadsheetFunction fn31 = new AnalysisFunction((byte) 31, "", 326, 3, 3);
        fn31.setParamsNumeric();
        fn31.setParamsValueAll();
        fn31.flags1 = 4128;
        SpreadsheetFunction fn32 = new AnalysisFunction((byte) 32, "IsEven", 330, 1, 1);
        fn32.setParamsNumeric();
        fn32.setParamsValueAll();
        fn32.flags1 = 4128;
        SpreadsheetFunction fn33 = new AnalysisFunction((byte) 33, "", 331, 1, 1);
        fn33.setParamsNumeric();
        fn33.setParamsValueAll();
        fn33.flags1 = 4128;
        // Index 34 skips the parameter setup; evaluateArg answers it with error code 7 whatever
        // the arguments.
        new AnalysisFunction((byte) 34, "SQL.Request", 341, 4, 5).flags1 = 4128;
    }

    /**
     * Keeps the index that evaluateArg switches on; name, identifier and the argument limits go to
     * SpreadsheetFunction.
     */
    public AnalysisFunction(byte index, String name, int identifier, int minParams, int maxParams) {
        super(name, identifier, true, 255, minParams, maxParams);
        this.functionIndex = index;
    }

    /**
     * Computes the result of the function chosen by functionIndex from numArgs operands held by
     * ctx. The first operand comes from ctx.pop() and the rest are reached by chaining next(), and
     * most cases write the number, text, boolean or error code back into that first operand.
     * Validation differs per case: some call ctx.checkArgs and stop quietly when it fails, others
     * call ctx.invalidArgs themselves.
     */
    public void evaluateArg(EvalContext ctx, int numArgs) {
        // set for GEStep and Dollarde, which share their code with Delta and Dollarfr
        boolean variant = false;
        switch (this.functionIndex) {
            // Base-2 input returned as a number; parseRadixArg leaves either the value or an error
            // in the operand, so its result needs no check here.
            case 0:
                parseRadixArg(ctx, 2, -512L, 511L);
                return;
            // Base 2 to base-16 text; the optional places argument is coerced first, so a bad
            // places value fails before any digit is parsed, and a failed parse also ends in
            // ctx.invalidArgs.
            case 1: {
                Operand op = ctx.pop();
                Operand placesArg = op.next();
                if (numArgs >= 2 && !placesArg.coerceNumber(ctx)) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                if (parseRadixArg(ctx, 2, -512L, 511L)) {
                    // With one argument places is -1, which formatRadix treats as no padding; with
                    // two, only 1 to 10 is allowed and anything else gives code 6. The value is
                    // truncated, so 3.9 asks for three digits.
                    int places = numArgs == 2 ? (int) op.next().value : -1;
                    if (numArgs != 2 || (places > 0 && places <= 10)) {
                        formatRadix(op, 16, places);
                        return;
                    } else {
                        op.setError((short) 6);
                        return;
                    }
                }
                ctx.invalidArgs(numArgs);
                return;
            }
            // Same flow as case 1, ending in base-8 text.
            case 2: {
                Operand op = ctx.pop();
                Operand placesArg = op.next();
                if (numArgs >= 2 && !placesArg.coerceNumber(ctx)) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                if (parseRadixArg(ctx, 2, -512L, 511L)) {
                    int places = numArgs == 2 ? (int) op.next().value : -1;
                    if (numArgs != 2 || (places > 0 && places <= 10)) {
                        formatRadix(op, 8, places);
                        return;
                    } else {
                        op.setError((short) 6);
                        return;
                    }
                }
                ctx.invalidArgs(numArgs);
                return;
            }
            // Convert takes a value, a source unit and a target unit; a failed coercion goes to
            // ctx.invalidArgs, and an empty unit text gives code 7.
            case 3: {
                Operand op = ctx.pop();
                Operand fromArg = op.next();
                Operand toArg = fromArg.next();
                if (!op.coerceNumber(ctx) || !fromArg.coerceText(ctx) || !toArg.coerceText(ctx)) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                TextBuffer unitFrom = fromArg.text;
                TextBuffer unitTo = toArg.text;
                int lenFrom = unitFrom.length();
                int lenTo = unitTo.length();
                if (lenFrom == 0 || lenTo == 0) {
                    op.setError((short) 7);
                    return;
                }
                double scaleFrom = 1.0d;
                double scaleTo = 1.0d;
                // Exact names are tried first; a prefix is considered only when the whole text is
                // not a known unit and is longer than one character.
                short indexFrom = findUnitIndex(unitFrom);
                short indexTo = findUnitIndex(unitTo);
                // an unknown unit may carry a metric prefix in its first character
                if (indexFrom == -1 && lenFrom > 1) {
                    // A leading character found in prefixSymbols picks the scale at the same
                    // position, e.g. position 5 gives 1000.0; the text then keeps its last lenFrom
                    // - 1 characters and is looked up again.
                    int prefixIndex = prefixSymbols.indexOfChar(0, unitFrom.charAt(0));
                    if (prefixIndex >= 0) {
                        scaleFrom = prefixScales[prefixIndex];
                        unitFrom.keepLast(lenFrom - 1);
                        indexFrom = findUnitIndex(unitFrom);
                        // A unit marked '0' in digitTable takes no prefix, so a match reached this
                        // way is discarded and the unit counts as unknown.
                        if (indexFrom >= 0 && digitTable.charAt(indexFrom) == '0') {
                            indexFrom = -1;
                        }
                    }
                }
                // Same prefix handling for the target unit, with its own scale.
                if (indexTo == -1 && lenTo > 1) {
                    int prefixIndex = prefixSymbols.indexOfChar(0, unitTo.charAt(0));
                    if (prefixIndex >= 0) {
                        scaleTo = prefixScales[prefixIndex];
                        unitTo.keepLast(lenTo - 1);
                        indexTo = findUnitIndex(unitTo);
                        if (indexTo >= 0 && digitTable.charAt(indexTo) == '0') {
                            indexTo = -1;
                        }
                    }
                }
                // Unknown units, or a target index outside the bound read for the source unit,
                // give code 7.
                if (indexFrom == -1 || indexTo == -1 || indexTo < "".charAt(indexFrom) || indexTo > "".charAt(indexFrom)) {
                    op.setError((short) 7);
                    return;
                }
                // subIndex is the target's column within the source's row, found by subtracting a
                // per-unit offset read from a lookup string at the target index.
                int subIndex = indexTo - "".charAt(indexTo);
                // Result is value × factor × source scale ÷ target scale, plus an offset for the
                // three temperature rows only; e.g. 2 in a unit prefixed with scale 1000.0,
                // converted to the bare unit, gives 2 × 1.0 × 1000 ÷ 1 = 2000.
                op.setNumber(op.value * conversionFactors[indexFrom][subIndex] * scaleFrom / scaleTo + (indexFrom <= 2 ? temperatureOffsets[indexFrom][subIndex] : 0.0d));
                return;
            }
            // Decimal to base-2 text; the number must lie in -512..511, the bounds parseRadixArg
            // uses for binary input, and places, when given, must be 1 to 10.
            case 4: {
                Operand op = ctx.pop();
                Cell placesArg = op.next();
                if (ctx.checkArgs(numArgs)) {
                    int places = numArgs == 2 ? (int) placesArg.value : -1;
                    if (op.value < -512.0d || op.value > 511.0d || (numArgs == 2 && (places <= 0 || places > 10))) {
                        op.setError((short) 6);
                        return;
                    } else {
                        formatRadix(op, 2, places);
                        return;
                    }
                }
                return;
            }
            // Decimal to base-16 text, bounded by the same limits that case 15 applies when
            // reading hexadecimal input.
            case 5: {
                Operand op = ctx.pop();
                Cell placesArg = op.next();
                if (ctx.checkArgs(numArgs)) {
                    int places = numArgs == 2 ? (int) placesArg.value : -1;
                    if (op.value < -5.49755813888E11d || op.value > 5.49755813887E11d || (numArgs == 2 && (places <= 0 || places > 10))) {
                        op.setError((short) 6);
                        return;
                    } else {
                        formatRadix(op, 16, places);
                        return;
                    }
                }
                return;
            }
            // Decimal to base-8 text, bounded by the same limits that cases 22 and 23 use for
            // octal input.
            case 6: {
                Operand op = ctx.pop();
                Cell placesArg = op.next();
                if (ctx.checkArgs(numArgs)) {
                    int places = numArgs == 2 ? (int) placesArg.value : -1;
                    if (op.value < -5.36870912E8d || op.value > 5.36870911E8d || (numArgs == 2 && (places <= 0 || places > 10))) {
                        op.setError((short) 6);
                        return;
                    } else {
                        formatRadix(op, 8, places);
                        return;
                    }
                }
                return;
            }
            // GEStep sets variant and falls into Delta's code: Delta gives 1 when the two numbers
            // are equal, GEStep when the first is at least the second, and both give 0 otherwise.
            case 13:
                variant = true;
            case 7: {
                Operand op = ctx.pop();
                Operand secondArg = op.next();
                op.coerceValue(ctx);
                // An empty first argument counts as 0 and a missing second argument is 0, so
                // GEStep(5) is 1 and Delta(0) is 1.
                if (op.isNumber() || op.isEmpty()) {
                    double first = op.isNumber() ? op.value : 0.0d;
                    double second = 0.0d;
                    if (numArgs == 2) {
                        secondArg.coerceValue(ctx);
                        // A second argument that is not a number gives code 7 if empty or 3
                        // otherwise; one that already holds an error sends both arguments to
                        // ctx.invalidArgs instead.
                        if (!secondArg.isNumber()) {
                            if (!secondArg.isError()) {
                                op.setError(secondArg.isEmpty() ? (short) 7 : (short) 3);
                                return;
                            }
                            ctx.invalidArgs(2);
                            return;
                        }
                        second = secondArg.value;
                    }
                    op.setNumber((variant ? first >= second : first == second) ? 1.0d : 0.0d);
                    return;
                } else if (!op.isError()) {
                    op.setError(op.isEmpty() ? (short) 7 : (short) 3);
                    return;
                } else {
                    return;
                }
            }
            // Dollarde sets variant and shares Dollarfr's code; both split the number into a whole
            // part truncated toward zero and a fraction with the same sign as the number.
            case 8:
                variant = true;
            case 9:
                if (ctx.checkArgs(2)) {
                    Operand op = ctx.pop();
                    double number = op.value;
                    double whole = number < 0.0d ? Math.ceil(number) : Math.floor(number);
                    double fraction = number - whole;
                    int fractionBase = (int) op.next().value;
                    // The fraction base is truncated to int first; 0 gives code 2 and a negative
                    // base code 6.
                    if (fractionBase <= 0) {
                        op.setError(fractionBase < 0 ? (short) 6 : (short) 2);
                        return;
                    }
                    // number of decimal digits of the fraction base
                    int digits = fractionBase == 1 ? 0 : 1 + (int) Math.floor(Math.log(fractionBase) * 0.434294481903251d);
                    double scaled;
                    // Dollarde reads the fraction's digits as a numerator over the base, e.g. 1.02
                    // with base 16 gives 0.02 × 100 ÷ 16 = 0.125 and so 1.125; Dollarfr reverses
                    // it, turning 1.125 back into 1.02.
                    if (variant) {
                        scaled = fraction * Math.pow(10.0d, digits) / fractionBase;
                    } else {
                        scaled = fraction * fractionBase / Math.pow(10.0d, digits);
                    }
                    op.setNumber(whole + scaled);
                }
                return;
            // FactDouble floors the argument, which must be 0 to 300, then multiplies n × (n - 2)
            // × … until n drops to 1 or below, so 7 gives 7 × 5 × 3 = 105 and both 0 and 1 give 1.
            case 10:
                if (ctx.checkArgs(1)) {
                    Cell cell = ctx.pop();
                    double n = Math.floor(cell.value);
                    if (n > 300.0d || n < 0.0d) {
                        cell.setError((short) 6);
                        return;
                    }
                    double d = 1.0d;
                    while (n > 1.0d) {
                        d *= n;
                        n -= 2.0d;
                    }
                    cell.setNumber(d);
                    return;
                }
                return;
            // FVSchedule creates its AccumulatorState once per context and reuses it, so the value
            // is reset from the principal on every call before ctx.collect walks the remaining
            // numArgs - 1 arguments, starting one place after the principal's extra value; op is
            // then overwritten with the operand that follows it.
            case 11: {
                if (ctx.accumulator == null) {
                    ctx.accumulator = new AccumulatorState();
                }
                Operand op = ctx.pop();
                if (op.coerceNumber(ctx)) {
                    ((AccumulatorState) ctx.accumulator).value = op.value;
                    short position = op.extra;
                    ctx.collect(ctx.accumulator, numArgs - 1, position + 1, false);
                    op.assign(op.next());
                    return;
                }
                return;
            }
            // Creates the EvalStack, built with true, once per context, then passes all numArgs
            // arguments to ctx.collect starting from the first operand's extra value.
            case 12:
                if (ctx.stack == null) {
                    ctx.stack = new EvalStack(true);
                }
                ctx.collect(ctx.stack, numArgs, ctx.pop().extra, false);
                return;
            // Base 16 to base-2 text; the parse is held to the binary bounds -512..511, so larger
            // hexadecimal values fail while parsing and end in ctx.invalidArgs.
            case 14: {
                Operand op = ctx.pop();
                Operand placesArg = op.next();
                if (numArgs >= 2 && !placesArg.coerceNumber(ctx)) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                if (parseRadixArg(ctx, 16, -512L, 511L)) {
                    int places = numArgs == 2 ? (int) op.next().value : -1;
                    if (numArgs != 2 || (places > 0 && places <= 10)) {
                        formatRadix(op, 2, places);
                        return;
                    } else {
                        op.setError((short) 6);
                        return;
                    }
                }
                ctx.invalidArgs(numArgs);
                return;
            }
            // Base-16 input returned as a number, bounded by what ten hexadecimal digits hold in
            // formatRadix's complement form.
            case 15:
                parseRadixArg(ctx, 16, -549755813888L, 549755813887L);
                return;
            // Base 16 to base-8 text, held to the octal bounds.
            case 16: {
                Operand op = ctx.pop();
                Operand placesArg = op.next();
                if (numArgs >= 2 && !placesArg.coerceNumber(ctx)) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                if (parseRadixArg(ctx, 16, -536870912L, 536870911L)) {
                    int places = numArgs == 2 ? (int) op.next().value : -1;
                    if (numArgs != 2 || (places > 0 && places <= 10)) {
                        formatRadix(op, 8, places);
                        return;
                    } else {
                        op.setError((short) 6);
                        return;
                    }
                }
                ctx.invalidArgs(numArgs);
                return;
            }
            // Same as case 12 but with altStack, built with false, so the two cases keep separate
            // stacks in the context.
            case 17:
                if (ctx.altStack == null) {
                    ctx.altStack = new EvalStack(false);
                }
                ctx.collect(ctx.altStack, numArgs, ctx.pop().extra, false);
                return;
            // MRound gives code 6 when number and multiple have opposite signs, and 0 when the
            // multiple is 0.
            case 18:
                if (ctx.checkArgs(numArgs)) {
                    Operand op = ctx.pop();
                    double number = op.value;
                    double multiple = op.next().value;
                    if (number * multiple < 0.0d) {
                        op.setError((short) 6);
                        return;
                    }
                    double rounded = 0.0d;
                    if (multiple != 0.0d) {
                        double n = Math.floor(number / multiple);
                        // remainder is the fraction of one multiple left above n × multiple; the
                        // threshold sits just under 0.5 so a half that comes out as 0.4999… after
                        // division still rounds up. MRound(7.5, 3): n = 2, remainder 0.5, result
                        // 9; MRound(-10, -3): n = 3, remainder 0.33, result -9.
                        double remainder = (number - (n * multiple)) / multiple;
                        if (remainder >= 0.499999999999999d) {
                            n += 1.0d;
                        }
                        rounded = multiple * n;
                    }
                    op.setNumber(rounded);
                    return;
                }
                return;
            // Multinomial creates its MultinomialState once per context; after accept, an error
            // left in op ends the case, otherwise the first row of op.grid is read for the counts.
            case 19: {
                if (ctx.multinomial == null) {
                    ctx.multinomial = new MultinomialState();
                }
                Operand op = ctx.pop();
                ctx.multinomial.accept(ctx, op, op.extra, numArgs);
                if (op.isError()) {
                    return;
                }
                int count = op.grid.getCols();
                double nSum = 0.0d;
                double factorialSum = 0.0d;
                Cell[] row = op.grid.getRow(0);
                // Walks the row from its last cell to its first; a cell failing isInGroup makes
                // its own error code the result, or code 3 when it is not an error.
                while (true) {
                    int remaining = count;
                    count = remaining - 1;
                    if (remaining <= 0) {
                        // Taking gammaln(k + 1) as ln k!, this gives (Σn)! ÷ Π(n!), e.g. 2, 3 and
                        // 4 give 9! ÷ (2! × 3! × 4!) = 362880 ÷ 288 = 1260.
                        op.setNumber(Math.exp(DistributionFuncs.gammaln(nSum + 1.0d) - factorialSum));
                        return;
                    } else if (!row[count].isInGroup(ctx.helpers.group)) {
                        op.setError(row[count].isError() ? (short) (int) row[count].value : (short) 3);
                        return;
                    } else {
                        // Counts are truncated toward zero, and a negative one gives code 6; zeros
                        // add nothing to factorialSum because 0! is 1.
                        long nValue = (long) row[count].value;
                        if (nValue < 0L) {
                            op.setError((short) 6);
                            return;
                        } else {
                            nSum += (double) nValue;
                            if (nValue > 0L) {
                                factorialSum += DistributionFuncs.gammaln(nValue + 1L);
                            }
                        }
                    }
                }
            }
            // NetWorkDays floors both dates and swaps them when reversed, with sign keeping the
            // order so a reversed pair yields a negative count.
            case 20:
                if (ctx.checkArgs(2)) {
                    Operand op = ctx.pop();
                    Operand endArg = op.next();
                    Operand holidaysArg = numArgs == 3 ? endArg.next() : null;
                    double start = Math.floor(op.value);
                    double end = Math.floor(endArg.value);
                    double sign = 1.0d;
                    if (start > end) {
                        sign = -1.0d;
                        double tmp = start;
                        start = end;
                        end = tmp;
                    }
                    short err = 6;
                    if (numArgs == 3 && !holidaysArg.isRange()) {
                        ctx.invalidArgs(numArgs);
                        return;
                    }
                    // Both ends must convert into dateA and dateB, and the holiday grid is cleaned
                    // by excludeWeekendsAndHolidays using scratchDate; its nonzero code, or the
                    // initial 6 after a failed conversion, becomes the error.
                    if (ctx.dateA.numberToDate(start, 0) && ctx.dateB.numberToDate(end, 0)
                            && (holidaysArg == null || (err = excludeWeekendsAndHolidays(ctx, holidaysArg, ctx.scratchDate)) == 0)) {
                        // Each full week adds five days, so a 15-day span gives 10; the days left
                        // over come from a character table keyed by the pair of weekdays, read as
                        // a digit.
                        int days = (int) (end - start) / 7 * 5 + (""
                                .charAt((ctx.dateA.m_nWeekday - 1) * 7 + (ctx.dateB.m_nWeekday - 1)) - 48);
                        if (holidaysArg != null) {
                            CellGrid holidays = holidaysArg.valuesGrid();
                            int rows = holidays.getRows();
                            int cols = holidays.getCols();
                            // Each remaining holiday inside the span, both ends included, takes
                            // away one day; weekend and repeated holidays were set to -1 earlier,
                            // so they drop out for any span starting at 0 or later.
                            for (int r = 0; r < rows; r++) {
                                Cell[] holidayRow = holidays.getRow(r);
                                for (int c = 0; c < cols; c++) {
                                    double day = holidayRow[c].value;
                                    if (day <= end && day >= start) {
                                        days--;
                                    }
                                }
                            }
                        }
                        op.setNumber(sign * days);
                        return;
                    }
                    op.setError(err);
                }
                return;
            // Base 8 to base-2 text; parsing is held to the binary bounds -512..511.
            case 21: {
                Operand op = ctx.pop();
                Operand placesArg = op.next();
                if (numArgs >= 2 && !placesArg.coerceNumber(ctx)) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                if (parseRadixArg(ctx, 8, -512L, 511L)) {
                    int places = numArgs == 2 ? (int) op.next().value : -1;
                    if (numArgs != 2 || (places > 0 && places <= 10)) {
                        formatRadix(op, 2, places);
                        return;
                    } else {
                        op.setError((short) 6);
                        return;
                    }
                }
                ctx.invalidArgs(numArgs);
                return;
            }
            // Base-8 input returned as a number, bounded by what ten octal digits hold in
            // complement form.
            case 22:
                parseRadixArg(ctx, 8, -536870912L, 536870911L);
                return;
            // Base 8 to base-16 text, held to the octal input bounds.
            case 23: {
                Operand op = ctx.pop();
                Operand placesArg = op.next();
                if (numArgs >= 2 && !placesArg.coerceNumber(ctx)) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                if (parseRadixArg(ctx, 8, -536870912L, 536870911L)) {
                    int places = numArgs == 2 ? (int) op.next().value : -1;
                    if (numArgs != 2 || (places > 0 && places <= 10)) {
                        formatRadix(op, 16, places);
                        return;
                    } else {
                        op.setError((short) 6);
                        return;
                    }
                }
                ctx.invalidArgs(numArgs);
                return;
            }
            // Quotient truncates toward zero, so 7 ÷ 2 gives 3 and -7 ÷ 2 = -3.5 gives -3; a zero
            // denominator gives code 2.
            case 24:
                if (ctx.checkArgs(numArgs)) {
                    Operand op = ctx.pop();
                    double numerator = op.value;
                    double denominator = op.next().value;
                    if (denominator == 0.0d) {
                        op.setError((short) 2);
                        return;
                    }
                    double quotient = numerator / denominator;
                    op.setNumber(quotient < 0.0d ? Math.ceil(quotient) : Math.floor(quotient));
                    return;
                }
                return;
            // Randbetween needs exactly two arguments; although the constructor allows 0 to 2, any
            // other count gives code 7, and a high bound below the low one gives code 6.
            case 25:
                if (ctx.checkArgs(numArgs)) {
                    Operand op = ctx.pop();
                    if (numArgs == 2) {
                        double low = op.value;
                        double high = op.next().value;
                        if (high < low) {
                            op.setError((short) 6);
                            return;
                        }
                        // Bounds are rounded inward to whole numbers; when no integer lies between
                        // them, e.g. 1.2 and 1.8, both become 2 and so does the result.
                        double lowCeil = Math.ceil(low);
                        double highFloor = Math.floor(high);
                        if (highFloor < lowCeil) {
                            highFloor = lowCeil;
                        }
                        double belowLow = lowCeil - 1.0d;
                        ctx.generateRandom();
                        // The result moves from highFloor down toward belowLow as the random value
                        // grows; the factor just under 1 keeps the product above belowLow so ceil
                        // never returns it. With bounds 1 and 6, a random value of 0 gives 6 and
                        // one near 1 gives ceil of a tiny positive number, which is 1.
                        op.setNumber(Math.ceil(highFloor + ((Cell) ctx.randomResult).value * 0.999999999999999d * (belowLow - highFloor)));
                        return;
                    }
                    op.setError((short) 7);
                    return;
                }
                return;
            // SeriesSum; checkArgs covers only x, power and step, and every coefficient in the
            // range, read row by row, must be a number or the result is code 3.
            case 26:
                if (ctx.checkArgs(3)) {
                    Operand op = ctx.pop();
                    double x = op.value;
                    Operand powerArg = op.next();
                    double power = powerArg.value;
                    Operand stepArg = powerArg.next();
                    double step = stepArg.value;
                    Operand coefficientsArg = stepArg.next();
                    // the result is not checked here
                    coefficientsArg.isRange();
                    CellGrid coefficients = coefficientsArg.valuesGrid();
                    int count = 0;
                    double sum = 0.0d;
                    for (int r = 0; r < coefficients.getRows(); r++) {
                        Cell[] cells = coefficients.getRow(r);
                        for (int c = 0; c < coefficients.getCols(); c++) {
                            if (!cells[c].isNumber()) {
                                op.setError((short) 3);
                                return;
                            }
                            // The k-th coefficient multiplies x raised to power + k × step, e.g. x
                            // = 2, power 1, step 2 and coefficients 1, 1 give 2 + 8 = 10.
                            sum += cells[c].value * Math.pow(x, power + count++ * step);
                        }
                    }
                    op.setNumber(sum);
                    return;
                }
                return;
            // SqrtPI gives the square root of the number times π, so 1 gives about 1.7725; a
            // negative number gives code 6.
            case 27:
                if (ctx.checkArgs(1)) {
                    Cell cell = ctx.pop();
                    double number = cell.value;
                    if (number < 0.0d) {
                        cell.setError((short) 6);
                        return;
                    } else {
                        cell.setNumber(Math.sqrt(number * 3.141592653589793d));
                        return;
                    }
                }
                return;
            // Week of the year for the floored date; the optional second argument must be 1 or 2
            // and the date must convert into dateA, or the result is code 6.
            case 28:
                if (ctx.checkArgs(numArgs)) {
                    Operand op = ctx.pop();
                    double day = Math.floor(op.value);
                    int returnType = numArgs == 1 ? 1 : (int) op.next().value;
                    if ((returnType != 1 && returnType != 2) || !ctx.dateA.numberToDate(day, 0)) {
                        op.setError((short) 6);
                        return;
                    }
                    // The weekday is saved before dateA is reused to get the number of the first
                    // day of the same year.
                    short weekday = (short)ctx.dateA.m_nWeekday;
                    ctx.dateA.m_nDay = 1;
                    ctx.dateA.m_nMonth = 1;
                    ctx.dateA.dateToNumber();
                    // dayOfYear counts from 0, so plain division by 7 gives the week when weeks
                    // are counted from the first day of the year.
                    int dayOfYear = (int) (day - ctx.dateA.m_nNumber);
                    int week = dayOfYear / 7 + 1;
                    int dayInWeek = dayOfYear % 7;
                    // In mode 2, weekday 1 becomes 8 so it ends a week instead of starting one.
                    if (returnType == 2 && weekday == 1) {
                        weekday = 8;
                    }
                    // A weekday smaller than the days already passed in the current seven-day
                    // block means a week boundary fell inside it, so one more week is added; e.g.
                    // mode 1, dayOfYear 6 on weekday 1: week 1, dayInWeek 6, 1 - 6 < 1, result 2.
                    if (weekday - dayInWeek < (returnType == 1 ? 1 : 2)) {
                        week++;
                    }
                    op.setInteger(week);
                    return;
                }
                return;
            // Workday floors the start and truncates days to int; with zero days the floored start
            // is returned once the holidays have been checked.
            case 29:
                if (ctx.checkArgs(2)) {
                    Operand op = ctx.pop();
                    Operand daysArg = op.next();
                    Operand holidaysArg = numArgs == 3 ? daysArg.next() : null;
                    double start = Math.floor(op.value);
                    int days = (int) daysArg.value;
                    short err = 6;
                    if (numArgs == 3 && !holidaysArg.isRange()) {
                        ctx.invalidArgs(numArgs);
                        return;
                    }
                    // excludeWeekendsAndHolidays marks weekend and repeated holidays with -1,
                    // using dateB as scratch; its nonzero code, or code 6 after a failed start
                    // conversion, becomes the error.
                    if (ctx.dateA.numberToDate(start, 0) && (holidaysArg == null || (err = excludeWeekendsAndHolidays(ctx, holidaysArg, ctx.dateB)) == 0)) {
                        if (days == 0) {
                            op.setNumber(start);
                            return;
                        }
                        CellGrid holidays = null;
                        int hRows = 0;
                        int hCols = 0;
                        double holidayCount = 0.0d;
                        if (holidaysArg != null) {
                            holidays = holidaysArg.valuesGrid();
                            hRows = holidays.getRows();
                            hCols = holidays.getCols();
                            holidayCount = hRows * hCols;
                        }
                        // The first pass counts every holiday cell, giving the widest span;
                        // previousCount starts one higher so the loop runs at least once.
                        double previousCount = holidayCount + 1.0d;
                        double result = start;
                        // repeat until the number of holidays inside the span stops changing
                        while (holidayCount != previousCount) {
                            // Each holiday counted pushes the end one working day further in the
                            // direction of travel; five working days make seven calendar days, so
                            // span 12 gives 14 days with rest 2.
                            int span = (int) (days + (days < 0 ? -holidayCount : holidayCount));
                            int weeks = span / 5 * 7;
                            int rest = span % 5;
                            int offset;
                            if (days < 0) {
                                // Leftover days come from a character table keyed by the start
                                // weekday and rest, read as a digit and shifted down by 2.
                                offset = weeks - ("".charAt((ctx.dateA.m_nWeekday - 1) * 5 - rest)
                                        - 48 - 2);
                            } else {
                                offset = weeks + ("".charAt((ctx.dateA.m_nWeekday - 1) * 5 + rest)
                                        - 48 - 2);
                            }
                            result = start + offset;
                            previousCount = holidayCount;
                            if (holidays != null) {
                                double low = start;
                                double high = result;
                                if (high < low) {
                                    double tmp = low;
                                    low = high;
                                    high = tmp;
                                }
                                holidayCount = 0.0d;
                                for (int r = 0; r < hRows; r++) {
                                    Cell[] holidayRow = holidays.getRow(r);
                                    for (int c = 0; c < hCols; c++) {
                                        double holiday = holidayRow[c].value;
                                        // Holidays after the lower end and up to the upper end
                                        // count; the others are set to -1 so later, narrower
                                        // passes skip them. The loop stops when a pass finds the
                                        // same count as the pass before.
                                        if (holiday > low && holiday <= high) {
                                            holidayCount += 1.0d;
                                        } else if (holiday != -1.0d) {
                                            holidayRow[c].value = -1.0d;
                                        }
                                    }
                                }
                            }
                        }
                        // The final date must still convert, or the result is code 6.
                        if (!ctx.dateA.numberToDate(result, 0)) {
                            op.setError((short) 6);
                            return;
                        }
                        op.setNumber(result);
                        return;
                    }
                    op.setError(err);
                }
                return;
            // Xirr needs payments and dates as ranges and an optional numeric guess, with 0.1 used
            // when no guess is given; grids of unequal cell counts give code 6.
            case 30: {
                Operand op = ctx.pop();
                Operand datesArg = op.next();
                Operand guessArg = datesArg.next();
                if (!op.isRange() || !datesArg.isRange() || (numArgs >= 3 && !guessArg.coerceNumber(ctx))) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                double guess = numArgs < 3 ? 0.1d : guessArg.value;
                CellGrid values = op.valuesGrid();
                CellGrid dates = datesArg.valuesGrid();
                int rows = values.getRows();
                int cols = values.getCols();
                int rowsDates = dates.getRows();
                int colsDates = dates.getCols();
                if (rows * cols != rowsDates * colsDates) {
                    op.setError((short) 6);
                    return;
                }
                int firstDate = 0;
                int iRow = 0;
                int iDate = 0;
                int jVal = 0;
                int jDate = 0;
                Cell[] rowAry = values.getRow(iRow);
                Cell[] dateRowAry = dates.getRow(iDate);
                Group group = ctx.helpers.group;
                boolean hasPos = false;
                boolean hasNeg = false;
                // Walks both grids in step in row-major order, each wrapping at its own width, so
                // a 1 × 3 payment row pairs with a 3 × 1 date column; the walk ends when either
                // grid runs out.
                while (true) {
                    // Pairs with both cells filled must pass isInGroup and hold a valid date no
                    // earlier than the first cell's; pairs with a blank side are only checked for
                    // a bad kind or an invalid date, giving code 3.
                    if (!rowAry[jVal].isEmpty() && !dateRowAry[jDate].isEmpty()) {
                        if (!rowAry[jVal].isInGroup(group) || !dateRowAry[jDate].isInGroup(group)) {
                            op.setError((short) 3);
                            return;
                        }
                        double payment = rowAry[jVal].value;
                        int date = (int) dateRowAry[jDate].value;
                        if (!DateTime.isValidDate(date) || (iRow != 0 || jVal != 0) && date < firstDate) {
                            op.setError((short) 6);
                            return;
                        }
                        // The base date comes from the very first cell, and every later date is
                        // measured from it.
                        if (iRow == 0 && jVal == 0) {
                            firstDate = date;
                        }
                        if (payment > 0.0d) {
                            hasPos = true;
                        } else if (payment < 0.0d) {
                            hasNeg = true;
                        }
                    } else if (!rowAry[jVal].isEmpty() && !rowAry[jVal].isInGroup(group)
                            || !dateRowAry[jDate].isEmpty() && (!dateRowAry[jDate].isInGroup(group) || !DateTime.isValidDate(dateRowAry[jDate].value))) {
                        op.setError((short) 3);
                        return;
                    }
                    jVal++;
                    if (jVal >= cols) {
                        jVal = 0;
                        iRow++;
                        if (iRow >= rows) {
                            break;
                        }
                        rowAry = values.getRow(iRow);
                    }
                    jDate++;
                    if (jDate < colsDates) {
                        continue;
                    }
                    jDate = 0;
                    iDate++;
                    if (iDate >= rowsDates) {
                        break;
                    }
                    dateRowAry = dates.getRow(iDate);
                }
                // A root needs payments of both signs; otherwise the result is code 6.
                if (!hasPos || !hasNeg) {
                    op.setError((short) 6);
                    return;
                }
                // secant iteration on the net present value
                double previousRate = guess;
                // The two starting rates are 0.01 apart, so the convergence test cannot pass
                // before the first step.
                double rate = guess + 0.01d;
                double valPrev = computeXirrNpv(values, dates, previousRate, rows, cols, rowsDates, colsDates);
                double valCur = computeXirrNpv(values, dates, rate, rows, cols, rowsDates, colsDates);
                double nextRate = 0.0d;
                int iterations = 100;
                while (true) {
                    int remaining = iterations;
                    iterations = remaining - 1;
                    // Stops when successive rates differ by less than 1e-12 and returns the latest
                    // rate; using up the 100 rounds gives code 6.
                    if (remaining <= 0 || Math.abs(previousRate - rate) < 1.0E-12d) {
                        if (iterations <= 0) {
                            op.setError((short) 6);
                            return;
                        }
                        op.setNumber(nextRate);
                        return;
                    }
                    // Equal NPVs would make the secant step divide by zero, so they give code 6.
                    if (valPrev == valCur) {
                        op.setError((short) 6);
                        return;
                    }
                    // Secant step, e.g. NPV 10 at 0.10 and 5 at 0.11 give 0.11 + (-5 ÷ 5) ×
                    // (-0.01) = 0.12.
                    nextRate = rate + -valCur / (valPrev - valCur) * (previousRate - rate);
                    // Each step is clamped to at most 0.1 away from the current rate in either
                    // direction.
                    if (nextRate > rate + 0.1d) {
                        nextRate = rate + 0.1d;
                    }
                    if (nextRate < rate - 0.1d) {
                        nextRate = rate - 0.1d;
                    }
                    double valNew = computeXirrNpv(values, dates, nextRate, rows, cols, rowsDates, colsDates);
                    valPrev = valCur;
                    previousRate = rate;
                    valCur = valNew;
                    rate = nextRate;
                }
            }
            // Present value of dated payments at a given rate; checkArgs covers only the rate, the
            // payments and dates must be ranges, and unequal cell counts give code 6.
            case 31: {
                Operand op = ctx.pop();
                Operand valuesArg = op.next();
                Operand datesArg = valuesArg.next();
                if (!ctx.checkArgs(1) || !valuesArg.isRange() || !datesArg.isRange()) {
                    ctx.invalidArgs(numArgs);
                    return;
                }
                double rate = op.value;
                CellGrid values = valuesArg.valuesGrid();
                CellGrid dates = datesArg.valuesGrid();
                int rows = values.getRows();
                int cols = values.getCols();
                int rowsDates = dates.getRows();
                int colsDates = dates.getCols();
                if (rows * cols != rowsDates * colsDates) {
                    op.setError((short) 6);
                    return;
                }
                int firstDate = 0;
                double npvSum = 0.0d;
                int iRow = 0;
                int iDate = 0;
                int jVal = 0;
                int jDate = 0;
                Cell[] rowAry = values.getRow(iRow);
                Cell[] dateRowAry = dates.getRow(iDate);
                Group group = ctx.helpers.group;
                while (true) {
                    // Every pair is checked, blank or not, and must pass isInGroup, or the result
                    // is code 3.
                    if (!rowAry[jVal].isInGroup(group) || !dateRowAry[jDate].isInGroup(group)) {
                        op.setError((short) 3);
                        return;
                    }
                    double payment = rowAry[jVal].value;
                    int date = (int) dateRowAry[jDate].value;
                    if (!DateTime.isValidDate(date) || ((iRow != 0 || jVal != 0) && date < firstDate)) {
                        op.setError((short) 6);
                        return;
                    }
                    if (iRow == 0 && jVal == 0) {
                        firstDate = date;
                    }
                    // Each payment is divided by (1 + rate) raised to the years since the first
                    // date at 365 days a year, so a payment 730 days later at rate 0.1 is divided
                    // by 1.21.
                    npvSum += payment / Math.pow(1.0d + rate, (date - firstDate) / 365.0d);
                    jVal++;
                    if (jVal >= cols) {
                        jVal = 0;
                        iRow++;
                        if (iRow >= rows) {
                            break;
                        }
                        rowAry = values.getRow(iRow);
                    }
                    jDate++;
                    if (jDate < colsDates) {
                        continue;
                    }
                    jDate = 0;
                    iDate++;
                    if (iDate >= rowsDates) {
                        break;
                    }
                    dateRowAry = dates.getRow(iDate);
                }
                op.setNumber(npvSum);
                return;
            }
            // IsEven truncates toward zero, so 3.7 counts as 3; a magnitude beyond the limit is
            // tested as 0 and counts as even.
            case 32:
                if (ctx.checkArgs(1)) {
                    Cell cell = ctx.pop();
                    double number = cell.value;
                    long iValue = Math.abs(number) <= 9.007199254740991E15d ? (long) number : 0L;
                    cell.setBoolean((iValue & 1L) == 0L);
                    return;
                }
                return;
            // The bitwise test also works for negatives in two's complement: -3 & 1 is 1, so -3 is
            // odd.
            case 33:
                if (ctx.checkArgs(1)) {
                    Cell cell = ctx.pop();
                    double number = cell.value;
                    long iValue = Math.abs(number) <= 9.007199254740991E15d ? (long) number : 0L;
                    cell.setBoolean((iValue & 1L) == 1L);
                    return;
                }
                return;
            // Only the first operand is touched, and it takes code 7.
            case 34:
                ctx.pop().setError((short) 7);
                return;
            default:
                return;
        }
    }

    // Floors the holiday dates and marks those on a weekend or listed twice with -1.
    private static short excludeWeekendsAndHolidays(EvalContext ctx, Operand holidaysArg, DateTime date) {
        // Returns 0 when every cell was handled, 3 for a cell failing isInGroup and 6 for one that
        // does not convert to a date; on an early return, cells already visited stay rewritten.
        CellGrid holidays = holidaysArg.valuesGrid();
        int rows = holidays.getRows();
        int cols = holidays.getCols();
        for (int i = 0; i < rows; i++) {
            Cell[] holidayRowAry = holidays.getRow(i);
            for (int j = 0; j < cols; j++) {
                Cell cell = holidayRowAry[j];
                // Kind 0 cells become -1, so the callers' range tests skip them.
                if (cell.getKind() == 0) {
                    cell.setNumber(-1.0d);
                } else {
                    if (!cell.isInGroup(ctx.helpers.group)) {
                        return 3;
                    }
                    // Values are floored in place, so 45000.2 and 45000.7 later compare as the
                    // same day.
                    cell.value = Math.floor(cell.value);
                    double day = cell.value;
                    if (!date.numberToDate(cell.value, 0)) {
                        return 6;
                    }
                    // Weekdays 1 and 7 count as weekend and are marked -1; any other day is
                    // compared with every earlier cell in row-major order, and a repeat is marked
                    // -1 so each date counts once.
                    if (date.m_nWeekday != 1 && date.m_nWeekday != 7) {
                        search:
                        for (int r = 0; r <= i; r++) {
                            Cell[] earlierRow = holidays.getRow(r);
                            // In the current row only columns before j are earlier; those cells
                            // are already floored and possibly marked.
                            for (int c = 0; c < cols && (r != i || c < j); c++) {
                                if (earlierRow[c].value == day) {
                                    cell.value = -1.0d;
                                    break search;
                                }
                            }
                        }
                        continue;
                    }
                    cell.value = -1.0d;
                }
            }
        }
        return 0;
    }

    /**
     * Pops the first operand and reads it as a number written in the given radix, leaving the
     * decimal value in it and returning true, or setting an error code and returning false. At
     * most ten digits are read, and a ten-digit value whose top digit is radix / 2 or more is
     * negative in complement form; callers pass the bounds, e.g. -512..511 for radix 2.
     */
    private static boolean parseRadixArg(EvalContext ctx, int radix, long min, long max) {
        boolean hMode;
        Operand op = ctx.pop();
        double mult = 1.0d;
        int i = 0;
        // An empty operand gives code 7, and a negative or fractional number gives code 6.
        if (op.isEmpty()) {
            op.setError((short) 7);
            return false;
        }
        op.coerceValue(ctx);
        if (op.isNumber()) {
            if (op.value < 0.0d) {
                op.setError((short) 6);
                return false;
            }
            // The decimal digits of a number are taken as radix digits, so 1010 in radix 2 becomes
            // 8 + 2 = 10; op.value is cleared to build that sum.
            long iValue = (long) op.value;
            if (op.value != iValue) {
                op.setError((short) 6);
                return false;
            }
            op.value = 0.0d;
            // ten-digit values with a high leading digit are negative in two's complement
            if (iValue > (radix / 2) * 1000000000L) {
                hMode = true;
            } else {
                hMode = false;
            }
            // Digits left after ten leave iValue nonzero, which fails the check after the loop.
            while (i < 10 && iValue > 0) {
                long digit = iValue % 10;
                // A decimal digit at or above the radix, such as 2 in binary, gives code 6.
                if (digit >= radix) {
                    op.setError((short) 6);
                    return false;
                }
                // A tenth digit of radix / 2 or more makes the value negative; the lower digits
                // were summed as complements, so 1111111111 in radix 2 sums 0 and ends as -(0 + 1)
                // = -1.
                if (i != 9 || digit < radix / 2) {
                    if (hMode) {
                        op.value += ((radix - 1) - digit) * mult;
                    } else {
                        op.value += digit * mult;
                    }
                } else {
                    long excess = digit - (radix / 2);
                    op.value += ((double) (((radix / 2) - 1) - excess)) * mult;
                    op.value = -(op.value + 1.0d);
                }
                iValue /= 10;
                mult *= (double) radix;
                i++;
            }
            if (iValue > 0 || op.value < ((double) min) || op.value > ((double) max)) {
                op.setError((short) 6);
                return false;
            }
        } else if (op.isText()) {
            // Text is read from its last character to its first, with A to F and a to f worth 10
            // to 15; text that is empty or over ten characters gives code 6.
            TextBuffer t = ((Cell) op).text;
            int remaining = t.length();
            if (remaining > 10 || remaining == 0) {
                op.setError((short) 6);
                return false;
            }
            char first = t.chars[0];
            int iRadDiff = "0123456789ABCDEF".indexOf(first, 0);
            if (iRadDiff == -1) {
                // The lowercase search starts at index 10, so only a to f can match there.
                iRadDiff = "0123456789abcdef".indexOf(first, 10);
            }
            // Same complement rule as the numeric path: in radix 16, ten characters led by 8 or
            // higher are negative, and FFFFFFFFFF gives -1.
            boolean hMode2 = remaining == 10 && iRadDiff >= radix / 2;
            double sum = 0.0d;
            while (true) {
                int current = remaining;
                remaining--;
                if (current <= 0) {
                    break;
                }
                int digitValue = "0123456789ABCDEF".indexOf(t.chars[remaining], 0);
                if (digitValue == -1) {
                    digitValue = "0123456789abcdef".indexOf(t.chars[remaining], 10);
                }
                if (digitValue == -1 || digitValue >= radix) {
                    op.setError((short) 6);
                    return false;
                }
                if (remaining != 0 || t.length() != 10 || digitValue < radix / 2) {
                    if (hMode2) {
                        sum += ((radix - 1) - digitValue) * mult;
                    } else {
                        sum += digitValue * mult;
                    }
                } else {
                    sum = -(sum + ((((radix / 2) - 1) - (digitValue - (radix / 2))) * mult) + 1.0d);
                }
                mult *= (double) radix;
            }
            if (sum < ((double) min) || sum > ((double) max)) {
                op.setError((short) 6);
                return false;
            }
            op.setNumber(sum);
            return true;
        } else if (op.isEmpty()) {
            op.setNumber(0.0d);
        } else if (!op.isError()) {
            op.setError((short) 3);
            return false;
        } else if (op.isError()) {
            return false;
        }
        return true;
    }

    /**
     * Writes the integer in op as radix digits into op's text. places of 1 to 10 pads with zeros
     * to exactly that width, -1 writes the digits without padding, and a value too wide for the
     * width becomes code 6; 5 in radix 2 gives 101 with -1, 0101 with 4, and an error with 2.
     */
    private static void formatRadix(Operand op, int radix, int places) {
        boolean negative = false;
        long value = (long) op.value;
        // Negatives always take ten digits, written as complements of |value| - 1, so -1 in radix
        // 16 becomes FFFFFFFFFF.
        if (value < 0) {
            negative = true;
            places = 10;
            value = -(value + 1);
        }
        int i = places > 0 ? places : 10;
        TextBuffer text = op.prepareText(i);
        text.setLength(i);
        // Digits are filled from the right; the i == 10 test writes one digit for zero, giving 0.
        while (i > 0 && (places > 0 || value > 0 || i == 10)) {
            i--;
            int digit = (int) (value % ((long) radix));
            if (negative) {
                digit = (radix - 1) - digit;
                if (places == 0) {
                    digit += radix;
                }
            }
            text.chars[i] = "0123456789ABCDEF".charAt(digit);
            value /= (long) radix;
        }
        if (value > 0) {
            op.setError((short) 6);
        }
        // Without a width only the digits written are kept, e.g. the last 3 characters for 101.
        if (places == -1 && i > 0) {
            text.keepLast(10 - i);
        }
    }

    /**
     * Linear search from the last name to the first; returns -1 when no name matches and the
     * highest matching index when several do.
     */
    private static short findUnitIndex(TextBuffer unit) {
        short i = 47;
        while (i >= 0 && !unit.contentEquals(unitNames[i])) {
            i--;
        }
        return i;
    }

    /**
     * Net present value of the paired payments and dates at rate, walking both grids in step as
     * the Xirr validation does and using the first cell's date as the base; blank cells are not
     * skipped here.
     */
    private static double computeXirrNpv(CellGrid values, CellGrid dates, double rate, int rows, int cols, int rowsDates, int colsDates) {
        int firstDate = 0;
        double result = 0.0d;
        int iRow = 0;
        int iDate = 0;
        int jVal = 0;
        int jDate = 0;
        Cell[] rowAry = values.getRow(iRow);
        Cell[] dateRowAry = dates.getRow(iDate);
        while (true) {
            double payment = rowAry[jVal].value;
            int date = (int) dateRowAry[jDate].value;
            if (iRow == 0 && jVal == 0) {
                firstDate = date;
            }
            // The exponent is years at 365 days each, and dividing by 365.0 keeps fractions of a
            // year.
            result += payment / Math.pow(1.0d + rate, (date - firstDate) / 365.0d);
            jVal++;
            if (jVal >= cols) {
                jVal = 0;
                iRow++;
                if (iRow >= rows) {
                    return result;
                }
                rowAry = values.getRow(iRow);
            }
            jDate++;
            if (jDate < colsDates) {
                continue;
            }
            jDate = 0;
            iDate++;
            if (iDate >= rowsDates) {
                return result;
            }
            dateRowAry = dates.getRow(iDate);
        }
    }
}
