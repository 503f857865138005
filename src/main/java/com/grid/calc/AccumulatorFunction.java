package com.grid.calc;

/**
 * A list statistic computed by one of the numeric accumulators, in the plain or the "A" form.
 */
class AccumulatorFunction extends MultinomialState {
    final NumericAccumulator accumulator;

    AccumulatorFunction(boolean allValues, NumericAccumulator accumulator) {
        this.allValues = allValues;
        this.accumulator = accumulator;
    }

    void setResult(Operand op) {
        // Only the first count entries of values are taken, with the accumulator reset before each
        // list.
        accumulator.reset();
        for (int i = 0; i < count; i++) {
            accumulator.accumulate(values[i]);
        }
        accumulator.setResult(op);
    }
}
