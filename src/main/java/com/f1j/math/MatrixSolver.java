package com.f1j.math;

import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

/**
 * Least squares through a singular value decomposition X = U S V' of the n by p matrix in the
 * first n rows of a grid (n is the grid's row count). After decompose, rows 0 to n-1 hold U, row n
 * the singular values and rows n+1 to n+p hold V; the grid must reach that far. A caller may clear
 * small singular values before solve.
 */
public class MatrixSolver {
    /**
     * Sweeps allowed before decompose gives up and returns 1.
     */
    private static final int MAX_SWEEPS = 60;

    /** Decomposes the grid in place; 0 on success, 1 when it does not converge or has no rows. */
    public static int decompose(CellGrid x) {
        int n = x.getRows(), p = x.getCols();
        // Nothing is written to the grid when 1 is returned, here or when it does not converge.
        if (n == 0 || p == 0)
            return 1;
        // Works on a copy, so the grid is overwritten only after convergence.
        double[][] a = new double[n][p];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < p; j++)
                a[i][j] = x.getCell(i, j).value;
        double[][] v = new double[p][p];
        for (int j = 0; j < p; j++)
            v[j][j] = 1;
        boolean converged = false;
        for (int sweep = 0; sweep < MAX_SWEEPS && !converged; sweep++) {
            converged = true;
            for (int j = 0; j < p - 1; j++) {
                for (int k = j + 1; k < p; k++) {
                    // alpha and beta are the squared norms of columns j and k; gamma is their dot
                    // product.
                    double alpha = 0, beta = 0, gamma = 0;
                    for (int i = 0; i < n; i++) {
                        alpha += a[i][j] * a[i][j];
                        beta += a[i][k] * a[i][k];
                        gamma += a[i][j] * a[i][k];
                    }
                    // Columns already orthogonal to a relative 1e-15 are left alone; a sweep with
                    // no rotation ends the loop.
                    if (gamma == 0 || Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta))
                        continue;
                    converged = false;
                    double zeta = (beta - alpha) / (2 * gamma);
                    // The smaller root of t^2 + 2 zeta t = 1 keeps the rotation at or below 45
                    // degrees. signum(0) is 0, hence the fix below.
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                    if (zeta == 0)
                        t = 1;
                    double c = 1 / Math.sqrt(1 + t * t), s = c * t;
                    for (int i = 0; i < n; i++) {
                        double aj = a[i][j], ak = a[i][k];
                        a[i][j] = c * aj - s * ak;
                        a[i][k] = s * aj + c * ak;
                    }
                    // V gets the same rotation, so X times V stays equal to the rotated columns.
                    for (int i = 0; i < p; i++) {
                        double vj = v[i][j], vk = v[i][k];
                        v[i][j] = c * vj - s * vk;
                        v[i][k] = s * vj + c * vk;
                    }
                }
            }
        }
        if (!converged)
            return 1;
        Cell[] sRow = x.getRow(n);
        // Each column's norm is its singular value, and the column divided by it is the U column;
        // a zero column stays 0. The values are not sorted.
        for (int j = 0; j < p; j++) {
            double norm = 0;
            for (int i = 0; i < n; i++)
                norm += a[i][j] * a[i][j];
            norm = Math.sqrt(norm);
            sRow[j].setNumber(norm);
            for (int i = 0; i < n; i++)
                x.getCell(i, j).setNumber(norm == 0 ? 0 : a[i][j] / norm);
        }
        for (int i = 0; i < p; i++) {
            Cell[] row = x.getRow(n + 1 + i);
            for (int j = 0; j < p; j++)
                row[j].setNumber(v[i][j]);
        }
        return 0;
    }

    public static int factor(CellGrid x) {
        return decompose(x);
    }

    /**
     * Solves for the coefficients b that best fit y (row 2 of the result grid, n values):
     * b = V S+ U' y, skipping zero singular values. They go to row 0 of result.
     */
    public static void solve(CellGrid x, CellGrid result) {
        // Needs a grid on which decompose returned 0; y needs n cells, and row 0 of result needs
        // p.
        int n = x.getRows(), p = x.getCols();
        Cell[] y = result.getRow(2);
        Cell[] s = x.getRow(n);
        double[] w = new double[p];
        for (int j = 0; j < p; j++) {
            // Only exact zeros are skipped, so their coefficients stay 0.
            if (s[j].value == 0)
                continue;
            double dot = 0;
            for (int i = 0; i < n; i++)
                dot += x.getCell(i, j).value * y[i].value;
            w[j] = dot / s[j].value;
        }
        Cell[] b = result.getRow(0);
        // Example: for X column (1, 2) and y (2, 4), U is (1, 2)/sqrt 5, s is sqrt 5 and V is 1,
        // so w = (10/sqrt 5)/sqrt 5 = 2 and b = 2.
        for (int i = 0; i < p; i++) {
            double sum = 0;
            for (int j = 0; j < p; j++)
                sum += x.getRow(n + 1 + i)[j].value * w[j];
            b[i].setNumber(sum);
        }
    }
}
