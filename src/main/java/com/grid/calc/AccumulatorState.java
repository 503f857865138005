package com.grid.calc;

/**
 * FVSCHEDULE: value starts as the principal and grows by each rate of the schedule in turn.
 */
final class AccumulatorState extends NumericAccumulator {
    double value;

    /**
     * Leaves value alone, which must hold the principal before accumulating.
     */
    void reset() {
    }

    void accumulate(double rate) {
        // Principal 100 with rates 0.1 and 0.2 gives 100 × 1.1 × 1.2 = 132.
        value *= 1.0 + rate;
    }

    void setResult(Operand op) {
        op.setNumber(value);
    }
}
