package com.grid.calc;

import java.util.Arrays;

import com.calnodor.util.Cell;

/**
 * FREQUENCY(data, bins): a column of bins + 1 counts; count i holds the values above bin i - 1 and
 * up to bin i, the last one the values above every bin.
 */
class FrequencyFunction extends MultinomialState {
    void evaluate(EvalContext ctx, Operand[] args, int idx) {
        // Bins are collected first, from the operand after data. When that fails, the error code
        // is read from that operand's value.
        if (!collect(ctx, args, idx + 1, 1)) {
            args[idx].setError((short) (int) args[idx + 1].value);
            return;
        }
        // The next collect reuses values, so the bins are copied out first.
        double[] bins = new double[count];
        System.arraycopy(values, 0, bins, 0, count);
        // Sorted, so the scan stops at the first bin not below the value.
        Arrays.sort(bins);
        if (!collect(ctx, args, idx, 1)) {
            return;
        }
        int[] counts = new int[bins.length + 1];
        for (int i = 0; i < count; i++) {
            int bin = 0;
            // A value equal to a bin counts in that bin. Bins 1 and 3 with values 1, 2, 5 give
            // counts 1, 1, 1.
            while (bin < bins.length && values[i] > bins[bin]) {
                bin++;
            }
            counts[bin]++;
        }
        Cell[][] cells = args[idx].allocate(counts.length, 1).cells;
        for (int i = 0; i < counts.length; i++) {
            cells[i][0].setNumber(counts[i]);
        }
    }
}
