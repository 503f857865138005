package com.grid.calc;

/**
 * Helpers of the statistical distribution functions.
 */
final class DistributionFuncs {
    private static final double[] LANCZOS = { 0.99999999999980993, 676.5203681218851, -1259.1392167224028,
            771.32342877765313, -176.61502916214059, 12.507343278686905, -0.13857109526572012,
            9.9843695780195716e-6, 1.5056327351493116e-7 };

    private DistributionFuncs() {
    }

    /** The natural logarithm of the gamma function, for x > 0 (Lanczos approximation). */
    static double gammaln(double x) {
        if (x < 0.5) {
            // Reflection: gamma(x) gamma(1 - x) = pi / sin(pi x)
            return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - gammaln(1.0 - x);
        }
        x -= 1.0;
        double sum = LANCZOS[0];
        double t = x + 7.5;
        for (int i = 1; i < LANCZOS.length; i++) {
            sum += LANCZOS[i] / (x + i);
        }
        return 0.5 * Math.log(2.0 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(sum);
    }
}
