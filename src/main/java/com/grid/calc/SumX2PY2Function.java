package com.grid.calc;

/** SUMX2PY2: the sum of x squared plus y squared over the pairs. */
class SumX2PY2Function extends PairedFunction {
    void setResult(Operand op) {
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            // The first array was collected as the y values.
            sum += term(ys[i], xs[i]);
        }
        op.setNumber(sum);
    }

    double term(double x, double y) {
        return x * x + y * y;
    }
}
