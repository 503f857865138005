package com.grid.calc;

/** AVERAGEA, counting text as 0 and logicals as 0 or 1. */
class AverageAFunction extends AccumulatorFunction {
    AverageAFunction() {
        // The A form: allValues is true, with the averaging accumulator.
        super(true, new AverageAccumulator());
    }
}
