package com.calnodor.util;

/**
 * Rows can be wider than cols; getRowLength reports each row's real width.
 */
public class CellGrid extends Obj {
    public Cell cells[][];
    int rows;
    int cols;

    /**
     * Copies the other grid's rows times cols cells into existing cells after resizing; cells
     * beyond that keep their values.
     */
    public void copyFrom(CellGrid cellgrid) {
        int i = cellgrid.rows;
        int j = cellgrid.cols;
        resize(i, j);
        for(int k = 0; k < i; k++) {
            Cell acell[] = cellgrid.getRow(k);
            Cell acell1[] = getRow(k);
            for(int l = 0; l < j; l++)
                acell1[l].copyFrom(acell[l]);

        }

    }

    public boolean sameCells(CellGrid cellgrid) {
        if(rows != cellgrid.rows || cols != cellgrid.cols)
            return false;
        for(int i = rows; --i >= 0;) {
            for(int j = cols; --j >= 0;)
                if(!getCell(i, j).sameAs(cellgrid.getCell(i, j)))
                    return false;

        }
        return true;
    }

    /**
     * Sets the counts only; the cells array is left unchanged.
     */
    public void setSize(int i, int j) {
        rows = i;
        cols = j;
    }

    public int getRowLength(int i) {
        if(i < rows)
            return cells[i].length;
        else
            return 0;
    }

    public int getCols() {
        return cols;
    }

    public Cell[] getRow(int i) {
        return cells[i];
    }

    public int getRows() {
        return rows;
    }

    public Cell getCell(int i, int j) {
        return cells[i][j];
    }

    /**
     * Never shrinks. Rows are assumed to be ordered with non-increasing width, so widening stops
     * at the first row that is already wide enough.
     */
    public void resize(int i, int j) {
        int k = cells != null ? cells.length : 0;
        // New rows are created at full width j with fresh cells.
        if(k < i) {
            Cell acell[][] = new Cell[i][];
            int l;
            for(l = i; l-- > k;) {
                Cell acell1[] = acell[l] = new Cell[j];
                for(int i1 = 0; i1 < j; i1++)
                    acell1[i1] = new Cell();

            }

            if(cells != null) {
                System.arraycopy(cells, 0, acell, 0, k);
                l = k;
                // widen existing rows from the last one down until one is already wide enough
                while(l-- > 0)  {
                    Cell acell2[] = cells[l];
                    int j1 = acell2.length;
                    if(j1 >= j)
                        break;
                    Cell acell3[] = acell[l] = new Cell[j];
                    System.arraycopy(acell2, 0, acell3, 0, j1);
                    for(int j2 = j1; j2 < j; j2++)
                        acell3[j2] = new Cell();

                }
            }
            cells = acell;
        } else {
            // Scans back to the last row at least j wide and widens every row after it up to i;
            // rows at or past i keep their width.
            int k1 = i;
            while(k1 > 0) {
                if(cells[--k1].length >= j) {
                    k1++;
                    break;
                }
            }
            for(; k1 < i; k1++) {
                Cell acell4[] = cells[k1];
                int i2 = acell4.length;
                Cell acell5[] = new Cell[j];
                System.arraycopy(acell4, 0, acell5, 0, i2);
                for(int k2 = i2; k2 < j; k2++)
                    acell5[k2] = new Cell();

                cells[k1] = acell5;
            }

        }
        rows = i;
        cols = j;
    }

    public String toString() {
        return super.toString();
    }
}
