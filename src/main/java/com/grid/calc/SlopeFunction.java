package com.grid.calc;

/** SLOPE(known_y, known_x): the slope of the least-squares line. */
class SlopeFunction extends PairedFunction {
    void setResult(Operand op) {
        setQuotient(op, sxy, sxx);
    }
}
