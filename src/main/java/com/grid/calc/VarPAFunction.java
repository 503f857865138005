package com.grid.calc;

/** VARPA, the population variance, counting text as 0 and logicals as 0 or 1. */
class VarPAFunction extends AccumulatorFunction {
    VarPAFunction() {
        super(true, new StdDevAccumulator(false, true));
    }
}
