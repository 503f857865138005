package com.grid.calc;

/** SUMXMY2: the sum of the squared differences of the pairs. */
class SumXMY2Function extends SumX2PY2Function {
    double term(double x, double y) {
        return (x - y) * (x - y);
    }
}
