package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.Obj;

/**
 * Collects the numbers of a list of operands. The collector itself leaves them in row 0 of the
 * first operand's grid (count cells) for the caller to sort or rank; the statistics functions
 * that extend it turn the list into one number through setResult.
 */
class MultinomialState extends Obj {
    int count;
    double[] values = new double[16];
    /** The "A" form: text counts as 0 and logicals as 0 or 1, rather than being skipped. */
    boolean allValues;

    /**
     * Reads the n operands from args[idx]; on an error value the first operand takes that error
     * and false is returned.
     */
    boolean collect(EvalContext ctx, Operand[] args, int idx, int n) {
        count = 0;
        for (int a = idx; a < idx + n; a++) {
            Operand arg = args[a];
            arg.prepareGrid();
            CellGrid grid = arg.grid;
            for (int r = 0; r < grid.getRows(); r++) {
                Cell[] row = grid.getRow(r);
                for (int c = 0; c < grid.getCols(); c++) {
                    Cell cell = row[c];
                    if (cell.isError()) {
                        args[idx].setError((short) (int) cell.value);
                        return false;
                    }
                    if (cell.isNumber()) {
                        add(cell.value);
                    } else if (allValues && cell.isLogical()) {
                        add(cell.value != 0.0 ? 1.0 : 0.0);
                    } else if (allValues && cell.isText()) {
                        add(0.0);
                    }
                }
            }
        }
        return true;
    }

    final void add(double value) {
        if (count == values.length) {
            double[] grown = new double[count * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    /** Collects the operands and leaves the result in args[idx]. */
    void evaluateRange(EvalContext ctx, Operand[] args, int idx, int n) {
        if (collect(ctx, args, idx, n)) {
            setResult(args[idx]);
        }
    }

    /** Used by the analysis functions: the numArgs operands from slot position (op's) on. */
    void accept(EvalContext ctx, Operand op, int position, int numArgs) {
        evaluateRange(ctx, ctx.operands, position, numArgs);
    }

    /** Leaves the values in row 0 of op's grid. */
    void setResult(Operand op) {
        CellGrid grid = op.allocate(1, count);
        Cell[] row = grid.getRow(0);
        for (int i = 0; i < count; i++) {
            row[i].setNumber(values[i]);
        }
    }

    final double mean() {
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return sum / count;
    }

    /** Sum of the k-th powers of the deviations from the mean. */
    final double centralSum(double mean, int k) {
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            sum += Math.pow(values[i] - mean, k);
        }
        return sum;
    }
}
