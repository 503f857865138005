package com.calnodor.util;

/**
 * A growable list of doubles.
 */
public class DoubleList {
    public double[] values = new double[8];
    public int count;

    public void add(double v) {
        if (count == values.length) {
            // Doubles the capacity. The array starts at 8, so it never doubles from 0.
            double[] n = new double[count * 2];
            System.arraycopy(values, 0, n, 0, count);
            values = n;
        }
        values[count++] = v;
    }

    public void clear() {
        count = 0;
    }

    /** Sets the count; with clear the values up to it are set to 0. */
    public void setCount(int n, boolean clear) {
        if (n > values.length) {
            // Grows to at least n and at least double. For example, length 8 and n 20 gives 20; n
            // 10 gives 16.
            double[] a = new double[Math.max(n, values.length * 2)];
            System.arraycopy(values, 0, a, 0, count);
            values = a;
        }
        // Without clear, slots between the old count and n keep their old values, and only freshly
        // grown slots are 0.
        if (clear)
            for (int i = 0; i < n; i++)
                values[i] = 0;
        count = n;
    }
}
