package com.grid.calc;

/** FORECAST(x, known_y, known_x): the least-squares line's value at x. */
class ForecastFunction extends PairedFunction {
    double x;

    void evaluate(EvalContext ctx, Operand[] args, int idx) {
        Operand xArg = args[idx];
        if (!xArg.checkNumeric(ctx)) {
            return;
        }
        x = xArg.value;
        if (collect(xArg, args, idx + 1)) {
            setResult(xArg);
        }
    }

    void setResult(Operand op) {
        // A zero sxx would divide by zero below, so the result is error code 2 instead.
        if (sxx == 0.0) {
            op.setError((short) 2);
        } else {
            // Example: meanY 5, sxy/sxx 2, x - meanX 3 gives 11.
            op.setNumber(meanY + sxy / sxx * (x - meanX));
        }
    }
}
