package com.f1j.paint;

/**
 * The borders of a small grid of cells: a style and a color index for every edge, and the
 * positions of the grid lines. verticalStyles[row][line] is the edge on vertical line "line" in
 * row "row"; horizontalStyles[line][col] the edge on horizontal line "line" in column "col".
 */
public class GridModel {
    public int[][] verticalStyles;
    public int[][] verticalColors;
    public int[][] horizontalStyles;
    public int[][] horizontalColors;
    public int[] xPositions;
    public int[] yPositions;

    /** Makes room for cols vertical and rows horizontal lines; all edges start empty. */
    public void allocate(int cols, int rows) {
        // All four edge arrays have the same rows-by-cols shape. Entries start at 0, which draw
        // skips as no edge.
        verticalStyles = new int[rows][cols];
        verticalColors = new int[rows][cols];
        horizontalStyles = new int[rows][cols];
        horizontalColors = new int[rows][cols];
        xPositions = new int[cols];
        yPositions = new int[rows];
    }

    /** Draws the edges of the cells from (firstCol, firstRow) up to the lines lastCol and lastRow. */
    public void draw(DrawContext dc, Palette palette, int firstCol, int firstRow, int lastCol, int lastRow) {
        // Vertical edges run on lines firstCol through lastCol, in rows up to lastRow exclusive,
        // because each edge reaches yPositions[r + 1].
        for (int r = firstRow; r < lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                int style = verticalStyles[r][c];
                if (style <= 0)
                    continue;
                int w = BorderPainter.lineWidth(style);
                setColor(dc, palette, verticalColors[r][c]);
                // The edge is centred on the line: width 3 at x 10 covers x 9 to 11. The +1 takes
                // the edge down to yPositions[r + 1] inclusive.
                dc.fillRect(xPositions[c] - w / 2, yPositions[r], w, yPositions[r + 1] - yPositions[r] + 1);
            }
        }
        // Horizontal edges run on lines firstRow through lastRow, in columns up to lastCol
        // exclusive.
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c < lastCol; c++) {
                int style = horizontalStyles[r][c];
                if (style <= 0)
                    continue;
                int w = BorderPainter.lineWidth(style);
                setColor(dc, palette, horizontalColors[r][c]);
                dc.fillRect(xPositions[c], yPositions[r] - w / 2, xPositions[c + 1] - xPositions[c] + 1, w);
            }
        }
    }

    /** The colors are palette indexes, which the context's adapter maps itself. */
    private static void setColor(DrawContext dc, Palette palette, int index) {
        dc.setPenColor(index);
    }
}
