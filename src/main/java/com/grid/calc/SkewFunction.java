package com.grid.calc;

/** SKEW: the sample skewness; needs three values and a nonzero deviation. */
class SkewFunction extends MultinomialState {
    void setResult(Operand op) {
        double n = count;
        double mean = mean();
        double variance = centralSum(mean, 2) / (n - 1.0);
        if (count < 3 || variance == 0.0) {
            op.setError((short) 2);
            return;
        }
        op.setNumber(n / ((n - 1.0) * (n - 2.0)) * centralSum(mean, 3) / Math.pow(variance, 1.5));
    }
}
