package com.grid.calc;

import java.util.Arrays;

/** LARGE(array, k): the k-th largest number of the array. */
class LargeFunction extends MultinomialState {
    void evaluate(EvalContext ctx, Operand[] args, int idx) {
        Operand k = args[idx + 1];
        if (!k.checkNumeric(ctx)) {
            args[idx].setError((short) 3);
        } else if (collect(ctx, args, idx, 1)) {
            int rank = (int) Math.ceil(k.value);
            if (rank < 1 || rank > count) {
                args[idx].setError((short) 6);
            } else {
                Arrays.sort(values, 0, count);
                args[idx].setNumber(values[pick(rank)]);
            }
        }
    }

    int pick(int rank) {
        return count - rank;
    }
}
