package com.grid.calc;

/** CORREL and PEARSON: the correlation coefficient of two arrays. */
class CorrelFunction extends PairedFunction {
    void setResult(Operand op) {
        // Both sums of squares share one root, so a constant array makes the denominator 0.
        setQuotient(op, sxy, Math.sqrt(sxx * syy));
    }
}
