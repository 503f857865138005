package com.grid.calc;

/** STEYX(known_y, known_x): the standard error of the predicted y values; needs three pairs. */
class SteyxFunction extends PairedFunction {
    void setResult(Operand op) {
        if (count < 3 || sxx == 0.0) {
            op.setError((short) 2);
        } else {
            op.setNumber(Math.sqrt(Math.max(0.0, syy - sxy * sxy / sxx) / (count - 2)));
        }
    }
}
