/*
 * Converts a number between currencies through the euro, using fixed rates. Three parallel tables
 * share one index: currency codes ending in a null sentinel, units per euro, and result decimals.
 * evaluateArg takes the value and the source and target codes, plus optional full-precision and
 * triangulation-precision arguments. It divides by the source rate, optionally rounds, and
 * multiplies by the target rate. It then rounds to the target's decimals unless full precision is
 * requested, and any failure leaves error code 3 in the first operand.
 */
package com.grid.calc;

import com.f1j.math.MathUtil;
import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

public class EuroConvertFunction extends SpreadsheetFunction {
  byte kind;

  private static final TextBuffer[] currencyCodes = {
    new TextBuffer("EUR"),
    new TextBuffer("BEF"),
    new TextBuffer("LUF"),
    new TextBuffer("DEM"),
    new TextBuffer("ESP"),
    new TextBuffer("FRF"),
    new TextBuffer("IEP"),
    new TextBuffer("ITL"),
    new TextBuffer("NLG"),
    new TextBuffer("ATS"),
    new TextBuffer("PTE"),
    new TextBuffer("FIM"),
    new TextBuffer("DKK"),
    new TextBuffer("GRD"),
    new TextBuffer("SEK"),
    new TextBuffer("GBP"),
    null
  };

  // Units of each currency per euro; 0.0 means no fixed rate
  private static final double[] conversionRates = {
    1.00000000,
    40.3399,    /* Belgium */
    40.3399,    /* Luxembourg */
    1.95583,    /* Germany */
    166.386,    /* Spain */
    6.55957,    /* France */
    0.787564,   /* Ireland */
    1936.27,    /* Italy */
    2.20371,    /* Netherlands */
    13.7603,    /* Austria */
    200.482,    /* Portugal */
    5.94573,    /* Finland */
    0.0,        /* Denmark */
    0.0,        /* Greece */
    0.0,        /* Sweden */
    0.0,        /* United Kingdom */
  };

  /**
   * Digits kept after the final rounding, indexed like currencyCodes.
   */
  private static final int[] decimalPlaces = {
    2,
    0,
    0,
    2,
    0,
    2,
    2,
    0,
    2,
    2,
    1,
    2,
    0,
    0,
    0,
    0,
  };

  EuroConvertFunction() {
    SpreadsheetFunction euroconvert = new EuroConvertFunction((byte)0, "Euroconvert", 326 + 16, 3, 5);
    euroconvert.setParamsNumeric();
    euroconvert.flags1 = 12320;
  }

  public EuroConvertFunction(byte kind, String name, int opcode, int paramsMin, int paramsMax) {
    super(name, opcode, true, 255, paramsMin , paramsMax);
    this.kind = kind;
  }

  public void evaluateArg(EvalContext ctx, int numArgs) {
    Operand valueArg = ctx.pop();
    Operand fromArg = valueArg.next();
    Operand toArg = fromArg.next();
    // Operands are chained from the first one popped; the optional ones are read only when the
    // argument count includes them.
    Operand fullPrecisionArg = (numArgs < 4) ? null : toArg.next();
    Operand precisionArg = (numArgs != 5) ? null : fullPrecisionArg.next();

    if (!valueArg.coerceNumber(ctx) || !fromArg.coerceText(ctx) || !toArg.coerceText(ctx) ||
        (numArgs >= 4 && !fullPrecisionArg.coerceToLogical(ctx)) ||
        (numArgs == 5 && !precisionArg.checkNumeric(ctx))) {
      valueArg.setError((short) 3);
      return;
    }

    double value = valueArg.getNumber();
    TextBuffer fromCode = ((Cell)fromArg).text;
    TextBuffer toCode = ((Cell)toArg).text;
    boolean fullPrecision = (fullPrecisionArg == null ? false : fullPrecisionArg.isSet());
    // Defaults to 15 and is clamped to 3..15; at 15 the intermediate euro value is not rounded.
    int triangulationPrecision = (precisionArg == null ? 15 : (int)Math.rint(precisionArg.getNumber()));

    if (triangulationPrecision < 3)
      triangulationPrecision = 3;
    else if (triangulationPrecision > 15)
      triangulationPrecision = 15;

    int fromIndex = 0;
    int toIndex = 0;

    // The search ignores case; an unknown code stops at the null sentinel's index, 16.
    while (currencyCodes[fromIndex] != null && !currencyCodes[fromIndex].equalsIgnoreCase(fromCode))
      fromIndex++;

    while (currencyCodes[toIndex] != null && !currencyCodes[toIndex].equalsIgnoreCase(toCode))
      toIndex++;

    // The null checks come first, so index 16 never reaches conversionRates, which has only 16
    // entries; currencies with a rate of 0.0 are rejected too.
    if (currencyCodes[fromIndex] == null || currencyCodes[toIndex] == null || conversionRates[fromIndex] == 0.0 || conversionRates[toIndex] == 0.0) {
      valueArg.setError((short) 3);
      return;
    }

    // The same currency returns the value unrounded, even without full precision.
    if (fromIndex == toIndex) {
      valueArg.setNumber(value);
      return;
    }

    if (fromIndex != 0) {
      value /= conversionRates[fromIndex];
    }

    if (triangulationPrecision < 15)
      value = MathUtil.round(value, triangulationPrecision);

    // Example: 100 DEM to FRF divides to 51.1291881..., multiplies by 6.55957 to 335.3855..., and
    // rounds to 2 decimals, giving 335.39.
    value *= conversionRates[toIndex];

    if (!fullPrecision)
      value = MathUtil.round(value, decimalPlaces[toIndex]);

    valueArg.setNumber(value);
  }
}
