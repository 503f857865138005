package com.grid.calc;

/** RSQ: the square of the correlation coefficient. */
class RsqFunction extends PairedFunction {
    void setResult(Operand op) {
        setQuotient(op, sxy * sxy, sxx * syy);
    }
}
