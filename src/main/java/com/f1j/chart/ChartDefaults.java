/*
 * Holds static range checks that accept or reject chart property values, plus the defaults a new
 * series item receives. The checks are independent predicates, and their bounds are inclusive
 * unless noted. The default helpers pick entries from fixed byte and short tables by index.
 * getPaletteColor wraps the index over one of two palette tables, getLineStyleCode wraps it over
 * the style table, and getFillColorIndex combines the two, so Marker.setDefaults and
 * matchesDefaults derive the same values from the same index. No mutable state is shared.
 */
package com.f1j.chart;

import com.f1j.paint.ClipHelper;
import com.f1j.paint.PaintFormat;
import com.calnodor.util.Obj;

/** ChartDefaults contains range checks and default property values for charts. */
public class ChartDefaults extends Obj implements Constants {
  /**
   * Eight codes read by getPatternCode, which indexes this table directly without wrapping.
   */
  private static final short[] typeCodes = { (short) 8, (short) 1, (short) 2, (short) 7, (short) 3, (short) 6, (short) 5, (short) 4 };

  /**
   * Nine entries read by getLineStyleCode with the index taken modulo 9, so index 10 picks entry
   * 1.
   */
  private static final byte[] styleCodes = { (byte) 2, (byte) 1, (byte) 3, (byte) 4, (byte) 5, (byte) 8, (byte) 9, (byte) 6, (byte) 7 };

  /**
   * Fifty-six entries used by getPaletteColor when alternate is true. SeriesData.getColorIndex and
   * SeriesPoint.getOffset choose this table when the chart series is displayed.
   */
  private static final byte[] alternatePatterns = { (byte) 24, (byte) 25, (byte) 26, (byte) 27, (byte) 28, (byte) 29, (byte) 30, (byte) 31, (byte)32, (byte)33, (byte)34, (byte)35, (byte) 36, (byte) 37, (byte) 38, (byte) 39, (byte) 40, (byte) 41, (byte) 42, (byte) 43, (byte) 44, (byte) 45, (byte)46, (byte)47, (byte)48, (byte)49, (byte) 50, (byte) 51, (byte) 52, (byte) 53, (byte) 54, (byte) 55, (byte)56, (byte)57, (byte)58, (byte)59, (byte) 60, (byte) 61, (byte) 62, (byte) 63, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15, (byte)16, (byte)17, (byte)18, (byte)19, (byte) 20, (byte) 21, (byte) 22, (byte) 23 };

  /**
   * Fifty-five entries used by getPaletteColor when alternate is false; the two tables differ in
   * length, so the same index wraps at different points in each.
   */
  private static final byte[] patterns = { (byte) 32, (byte) 33, (byte) 34, (byte) 35, (byte) 36, (byte) 37, (byte) 38, (byte) 39, (byte)40, (byte)41, (byte)42, (byte)43, (byte) 44, (byte) 45, (byte) 46, (byte) 47, (byte) 48, (byte) 49, (byte) 50, (byte) 51, (byte) 52, (byte) 53, (byte)54, (byte)55, (byte)56, (byte)57, (byte) 58, (byte) 59, (byte) 60, (byte) 61, (byte) 62, (byte) 63, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15, (byte) 16, (byte)17, (byte)18, (byte)19, (byte)20, (byte) 21, (byte) 22, (byte) 23, (byte) 24, (byte) 25, (byte) 26, (byte)27, (byte)28, (byte)29, (byte)30, (byte) 31 };

