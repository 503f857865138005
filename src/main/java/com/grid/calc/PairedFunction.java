package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.Obj;

/**
 * A statistic of two equally sized arrays taken pairwise; pairs where either cell is not a number
 * are skipped. collect leaves the pairs in xs and ys and their means and sums of squared and
 * crossed deviations in the fields below; setResult turns them into the function's value.
 */
abstract class PairedFunction extends Obj {
    int count;
    double[] xs = new double[16];
    double[] ys = new double[16];
    double meanX;
    double meanY;
    double sxx;
    double syy;
    double sxy;

    /** The y values are in args[yIdx], the x values in args[yIdx + 1]. */
    boolean collect(Operand result, Operand[] args, int yIdx) {
        Operand yArg = args[yIdx];
        Operand xArg = args[yIdx + 1];
        yArg.prepareGrid();
        xArg.prepareGrid();
        CellGrid yGrid = yArg.grid;
        CellGrid xGrid = xArg.grid;
        int cols = yGrid.getCols();
        int xCols = xGrid.getCols();
        int cells = yGrid.getRows() * cols;
        if (cells != xGrid.getRows() * xCols) {
            result.setError((short) 7);
            return false;
        }
        count = 0;
        for (int i = 0; i < cells; i++) {
            Cell y = yGrid.getCell(i / cols, i % cols);
            Cell x = xGrid.getCell(i / xCols, i % xCols);
            if (y.isError() || x.isError()) {
                result.setError((short) (int) (y.isError() ? y.value : x.value));
                return false;
            }
            if (y.isNumber() && x.isNumber()) {
                if (count == xs.length) {
                    xs = grow(xs);
                    ys = grow(ys);
                }
                xs[count] = x.value;
                ys[count++] = y.value;
            }
        }
        meanX = meanY = sxx = syy = sxy = 0.0;
        for (int i = 0; i < count; i++) {
            meanX += xs[i] / count;
            meanY += ys[i] / count;
        }
        for (int i = 0; i < count; i++) {
            double dx = xs[i] - meanX;
            double dy = ys[i] - meanY;
            sxx += dx * dx;
            syy += dy * dy;
            sxy += dx * dy;
        }
        return true;
    }

    private static double[] grow(double[] values) {
        double[] grown = new double[values.length * 2];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    void evaluate(EvalContext ctx, Operand[] args, int idx) {
        if (collect(args[idx], args, idx)) {
            setResult(args[idx]);
        }
    }

    abstract void setResult(Operand op);

    /** Sets the quotient, or error 2 when the divisor is zero. */
    static void setQuotient(Operand op, double dividend, double divisor) {
        if (divisor == 0.0) {
            op.setError((short) 2);
        } else {
            op.setNumber(dividend / divisor);
        }
    }
}
