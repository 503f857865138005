package com.f1j.paint;

/**
 * The borders of a cell: a line style and a color index for each side and the diagonal, and which
 * diagonals are drawn. The *Style fields hold the same styles as ints.
 */
public class Borders {
    public byte left;
    public byte top;
    public byte right;
    public byte bottom;
    public byte diagonal;
    public byte leftColor;
    public byte topColor;
    public byte rightColor;
    public byte bottomColor;
    public byte diagonalColor;
    public boolean diagonalUp;
    public boolean diagonalDown;
    public int leftStyle;
    public int topStyle;
    public int rightStyle;
    public int bottomStyle;

    public void set(int left, int top, int right, int bottom, int diagonal, int leftColor, int topColor,
            int rightColor, int bottomColor, int diagonalColor, boolean diagonalUp, boolean diagonalDown) {
        // The bytes keep only the low 8 bits while the *Style ints keep the full value: 200 gives
        // left -56 but leftStyle 200.
        this.left = (byte) left;
        this.top = (byte) top;
        this.right = (byte) right;
        this.bottom = (byte) bottom;
        this.diagonal = (byte) diagonal;
        this.leftColor = (byte) leftColor;
        this.topColor = (byte) topColor;
        this.rightColor = (byte) rightColor;
        this.bottomColor = (byte) bottomColor;
        this.diagonalColor = (byte) diagonalColor;
        this.diagonalUp = diagonalUp;
        this.diagonalDown = diagonalDown;
        leftStyle = left;
        topStyle = top;
        rightStyle = right;
        bottomStyle = bottom;
    }

    /** Takes the side styles from the side bytes after these were written one at a time. */
    public void syncStyles() {
        // Without this, code that reads the *Style fields, such as BorderGrid.setCellBorders, sees
        // the old sides.
        leftStyle = left;
        topStyle = top;
        rightStyle = right;
        bottomStyle = bottom;
    }

    public void copyFrom(Borders b) {
        set(b.left, b.top, b.right, b.bottom, b.diagonal, b.leftColor, b.topColor, b.rightColor, b.bottomColor,
                b.diagonalColor, b.diagonalUp, b.diagonalDown);
        // set rebuilt the styles from the bytes; copying them again keeps b's own ints where they
        // differ.
        leftStyle = b.leftStyle;
        topStyle = b.topStyle;
        rightStyle = b.rightStyle;
        bottomStyle = b.bottomStyle;
    }

    public boolean isSameAs(Borders b) {
        // Compares the ints too, so borders with equal bytes but different styles differ.
        return left == b.left && top == b.top && right == b.right && bottom == b.bottom && diagonal == b.diagonal
                && leftColor == b.leftColor && topColor == b.topColor && rightColor == b.rightColor
                && bottomColor == b.bottomColor && diagonalColor == b.diagonalColor
                && diagonalUp == b.diagonalUp && diagonalDown == b.diagonalDown
                && leftStyle == b.leftStyle && topStyle == b.topStyle && rightStyle == b.rightStyle
                && bottomStyle == b.bottomStyle;
    }

    /**
     * Paints the sides that have a style around the rectangle from (l, t) to (r, b); the
     * diagonals only with the flags set.
     */
    public void paint(Painter painter, int l, int t, int r, int b, boolean up, boolean down) {
        // r and b lie just outside, so bottom and right are inset by their width.
        if (top != 0)
            painter.fillRect(l, t, r - l, BorderPainter.lineWidth(top), topColor);
        if (bottom != 0)
            painter.fillRect(l, b - BorderPainter.lineWidth(bottom), r - l, BorderPainter.lineWidth(bottom), bottomColor);
        if (left != 0)
            painter.fillRect(l, t, BorderPainter.lineWidth(left), b - t, leftColor);
        if (right != 0)
            painter.fillRect(r - BorderPainter.lineWidth(right), t, BorderPainter.lineWidth(right), b - t, rightColor);
        // A diagonal needs both the caller's flag and its own, and is drawn one pixel wide.
        if (diagonal != 0 && (up && diagonalUp || down && diagonalDown)) {
            painter.setPen(1, diagonalColor);
            if (down && diagonalDown) {
                painter.moveTo(l, t);
                painter.lineTo(r, b);
            }
            if (up && diagonalUp) {
                painter.moveTo(l, b);
                painter.lineTo(r, t);
            }
        }
    }
}
