package com.grid.calc;

/** STDEVPA, the population standard deviation, counting text as 0 and logicals as 0 or 1. */
class StDevPAFunction extends AccumulatorFunction {
    StDevPAFunction() {
        super(true, new StdDevAccumulator(false, false));
    }
}
