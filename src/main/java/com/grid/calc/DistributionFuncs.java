package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

/**
 * The statistical distribution functions (function library 3). The constructor registers one
 * instance per function code, each with its own opcode, in place of the built-in entry.
 */
final class DistributionFuncs extends SpreadsheetFunction {
    /**
     * gammaln pairs this table with the shift t = x + 7.5; one cannot change without the other.
     */
    private static final double[] LANCZOS = { 0.99999999999980993, 676.5203681218851, -1259.1392167224028,
            771.32342877765313, -176.61502916214059, 12.507343278686905, -0.13857109526572012,
            9.9843695780195716e-6, 1.5056327351493116e-7 };
    // Floor of the denominators in the continued fractions
    private static final double TINY = 1e-300;

    /** A continued-fraction term kept off zero (Lentz's method). */
    private static double awayFromZero(double v) {
        return Math.abs(v) < TINY ? TINY : v;
    }
    private static final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);

    byte opcode;

    /**
     * Opcodes 30 and up must stay the tests, since evaluateRange sends them to evaluateTest by
     * that bound.
     */
    DistributionFuncs() {
        new DistributionFuncs((short) 270, (byte) 0).flags1 = 4128;
        new DistributionFuncs((short) 272, (byte) 1).flags1 = 4128;
        new DistributionFuncs((short) 273, (byte) 2).flags1 = 4128;
        new DistributionFuncs((short) 278, (byte) 3).flags1 = 4128;
        new DistributionFuncs((short) 274, (byte) 4).flags1 = 4128;
        new DistributionFuncs((short) 275, (byte) 5).flags1 = 4128;
        new DistributionFuncs((short) 280, (byte) 6).flags1 = 4128;
        new DistributionFuncs((short) 281, (byte) 7).flags1 = 4128;
        new DistributionFuncs((short) 282, (byte) 8).flags1 = 4128;
        new DistributionFuncs((short) 286, (byte) 9).flags1 = 4128;
        new DistributionFuncs((short) 287, (byte) 10).flags1 = 4128;
        new DistributionFuncs((short) 289, (byte) 11).flags1 = 4128;
        new DistributionFuncs((short) 290, (byte) 12).flags1 = 4128;
        new DistributionFuncs((short) 291, (byte) 13).flags1 = 4128;
        new DistributionFuncs((short) 292, (byte) 14).flags1 = 4128;
        new DistributionFuncs((short) 293, (byte) 15).flags1 = 4128;
        new DistributionFuncs((short) 294, (byte) 16).flags1 = 4128;
        new DistributionFuncs((short) 295, (byte) 17).flags1 = 4128;
        new DistributionFuncs((short) 296, (byte) 18).flags1 = 4128;
        new DistributionFuncs((short) 297, (byte) 19).flags1 = 4128;
        new DistributionFuncs((short) 300, (byte) 20).flags1 = 4128;
        new DistributionFuncs((short) 301, (byte) 21).flags1 = 4128;
        new DistributionFuncs((short) 332, (byte) 22).flags1 = 4128;
        new DistributionFuncs((short) 302, (byte) 23).flags1 = 4128;
        new DistributionFuncs((short) 283, (byte) 24).flags1 = 4128;
        new DistributionFuncs((short) 284, (byte) 25).flags1 = 4128;
        new DistributionFuncs((short) 271, (byte) 26).flags1 = 4128;
        new DistributionFuncs((short) 276, (byte) 27).flags1 = 4128;
        new DistributionFuncs((short) 299, (byte) 28).flags1 = 4128;
        new DistributionFuncs((short) 277, (byte) 29).flags1 = 4128;
        new DistributionFuncs((short) 306, (byte) 30).flags1 = 4128;
        new DistributionFuncs((short) 310, (byte) 31).flags1 = 4128;
        new DistributionFuncs((short) 316, (byte) 32).flags1 = 4128;
        new DistributionFuncs((short) 324, (byte) 33).flags1 = 4128;
    }

    DistributionFuncs(short id, final byte opcode) {
        super(id);
        this.opcode = opcode;
    }

    /** A call with the fixed argument count. */
    @Override
    public void evaluate(EvalContext ctx, final Operand args[], final int argIdx) {
        evaluateRange(ctx, args, argIdx, minArgs);
    }

    @Override
    public void evaluateRange(final EvalContext ctx, final Operand args[], final int argIdx, int argCnt) {
        Operand result = args[argIdx];
        // The tests read their first arguments as ranges, not as single numbers
        if (opcode >= 30) {
            evaluateTest(ctx, args, argIdx, argCnt);
            return;
        }
        // A bound left out of BETADIST or BETAINV takes its default, 0 or 1
        boolean noLower = argCnt < 4 || args[argIdx + 3].isEmpty();
        boolean noUpper = argCnt < 5 || args[argIdx + 4].isEmpty();
        // The emptiness of the bounds was read above, from the arguments as passed, before this
        // coercion.
        if (!ctx.coerceNumbers(argCnt, argIdx)) {
            ctx.handleArgError(argCnt, argIdx);
            return;
        }
        double a = result.value;
        // Arguments past argCnt are taken as 0.0, which for the flag arguments selects the
        // non-cumulative form.
        double b = argCnt > 1 ? args[argIdx + 1].value : 0.0;
        double c = argCnt > 2 ? args[argIdx + 2].value : 0.0;
        double d = argCnt > 3 ? args[argIdx + 3].value : 0.0;
        // NaN marks an argument out of the function's domain and gives error 6
        double r = Double.NaN;
        switch (opcode) {
        case 0:     // BETADIST
        case 1: {   // BETAINV
                double lower = noLower ? 0.0 : d;
                double upper = noUpper ? 1.0 : args[argIdx + 4].value;
                // Both shapes must be positive and the interval must not be empty.
                if (b <= 0.0 || c <= 0.0 || lower >= upper) {
                    break;
                }
                if (opcode == 0) {
                    if (a >= lower && a <= upper) {
                        // x is rescaled onto [0, 1]; e.g. x = 3 on [2, 6] gives 0.25.
                        r = betaI((a - lower) / (upper - lower), b, c);
                    }
                } else if (a > 0.0 && a <= 1.0) {
                    // The root found on [0, 1] is mapped back onto [lower, upper].
                    r = lower + (upper - lower) * solve(0, a, b, c);
                }
                break;
            }

        case 2: {   // BINOMDIST
                double k = trunc(a);
                double n = trunc(b);
                if (k >= 0.0 && k <= n && c >= 0.0 && c <= 1.0) {
                    // The argument orders differ: binomialCdf takes (k, n, p), binomialTerm takes
                    // (n, k, p).
                    r = d != 0.0 ? binomialCdf(k, n, c) : binomialTerm(n, k, c);
                }
                break;
            }

        case 3: {   // CRITBINOM
                double n = trunc(a);
                // past 2^52 trials mid + 1 no longer moves the search on
                if (n >= 0.0 && n < 4.5e15 && b >= 0.0 && b <= 1.0 && c >= 0.0 && c <= 1.0) {
                    // The smallest count whose cumulative probability reaches the criterion
                    double lo = 0.0;
                    // hi = n is always a valid bound, since binomialCdf(n, ...) is 1 and c is at
                    // most 1. E.g. n = 4, p = 0.5, c = 0.5: the cdf at 1 is 0.3125 and at 2 is
                    // 0.6875, so the result is 2.
                    double hi = n;
                    while (lo < hi) {
                        double mid = Math.floor((lo + hi) / 2.0);
                        if (binomialCdf(mid, n, b) >= c) {
                            hi = mid;
                        } else {
                            lo = mid + 1.0;
                        }
                    }
                    r = lo;
                }
                break;
            }

        case 4:     // CHIDIST
            b = trunc(b);
            if (a >= 0.0 && !badDegrees(b)) {
                // The chi-square upper tail is Q(df / 2, x / 2); e.g. df = 2, x = 2 gives Q(1, 1)
                // = e^-1, about 0.368.
                r = gammaTail(b / 2.0, a / 2.0, true);
            }
            break;

        case 5:     // CHIINV
            b = trunc(b);
            if (a > 0.0 && a <= 1.0 && !badDegrees(b)) {
                // Solves Q(df / 2, y) = p, and x = 2y.
                r = 2.0 * solve(2, a, b / 2.0, 0.0);
            }
            break;

        case 6:     // EXPONDIST
            if (a >= 0.0 && b > 0.0) {
                // -expm1(-bx) is 1 - e^(-bx) without cancellation when bx is small.
                r = c != 0.0 ? -Math.expm1(-b * a) : b * Math.exp(-b * a);
            }
            break;

        case 7:     // FDIST
            b = trunc(b);
            c = trunc(c);
            if (a >= 0.0 && !badDegrees(b) && !badDegrees(c)) {
                // The upper tail, with b the numerator and c the denominator degrees of freedom.
                r = betaI(c / (c + b * a), c / 2.0, b / 2.0);
            }
            break;

        case 8:     // FINV
            b = trunc(b);
            c = trunc(c);
            if (a > 0.0 && a <= 1.0 && !badDegrees(b) && !badDegrees(c)) {
                // From y = c / (c + b x) it follows that x = (c / b)(1 - y) / y, and betaOdds
                // returns (1 - y) / y.
                r = c / b * betaOdds(a, c / 2.0, b / 2.0);
            }
            break;

        case 9:     // GAMMADIST
            if (a >= 0.0 && b > 0.0 && c > 0.0) {
                if (d != 0.0) {
                    // The cumulative form is P(shape, x / scale).
                    r = gammaTail(b, a / c, false);
                } else if (a == 0.0) {
                    // The density at 0 is infinite for a shape below 1
                    r = b == 1.0 ? 1.0 / c : b > 1.0 ? 0.0 : Double.NaN;
                } else {
                    // The density is taken in log form, so neither x^(shape - 1) nor gamma(shape)
                    // overflows on its own.
                    r = Math.exp((b - 1.0) * Math.log(a) - a / c - gammaln(b) - b * Math.log(c));
                }
            }
            break;

        case 10:    // GAMMAINV
            if (a >= 0.0 && a < 1.0 && b > 0.0 && c > 0.0) {
                // p = 0 gives 0; p = 1 is excluded because its root is unbounded.
                r = c * solve(1, a, b, 0.0);
            }
            break;

        case 11: {  // HYPGEOMDIST
                double k = trunc(a);
                double n = trunc(b);
                double hits = trunc(c);
                double all = trunc(d);
                // k must lie between max(0, n - (all - hits)) and min(n, hits), the only counts
                // that can occur.
                if (k >= 0.0 && k <= Math.min(n, hits) && k >= n - all + hits && n > 0.0 && n <= all
                        && hits > 0.0 && hits <= all) {
                    double ways = combin(all, n);
                    // When C(all, n) overflows, the same ratio is taken from log-combinations.
                    // E.g. k 1, n 4, hits 8, all 20: 8 * 220 / 4845, about 0.363.
                    r = ways < Double.POSITIVE_INFINITY ? combin(hits, k) * combin(all - hits, n - k) / ways
                            : Math.exp(lnCombin(hits, k) + lnCombin(all - hits, n - k) - lnCombin(all, n));
                }
                break;
            }

        case 12:    // LOGNORMDIST
            if (a > 0.0 && c > 0.0) {
                // Always cumulative: there is no flag argument here.
                r = normal((Math.log(a) - b) / c);
            }
            break;

        case 13:    // LOGINV
            if (a > 0.0 && a < 1.0 && c > 0.0) {
                r = Math.exp(b + c * normalInverse(a));
            }
            break;

        case 14: {  // NEGBINOMDIST
                double failures = trunc(a);
                double successes = trunc(b);
                if (c >= 0.0 && c <= 1.0 && failures >= 0.0 && successes >= 1.0) {
                    // p times the chance of s - 1 successes in f + s - 1 trials; e.g. f = 1, s =
                    // 2, p = 0.5 gives 0.5 * 0.5 = 0.25.
                    r = c * binomialTerm(failures + successes - 1.0, successes - 1.0, c);
                }
                break;
            }

        case 15:    // NORMDIST
            if (c > 0.0) {
                double z = (a - b) / c;
                r = d != 0.0 ? normal(z) : Math.exp(-z * z / 2.0) / (SQRT_2PI * c);
            }
            break;

        case 16:    // NORMSDIST
            // Every finite input is in the domain.
            r = normal(a);
            break;

        case 17:    // NORMINV
            if (a > 0.0 && a < 1.0 && c > 0.0) {
                r = b + c * normalInverse(a);
            }
            break;

        case 18:    // NORMSINV
            if (a > 0.0 && a < 1.0) {
                r = normalInverse(a);
            }
            break;

        case 19:    // STANDARDIZE
            if (c > 0.0) {
                r = (a - b) / c;
            }
            break;

        case 20:    // POISSON
            a = trunc(a);
            if (a >= 0.0 && b >= 0.0) {
                if (c != 0.0) {
                    r = gammaTail(a + 1.0, b, true);
                } else if (b == 0.0) {
                    r = a == 0.0 ? 1.0 : 0.0;
                } else {
                    r = Math.exp(a * Math.log(b) - b - gammaln(a + 1.0));
                }
            }
            break;

        case 21:    // TDIST, one or both tails beyond x
            b = trunc(b);
            c = trunc(c);
            if (a >= 0.0 && b >= 1.0 && (c == 1.0 || c == 2.0)) {
                // I_(df / (df + x^2))(df / 2, 1 / 2) is the two-tailed probability, and c / 2
                // halves it for one tail.
                r = c / 2.0 * betaI(b / (b + a * a), b / 2.0, 0.5);
            }
            break;

        case 22:    // TINV, for the two-tailed probability
            b = trunc(b);
            if (a > 0.0 && a <= 1.0 && b >= 1.0) {
                // Inverts the same relation: with y = df / (df + t^2), t^2 = df (1 - y) / y.
                r = Math.sqrt(b * betaOdds(a, b / 2.0, 0.5));
            }
            break;

        case 23:    // WEIBULL
            if (a >= 0.0 && b > 0.0 && c > 0.0) {
                double t = Math.pow(a / c, b);
                // With t = (x / scale)^shape, the cumulative form 1 - e^-t is taken through expm1.
                r = d != 0.0 ? -Math.expm1(-t) : b / c * Math.pow(a / c, b - 1.0) * Math.exp(-t);
            }
            break;

        case 24:    // FISHER
            if (a > -1.0 && a < 1.0) {
                // The endpoints -1 and 1 would give infinite results, so the interval is open.
                r = 0.5 * Math.log((1.0 + a) / (1.0 - a));
            }
            break;

        case 25:    // FISHERINV
            // The inverse of FISHER; every finite input is valid.
            r = Math.tanh(a);
            break;

        case 26:    // GAMMALN
            if (a > 0.0) {
                r = gammaln(a);
            }
            break;

        case 27: {  // COMBIN
                double n = trunc(a);
                double k = trunc(b);
                if (n >= 0.0 && k >= 0.0 && n >= k) {
                    r = combin(n, k);
                }
                break;
            }

        case 28: {  // PERMUT
                double n = trunc(a);
                double k = trunc(b);
                if (n > 0.0 && k >= 0.0 && n >= k) {
                    r = 1.0;
                    // The product stops once it overflows, and setResult then turns the infinity
                    // into error 6.
                    for (double i = 0.0; i < k && r < Double.POSITIVE_INFINITY; i++) {
                        r *= n - i;
                    }
                }
                break;
            }

        case 29:    // CONFIDENCE
            c = trunc(c);
            if (a > 0.0 && a < 1.0 && b > 0.0 && c >= 1.0) {
                // The z for alpha / 2 is negative, hence the minus sign. E.g. alpha 0.05, sigma 1,
                // n 100 gives about 1.96 / 10 = 0.196.
                r = -normalInverse(a / 2.0) * b / Math.sqrt(c);
            }
            break;

        default:
            break;
        }
        // r is still NaN when no case accepted the arguments.
        setResult(result, r);
    }

    /** CHITEST, FTEST, TTEST and ZTEST, over the values of their first arguments. */
    private void evaluateTest(EvalContext ctx, final Operand args[], final int argIdx, int argCnt) {
        Operand result = args[argIdx];
        // Filled by moments(): count, mean and sum of squared deviations.
        double[] m1 = new double[3];
        double[] m2 = new double[3];
        int error;
        // Labelled so that the cell loops can leave the whole switch at the first error cell.
        evaluation:
        switch (opcode) {
        case 30: {  // CHITEST
                CellGrid actual = result.valuesGrid();
                CellGrid expected = args[argIdx + 1].valuesGrid();
                int rows = actual.getRows();
                int cols = actual.getCols();
                // The ranges must have the same shape and more than one cell
                if (rows != expected.getRows() || cols != expected.getCols() || rows * cols < 2) {
                    result.setError((short) 7);
                    break;
                }
                double chi = 0.0;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        Cell x = actual.getCell(row, col);
                        Cell e = expected.getCell(row, col);
                        if (x.isError() || e.isError()) {
                            // An error cell's value holds its error code.
                            result.setError((short) (int) (x.isError() ? x.value : e.value));
                            break evaluation;
                        }
                        // Pairs with a cell that is no number are left out
                        if (x.isNumber() && e.isNumber()) {
                            if (e.value == 0.0) {
                                result.setError((short) 2);
                                break evaluation;
                            }
                            chi += (x.value - e.value) * (x.value - e.value) / e.value;
                        }
                    }
                }
                // A single row or column has cells - 1 degrees of freedom, a table (rows - 1)(cols
                // - 1); e.g. 2 x 3 gives 2.
                double df = rows == 1 ? cols - 1 : cols == 1 ? rows - 1 : (double) (rows - 1) * (cols - 1);
                setResult(result, gammaTail(df / 2.0, chi / 2.0, true));
                break;
            }

        case 31: {  // FTEST, two-tailed
                if ((error = moments(result.valuesGrid(), m1)) != 0
                        || (error = moments(args[argIdx + 1].valuesGrid(), m2)) != 0) {
                    result.setError((short) error);
                    break;
                }
                // Each range needs two numbers and some spread, or the variance ratio would be 0
                // or undefined.
                if (m1[0] < 2.0 || m2[0] < 2.0 || m1[2] == 0.0 || m2[2] == 0.0) {
                    result.setError((short) 2);
                    break;
                }
                double df1 = m1[0] - 1.0;
                double df2 = m2[0] - 1.0;
                // The ratio of the two sample variances, ss / (n - 1).
                double f = m1[2] / df1 / (m2[2] / df2);
                double upper = betaI(df2 / (df2 + df1 * f), df2 / 2.0, df1 / 2.0);
                // Two-tailed: twice the smaller tail.
                setResult(result, 2.0 * Math.min(upper, 1.0 - upper));
                break;
            }

        case 32: {  // TTEST
                Operand tailsArg = args[argIdx + 2];
                Operand typeArg = args[argIdx + 3];
                if (!tailsArg.checkNumeric(ctx) || !typeArg.checkNumeric(ctx)) {
                    ctx.handleArgError(argCnt, argIdx);
                    break;
                }
                double tails = trunc(tailsArg.value);
                double type = trunc(typeArg.value);
                // The checks follow truncation, so a tails argument of 2.7 counts as 2.
                if (tails != 1.0 && tails != 2.0 || type != 1.0 && type != 2.0 && type != 3.0) {
                    result.setError((short) 6);
                    break;
                }
                CellGrid g1 = result.valuesGrid();
                CellGrid g2 = args[argIdx + 1].valuesGrid();
                double t;
                double df;
                if (type == 1.0) {
                    // Paired: the cells of both ranges are taken in row order, and pairs with a
                    // cell that is no number are left out
                    int cols1 = g1.getCols();
                    int cols2 = g2.getCols();
                    int cells = g1.getRows() * cols1;
                    // Only the cell counts must match, so a 2 x 3 range pairs with a 3 x 2 one
                    // cell by cell.
                    if (cells != g2.getRows() * cols2) {
                        result.setError((short) 7);
                        break;
                    }
                    double n = 0.0;
                    double sum = 0.0;
                    for (int k = 0; k < cells; k++) {
                        Cell x = g1.getCell(k / cols1, k % cols1);
                        Cell y = g2.getCell(k / cols2, k % cols2);
                        if (x.isError() || y.isError()) {
                            result.setError((short) (int) (x.isError() ? x.value : y.value));
                            break evaluation;
                        }
                        if (x.isNumber() && y.isNumber()) {
                            n++;
                            sum += x.value - y.value;
                        }
                    }
                    // With n = 0 the mean is NaN, but then no pair enters the loop below and n < 2
                    // rejects the case.
                    double mean = sum / n;
                    double ss = 0.0;
                    for (int k = 0; k < cells; k++) {
                        Cell x = g1.getCell(k / cols1, k % cols1);
                        Cell y = g2.getCell(k / cols2, k % cols2);
                        if (x.isNumber() && y.isNumber()) {
                            double dev = x.value - y.value - mean;
                            ss += dev * dev;
                        }
                    }
                    if (n < 2.0 || ss == 0.0) {
                        result.setError((short) 2);
                        break;
                    }
                    df = n - 1.0;
                    // The mean difference over its standard error, sqrt(ss / df) / sqrt(n).
                    t = mean / Math.sqrt(ss / df / n);
                } else {
                    if ((error = moments(g1, m1)) != 0 || (error = moments(g2, m2)) != 0) {
                        result.setError((short) error);
                        break;
                    }
                    double n1 = m1[0];
                    double n2 = m2[0];
                    if (n1 < 2.0 || n2 < 2.0) {
                        result.setError((short) 2);
                        break;
                    }
                    double se;
                    if (type == 2.0) {
                        // Equal variances: the pooled variance
                        df = n1 + n2 - 2.0;
                        // (ss1 + ss2) / df is the pooled variance.
                        se = Math.sqrt((m1[2] + m2[2]) / df * (1.0 / n1 + 1.0 / n2));
                    } else {
                        // Unequal variances, with the Welch-Satterthwaite degrees of freedom
                        double q1 = m1[2] / (n1 - 1.0) / n1;
                        // Each q is a sample's variance divided by its size.
                        double q2 = m2[2] / (n2 - 1.0) / n2;
                        se = Math.sqrt(q1 + q2);
                        df = (q1 + q2) * (q1 + q2) / (q1 * q1 / (n1 - 1.0) + q2 * q2 / (n2 - 1.0));
                    }
                    // Both samples constant leave a zero standard error.
                    if (se == 0.0) {
                        result.setError((short) 2);
                        break;
                    }
                    t = (m1[1] - m2[1]) / se;
                }
                // The same relation as TDIST, scaled by tails / 2; under type 3, df need not be a
                // whole number.
                setResult(result, tails / 2.0 * betaI(df / (df + t * t), df / 2.0, 0.5));
                break;
            }

        case 33: {  // ZTEST, the one-tailed probability of a mean above the sample mean
                Operand x = args[argIdx + 1];
                Operand sigmaArg = args[argIdx + 2];
                boolean noSigma = argCnt < 3 || sigmaArg.isEmpty();
                if (!x.checkNumeric(ctx) || !noSigma && !sigmaArg.checkNumeric(ctx)) {
                    ctx.handleArgError(argCnt, argIdx);
                    break;
                }
                if ((error = moments(result.valuesGrid(), m1)) != 0) {
                    result.setError((short) error);
                    break;
                }
                // An empty first range gives error 7.
                if (m1[0] == 0.0) {
                    result.setError((short) 7);
                    break;
                }
                if (!noSigma && sigmaArg.value <= 0.0) {
                    result.setError((short) 6);
                    break;
                }
                // Without a given sigma the sample standard deviation is used
                double sigma = noSigma ? Math.sqrt(m1[2] / (m1[0] - 1.0)) : sigmaArg.value;
                // The negated test also catches NaN, which a single value without sigma gives as 0
                // / 0.
                if (!(sigma > 0.0)) {
                    result.setError((short) 2);
                    break;
                }
                // E.g. the values 1, 2 and 3 with x = 2 give z = 0 and a result of 0.5.
                setResult(result, normal((x.value - m1[1]) / (sigma / Math.sqrt(m1[0]))));
                break;
            }

        default:
            break;
        }
    }

    /** A finite value is the result; anything else gives error 6. */
    private static void setResult(Operand result, double r) {
        // Comparisons with NaN are false, so NaN and both infinities take the error branch.
        if (r > Double.NEGATIVE_INFINITY && r < Double.POSITIVE_INFINITY) {
            result.setNumber(r);
        } else {
            result.setError((short) 6);
        }
    }

    /**
     * Counts the numbers of the grid into m[0], their mean into m[1] and the sum of their squared
     * deviations into m[2]. Returns the code of the first error cell, else 0.
     */
    private static int moments(CellGrid grid, double[] m) {
        int rows = grid.getRows();
        int cols = grid.getCols();
        double n = 0.0;
        double sum = 0.0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                Cell cell = grid.getCell(row, col);
                if (cell.isError()) {
                    // The first error in row order wins.
                    return (int) cell.value;
                }
                if (cell.isNumber()) {
                    n++;
                    sum += cell.value;
                }
            }
        }
        // With no numbers the mean is 0 / 0 = NaN; every caller checks m[0] before using it.
        double mean = sum / n;
        double ss = 0.0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                Cell cell = grid.getCell(row, col);
                if (cell.isNumber()) {
                    ss += (cell.value - mean) * (cell.value - mean);
                }
            }
        }
        m[0] = n;
        m[1] = mean;
        m[2] = ss;
        return 0;
    }

    private static double trunc(double x) {
        // Toward zero: 2.9 gives 2 and -2.9 gives -2.
        return x < 0.0 ? Math.ceil(x) : Math.floor(x);
    }

    /** Degrees of freedom outside 1 .. 10^10. */
    private static boolean badDegrees(double df) {
        return df < 1.0 || df >= 1e10;
    }

    /** The number of ways to choose k of n, exact while it fits the mantissa. */
    private static double combin(double n, double k) {
        // The smaller of k and n - k keeps the loop short. After step i, r is C(n - k + i, i), a
        // whole number; e.g. C(5, 2) runs 4, then 4 * 5 / 2 = 10.
        k = Math.min(k, n - k);
        double r = 1.0;
        for (double i = 1.0; i <= k && r < Double.POSITIVE_INFINITY; i++) {
            r = r * (n - k + i) / i;
        }
        return r;
    }

    private static double lnCombin(double n, double k) {
        return gammaln(n + 1.0) - gammaln(k + 1.0) - gammaln(n - k + 1.0);
    }

    /** The binomial probability of exactly k successes in n trials. */
    private static double binomialTerm(double n, double k, double p) {
        double ways = combin(n, k);
        if (ways < Double.POSITIVE_INFINITY) {
            return ways * Math.pow(p, k) * Math.pow(1.0 - p, n - k);
        }
        // Log form once C(n, k) overflows; log1p keeps precision for small p.
        return Math.exp(lnCombin(n, k) + k * Math.log(p) + (n - k) * Math.log1p(-p));
    }

    /** The binomial probability of at most k successes in n trials. */
    private static double binomialCdf(double k, double n, double p) {
        // P(X <= k) = I_(1-p)(n - k, k + 1); e.g. n 4, k 1, p 0.5 gives 5 / 16.
        return k >= n ? 1.0 : betaI(1.0 - p, n - k, k + 1.0);
    }

    /** The standard normal distribution function. */
    private static double normal(double z) {
        // Q(1/2, z^2 / 2) is the chance of |Z| > |z|, and half of it is one tail; z = 0 gives 0.5.
        double tail = 0.5 * gammaTail(0.5, z * z / 2.0, true);
        return z < 0.0 ? tail : 1.0 - tail;
    }

    /** The inverse of the standard normal distribution function, for 0 < p < 1. */
    private static double normalInverse(double p) {
        if (p == 0.5) {
            // One half maps to 0 exactly, without a search.
            return 0.0;
        }
        // Both tails beyond |z| hold 2 min(p, 1 - p), which is Q(1/2, z^2 / 2)
        double z = Math.sqrt(2.0 * solve(2, 2.0 * Math.min(p, 1.0 - p), 0.5, 0.0));
        return p < 0.5 ? -z : z;
    }

    /**
     * The regularized incomplete gamma function P(a, x), or Q(a, x) = 1 - P(a, x) when upper is
     * set: a series below a + 1, a continued fraction above.
     */
    private static double gammaTail(double a, double x, boolean upper) {
        if (x <= 0.0) {
            // Below zero no mass lies, so P is 0 and Q is 1.
            return upper ? 1.0 : 0.0;
        }
        // x^a e^-x / gamma(a), taken in log form.
        double front = Math.exp(a * Math.log(x) - x - gammaln(a));
        if (x < a + 1.0) {
            double term = 1.0 / a;
            double sum = term;
            // The series stops once a term falls below 1e-17 of the sum, or after a million terms.
            for (int i = 1; i < 1000000 && Math.abs(term) > Math.abs(sum) * 1e-17; i++) {
                term *= x / (a + i);
                sum += term;
            }
            // Clamped at 1 against rounding.
            double p = Math.min(1.0, sum * front);
            return upper ? 1.0 - p : p;
        }
        double b = x + 1.0 - a;
        // Lentz starts c at 1 / TINY, which stands for an infinite first term.
        double c = 1.0 / TINY;
        double d = 1.0 / b;
        double h = d;
        for (int i = 1; i < 1000000; i++) {
            double an = -i * (i - a);
            b += 2.0;
            d = awayFromZero(an * d + b);
            c = awayFromZero(b + an / c);
            d = 1.0 / d;
            double delta = d * c;
            h *= delta;
            // Converged once a step changes h by less than 1e-15 relative.
            if (Math.abs(delta - 1.0) < 1e-15) {
                break;
            }
        }
        double q = Math.min(1.0, front * h);
        return upper ? q : 1.0 - q;
    }

    /** The regularized incomplete beta function I_x(a, b). */
    private static double betaI(double x, double a, double b) {
        // The endpoints are returned exactly, and the logs below never see 0.
        if (x <= 0.0) {
            return 0.0;
        }
        if (x >= 1.0) {
            return 1.0;
        }
        // x^a (1 - x)^b / B(a, b) in log form; log1p keeps precision for small x.
        double front = Math.exp(gammaln(a + b) - gammaln(a) - gammaln(b) + a * Math.log(x) + b * Math.log1p(-x));
        // The fraction converges quickly below the mean; above it the symmetry
        // I_x(a, b) = 1 - I_(1-x)(b, a) is used
        if (x < (a + 1.0) / (a + b + 2.0)) {
            return Math.min(1.0, front * betaFraction(a, b, x) / a);
        }
        // Clamped at 0 against rounding.
        return Math.max(0.0, 1.0 - front * betaFraction(b, a, 1.0 - x) / b);
    }

    /** The continued fraction of the incomplete beta function (modified Lentz). */
    private static double betaFraction(double a, double b, double x) {
        double c = 1.0;
        // The first denominator of the fraction, kept off zero like every later one.
        double d = awayFromZero(1.0 - (a + b) * x / (a + 1.0));
        d = 1.0 / d;
        double h = d;
        for (int m = 1; m < 1000000; m++) {
            int m2 = 2 * m;
            // even step
            double aa = m * (b - m) * x / ((a - 1.0 + m2) * (a + m2));
            d = awayFromZero(1.0 + aa * d);
            c = awayFromZero(1.0 + aa / c);
            d = 1.0 / d;
            h *= d * c;
            // odd step
            aa = -(a + m) * (a + b + m) * x / ((a + m2) * (a + 1.0 + m2));
            d = awayFromZero(1.0 + aa * d);
            c = awayFromZero(1.0 + aa / c);
            d = 1.0 / d;
            double delta = d * c;
            h *= delta;
            if (Math.abs(delta - 1.0) < 1e-15) {
                break;
            }
        }
        return h;
    }

    /**
     * (1 - y) / y for the y with I_y(a, b) = p. For p above one half it is solved through
     * I_(1-y)(b, a) = 1 - p, which keeps the precision of 1 - y near y = 1.
     */
    private static double betaOdds(double p, double a, double b) {
        if (p < 0.5) {
            double y = solve(0, p, a, b);
            return (1.0 - y) / y;
        }
        double w = solve(0, 1.0 - p, b, a);
        return w / (1.0 - w);
    }

    /**
     * The x where a distribution function reaches p, by bisection down to adjacent doubles. Kind 0
     * is I_x(a, b) on [0, 1], kind 1 is P(a, x) and kind 2 is Q(a, x), both on [0, infinity).
     */
    private static double solve(int kind, double p, double a, double b) {
        // A target above one half is met on the other tail, where it is held more precisely
        if (kind == 0 && p > 0.5) {
            // I_x(a, b) = p holds exactly when I_(1-x)(b, a) = 1 - p.
            return 1.0 - solve(0, 1.0 - p, b, a);
        }
        if (kind != 0 && p > 0.5) {
            // P and Q trade places: 3 - kind swaps 1 and 2, and p becomes 1 - p.
            kind = 3 - kind;
            p = 1.0 - p;
        }
        double lo = 0.0;
        double hi = 1.0;
        if (kind != 0) {
            // The gamma cases double hi until it brackets the root, stopping at 1e300.
            while (hi < 1e300 && (kind == 1 ? gammaTail(a, hi, false) < p : gammaTail(a, hi, true) > p)) {
                hi *= 2.0;
            }
        }
        // 2200 halvings are more than the span from 1e300 down to the smallest double, so the
        // adjacency test normally ends the loop.
        for (int i = 0; i < 2200; i++) {
            double mid = lo + (hi - lo) / 2.0;
            if (mid <= lo || mid >= hi) {
                break;
            }
            double v = kind == 0 ? betaI(mid, a, b) : gammaTail(a, mid, kind == 2);
            if (kind == 2 ? v > p : v < p) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo + (hi - lo) / 2.0;
    }

    /** The natural logarithm of the gamma function, for x > 0 (Lanczos approximation). */
    static double gammaln(double x) {
        // Exact where the approximation would leave a rounding residue
        if (x == 1.0 || x == 2.0) {
            return 0.0;
        }
        if (x < 0.5) {
            // Reflection: gamma(x) gamma(1 - x) = pi / sin(pi x)
            return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - gammaln(1.0 - x);
        }
        // The series works on x - 1; e.g. gammaln(5) is ln 24, about 3.178.
        x -= 1.0;
        double sum = LANCZOS[0];
        double t = x + 7.5;
        for (int i = 1; i < LANCZOS.length; i++) {
            sum += LANCZOS[i] / (x + i);
        }
        // ln sqrt(2 pi) + (x + 0.5) ln t - t + ln sum.
        return 0.5 * Math.log(2.0 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(sum);
    }
}
