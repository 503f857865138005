/*
 * Keeps a ragged two-dimensional array of Cell objects with a logical size (rows, cols) that can
 * be smaller than the allocated array, so shrinking keeps cells for later reuse. resize is the
 * only method that allocates: it grows the row array and widens rows to the requested width.
 * copyFrom and sameCells work only within the logical bounds. resize keeps row widths from
 * increasing going down, which lets it stop widening at the first row that is already wide enough.
 */
package com.calnodor.util;

public class CellGrid extends Obj {
    /**
     * After a shrink, the allocated rows can outnumber rows and be longer than cols.
     */
    public Cell cells[][];
    int rows;
    int cols;

    /**
     * Resizes first so every target cell exists, then copies cell by cell within the source's
     * logical bounds; extra allocated cells are left untouched.
     */
    public void copyFrom(CellGrid cellgrid) {
        int rowCount = cellgrid.rows;
        int colCount = cellgrid.cols;
        resize(rowCount, colCount);
        for(int row = 0; row < rowCount; row++) {
            Cell source[] = cellgrid.getRow(row);
            Cell target[] = getRow(row);
            for(int col = 0; col < colCount; col++)
                target[col].copyFrom(source[col]);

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
     * Changes only the logical size and allocates nothing, so the new size must fit what cells
     * already holds.
     */
    public void setSize(int rowCount, int colCount) {
        rows = rowCount;
        cols = colCount;
    }

    /**
     * Returns the allocated width, which can exceed cols; rows past the logical count report 0.
     */
    public int getRowLength(int row) {
        if(row < rows)
            return cells[row].length;
        else
            return 0;
    }

    public int getCols() {
        return cols;
    }

    public Cell[] getRow(int row) {
        return cells[row];
    }

    public int getRows() {
        return rows;
    }

    public Cell getCell(int row, int col) {
        return cells[row][col];
    }

    /**
     * Example: widths [5,2] and resize(4,4) add rows 2 and 3 at width 4, widen row 1 to 4 and stop
     * at row 0 (width 5). Widths [5,5,2] and resize(2,6) widen rows 0 and 1 to 6 and leave row 2
     * at width 2.
     */
    public void resize(int rowCount, int colCount) {
        int oldRows = cells != null ? cells.length : 0;
        // New rows are created at full width colCount with fresh cells.
        if(oldRows < rowCount) {
            Cell grown[][] = new Cell[rowCount][];
            int row;
            for(row = rowCount; row-- > oldRows;) {
                Cell newRow[] = grown[row] = new Cell[colCount];
                for(int col = 0; col < colCount; col++)
                    newRow[col] = new Cell();

            }

            if(cells != null) {
                System.arraycopy(cells, 0, grown, 0, oldRows);
                row = oldRows;
                // widen existing rows from the last one down until one is already wide enough
                while(row-- > 0)  {
                    Cell oldRow[] = cells[row];
                    int width = oldRow.length;
                    if(width >= colCount)
                        break;
                    Cell widened[] = grown[row] = new Cell[colCount];
                    System.arraycopy(oldRow, 0, widened, 0, width);
                    for(int col = width; col < colCount; col++)
                        widened[col] = new Cell();

                }
            }
            cells = grown;
        } else {
            // Scans back to the last row at least colCount wide and widens every row after it up to
            // rowCount; rows at or past rowCount keep their width.
            int row = rowCount;
            while(row > 0) {
                if(cells[--row].length >= colCount) {
                    row++;
                    break;
                }
            }
            for(; row < rowCount; row++) {
                Cell oldRow[] = cells[row];
                int width = oldRow.length;
                Cell widened[] = new Cell[colCount];
                System.arraycopy(oldRow, 0, widened, 0, width);
                for(int col = width; col < colCount; col++)
                    widened[col] = new Cell();

                cells[row] = widened;
            }

        }
        rows = rowCount;
        cols = colCount;
    }

    public String toString() {
        return super.toString();
    }
}