  /** Returns true if the provided percentage is between 1 and 100. */
  /**
   * Label types 0 (none) to 5 (bubble size).
   */
  public static boolean isValidLabelType(short s)
    { return s >= 0 && s <= 5; }
  /**
   * Line weights -1 (hairline) to 2 (wide).
   */
  public static boolean isValidLineWeight(int n)
    { return n >= -1 && n <= 2; }
  public static boolean isValidMarkerSize(int n)
    { return n >= 2 && n <= 72; }
  /**
   * The chart format's own properties are 500 to 508: label type and position, marker style,
   * foreground, background, size and auto, linked value format, fill shadow.
   */
  public static boolean isSupportedProperty(short p)
    { return p >= 500 && p <= 508; }
  public static boolean isLineProperty(short p)
    { return p == 503; }
  public static boolean isFillProperty(short p)
    { return p == 504 || p == 508; }
  /**
   * Trend types -1 to 4; 4 is the moving average.
   */
  public static boolean isValidTrendType(short s)
    { return s >= -1 && s <= 4; }
  public static boolean isValidOrder(int n)
    { return n >= 2 && n <= 6; }
  public static boolean isValidForecast(double d)
    { return d >= 0D; }
  /**
   * A series in a combination chart may take any chart type but the combination (5) itself.
   */
  public static boolean isValidComboType(short s)
    { return isValidType(s) && s != 5; }
  public static boolean isValidPercent(int n)
    { return n >= 1 && n <= 100; }
  /**
   * Combines a type range of 0 to 7, narrower than the 0 to 9 of isValidType, with the same index
   * range as isValidIndex.
   */
  public static boolean isValidTypeAndIndex(short s, int n)
    { return s >= 0 && s <= 7 && n >= 1 && n <= 31999; }
  public static boolean isValidIndex(int n)
    { return n >= 1 && n <= 31999; }
  public static boolean isValidType(short s)
    { return s >= 0 && s <= 9; }
  public static boolean isValidRgbColor(int n)
    { return n >= 0 && n <= 0xffffff; }
  public static boolean isValidLineStyle(short s)
    { return s >= 0 && s <= 2; }
  public static boolean isValidLineWidth(short s)
    { return s >= 1 && s <= 5; }
  public static boolean isValidPosition(short s)
    { return s >= 0 && s <= 3; }
  public static boolean isValidFillType(short s)
    { return s >= 0 && s <= 4; }
  public static boolean isValidOffset(int n)
    { return n >= -100 && n <= 100; }
  public static boolean isValidGapWidth(int n)
    { return n >= 0 && n <= 300; }
  public static boolean isValidSymbol(short s)
    { return s >= 0 && s <= 9; }
  /**
   * Unlike isValidIndex, accepts -1 and 0 and reaches 32767, the same bounds
   * SeriesData.getClampedIndex clamps to.
   */
  public static boolean isValidNullableIndex(int n)
    { return n >= -1 && n <= 32767; }
  public static boolean isValidLabelPosition(short s)
    { return s >= 0 && s <= 5; }
  public static boolean isValidPercentSize(int n)
    { return n >= 10 && n <= 90; }
  public static boolean isValidMinuteOffset(int n)
    { return n >= 0 && n <= 1440; }
  public static boolean isValidMinuteSpan(int n)
    { return n >= 40 && n <= 1440; }
  public static boolean isValidMonth(short s)
    { return s >= 0 && s <= 11; }
  public static boolean isValidZoom(int n)
    { return n >= 10 && n <= 400; }
  public static boolean isValidCount3(int n)
    { return n >= 1 && n <= 3; }
  public static boolean isValidColorPalette(short s)
    { return s >= -1 && s <= 22; }
  public static boolean isValidSpacing(int n)
    { return n >= 0 && n <= 1000; }
  /**
   * The upper bound is exclusive here, so 100 fails, while isValidPercent accepts 100 and rejects
   * 0.
   */
  public static boolean isValidPercentUnder100(int n)
    { return n >= 0 && n < 100; }
  public static boolean isValidDegrees(int n)
    { return n >= 0 && n <= 360; }
  public static boolean isValidElevation(int n)
    { return n >= -90 && n <= 92; }
  public static boolean isValidDirection(short s)
    { return s >= 0 && s <= 3; }
  public static boolean isValidTimeOfDay(int n)
    { return n >= 0 && n <= 1440; }
  public static boolean isValidAlignment(short s)
    { return s >= 0 && s <= 3; }
  public static boolean isNonNegative(double d)
    { return d >= 0D; }
  public static boolean isValidAxisCount(int n)
    { return n >= 2 && n <= 6; }
  public static boolean isValidPlacement(short s)
    { return s >= -1 && s <= 4; }
  /**
   * Equivalent to a 0 to 3 range check written as explicit cases.
   */
  public static boolean isValidEnum4(short s)
    { return s == 0 || s == 1 || s == 2 || s == 3; }
  public static boolean isValidSampleCount(int n)
    { return n >= 1 && n <= 500; }
  public static boolean isValidScaleRange(int n)
    { return n >= 10 && n <= 400; }
  public static boolean isValidDistance(int n)
    { return n >= 0 && n <= 500; }
  public static boolean isValidPercentage(int n)
    { return n >= 1 && n <= 100; }


  public static ClipHelper createDefaultFormat()
   { return new ClipHelper(0x1, 0x1, 0, true); }
  public static ClipHelper createDefaultLabelFormat()
   { return new ClipHelper(0x1, 23, 0, true); }

  /**
   * Returns -1 instead of a palette entry when the style code for the index is 4, 5 or 9, and
   * otherwise the same value as getColorIndex. For example, index 3 selects styleCodes[3], which
   * is 4, so it yields -1, while index 0 selects 2 and falls through to the palette.
   */
  public static int getFillColorIndex(int n) {
   switch (getLineStyleCode(n)) {
   case 4: case 5: case 9: return -1;
   default: return getPaletteColor(n, false);
   }
  }

  public static int getColorIndex(int n)
   { return getPaletteColor(n, false); }
  /**
   * Used by Marker both as the size of an automatic marker and as the default size it compares
   * against.
   */
  public static int getAutoSize()
   { return 100; }
  /**
   * The index must be non-negative, because a negative remainder would fall outside the array.
   */
  public static short getLineStyleCode(int index)
   { return (short)styleCodes[index % styleCodes.length]; }
  /**
   * Gives the same arguments as createDefaultFormat when spanCenter is true, since both pass 1 as
   * the second argument.
   */
  public static ClipHelper createFormat(boolean spanCenter)
   { return new ClipHelper(0x1, spanCenter ? 1 : 0, 0, true); }
  public static PaintFormat createTextFormat(int n)
   { PaintFormat f = new PaintFormat(); f.set(0x1, getPaletteColor(n, false), 0, true); return f; }
  /**
   * Like createFormat, but takes the second argument from the alternate palette entry for index n.
   */
  public static ClipHelper createAltFormat(int n)
   { return new ClipHelper(0x1, getPaletteColor(n, true), 0, true); }
  /**
   * Wraps n over the chosen table. With alternate false, n of 57 gives 57 % 55 = 2 and returns
   * patterns[2], which is 34. n must be non-negative.
   */
  public static int getPaletteColor(int n, boolean alternate) {
    byte[] p = alternate ? alternatePatterns : patterns;
    return p[n % p.length];
  }
  public static PaintFormat createDefaultTextFormat()
   { PaintFormat f = new PaintFormat(); f.set(0x1, 0, 30, true); return f; }
  /**
   * Unlike the other table lookups this one does not wrap, so the index must lie in 0 to 7.
   */
  public static short getPatternCode(int index) {
   return typeCodes[index]; }
}
