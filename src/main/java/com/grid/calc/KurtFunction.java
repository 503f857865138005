package com.grid.calc;

/** KURT: the sample excess kurtosis; needs four values and a nonzero deviation. */
class KurtFunction extends MultinomialState {
    void setResult(Operand op) {
        double n = count;
        double mean = mean();
        double variance = centralSum(mean, 2) / (n - 1.0);
        if (count < 4 || variance == 0.0) {
            op.setError((short) 2);
            return;
        }
        double fourth = centralSum(mean, 4) / (variance * variance);
        op.setNumber(n * (n + 1.0) / ((n - 1.0) * (n - 2.0) * (n - 3.0)) * fourth
                - 3.0 * (n - 1.0) * (n - 1.0) / ((n - 2.0) * (n - 3.0)));
    }
}
