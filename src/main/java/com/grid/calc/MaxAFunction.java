package com.grid.calc;

/** MAXA, counting text as 0 and logicals as 0 or 1. */
class MaxAFunction extends AccumulatorFunction {
    MaxAFunction() {
        super(true, new MaxAccumulator());
    }
}
