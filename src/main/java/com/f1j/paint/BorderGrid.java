package com.f1j.paint;

/**
 * The borders and grid lines of the visible cells of a sheet, collected while the cells are painted
 * and drawn over them at the end. An edge with a style above 0 is a border; an edge with a style
 * below 0 shows the grid line of its line, if that line has a grid color; style 0 (NONE) shows none.
 */
public class BorderGrid extends GridModel {
    private int[] verticalGrid;
    private int[] horizontalGrid;

    /**
     * One grid color slot per vertical line and one per horizontal line.
     */
    public void allocate(int cols, int rows) {
        super.allocate(cols, rows);
        verticalGrid = new int[cols];
        horizontalGrid = new int[rows];
    }

    /**
     * Puts vertical line col at x, sets its edges in rows firstRow to lastRow to entry, and gives it
     * the grid color gridColor (0 for none).
     */
    public void setVerticalGridlines(int col, int firstRow, int lastRow, int x, short entry, int gridColor) {
        // entry is the style of each edge, negative for a grid line.
        xPositions[col] = x;
        verticalGrid[col] = gridColor;
        for (int r = firstRow; r <= lastRow; r++) {
            verticalStyles[r][col] = entry;
            // Clears any earlier border color from these edges.
            verticalColors[r][col] = 0;
        }
    }

    public void setHorizontalGridlines(int row, int firstCol, int lastCol, int y, short entry, int gridColor) {
        yPositions[row] = y;
        horizontalGrid[row] = gridColor;
        for (int c = firstCol; c <= lastCol; c++) {
            horizontalStyles[row][c] = entry;
            horizontalColors[row][c] = 0;
        }
    }

    /** Paints the grid lines, then the borders, of the cells from (firstCol, firstRow) to the lines lastCol, lastRow. */
    public void paint(Painter painter, Palette palette, int firstCol, int firstRow, int lastCol, int lastRow) {
        // Lines past the allocated positions are ignored.
        lastCol = Math.min(lastCol, xPositions.length - 1);
        lastRow = Math.min(lastRow, yPositions.length - 1);
        // Pass 0 draws grid lines and pass 1 borders, so borders always cover grid lines.
        for (int pass = 0; pass < 2; pass++) {
            // Vertical edges lie between lines r and r + 1, so rows stop before lastRow while line
            // columns run to lastCol.
            for (int r = firstRow; r < lastRow; r++) {
                for (int c = firstCol; c <= lastCol; c++) {
                    int style = verticalStyles[r][c];
                    int h = yPositions[r + 1] - yPositions[r];
                    // Grid lines are one pixel wide and start one pixel below the horizontal line.
                    if (pass == 0 && style < 0 && verticalGrid[c] != 0)
                        painter.fillRect(xPositions[c], yPositions[r] + 1, 1, h, verticalGrid[c]);
                    else if (pass == 1 && style > 0) {
                        int w = BorderPainter.lineWidth(style);
                        // Borders center on their line: width 3 at x 10 covers 9 to 11. h + 1
                        // reaches the next line so the corners meet.
                        painter.fillRect(xPositions[c] - w / 2, yPositions[r], w, h + 1, verticalColors[r][c]);
                    }
                }
            }
            // Horizontal edges mirror this: every line row up to lastRow, and cells before
            // lastCol.
            for (int r = firstRow; r <= lastRow; r++) {
                for (int c = firstCol; c < lastCol; c++) {
                    int style = horizontalStyles[r][c];
                    int w = xPositions[c + 1] - xPositions[c];
                    if (pass == 0 && style < 0 && horizontalGrid[r] != 0)
                        painter.fillRect(xPositions[c] + 1, yPositions[r], w, 1, horizontalGrid[r]);
                    else if (pass == 1 && style > 0) {
                        int t = BorderPainter.lineWidth(style);
                        painter.fillRect(xPositions[c], yPositions[r] - t / 2, w + 1, t, horizontalColors[r][c]);
                    }
                }
            }
        }
    }

    /** Puts the borders of the cell in column col and row row on its four edges. */
    public void setCellBorders(int col, int row, Borders b) {
        // An edge without a border keeps what is there: a grid line or a neighbour's border.
        if (b.leftStyle != 0) {
            verticalStyles[row][col] = b.leftStyle;
            verticalColors[row][col] = b.leftColor;
        }
        if (b.rightStyle != 0) {
            // The right side is the next column's line, shared with that neighbour's left; the
            // later call wins. Only the int *Style fields are read, so direct byte writes need
            // syncStyles first.
            verticalStyles[row][col + 1] = b.rightStyle;
            verticalColors[row][col + 1] = b.rightColor;
        }
        if (b.topStyle != 0) {
            horizontalStyles[row][col] = b.topStyle;
            horizontalColors[row][col] = b.topColor;
        }
        if (b.bottomStyle != 0) {
            // The bottom goes on line row + 1, shared with the top of the cell below.
            horizontalStyles[row + 1][col] = b.bottomStyle;
            horizontalColors[row + 1][col] = b.bottomColor;
        }
    }
}
