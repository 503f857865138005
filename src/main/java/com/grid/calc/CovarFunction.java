package com.grid.calc;

/** COVAR: the population covariance, the mean product of the paired deviations. */
class CovarFunction extends PairedFunction {
    void setResult(Operand op) {
        // Divides by count, not count - 1, which makes this the population covariance.
        setQuotient(op, sxy, count);
    }
}
