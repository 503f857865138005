package com.grid.calc;

/** VARA, the sample variance, counting text as 0 and logicals as 0 or 1. */
class VarAFunction extends AccumulatorFunction {
    VarAFunction() {
        super(true, new StdDevAccumulator(true, true));
    }
}
