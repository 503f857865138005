package com.f1j.paint;

/**
 * Borders that can draw themselves around a rectangle.
 */
public class BorderPainter extends Borders {
    public void setStyle(int left, int top, int right, int bottom, int diagonal, int leftColor, int topColor,
            int rightColor, int bottomColor, int diagonalColor, boolean diagonalUp, boolean diagonalDown) {
        set(left, top, right, bottom, diagonal, leftColor, topColor, rightColor, bottomColor, diagonalColor,
                diagonalUp, diagonalDown);
    }

    public void copy(BorderPainter b) {
        copyFrom(b);
    }

    public boolean sameAs(BorderPainter b) {
        return isSameAs(b);
    }

    /**
     * Draws the sides that have a style on the rectangle from (x1, y1) to (x2, y2); skipLeft and
     * skipTop leave out the sides a neighbour already drew.
     */
    public void draw(DrawContext dc, int x1, int y1, int x2, int y2, boolean skipLeft, boolean skipTop) {
        // Every side is drawn inside the rectangle: bottom and right are inset by their width.
        if (top != 0 && !skipTop) {
            dc.setPenColor(topColor);
            dc.fillRect(x1, y1, x2 - x1, lineWidth(top));
        }
        if (bottom != 0) {
            dc.setPenColor(bottomColor);
            dc.fillRect(x1, y2 - lineWidth(bottom), x2 - x1, lineWidth(bottom));
        }
        // Only left and top can be skipped; this cell always draws its own right and bottom.
        if (left != 0 && !skipLeft) {
            dc.setPenColor(leftColor);
            dc.fillRect(x1, y1, lineWidth(left), y2 - y1);
        }
        if (right != 0) {
            dc.setPenColor(rightColor);
            dc.fillRect(x2 - lineWidth(right), y1, lineWidth(right), y2 - y1);
        }
        if (diagonal != 0 && (diagonalUp || diagonalDown)) {
            dc.setPenColor(diagonalColor);
            // diagonalDown runs from top-left to bottom-right, diagonalUp from bottom-left to
            // top-right.
            if (diagonalDown)
                dc.lineSegment(x1, y1, x2, y2);
            if (diagonalUp)
                dc.lineSegment(x1, y2, x2, y1);
        }
    }

    /** Thick styles (2 medium, 5 thick, 6 double) take more than one pixel. */
    static int lineWidth(int style) {
        // Styles 8, 10, 12 and 13 also take 2 pixels. Any other style, including 0 and the
        // negative grid styles, takes 1.
        switch (style) {
        case 2:
        case 8:
        case 10:
        case 12:
        case 13:
            return 2;
        case 5:
        case 6:
            return 3;
        default:
            return 1;
        }
    }
}
