package com.grid.calc;

/** STDEVA, the sample standard deviation, counting text as 0 and logicals as 0 or 1. */
class StDevAFunction extends AccumulatorFunction {
    StDevAFunction() {
        super(true, new StdDevAccumulator(true, false));
    }
}
