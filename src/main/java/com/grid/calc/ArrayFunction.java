/*
 * Implements a family of array and statistical spreadsheet operations on one class, with the
 * `opcode` byte choosing the branch in `evaluateRange` or `evaluate`. `evaluateRange` runs
 * least-squares regression (optionally on log y, optionally with a five-row statistics block),
 * prediction at new x values, rank lookup, probability over a value range, most-frequent value
 * with a first-seen tie-break, median and interpolated relative position. `evaluate` runs trimmed
 * mean, percentile and quartile, in-place transpose, determinant, inverse and matrix product. Both
 * methods also hand other opcodes to helper objects that are created on first use and cached in
 * fields of `EvalContext`. Results go back into the argument operands, usually `args[argIdx]`. The
 * prediction branch calls `evaluateRange` again on the same instance with `opcode` temporarily
 * switched to the regression branch.
 */
package com.grid.calc;

import com.f1j.math.MatrixSolver;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

public class ArrayFunction extends SpreadsheetFunction {

    /**
     * Builds one `ArrayFunction` for each listed id and opcode pair, then sets its `flags1` word.
     * Only a few pairs use the other `flags1` value and also set `flags2`. The same opcode appears
     * under several ids: 49 and 311 both get 0, and 50 and 315 both get 1. The opcode picks a
     * branch in `evaluateRange` or in `evaluate`, depending on which entry point the caller uses.
     * No instance is stored in a field of this object; only the local `fn` holds one briefly.
     */
    ArrayFunction() {
        SpreadsheetFunction fn;

        new ArrayFunction((short) 49, (byte) 0).flags1 = 4128;
        new ArrayFunction((short) 311, (byte) 0).flags1 = 4128;
        new ArrayFunction((short) 315, (byte) 1).flags1 = 4128;
        new ArrayFunction((short) 309, (byte) 2).flags1 = 4128;
        new ArrayFunction((short) 314, (byte) 3).flags1 = 4128;
        new ArrayFunction((short) 307, (byte) 4).flags1 = 4128;
        new ArrayFunction((short) 308, (byte) 5).flags1 = 4128;
        new ArrayFunction((short) 312, (byte) 6).flags1 = 4128;
        new ArrayFunction((short) 313, (byte) 7).flags1 = 4128;
        new ArrayFunction((short) 325, (byte) 8).flags1 = 4128;
        new ArrayFunction((short) 326, (byte) 9).flags1 = 4128;
        new ArrayFunction((short) 331, (byte) 10).flags1 = 4128;
        new ArrayFunction((short) 328, (byte) 11).flags1 = 4128;
        new ArrayFunction((short) 329, (byte) 21).flags1 = 4128;
        new ArrayFunction((short) 327, (byte) 12).flags1 = 4128;
        new ArrayFunction((short) 252, (byte) 13).flags1 = 4128;
        new ArrayFunction((short) 50, (byte) 1).flags1 = 4128;
        new ArrayFunction((short) 51, (byte) 2).flags1 = 4128;
        new ArrayFunction((short) 52, (byte) 3).flags1 = 4128;
        new ArrayFunction((short) 216, (byte) 4).flags1 = 4128;
        new ArrayFunction((short) 317, (byte) 5).flags1 = 4128;
        new ArrayFunction((short) 330, (byte) 6).flags1 = 4128;
        new ArrayFunction((short) 319, (byte) 7).flags1 = 4128;
        new ArrayFunction((short) 320, (byte) 8).flags1 = 4128;
        new ArrayFunction((short) 322, (byte) 9).flags1 = 4128;
        new ArrayFunction((short) 323, (byte) 10).flags1 = 4128;
        new ArrayFunction((short) 227, (byte) 11).flags1 = 4128;
        (fn = new ArrayFunction((short) 362, (byte) 12)).flags1 = 4144;
        fn.flags2 = 16;
        (fn = new ArrayFunction((short) 363, (byte) 13)).flags1 = 4144;
        fn.flags2 = 16;
        new ArrayFunction((short) 269, (byte) 14).flags1 = 4128;
        new ArrayFunction((short) 318, (byte) 15).flags1 = 4128;
        (fn = new ArrayFunction((short) 361, (byte) 16)).flags1 = 4144;
        fn.flags2 = 16;
        (fn = new ArrayFunction((short) 364, (byte) 17)).flags1 = 4144;
        fn.flags2 = 16;
        (fn = new ArrayFunction((short) 366, (byte) 18)).flags1 = 4144;
        fn.flags2 = 16;
        (fn = new ArrayFunction((short) 365, (byte) 19)).flags1 = 4144;
        fn.flags2 = 16;
        (fn = new ArrayFunction((short) 367, (byte) 20)).flags1 = 4144;
        fn.flags2 = 16;
        new ArrayFunction((short) 83, (byte) 14).flags1 = 4128;
        new ArrayFunction((short) 163, (byte) 15).flags1 = 4128;
        new ArrayFunction((short) 164, (byte) 16).flags1 = 4128;
        new ArrayFunction((short) 165, (byte) 17).flags1 = 4128;
        new ArrayFunction((short) 303, (byte) 20).flags1 = 4128;
        new ArrayFunction((short) 304, (byte) 19).flags1 = 4128;
        new ArrayFunction((short) 305, (byte) 18).flags1 = 4128;
    }

    /**
     * Selects the switch branch in both evaluation methods. It is not constant for the life of the
     * object: the prediction branch overwrites it during its recursive regression call and then
     * restores it.
     */
    byte opcode;

    /**
     * Passes the id to the superclass and keeps the opcode, which decides behaviour in both
     * evaluation methods.
     */
    public ArrayFunction(short id, final byte opcode) {
        super(id);
        this.opcode = opcode;
    }

