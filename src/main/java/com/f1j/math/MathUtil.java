package com.f1j.math;

import java.math.BigDecimal;

/**
 * Math helpers, with rounding done the way a spreadsheet does it (halves away from zero).
 */
public class MathUtil {
    public static double abs(double v) {
        return Math.abs(v);
    }

    public static double ceil(double v) {
        return Math.ceil(v);
    }

    public static double floor(double v) {
        return Math.floor(v);
    }

    public static int floorToInt(double v) {
        return (int) Math.floor(v);
    }

    /** The sine of an angle in degrees, as the chart's arc paths pass it. */
    public static double sin(double v) {
        // sin(30) is about 0.5.
        return Math.sin(Math.toRadians(v));
    }

    /** The cosine of an angle in degrees. */
    public static double cos(double v) {
        return Math.cos(Math.toRadians(v));
    }

    public static double log10(double v) {
        return Math.log10(v);
    }

    /** low when v is below it, high when above, else v. */
    public static double clamp(double low, double v, double high) {
        // A NaN v passes through unchanged, since neither comparison holds.
        return v < low ? low : v > high ? high : v;
    }

    public static int clamp(int low, int v, int high) {
        return v < low ? low : v > high ? high : v;
    }

    public static int compare(double a, double b) {
        // NaN compares as equal to anything.
        return NumberUtil.compare(a, b);
    }

    /** The power of ten of the first significant digit of v: 2 for 123.4, -2 for 0.05. */
    public static int magnitude(double v) {
        v = Math.abs(v);
        // 0 gives 0, since log10(0) is minus infinity.
        return v == 0 ? 0 : (int) Math.floor(Math.log10(v));
    }

    public static double pow10(int n) {
        return Math.pow(10, n);
    }

    public static double powerOfTen(int n) {
        return Math.pow(10, n);
    }

    /** v times ten to the n. */
    public static double scale(double v, int n) {
        // Negative n divides by an exact power of ten: 3 scaled by -1 gives 0.3, while 3 * 0.1
        // would give 0.30000000000000004.
        return n >= 0 ? v * Math.pow(10, n) : v / Math.pow(10, -n);
    }

    public static double scale(long v, int n) {
        return scale((double) v, n);
    }

    public static double scaleByPowerOfTen(double v, int n) {
        return scale(v, n);
    }

    /** v rounded to 15 significant digits, which drops the noise of binary fractions. */
    public static double round(double v) {
        if (v == 0 || Double.isNaN(v) || Double.isInfinite(v))
            return v;
        // new BigDecimal(v) takes the exact binary value, so 0.1 + 0.2 (0.30000000000000004)
        // becomes 0.3.
        return new BigDecimal(v).round(new java.math.MathContext(15)).doubleValue();
    }

    /** v rounded to the given number of decimals (negative rounds left of the point). */
    public static double round(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return v;
        // valueOf goes through the shortest decimal string, so 2.675 rounds to 2.68. HALF_UP sends
        // -2.5 to -3, and 1234.5 with -2 gives 1200.
        return BigDecimal.valueOf(v).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double roundToDecimals(double v, int decimals) {
        return round(v, decimals);
    }

    /** v cut to the given number of decimals, toward zero, or away from zero when up is set. */
    public static double truncate(double v, int decimals, boolean up) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return v;
        // 1.21 to one decimal gives 1.2, or 1.3 with up; -1.21 gives -1.2 or -1.3.
        return BigDecimal.valueOf(v).setScale(decimals, up ? BigDecimal.ROUND_UP : BigDecimal.ROUND_DOWN).doubleValue();
    }
}
