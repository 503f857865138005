package com.f1j.math;

/**
 * Number helpers.
 */
public class NumberUtil {
    /** -1, 0 or 1 as a is less than, equal to or greater than b. */
    public static int compare(double a, double b) {
        // NaN on either side gives 0, the same as equal values.
        return a < b ? -1 : a > b ? 1 : 0;
    }
}
