package com.f1j.paint;

/**
 * A chart text style: its display mode (0 hides the text), color, angle and whether it is
 * automatic.
 */
public class TextStyle {
    private final int mode;
    private final int color;
    private final int angle;
    private final boolean auto;

    public TextStyle(int mode, int color, int angle, boolean auto) {
        this.mode = mode;
        this.color = color;
        this.angle = angle;
        this.auto = auto;
    }

    public boolean isHidden() {
        // Only mode 0 hides the text; every other mode shows it.
        return mode == 0;
    }

    public int getColor() {
        return color;
    }

    public int getAngle() {
        return angle;
    }

    public boolean isAuto() {
        return auto;
    }
}
