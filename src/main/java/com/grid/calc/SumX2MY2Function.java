package com.grid.calc;

/** SUMX2MY2: the sum of x squared minus y squared over the pairs. */
class SumX2MY2Function extends SumX2PY2Function {
    double term(double x, double y) {
        return x * x - y * y;
    }
}