    @Override
    public void evaluateRange(final EvalContext ctx, final Operand args[], final int argIdx, int argCnt) {
        boolean useLog = false;

        evaluation:
        switch (opcode) {
        case 2:
            useLog = true;
        // The `known` grid is reused as the result. Row 0 receives the flattened y values and
        // later the coefficients from the solver, and row 2 keeps the y values (log y when
        // `useLog`) for the statistics. The x grid is grown to hold the decomposition's diagonal
        // and basis rows plus an untouched copy of the x values.
        case 0: {
                // Least-squares fit of the known values on the x values, optionally on log(y)
                Operand known = args[argIdx];
                Operand knownX = args[argIdx + 1];
                Operand constArg = args[argIdx + 2];
                Operand statsArg = args[argIdx + 3];
                known.prepareGrid();
                // Each optional flag argument, constant and statistics, is accepted when either
                // `coerceOr` call on it succeeds. If neither succeeds for a supplied flag, this
                // branch writes nothing and just breaks.
                if ((argCnt < 3 || constArg.coerceOr(ctx, true, true) || constArg.coerceOr(ctx, false, false))
                        && (argCnt < 4 || statsArg.coerceOr(ctx, true, true) || statsArg.coerceOr(ctx, false, false))) {
                    CellGrid result = known.grid;
                    int rows = result.getRows();
                    int cols = result.getCols();
                    // Makes room for three rows, each as wide as the total number of y values, so
                    // that row 0 can hold every point in sequence and row 2 can keep a copy.
                    result.resize(3, cols * rows);
                    int points;
                    if (rows > 1) {
                        points = rows;
                        result.resize(3, cols * points);
                        // Flatten the y values into row 0
                        Cell[] flat = result.getRow(0);
                        // Copies a multi-row y grid into row 0 at index `c + r*cols`, which is
                        // row-major order. For example, in a 3x2 grid, cell (1,0) goes to index 2.
                        // Row 0's own cells map to indices below `cols` and stay in place. Every
                        // other target index is at least `cols`, so no source value in row 0 is
                        // overwritten before it is read.
                        for (int c = 0; c < cols; c++) {
                            for (int r = 0; r < points; r++) {
                                flat[c + r * cols].copyFrom(result.getCell(r, c));
                            }
                        }
                    } else {
                        // A single-row y is already laid out in row 0, so the number of points is
                        // just its width.
                        points = cols;
                    }
                    // Keep a copy of the y values in row 2
                    Cell[] row0 = result.cells[0];
                    Cell[] row2 = result.cells[2];
                    // Copies all `cols*rows` y values into row 2. The numeric checks, the log
                    // transform and the residual pass below all work on row 2, and row 0 is later
                    // filled by the solver.
                    for (int k = cols * rows; k-- > 0; ) {
                        row2[k].copyFrom(row0[k]);
                    }

                    CellGrid xs;
                    int nx;
                    // With no x given, x becomes 1, 2, 3 and so on in one column. `points*cols`
                    // rows are allocated: for a column y that is every point, and for a single-row
                    // y of width 4 it is 16 rows. The later resize to `points` rows keeps only x =
                    // 1 to 4.
                    if (argCnt < 2 || knownX.isEmpty()) {
                        nx = 1;
                        xs = knownX.allocate(points * cols, 1);
                        Cell[][] xCells = xs.cells;
                        for (int k = points * cols; k > 0; k--) {
                            xCells[k - 1][0].setNumber((double) k);
                        }
                    } else {
                        // If x cannot be turned into a grid, the local `setError` replaces
                        // `known`'s grid with a 1x1 grid holding code 3, and evaluation stops.
                        if (!knownX.prepareGrid()) {
                            setError(known, 3);
                            break evaluation;
                        }
                        xs = knownX.grid;
                        int xRows = xs.getRows();
                        nx = xs.getCols();
                        // Shape rules. A 2-D y needs the same total count of x values, a column y
                        // needs x with the same number of rows, and a row y needs x with the same
                        // number of columns. For example, a 5x1 y with 5x2 x passes and gives a
                        // fit on two regressors. Any mismatch writes code 4.
                        if (cols > 1 && rows > 1 && nx * xRows != cols * rows || cols == 1 && rows != xRows
                                || rows == 1 && cols != nx) {
                            setError(known, 4);
                            break evaluation;
                        }
                        // When y is 2-D and x has several columns, or y and x are both single
                        // rows, x is flattened row-major into a single column and treated as one
                        // regressor. Walking backwards, each target row `c + r*nx` is at or below
                        // source row r, so nothing is overwritten before it is read. For example,
                        // cell (1,2) of a 2x3 x moves to row 5.
                        if (cols > 1 && rows > 1 && nx > 1 || cols > 1 && rows == 1 && xRows == 1) {
                            xs.resize(xRows * nx, 1);
                            for (int r = xRows - 1; r >= 0; r--) {
                                for (int c = nx - 1; c >= 0; c--) {
                                    xs.getCell(c + r * nx, 0).copyFrom(xs.getCell(r, c));
                                }
                            }
                            nx = 1;
                        }
                    }
                    // For a multi-row y, `points` now becomes the total observation count
                    // `rows*cols`. A single-row y already has `points` equal to `cols`.
                    if (rows > 1) {
                        points *= cols;
                    }
                    // The constant term is fitted when its argument is absent or its value is
                    // exactly 1.0. Statistics are produced only when a fourth argument is supplied
                    // with value exactly 1.0.
                    boolean withConst = argCnt < 3 || constArg.value == 1.0;
                    boolean withStats = argCnt >= 4 && statsArg.value == 1.0;
                    // Appends a column of 1.0 after the regressors, so the solver's last
                    // coefficient is the intercept. `nx` counts this column from here on.
                    if (withConst) {
                        xs.resize(points, nx + 1);
                        for (int k = 0; k < points; k++) {
                            xs.getCell(k, nx).setNumber(1.0);
                        }
                        nx++;
                    }
                    // Rows from copyRow on keep an untouched copy of the x values
                    int copyRow = points + nx + 2;
                    xs.resize(copyRow + points, nx);
                    xs.resize(points, nx);
                    // Each y must be numeric (else code 3). Under `useLog` each y must also be
                    // positive (else code 6) and is replaced in row 2 by its natural log. Each x
                    // must be numeric (else code 3) and is copied to the reserved rows, because
                    // the decomposition below overwrites the working rows.
                    for (int k = 0; k < points; k++) {
                        Cell y = result.getCell(2, k);
                        if (!y.isNumber()) {
                            setError(known, 3);
                            break evaluation;
                        }
                        if (useLog) {
                            if (y.value <= 0.0) {
                                setError(known, 6);
                                break evaluation;
                            }
                            y.value = Math.log(y.value);
                        }
                        Cell[] xRow = xs.getRow(k);
                        Cell[] xCopy = xs.getRow(k + copyRow);
                        for (int c = 0; c < nx; c++) {
                            if (!xRow[c].isNumber()) {
                                setError(known, 3);
                                break evaluation;
                            }
                            xCopy[c].copyFrom(xRow[c]);
                        }
                    }
                    // Any nonzero return from the decomposition is reported as code 6 on `known`,
                    // and no solve is attempted.
                    if (MatrixSolver.decompose(xs) != 0) {
                        setError(known, 6);
                        break evaluation;
                    }
                    // Zero out diagonal entries that are negligible against the largest one
                    double maxDiag = 0.0;
                    // Zeroing makes the statistics loop below skip those components entirely
                    // instead of dividing by a tiny number. For example, with a largest entry of
                    // 4.0, the threshold is 4e-12, and any diagonal value under it becomes 0.
                    Cell[] diag = xs.getRow(points);
                    for (int c = 0; c < nx; c++) {
                        double abs = Math.abs(diag[c].value);
                        if (abs > maxDiag) {
                            maxDiag = abs;
                        }
                    }
                    double threshold = maxDiag * 1e-12;
                    for (int c = 0; c < nx; c++) {
                        if (Math.abs(diag[c].value) < threshold) {
                            diag[c].value = 0.0;
                        }
                    }
                    // The solver writes into `result`, and row 0 of `result` is then read as the
                    // coefficient row.
                    MatrixSolver.solve(xs, result);
                    // Without statistics, the result shrinks to one row of `nx` coefficients.
                    // Without a constant, one extra column is added holding 0 for the intercept.
                    // The first `nx-1` entries are then reversed while the last stays put: with
                    // two regressors and a constant, [b1, b2, c] becomes [b2, b1, c]. Under
                    // `useLog` every entry is exponentiated, so an appended 0 intercept becomes 1.
                    if (!withStats) {
                        if (!withConst) {
                            nx++;
                        }
                        result.resize(1, nx);
                        if (!withConst) {
                            result.getCell(0, nx - 1).setNumber(0.0);
                        }
                        Cell[] coeffs = result.getRow(0);
                        for (int lo = 0, hi = nx - 2; lo < hi; hi--, lo++) {
                            Cell hold = coeffs[hi];
                            coeffs[hi] = coeffs[lo];
                            coeffs[lo] = hold;
                        }
                        if (useLog) {
                            for (int c = 0; c < nx; c++) {
                                Cell coeff = result.getCell(0, c);
                                coeff.value = Math.exp(coeff.value);
                            }
                        }
                        break evaluation;
                    }
                    // Recomputes each fitted value as the dot product of the saved x copy with the
                    // coefficient row. It compares that with the y held in row 2 (log y under
                    // `useLog`) and accumulates the sums used for the residual and total sums of
                    // squares.
                    double sumYFit = 0.0;
                    double sumFit = 0.0;
                    double sumY = 0.0;
                    double sumYSq = 0.0;
                    double sumFitSq = 0.0;
                    double ssResid = 0.0;
                    Cell[] ys = result.getRow(2);
                    Cell[] coeffs = result.getRow(0);
                    for (int k = 0; k < points; k++) {
                        double fit = 0.0;
                        double y = ys[k].value;
                        Cell[] xRow = xs.getRow(copyRow + k);
                        for (int c = 0; c < nx; c++) {
                            fit += xRow[c].value * coeffs[c].value;
                        }
                        sumYFit += y * fit;
                        sumY += y;
                        sumYSq += y * y;
                        sumFit += fit;
                        sumFitSq += fit * fit;
                        double resid = y - fit;
                        ssResid += resid * resid;
                    }
                    // The statistics layout: row 0 holds coefficients, row 1 their standard
                    // errors, row 2 r-squared and the standard error of y, row 3 the F value and
                    // degrees of freedom, and row 4 the regression and residual sums of squares.
                    result.resize(5, nx);
                    int basisRow = points + 1;
                    // Fills the top-left `nx` by `nx` block of `xs` with the symmetric sums
                    // `V[c1][k]*V[c2][k]/d[k]^2`, taken over the basis rows V and the diagonal d.
                    // Components whose diagonal entry was zeroed above are left out. Only the
                    // diagonal of this block is used afterwards, as the variance factor of each
                    // coefficient.
                    for (int c1 = 0; c1 < nx; c1++) {
                        for (int c2 = 0; c2 <= c1; c2++) {
                            double sum = 0.0;
                            for (int k = 0; k < nx; k++) {
                                if (diag[k].value != 0.0) {
                                    sum += xs.getCell(basisRow + c1, k).value * xs.getCell(basisRow + c2, k).value
                                            / (diag[k].value * diag[k].value);
                                }
                            }
                            Cell cell = xs.getCell(c1, c2);
                            xs.getCell(c2, c1).value = sum;
                            cell.value = sum;
                        }
                    }
                    // The statistics always use column 1, so a single-coefficient fit is widened
                    // to two columns.
                    if (nx < 2) {
                        result.resize(5, 2);
                    }
                    // This is the square root of the residual sum of squares over the degrees of
                    // freedom. With points=5, nx=2 and ssResid=3, it is sqrt(3/3)=1. When `points`
                    // equals `nx` the divisor is 0, so Java gives infinity, or NaN when ssResid is
                    // also 0.
                    double stdErr = Math.sqrt(ssResid / (points - nx));
                    result.getCell(2, 1).setNumber(stdErr);
                    for (int c = 0; c < nx; c++) {
                        // Each coefficient's standard error is the square root of its variance
                        // factor times the standard error of y.
                        result.getCell(1, c).setNumber(Math.sqrt(xs.getCell(c, c).value) * stdErr);
                    }
                    result.getCell(3, 1).setInteger(points - nx);
                    // This is the total sum of squares about the mean. For y = 1, 2, 3 it is 14 -
                    // 36/3 = 2. The regression sum of squares is that total minus the residual.
                    double ssTotal = sumYSq - sumY * sumY / points;
                    result.getCell(4, 0).setNumber(ssTotal - ssResid);
                    result.getCell(4, 1).setNumber(ssResid);
                    // When all y are equal, the total sum of squares is 0 and the ratio is NaN or
                    // infinite; r-squared is then reported as 1.0.
                    double r2 = 1.0 - ssResid / ssTotal;
                    if (Double.isNaN(r2) || Double.isInfinite(r2)) {
                        r2 = 1.0;
                    }
                    result.getCell(2, 0).setNumber(r2);
                    // The F value is `(r2/(nx - const)) / ((1 - r2)/(points - nx))`, where const
                    // is 1 when the constant is fitted. For example, r2=0.8 with a constant, nx=2
                    // and points=5 gives 0.8 / (0.2/3) = 12. When r2 is within 1e-12 of 1, code 6
                    // is written instead.
                    if (Math.abs(1.0 - r2) > 1e-12) {
                        result.getCell(3, 0).setNumber(r2 / (nx - (withConst ? 1 : 0)) / ((1.0 - r2) / (points - nx)));
                    } else {
                        result.getCell(3, 0).setError((short) 6);
                    }
                    // A fit without a constant still shows an intercept column: its coefficient is
                    // 0, and its standard error cell holds code 7.
                    if (!withConst) {
                        nx++;
                        result.resize(5, nx);
                        result.getCell(0, nx - 1).setNumber(0.0);
                        result.getCell(1, nx - 1).setError((short) 7);
                    }
                    Cell[] coeffRow = result.getRow(0);
                    Cell[] errRow = result.getRow(1);
                    // Reverses the coefficient and standard-error rows together, leaving the last
                    // column (the intercept) in place, so each error stays under its own
                    // coefficient.
                    for (int lo = 0, hi = nx - 2; lo < hi; hi--, lo++) {
                        Cell hold = coeffRow[hi];
                        coeffRow[hi] = coeffRow[lo];
                        coeffRow[lo] = hold;
                        Cell holdErr = errRow[hi];
                        errRow[hi] = errRow[lo];
                        errRow[lo] = holdErr;
                    }
                    if (useLog) {
                        for (int c = 0; c < nx; c++) {
                            Cell coeff = result.getCell(0, c);
                            coeff.value = Math.exp(coeff.value);
                        }
                    }
                    // Rows 2 to 4 carry only two values each, so every column from 2 onward in
                    // those rows is filled with code 7.
                    for (int c = 2; c < nx; c++) {
                        result.getCell(2, c).setError((short) 7);
                        result.getCell(3, c).setError((short) 7);
                        result.getCell(4, c).setError((short) 7);
                    }
                }
                break;
            }

        case 3:
            useLog = true;
        // Validates y, x and new x, and fills in default x and new x when they are missing. It
        // then reuses the new-x slot as the constant flag and runs the regression branch on the
        // same arguments. Finally it evaluates the returned coefficients at each new x,
        // exponentially under `useLog` and linearly otherwise.
        case 1: {
                // Fit with the regression above, then evaluate the fit at the new x values
                Operand known = args[argIdx];
                Operand knownX = args[argIdx + 1];
                Operand newX = args[argIdx + 2];
                Operand constArg = args[argIdx + 3];
                // If y cannot become a grid or the constant flag fails both coercions, the branch
                // ends without writing anything.
                if (known.prepareGrid() && (argCnt < 4 || constArg.coerceOr(ctx, true, true) || constArg.coerceOr(ctx, false, false))) {
                    CellGrid yGrid = known.grid;
                    int rows = yGrid.getRows();
                    int cols = yGrid.getCols();
                    int xRows = 0;
                    int xCols = 0;
                    // Known x is used only when at least two arguments are supplied and the
                    // operand is not empty. If it cannot become a grid, evaluation stops without
                    // an error being written here.
                    if (argCnt >= 2 && !knownX.isEmpty()) {
                        if (!knownX.prepareGrid()) {
                            break evaluation;
                        }
                        xRows = knownX.grid.getRows();
                        xCols = knownX.grid.getCols();
                    }
                    CellGrid xGrid = knownX.grid;
                    // The default known x has the same shape as y and is numbered row-major from
                    // 1. For example, a 2x3 y gives rows 1, 2, 3 and 4, 5, 6.
                    if (xRows == 0) {
                        xGrid = knownX.allocate(rows, cols);
                        for (int r = 0; r < rows; r++) {
                            Cell[] xRow = xGrid.getRow(r);
                            for (int c = 0; c < cols; c++) {
                                xRow[c].setNumber((double) (r * cols + c + 1));
                            }
                        }
                        xRows = rows;
                        xCols = cols;
                    }
                    int newRows = 0;
                    int newCols = 0;
                    if (argCnt >= 3 && !newX.isEmpty()) {
                        if (!newX.prepareGrid()) {
                            break evaluation;
                        }
                        newRows = newX.grid.getRows();
                        newCols = newX.grid.getCols();
                    }
                    // With no new x given, the new x values are a copy of the known x, so the
                    // result is the fitted values at the original points.
                    if (newRows == 0) {
                        CellGrid filled = newX.allocate(xRows, xCols);
                        for (int r = 0; r < xRows; r++) {
                            Cell[] dst = filled.getRow(r);
                            Cell[] src = xGrid.getRow(r);
                            for (int c = 0; c < xCols; c++) {
                                dst[c].copyFrom(src[c]);
                            }
                        }
                        newRows = xRows;
                        newCols = xCols;
                    }
                    CellGrid newGrid = newX.grid;
                    // Shape rules. For a row y, new x must have as many rows as known x, and known
                    // x must match y's width. For a column y, new x must have as many columns as
                    // known x, and known x must match y's height. For a 2-D y, the cell counts of
                    // x and y must match. Any mismatch writes code 4.
                    if (rows == 1 && (newRows != xRows || xCols != cols) || cols == 1 && (newCols != xCols || xRows != rows)
                            || rows > 1 && cols > 1 && cols * rows != xCols * xRows) {
                        setError(known, 4);
                        break evaluation;
                    }
                    // Every new x value must be numeric. The first one that is not writes code 6
                    // and stops the branch.
                    for (int r = 0; r < newRows; r++) {
                        Cell[] row = newGrid.getRow(r);
                        for (int c = 0; c < newCols; c++) {
                            if (!row[c].isNumber()) {
                                setError(known, 6);
                                break evaluation;
                            }
                        }
                    }
                    // Reuse the new-x slot as the constant flag for the regression call
                    newX.grid = null;
                    newX.clear();
                    if (argCnt == 4) {
                        newX.setBoolean(constArg.value != 0.0);
                        argCnt = 3;
                    } else if (argCnt == 3) {
                        argCnt = 2;
                    }
                    // Switching `opcode` lets the recursive call on this same instance run the
                    // regression branch, with log y when this is the log variant. The saved opcode
                    // is put back afterwards.
                    byte savedOpcode = opcode;
                    opcode = useLog ? (byte) 2 : (byte) 0;
                    evaluateRange(ctx, args, argIdx, argCnt);
                    opcode = savedOpcode;
                    // The regression reports failures through the local `setError`, which places
                    // an error code in cell (0,0) of a fresh grid. So the first cell of the active
                    // array is checked as well as the operand's own error state.
                    if (!known.isError() && (!known.isArrayLike() || !known.getActiveArray().getCell(0, 0).isError())) {
                        // The coefficient grid is parked in `knownX`, and `known` is given
                        // `knownX`'s old grid before the output grid is allocated.
                        CellGrid coeffs = known.grid;
                        known.grid = knownX.grid;
                        knownX.grid = coeffs;
                        // The output follows y's orientation. A row y gives one row across the
                        // new-x columns, a column y gives one column down the new-x rows, and a
                        // 2-D y gives the full new-x shape.
                        int outRows = rows == 1 ? 1 : newRows;
                        int outCols = cols == 1 ? 1 : newCols;
                        CellGrid out = known.allocate(outRows, outCols);
                        // For a 2-D y the regression flattened x into one regressor, so the
                        // coefficients are [slope, intercept] and every new x cell is predicted on
                        // its own.
                        boolean single = rows > 1 && cols > 1;
                        Cell[] coeffRow = coeffs.getRow(0);
                        // `last` indexes the intercept. Because the regression reversed the
                        // regressor coefficients, regressor k pairs with `coeffRow[last-(k+1)]`;
                        // with last=2, k=0 uses index 1 and k=1 uses index 0.
                        int last = coeffs.getCols() - 1;
                        for (int r = 0; r < outRows; r++) {
                            for (int c = 0; c < outCols; c++) {
                                double sum = 0.0;
                                double fit;
                                // The log variant's coefficients were already exponentiated, so a
                                // prediction is the product of coefficient^x over the regressors,
                                // times the intercept. For a column y each new-x row is one
                                // observation across its columns. For a row y each new-x column is
                                // one observation down its rows.
                                if (useLog) {
                                    double product = 1.0;
                                    if (single) {
                                        fit = Math.pow(coeffRow[0].value, newGrid.getCell(r, c).value) * coeffRow[1].value;
                                    } else {
                                        if (cols == 1) {
                                            for (int k = 0; k < last; k++) {
                                                product *= Math.pow(coeffRow[last - (k + 1)].value, newGrid.getCell(r, k).value);
                                            }
                                        } else {
                                            for (int k = 0; k < last; k++) {
                                                product *= Math.pow(coeffRow[last - (k + 1)].value, newGrid.getCell(k, c).value);
                                            }
                                        }
                                        fit = product * coeffRow[last].value;
                                    }
                                } else if (single) {
                                    fit = coeffRow[0].value * newGrid.getCell(r, c).value + coeffRow[1].value;
                                } else {
                                    if (cols == 1) {
                                        for (int k = 0; k < last; k++) {
                                            sum += coeffRow[last - (k + 1)].value * newGrid.getCell(r, k).value;
                                        }
                                    } else {
                                        for (int k = 0; k < last; k++) {
                                            sum += coeffRow[last - (k + 1)].value * newGrid.getCell(k, c).value;
                                        }
                                    }
                                    fit = sum + coeffRow[last].value;
                                }
                                out.getCell(r, c).setNumber(fit);
                            }
                        }
                    }
                }
                break;
            }

        // Finds the 1-based position of a number, or of each cell of an array, within the list
        // that the shared state object builds from the reference argument.
        case 4: {
                if (ctx.multinomialState == null)
                    ctx.multinomialState = new MultinomialState();
                Operand number = args[argIdx];
                Operand ref = args[argIdx + 1];
                Operand order = args[argIdx + 2];
                // With no order argument, or order 0, the sort is largest first. Any nonzero order
                // sorts smallest first. For data 5, 3, 9 and number 5, the largest-first order 9,
                // 5, 3 gives rank 2.
                boolean ascending = false;
                if (argCnt == 3) {
                    if (!order.checkNumeric(ctx)) {
                        ctx.reportArgumentError(argCnt);
                        break evaluation;
                    }
                    ascending = order.value != 0.0;
                }
                ref.prepareGrid();
                // For a tabular operand, the source is copied into a grid of its own before ranks
                // are written into its cells. A new grid is made when there is none or when the
                // grid is the source itself. Every cell must be in the context's group, or code 6
                // is written.
                boolean isArray = number.isTabular() || number.isRange();
                CellGrid values = null;
                if (!isArray && !number.checkNumeric(ctx)) {
                    if (!number.checkNumeric(ctx)) {
                        ctx.reportArgumentError(argCnt);
                        break evaluation;
                    }
                } else if (isArray) {
                    if (number.isTabular()) {
                        if ((number.source == number.grid) || (number.grid == null))
                            number.grid = new CellGrid();
                        number.grid.copyFrom(number.source);
                    }
                    values = number.grid;
                    for (int r = 0; r < values.getRows(); r++) {
                        for (int c = 0; c < values.getCols(); c++) {
                            if (!values.getCell(r, c).isInGroup(ctx.helpers.group)) {
                                number.setError((short) 6);
                                break evaluation;
                            }
                        }
                    }
                    number.type = 10;
                } else if (!number.isNumber()) {
                    number.setError((short) 7);
                    break evaluation;
                }
                // The state object is given the reference operand alone. The code then reads
                // `ref.grid` row 0 and the state's `count` as the list to rank against.
                ctx.multinomialState.evaluateRange(ctx, args, argIdx + 1, 1);
                if (ref.isError()) {
                    number.setError((short) (int) ref.value);
                    break evaluation;
                }
                int count = ctx.multinomialState.count;
                if (count > 0) {
                    Cell[] sorted = ref.grid.getRow(0);
                    sortCells(sorted, count, !ascending);
                    // For a scalar, `!isArray` keeps both loops running, but each path breaks out
                    // of the whole switch after the first value, so a scalar is looked up exactly
                    // once. In array mode each cell is replaced by its rank, or by code 7 when its
                    // exact value is not in the list.
                    for (int r = 0; !isArray || r < values.getRows(); r++) {
                        for (int c = 0; !isArray || c < values.getCols(); c++) {
                            Cell target = isArray ? values.getCell(r, c) : number;
                            double x = target.value;
                            int pos;
                            for (pos = 0; pos < count && sorted[pos].value != x; pos++) {}
                            if (pos >= count) {
                                target.setError((short) 7);
                                if (!isArray) {
                                    break evaluation;
                                }
                            } else {
                                target.setNumber((double) (pos + 1));
                                if (!isArray) {
                                    break evaluation;
                                }
                            }
                        }
                    }
                    break;
                }
                // When the list is empty, an error on the reference is passed on to the number;
                // otherwise code 3 is written.
                if (ref.isError()) {
                    number.setError((short) (int) ref.value);
                    break;
                }
                number.setError((short) 3);
                break;
            }

        // Sums the probabilities whose x values lie between the lower and upper limits, inclusive.
        // With no upper limit, only x equal to the lower limit counts. The result goes into the x
        // operand.
        case 5: {
                Operand xRange = args[argIdx];
                Operand probRange = args[argIdx + 1];
                Operand lower = args[argIdx + 2];
                Operand upper = args[argIdx + 3];
                // Failed grid preparation or a non-numeric limit leads to `setParamError` at the
                // end of this branch.
                if (xRange.prepareGrid() && probRange.prepareGrid() && lower.checkNumeric(ctx) && (argCnt < 4 || upper.checkNumeric(ctx))) {
                    CellGrid xs = xRange.grid;
                    CellGrid probs = probRange.grid;
                    int xRows = xs.getRows();
                    int pRows = probs.getRows();
                    int xCols = xs.getCols();
                    int pCols = probs.getCols();
                    // Only the counts must match, not the shapes. The two grids are walked in
                    // parallel in row-major order, each by its own dimensions.
                    if (xRows * xCols != pRows * pCols) {
                        xRange.setError((short) 7);
                        break;
                    }
                    double low = lower.value;
                    double high = argCnt == 4 ? upper.value : lower.value;
                    int xRow = 0;
                    int xCol = 0;
                    int pRow = 0;
                    int pCol = 0;
                    double total = 0.0;
                    double inRange = 0.0;
                    // Every probability must be numeric and in (0, 1], and every x numeric. The
                    // first violation leaves the loop and writes code 6. For x = 1, 2, 3 with
                    // probabilities 0.2, 0.3, 0.5 and limits 2 to 3, the result is 0.8.
                    while (true) {
                        Cell x = xs.getCell(xRow, xCol);
                        Cell p = probs.getCell(pRow, pCol);
                        if (!x.isNumber() || !p.isNumber() || p.value <= 0.0 || p.value > 1.0) {
                            break;
                        }
                        double prob = probs.getCell(pRow, pCol).value;
                        total += prob;
                        double value = x.value;
                        if (value >= low && value <= high) {
                            inRange += prob;
                        }
                        if (++xCol >= xCols) {
                            xCol = 0;
                            if (++xRow >= xRows) {
                                // The probabilities must add up to 1
                                if (!(total < 0.99999999999999) && !(total > 1.00000000000001)) {
                                    xRange.setNumber(inRange);
                                    break evaluation;
                                }
                                xRange.setError((short) 6);
                                break evaluation;
                            }
                        }
                        if (++pCol >= pCols) {
                            pCol = 0;
                            pRow++;
                        }
                    }
                    xRange.setError((short) 6);
                    break;
                }
                ctx.setParamError(argCnt, argIdx);
                break;
            }

        // Returns the most frequent value, choosing the one that appears earliest in the data when
        // several values share the highest count. It writes code 7 when no value repeats or the
        // list is empty.
        case 6: {
                if (ctx.modeFunction == null)
                    ctx.modeFunction = new ModeFunction();
                Operand values = args[argIdx];
                Operand scratch = args[argIdx + 1];
                ((ModeFunction) ctx.modeFunction).evaluateRange(ctx, args, argIdx, argCnt);
                if (values.isError())
                    break;
                int count = values.grid.getCols();
                if (count > 0) {
                    scratch.ensureGrid().copyFrom(values.grid);
                    Cell[] sorted = scratch.grid.getRow(0);
                    sortCells(sorted, count, false);
                    int ties = 0;
                    int run = 0;
                    int maxRun = 1;
                    double most = 0.0;
                    // `run` is the length of the current block of equal sorted values, and
                    // `maxRun` the longest block seen. `ties` counts how many distinct values have
                    // a block of that length, and `most` is the last value that set a new maximum.
                    // `maxRun` starts at 1, so single occurrences never count.
                    for (int k = 0; k < count; k++) {
                        if (k != 0 && sorted[k].value == sorted[k - 1].value) {
                            if (++run == maxRun) {
                                ties++;
                            } else if (run > maxRun) {
                                maxRun = run;
                                ties = 1;
                                most = sorted[k].value;
                            }
                        } else {
                            run = 1;
                        }
                    }
                    if (maxRun > 1) {
                        if (ties == 1) {
                            values.setNumber(most);
                            break;
                        }
                        // Several values share the longest run: take the one appearing first in the data
                        Cell[] original = values.grid.getRow(0);
                        // Re-scans the sorted copy. For each value whose block reaches `maxRun`,
                        // it finds that value's first index in the original data and keeps the
                        // smallest such index. For example, data 3, 1, 3, 1, 2 has 1 and 3 each
                        // twice; 3 first appears at index 0, so 3 is returned.
                        int first = count - 1;
                        for (int k = 0; k < count; k++) {
                            if (k != 0 && sorted[k].value == most) {
                                if (++run == maxRun) {
                                    for (int j = 0; j < count; j++) {
                                        if (original[j].value == most) {
                                            if (j < first) {
                                                first = j;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                most = sorted[k].value;
                                run = 1;
                            }
                        }
                        values.setNumber(values.grid.getCell(0, first).value);
                        break;
                    }
                }
                values.setError((short) 7);
                break;
            }

        // This branch and the other plain delegating branches below create their helper on the
        // context only the first time it is needed. They then pass the same arguments through
        // unchanged, so the helper writes the result.
        case 7:
            if (ctx.geoMeanFunction == null)
                ctx.geoMeanFunction = new GeoMeanFunction();
            ((GeoMeanFunction) ctx.geoMeanFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 8:
            if (ctx.harMeanFunction == null)
                ctx.harMeanFunction = new HarMeanFunction();
            ((HarMeanFunction) ctx.harMeanFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 9:
            if (ctx.kurtFunction == null)
                ctx.kurtFunction = new KurtFunction();
            ((KurtFunction) ctx.kurtFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 10:
            if (ctx.skewFunction == null)
                ctx.skewFunction = new SkewFunction();
            ((SkewFunction) ctx.skewFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        // Computes the median of the list built by the shared state object. An odd count takes the
        // middle sorted value. An even count averages the two middle values: for 1, 3, 5, 7 that
        // is (3+5)/2 = 4.
        case 11: {
                if (ctx.multinomialState == null)
                    ctx.multinomialState = new MultinomialState();
                Operand values = args[argIdx];
                ctx.multinomialState.evaluateRange(ctx, args, argIdx, argCnt);
                if (values.isError())
                    break;
                int count = values.grid.getCols();
                if (count > 0) {
                    sortCells(values.grid.getRow(0), count, false);
                    if ((count & 1) == 1) {
                        values.setNumber(values.grid.getCell(0, count / 2).value);
                        break;
                    }
                    int half = count / 2;
                    values.setNumber((values.grid.getCell(0, half).value + values.grid.getCell(0, half - 1).value) / 2.0);
                    break;
                }
                if (!values.isError())
                    values.setError((short) 6);
                break;
            }

        case 12:
            if (ctx.maxAFunction == null)
                ctx.maxAFunction = new MaxAFunction();
            ((MaxAFunction) ctx.maxAFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 13:
            if (ctx.minAFunction == null)
                ctx.minAFunction = new MinAFunction();
            ((MinAFunction) ctx.minAFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 14:
            if (ctx.aveDevFunction == null)
                ctx.aveDevFunction = new AveDevFunction();
            ((AveDevFunction) ctx.aveDevFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 15:
            if (ctx.devSqFunction == null)
                ctx.devSqFunction = new DevSqFunction();
            ((DevSqFunction) ctx.devSqFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 16:
            if (ctx.averageAFunction == null)
                ctx.averageAFunction = new AverageAFunction();
            ((AverageAFunction) ctx.averageAFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 17:
            if (ctx.stDevPAFunction == null)
                ctx.stDevPAFunction = new StDevPAFunction();
            ((StDevPAFunction) ctx.stDevPAFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 18:
            if (ctx.stDevAFunction == null)
                ctx.stDevAFunction = new StDevAFunction();
            ((StDevAFunction) ctx.stDevAFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 19:
            if (ctx.varPAFunction == null)
                ctx.varPAFunction = new VarPAFunction();
            ((VarPAFunction) ctx.varPAFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        case 20:
            if (ctx.varAFunction == null)
                ctx.varAFunction = new VarAFunction();
            ((VarAFunction) ctx.varAFunction).evaluateRange(ctx, args, argIdx, argCnt);
            break;

        // Returns where a value falls within the sorted data as a fraction from 0 to 1,
        // interpolating between neighbours and rounding to a number of decimal digits. The digits
        // default to 3; an empty third argument keeps 3, a non-numeric one writes code 3, and a
        // numeric one is truncated to an int.
        case 21: {
                if (ctx.multinomialState == null)
                    ctx.multinomialState = new MultinomialState();
                Operand result = args[argIdx];
                Operand x = args[argIdx + 1];
                Operand significance = args[argIdx + 2];
                int digits = 3;
                if (argCnt == 3) {
                    significance.coerceValue(ctx);
                    if (!significance.isEmpty()) {
                        if (!significance.checkNumeric(ctx)) {
                            result.setError((short) 3);
                            break;
                        }
                        digits = (int) significance.value;
                    }
                }
                result.prepareGrid();
                boolean isArray = x.isTabular() || x.isRange();
                if (!isArray && !x.checkNumeric(ctx)) {
                    result.setError((short) 3);
                    break;
                }
                CellGrid xs = null;
                if (isArray) {
                    // As in the rank branch, a tabular x is copied into its own grid before
                    // results are written into it, and each cell must be in the context's group or
                    // code 6 is written.
                    if (x.isTabular()) {
                        if ((x.source == x.grid) || (x.grid == null))
                            x.grid = new CellGrid();
                        x.grid.copyFrom(x.source);
                    }
                    xs = x.grid;
                    for (int r = 0; r < xs.getRows(); r++) {
                        for (int c = 0; c < xs.getCols(); c++) {
                            if (!xs.getCell(r, c).isInGroup(ctx.helpers.group)) {
                                result.setError((short) 6);
                                break evaluation;
                            }
                        }
                    }
                }
                // The state object fills row 0 of the first operand's grid with the data, and it
                // is sorted smallest first before the lookups.
                ctx.multinomialState.evaluateRange(ctx, args, argIdx, 1);
                if (result.isError())
                    break;
                int count = result.grid.getCols();
                if (count > 0) {
                    Cell[] sorted = result.grid.getRow(0);
                    sortCells(sorted, count, false);
                    for (int r = 0; !isArray || r < xs.getRows(); r++) {
                        int c = 0;
                        while (!isArray || c < xs.getCols()) {
                            Cell target = isArray ? xs.getCell(r, c) : x;
                            double value = target.value;
                            int pos;
                            // Finds the first sorted value at or above the target. The target is
                            // accepted only when it lies between the smallest and largest values.
                            // Otherwise, for example below the minimum, code 7 is written.
                            for (pos = 0; pos < count && !(sorted[pos].value >= value); pos++) {}
                            if (pos < count && (pos != 0 || !(sorted[pos].value > value))) {
                                // Interpolate between neighbouring sorted values
                                double rank = pos;
                                if (sorted[pos].value != value) {
                                    rank = pos - (value - sorted[pos].value) / (sorted[pos - 1].value - sorted[pos].value);
                                }
                                double fraction;
                                if (count == 1) {
                                    fraction = 1.0;
                                } else {
                                    fraction = rank / (count - 1);
                                }
                                // Digits of 0 or less give code 6, 309 or more give code 2, and
                                // anything above 15 is capped at 15. Rounding uses `rint` on the
                                // scaled value, so 1/3 with 3 digits gives 0.333.
                                if (digits <= 0) {
                                    result.setError((short) 6);
                                    break evaluation;
                                }
                                if (digits >= 309) {
                                    result.setError((short) 2);
                                    break evaluation;
                                }
                                if (digits > 15) {
                                    digits = 15;
                                }
                                double scale = Math.pow(10.0, digits);
                                double rounded = Math.rint(fraction * scale) / scale;
                                if (isArray) {
                                    target.setNumber(rounded);
                                    c++;
                                    continue;
                                }
                                result.setNumber(rounded);
                                break evaluation;
                            }
                            result.setError((short) 7);
                            break evaluation;
                        }
                    }
                    // In array mode every cell of the x grid now holds its fraction, and that grid
                    // is copied into the first operand as the result.
                    result.ensureGrid();
                    result.grid.copyFrom(xs);
                    break;
                }
                if (!result.isError())
                    result.setError((short) 3);
                break;
            }

        default:
            break;
        }
    }

    @Override
    public void evaluate(EvalContext ctx, final Operand args[], final int argIdx) {
        evaluation:
        switch (opcode) {
        case 0:
            if (ctx.interceptFunction == null)
                ctx.interceptFunction = new InterceptFunction();
            ((InterceptFunction) ctx.interceptFunction).evaluate(ctx, args, argIdx);
            break;

        case 1:
            if (ctx.slopeFunction == null)
                ctx.slopeFunction = new SlopeFunction();
            ((SlopeFunction) ctx.slopeFunction).evaluate(ctx, args, argIdx);
            break;

        case 2:
            if (ctx.forecastFunction == null)
                ctx.forecastFunction = new ForecastFunction();
            ((ForecastFunction) ctx.forecastFunction).evaluate(ctx, args, argIdx);
            break;

        case 3:
            if (ctx.steyxFunction == null)
                ctx.steyxFunction = new SteyxFunction();
            ((SteyxFunction) ctx.steyxFunction).evaluate(ctx, args, argIdx);
            break;

        case 4:
        case 6:
            if (ctx.correlFunction == null)
                ctx.correlFunction = new CorrelFunction();
            ((CorrelFunction) ctx.correlFunction).evaluate(ctx, args, argIdx);
            break;

        case 5:
            if (ctx.covarFunction == null)
                ctx.covarFunction = new CovarFunction();
            ((CovarFunction) ctx.covarFunction).evaluate(ctx, args, argIdx);
            break;

        case 7:
            if (ctx.rsqFunction == null)
                ctx.rsqFunction = new RsqFunction();
            ((RsqFunction) ctx.rsqFunction).evaluate(ctx, args, argIdx);
            break;

        case 8:
            if (ctx.largeFunction == null)
                ctx.largeFunction = new LargeFunction();
            ((LargeFunction) ctx.largeFunction).evaluate(ctx, args, argIdx);
            break;

        case 9:
            if (ctx.smallFunction == null)
                ctx.smallFunction = new SmallFunction();
            ((SmallFunction) ctx.smallFunction).evaluate(ctx, args, argIdx);
            break;

        // Trimmed mean. After sorting, `(int)(fraction/2*cols)` values are dropped from each end.
        // For example, 10 values with fraction 0.25 drop 1 from each end and average the middle 8.
        // A fraction outside [0, 1] gives code 6. An empty list, or a trim that removes
        // everything, gives code 2. A non-numeric fraction reports a parameter error on argument
        // 2.
        case 10: {
                if (ctx.multinomialState == null)
                    ctx.multinomialState = new MultinomialState();
                Operand append = args[argIdx];
                Operand percent = args[argIdx + 1];
                ctx.multinomialState.evaluateRange(ctx, args, argIdx, 1);
                if (!append.isError()) {
                    if (percent.checkNumeric(ctx)) {
                        double fraction = percent.value;
                        int cols = append.grid.getCols();
                        int offset;
                        double acc;
                        if (fraction < 0.0 || fraction > 1.0)
                            append.setError((short) 6);
                        else if (cols > 0) {
                            sortCells(append.grid.getRow(0), cols, false);
                            offset = (int) (fraction / 2.0 * cols);
                            acc = 0.0;
                            Cell[] row = append.grid.getRow(0);
                            for (int col = offset; col < cols - offset; ++col)
                                acc += row[col].value;
                            if ((cols -= offset + offset) <= 0)
                                append.setError((short) 2);
                            else
                                append.setNumber(acc / cols);
                        } else
                            append.setError((short) 2);
                    } else
                        ctx.setParamError(2, argIdx);
                } else if (!append.isError())
                    append.setError((short) 6);
            }
            break;

        // Percentile of the list, with the position either a single number or an array of
        // fractions. The shared state object must exist before `evaluatePercentile` runs, because
        // that method uses it without checking.
        case 11:
            if (ctx.multinomialState == null)
                ctx.multinomialState = new MultinomialState();
            evaluatePercentile(ctx, args, argIdx);
            break;

        // The quartile number is floored and scaled by 1/4 into a percentile fraction: 3 becomes
        // 0.75 and 4 becomes 1.0. A value such as 5 becomes 1.25, which `evaluatePercentile`
        // rejects with code 6.
        case 12: {
                if (ctx.multinomialState == null)
                    ctx.multinomialState = new MultinomialState();
                Operand append = args[argIdx + 1];
                if (append.checkNumeric(ctx)) {
                    append.value = Math.floor(append.value) * (1.0 / 4.0);
                    evaluatePercentile(ctx, args, argIdx);
                } else ctx.setParamError(2, argIdx);
            }
            break;

        case 13:
            if (ctx.frequencyFunction == null)
                ctx.frequencyFunction = new FrequencyFunction();
            ((FrequencyFunction) ctx.frequencyFunction).evaluate(ctx, args, argIdx);
            break;

        // Transposes in place. The grid is resized to the swapped dimensions, and then Cell
        // references (not values) are swapped between (r, c) and (c, r) for every r below the
        // smaller dimension and every c above r up to the larger one. For a 2x3 grid this swaps
        // the pairs (0,1)/(1,0), (0,2)/(2,0) and (1,2)/(2,1).
        case 14: {
                Operand append;
                if ((append = args[argIdx]).prepareGrid()) {
                    int rows = append.grid.getRows();
                    int cols = append.grid.getCols();
                    append.grid.resize(cols, rows);
                    int trans = (cols > rows) ? cols : rows;
                    cols = (cols > rows) ? rows : cols;
                    for (int row = 0; row < cols; ++row) {
                        Cell[] dp = append.grid.getRow(row);
                        for (int col = row + 1; col < trans; ++col) {
                            Cell hold = dp[col];
                            Cell[] from = append.grid.getRow(col);
                            dp[col] = from[row];
                            from[row] = hold;
                        }
                    }
                }
            }
            break;

        case 15: {
                // Determinant
                Operand append = args[argIdx];
                // The grid must be square (else code 3). An error cell passes its own code to the
                // operand, and any other non-number gives code 3. Mode -2 returns only the signed
                // product of the pivots, which is 0 when some pivot falls below 1e-12.
                if (append.prepareGrid()) {
                    int cols = append.grid.getCols();
                    int rows = append.grid.getRows();
                    if (rows != cols) {
                        append.setError((short) 3);
                        break;
                    }
                    for (int row = 0; row < rows; ++row) {
                        Cell[] dp = append.grid.getRow(row);
                        for (int col = 0; col < cols; ++col) {
                            if (!dp[col].isNumber()) {
                                if (dp[col].isError()) {
                                    append.setError((short) (int) dp[col].value);
                                    break evaluation;
                                }
                                append.setError((short) 3);
                                break evaluation;
                            }
                        }
                    }
                    append.setNumber(invertMatrix(ctx, append.grid, null, 1.0E-12, -2));
                }
            }
            break;

        case 16: {
                // Inverse, written back into the operand's grid
                Operand append = args[argIdx];
                // Mode -1 leaves the inverse, in original row and column order, in the operand's
                // grid. A return of 0 means a pivot fell below 1e-12, and the local `setError`
                // then replaces the grid with code 6.
                if (append.prepareGrid()) {
                    int cols = append.grid.getCols();
                    int rows = append.grid.getRows();
                    if (rows != cols) {
                        append.setError((short) 3);
                        break;
                    }
                    for (int row = 0; row < rows; ++row) {
                        Cell[] dp = append.grid.getRow(row);
                        for (int col = 0; col < cols; ++col) {
                            if (!dp[col].isNumber()) {
                                if (dp[col].isError()) {
                                    setError(append, (short) (int) dp[col].value);
                                    break evaluation;
                                }
                                setError(append, 3);
                                break evaluation;
                            }
                        }
                    }
                    if (invertMatrix(ctx, append.grid, null, 1.0E-12, -1) == 0.0)
                        setError(append, 6);
                }
            }
            break;

        case 17: {
                // Matrix product, computed in place using an extra row of the left grid as scratch
                Operand left = args[argIdx];
                Operand right = args[argIdx + 1];
                // The product overwrites the left operand's rows one at a time. For example, 2x3
                // times 3x2 leaves a 2x2 grid. Inner dimensions that differ give code 3, and a
                // grid that cannot be prepared reports a parameter error on argument 2.
                if (left.prepareGrid() && right.prepareGrid()) {
                    CellGrid leftGrid = left.grid;
                    int rows = leftGrid.getRows();
                    int inner = leftGrid.getCols();
                    CellGrid rightGrid = right.grid;
                    if (inner != rightGrid.getRows()) {
                        setError(left, 3);
                        break;
                    }
                    int cols = rightGrid.getCols();
                    // Growing by one row and shrinking back reserves the row at index `rows` as
                    // scratch, while the logical size is the final `rows` by `cols`.
                    leftGrid.resize(rows + 1, cols);
                    leftGrid.resize(rows, cols);
                    Cell[] scratch = leftGrid.getRow(rows);
                    for (int col = 0; col < cols; ++col)
                        scratch[col].setNumber(0.0);
                    // Every right-hand cell is checked before any left row is overwritten. An
                    // error cell passes its code on, and any other non-number gives code 3.
                    for (int k = 0; k < inner; ++k) {
                        Cell[] rightRow = rightGrid.getRow(k);
                        for (int col = 0; col < cols; ++col) {
                            if (!rightRow[col].isNumber()) {
                                if (rightRow[col].isError()) {
                                    setError(left, (short) (int) rightRow[col].value);
                                    break evaluation;
                                }
                                setError(left, 3);
                                break evaluation;
                            }
                        }
                    }
                    for (int row = 0; row < rows; ++row) {
                        Cell[] leftRow = leftGrid.getRow(row);
                        for (int k = 0; k < inner; ++k) {
                            if (!leftRow[k].isNumber()) {
                                if (leftRow[k].isError()) {
                                    setError(left, (short) (int) leftRow[k].value);
                                    break evaluation;
                                }
                                setError(left, 3);
                                break evaluation;
                            }
                        }
                        // Each product row goes into scratch first, because the left row is both
                        // input and output. Writing directly would overwrite `leftRow[k]` values
                        // that later columns still need.
                        for (int col = 0; col < cols; ++col) {
                            double sum = 0.0;
                            for (int k = 0; k < inner; ++k)
                                sum += leftRow[k].value * rightGrid.getCell(k, col).value;
                            scratch[col].value = sum;
                        }
                        for (int col = 0; col < cols; ++col)
                            leftRow[col].setNumber(scratch[col].value);
                    }
                    break;
                }
                ctx.setParamError(2, argIdx);
            }
            break;

        case 18:
            if (ctx.sumX2PY2Function == null)
                ctx.sumX2PY2Function = new SumX2PY2Function();
            ((SumX2PY2Function) ctx.sumX2PY2Function).evaluate(ctx, args, argIdx);
            break;

        case 19:
            if (ctx.sumX2MY2Function == null)
                ctx.sumX2MY2Function = new SumX2MY2Function();
            ((SumX2MY2Function) ctx.sumX2MY2Function).evaluate(ctx, args, argIdx);
            break;

        case 20:
            if (ctx.sumXMY2Function == null)
                ctx.sumXMY2Function = new SumXMY2Function();
            ((SumXMY2Function) ctx.sumXMY2Function).evaluate(ctx, args, argIdx);
            break;

        default:
            break;
        }
    }

    /**
     * Unlike the operand's own `setError`, this allocates a fresh 1x1 grid on the operand and puts
     * the code in its only cell. That is why callers of the regression check cell (0,0) of the
     * active array as well as the operand itself.
     */
    private static void setError(Operand target, int errorCode) {
        Cell errCell = target.allocate(1, 1).getCell(0, 0);
        errCell.setErrorCode(errorCode);
    }

    /**
     * Computes a percentile of the list the shared state object builds in `args[argIdx]`. The
     * position comes from `args[argIdx+1]`, either one fraction or a grid of fractions, and every
     * fraction must be within [0, 1] or code 6 is written. In array mode each fraction cell is
     * replaced by its result and the grid is copied into the first operand; a scalar result goes
     * straight into the first operand.
     */
    private static void evaluatePercentile(EvalContext ctx, final Operand[] args, final int argIdx) {
        Operand append = args[argIdx];
        append.prepareGrid();
        Operand opr = args[argIdx + 1];
        boolean isArray = opr.isTabular() || opr.isRange();
        CellGrid b = null;
        if (!isArray && !opr.checkNumeric(ctx)) {
            ctx.setParamError(2, argIdx);
            return;
        }
        if (isArray) {
            if (opr.isTabular()) {
                if ((opr.source == opr.grid) || (opr.grid == null))
                    opr.grid = new CellGrid();
                opr.grid.copyFrom(opr.source);
            }
            b = opr.grid;
            for (int row = 0; row < b.getRows(); ++row) {
                for (int col = 0; col < b.getCols(); ++col) {
                    Cell ck_cell = b.getCell(row, col);
                    // A cell outside the context's group makes the first operand an error, whose
                    // code is taken from that cell's numeric value.
                    if (!ck_cell.isInGroup(ctx.helpers.group)) {
                        append.setError((short) (int) ck_cell.value);
                        return;
                    }
                    else if ((ck_cell.value < 0.0) || (ck_cell.value > 1.0)) {
                        append.setError((short) 6);
                        return;
                    }
                }
            }
        } else if ((opr.value < 0.0) || (opr.value > 1.0)) {
            append.setError((short) 6);
            return;
        }
        ctx.multinomialState.evaluateRange(ctx, args, argIdx, 1);
        if (append.isError())
            return;
        int cols = append.grid.getCols();
        if (cols > 0) {
            Cell[] sorted = append.grid.getRow(0);
            sortCells(sorted, cols, false);
            for (int row = 0; !isArray || row < b.getRows(); ++row) {
                for (int col = 0; !isArray || col < b.getCols(); ++col) {
                    Cell active = isArray ? b.getCell(row, col) : opr;
                    // The fraction is scaled onto the sorted indices 0 to cols-1 and split into an
                    // integer index and a remainder. For sorted 1 to 5 and 0.3, pos is 1.2, so the
                    // result is 2 + 0.2*(3-2) = 2.2. A fraction of 1 gives a remainder of 0, so
                    // index k+1 is never read past the end.
                    double pos = active.value * (cols - 1);
                    int k = (int) pos;
                    double frac = pos - k;
                    // Linear interpolation between neighbouring sorted values
                    double xx3 = sorted[k].value + (frac > 0.0 ? frac * (sorted[k + 1].value - sorted[k].value) : 0.0);
                    if (!isArray) {
                        append.setNumber(xx3);
                        return;
                    }
                    active.setNumber(xx3);
                }
            }
            append.ensureGrid();
            append.grid.copyFrom(b);
            return;
        }
        append.setError((short) 6);
    }

    // Gauss-Jordan elimination with full pivoting; returns the determinant, or 0 when singular.
    // mode 0 stores the solution in result, mode 1 in the first row, modes 0 and -1 leave the inverse in matrix.
    private static double invertMatrix(EvalContext ctx, CellGrid matrix, CellGrid result, final double tolerance, int mode) {
        int row, col;
        int i, j;
        double pivot;
        int nrow;
        int ncol;
        double multiplicand;

        // The names are crossed: `ncol` holds the row count and `nrow` the column count. Modes 0
        // and above expect one extra augmented column, and negative modes expect a square grid.
        // Any other shape returns 0 without touching the matrix.
        ncol = matrix.getRows();
        nrow = matrix.getCols();
        if (mode >= 0 ? (nrow != (ncol + 1)) : (nrow != ncol))
            return 0.0;
        // The pivot bookkeeping arrays live on the context and are reallocated only when a larger
        // matrix arrives. Smaller matrices reuse them, and each call overwrites only the first
        // `ncol` entries it reads.
        if (ncol > ctx.pivotCapacity) {
            ctx.pivotRows = new int[ncol];
            ctx.pivotCols = new int[ncol];
            ctx.rowOrder = new int[ncol];
            ctx.pivotCapacity = ncol;
        }
        if (mode == 0)
            result.resize(1, ncol);
        Cell[][] cells = matrix.cells;
        multiplicand = 1.0;
        int row1, row2, col1, col2;
        // Each elimination step searches the entire matrix for the largest-magnitude entry whose
        // row and column have not yet served as pivots, and records its position for this step.
        for (row = 0; row < ncol; ++row) {
            pivot = 0.0;
            for (i = 0; i < ncol; ++i) {
                columns:
                    for (j = 0; j < ncol; ++j) {
                        // Skip rows and columns already used as pivots
                        if (row != 0) {
                            for (row2 = 0; row2 < row; ++row2) {
                                for (col2 = 0; col2 < row; ++col2) {
                                    if ((i == ctx.pivotRows[row2]) || (j == ctx.pivotCols[col2]))
                                        continue columns;
                                }
                            }
                        }
                        if (Math.abs(cells[i][j].value) > Math.abs(pivot)) {
                            pivot = cells[i][j].value;
                            ctx.pivotRows[row] = i;
                            ctx.pivotCols[row] = j;
                        }
                    }
            }
            // A best pivot smaller than the tolerance means the matrix is treated as singular, and
            // 0 is returned with the grid partly eliminated.
            if (Math.abs(pivot) < tolerance)
                return 0.0;
            row1 = ctx.pivotRows[row];
            col1 = ctx.pivotCols[row];
            // The running product of the pivots equals the determinant up to sign, and the sign is
            // fixed after the permutation is counted below.
            multiplicand *= pivot;
            // This is in-place Gauss-Jordan: the pivot row, including any augmented column, is
            // divided by the pivot, and the pivot cell becomes 1/pivot. Every other row is
            // eliminated, and its entry in the pivot column becomes -tmp/pivot. That builds the
            // inverse in the same cells, but in pivot order.
            for (col = 0; col < nrow; ++col)
                cells[row1][col].value /= pivot;
            cells[row1][col1].value = 1.0 / pivot;
            for (i = 0; i < ncol; ++i) {
                double tmp = cells[i][col1].value;
                if (i != row1) {
                    cells[i][col1].value = -tmp / pivot;
                    for (col = 0; col < nrow; ++col) {
                        if ((col != col1))
                            cells[i][col].value -= (tmp * cells[row1][col].value);
                    }
                }
            }
        }
        // `rowOrder` records, for each pivot row, the column it was paired with. Mode 0 copies the
        // augmented column into `result` at the pivot-column index, and mode 1 copies it into row
        // 0 of the matrix.
        for (row = 0; row < ncol; ++row) {
            ctx.rowOrder[ctx.pivotRows[row]] = ctx.pivotCols[row];
            if (mode == 0) {
                result.getCell(0, ctx.pivotCols[row]).value = cells[ctx.pivotRows[row]][nrow - 1].value;
            } else if (mode == 1) {
                cells[0][ctx.pivotCols[row]].value = cells[ctx.pivotRows[row]][nrow - 1].value;
            }
        }

        // Count the swaps needed to order the pivot permutation; an odd count flips the sign
        row = 0;
        for (row1 = 0; row1 < ncol - 1; ++row1) {
            for (row2 = row1 + 1; row2 < ncol; ++row2) {
                if (ctx.rowOrder[row2] < ctx.rowOrder[row1]) {
                    int k_row = ctx.rowOrder[row2];
                    ctx.rowOrder[row2] = ctx.rowOrder[row1];
                    ctx.rowOrder[row1] = k_row;
                    ++row;
                }
            }
        }
        if ((row & 1) == 1)
            multiplicand = -multiplicand;
        // Undo the pivot permutation, using an extra column as scratch
        if ((mode == 0) || (mode == -1)) {
            matrix.resize(ncol, ncol + 1);
            for (row = 0; row < ncol; ++row) {
                for (row1 = 0; row1 < ncol; ++row1)
                    cells[ctx.pivotCols[row1]][ncol].value = cells[ctx.pivotRows[row1]][row].value;
                for (row1 = 0; row1 < ncol; ++row1)
                    cells[row1][row].value = cells[row1][ncol].value;
            }
            for (row = 0; row < ncol; ++row) {
                for (row1 = 0; row1 < ncol; ++row1)
                    cells[ctx.pivotRows[row1]][ncol].value = cells[row][ctx.pivotCols[row1]].value;
                for (row1 = 0; row1 < ncol; ++row1)
                    cells[row][row1].value = cells[row1][ncol].value;
            }
            matrix.resize(ncol, ncol);
            return multiplicand;
        }
        return multiplicand;
    }

    /** Sorts the first count cells by value, largest first when descending is set. */
    static void sortCells(Cell[] cells, int count, boolean descending) {
        // Only the first `count` cells have their `key` refreshed from the current `value` before
        // `shellSort` is called with the same count and direction.
        for (int i = 0; i < count; i++) {
            cells[i].key = cells[i].value;
        }
        shellSort(cells, count, descending);
    }
}
