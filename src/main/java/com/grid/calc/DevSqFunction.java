package com.grid.calc;

/** DEVSQ: the sum of the squared deviations from the mean. */
class DevSqFunction extends MultinomialState {
    void setResult(Operand op) {
        // An empty set of values gives error 6 rather than 0.
        if (count == 0) {
            op.setError((short) 6);
        } else {
            op.setNumber(centralSum(mean(), 2));
        }
    }
}
