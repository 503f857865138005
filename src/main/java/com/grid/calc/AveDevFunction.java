package com.grid.calc;

/** AVEDEV: the mean of the absolute deviations from the mean. */
class AveDevFunction extends MultinomialState {
    void setResult(Operand op) {
        if (count == 0) {
            op.setError((short) 6);
            return;
        }
        double mean = mean();
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            // Values 1, 2 and 6: mean 3, deviations 2, 1 and 3, result 2.
            sum += Math.abs(values[i] - mean);
        }
        op.setNumber(sum / count);
    }
}
