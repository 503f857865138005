package com.grid.calc;

/** HARMEAN: n divided by the sum of the reciprocals of n positive numbers. */
class HarMeanFunction extends MultinomialState {
    void setResult(Operand op) {
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            if (values[i] <= 0.0) {
                op.setError((short) 6);
                return;
            }
            sum += 1.0 / values[i];
        }
        if (count == 0) {
            op.setError((short) 6);
        } else {
            op.setNumber(count / sum);
        }
    }
}
