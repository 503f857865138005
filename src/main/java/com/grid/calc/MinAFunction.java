package com.grid.calc;

/** MINA, counting text as 0 and logicals as 0 or 1. */
class MinAFunction extends AccumulatorFunction {
    MinAFunction() {
        super(true, new MinAccumulator());
    }
}
