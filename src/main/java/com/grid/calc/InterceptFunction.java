package com.grid.calc;

/** INTERCEPT(known_y, known_x): where the least-squares line crosses the y axis. */
class InterceptFunction extends PairedFunction {
    void setResult(Operand op) {
        if (sxx == 0.0) {
            op.setError((short) 2);
        } else {
            op.setNumber(meanY - sxy / sxx * meanX);
        }
    }
}
