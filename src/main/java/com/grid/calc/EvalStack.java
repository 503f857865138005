package com.grid.calc;

/**
 * GCD (gcd set) or LCM of the accumulated numbers, each truncated to an integer; a negative
 * number gives #NUM!.
 */
final class EvalStack extends NumericAccumulator {
    final boolean gcd;
    double result;
    boolean negative;

    EvalStack(boolean gcd) {
        this.gcd = gcd;
    }

    void reset() {
        result = gcd ? 0.0 : 1.0;
        negative = false;
    }

    void accumulate(double value) {
        double n = Math.floor(value);
        if (n < 0.0) {
            negative = true;
        } else if (gcd) {
            result = divisor(result, n);
        } else {
            // Dividing by the divisor before multiplying keeps the intermediate small, e.g. LCM(4,
            // 6) = 4 / 2 * 6 = 12; any zero makes the LCM 0.
            result = result == 0.0 || n == 0.0 ? 0.0 : result / divisor(result, n) * n;
        }
    }

    /**
     * Euclid's algorithm on whole doubles, e.g. (12, 18) -> (18, 12) -> (12, 6) -> 6. With a at 0
     * it returns b, which is why the GCD starts at 0.
     */
    private static double divisor(double a, double b) {
        while (b != 0.0) {
            double r = a % b;
            a = b;
            b = r;
        }
        return a;
    }

    void setResult(Operand op) {
        if (negative) {
            op.setError((short) 6);
        } else {
            op.setNumber(result);
        }
    }
}
