package com.f1j.paint;

/**
 * A chart line: pattern (255 for none), color, weight and whether it is automatic.
 */
public class LineStyle {
    public static final int NONE = 255;

    private int pattern;
    private int color;
    private int weight;
    private boolean automatic;

    /**
     * Stores automatic as given; unlike in LineFormat, setting values does not clear it.
     */
    public void set(int pattern, int color, int weight, boolean automatic) {
        this.pattern = pattern;
        this.color = color;
        this.weight = weight;
        this.automatic = automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    /**
     * Only 255 means none; 0, the starting pattern, does not.
     */
    public boolean isNone() {
        return pattern == NONE;
    }

    public int getPattern() {
        return pattern;
    }

    public int getColor() {
        return color;
    }

    public int getWeight() {
        return weight;
    }

    public void copyFrom(LineStyle l) {
        set(l.pattern, l.color, l.weight, l.automatic);
    }
}
