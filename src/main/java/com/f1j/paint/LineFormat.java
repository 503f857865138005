package com.f1j.paint;

/**
 * A drawing's line: style, color and width; automatic until a color or style is set.
 */
public class LineFormat {
    private int style;
    private int color;
    private int width;
    /**
     * Setting style or color clears auto; setting width leaves it as it is.
     */
    private boolean auto = true;

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
        auto = false;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        auto = false;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        // Changing the width alone does not make the line non-automatic.
        this.width = width;
    }
}
