package com.grid.calc;

/** GEOMEAN: the n-th root of the product of n positive numbers. */
class GeoMeanFunction extends MultinomialState {
    void setResult(Operand op) {
        double logSum = 0.0;
        for (int i = 0; i < count; i++) {
            // log needs positive input, so any zero or negative value gives error 6.
            if (values[i] <= 0.0) {
                op.setError((short) 6);
                return;
            }
            logSum += Math.log(values[i]);
        }
        if (count == 0) {
            op.setError((short) 6);
        } else {
            // Summing logs avoids overflowing the product. For 2 and 8: exp((ln 2 + ln 8) / 2) =
            // 4.
            op.setNumber(Math.exp(logSum / count));
        }
    }
}
