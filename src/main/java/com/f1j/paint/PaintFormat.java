package com.f1j.paint;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Obj;

/**
 * How a line or area is painted: a pattern (1 solid, 255 none), a color, a weight and whether it is
 * automatic. It remembers whether it was changed since its defaults were set.
 */
public class PaintFormat extends Obj {
    public static final int NONE = 255;

    /**
     * Starts solid and automatic with modified false, which is what setDefaults(true) leaves.
     */
    private int pattern = 1;
    private int color;
    private int weight;
    private boolean auto = true;
    private boolean modified;
    protected boolean localeInitialized;

    public void initialize(BasicLocaleInfo info) {
        // info is not read, so every locale gets the same defaults.
        setDefaults(true);
    }

    public void setDefaults(boolean auto) {
        pattern = 1;
        color = 0;
        weight = 0;
        this.auto = auto;
        // Clears modified, so isModified reports only changes made after this.
        modified = false;
    }

    public void set(int pattern, int color, int weight, boolean auto) {
        this.pattern = pattern;
        this.color = color;
        this.weight = weight;
        this.auto = auto;
        // Counts as a change even when the values are unchanged.
        modified = true;
    }

    /** Takes the line attributes of a cell or chart format; a null format changes nothing. */
    public void load(com.calnodor.util.Format f) {
        if (f != null) {
            set(f.getLineStyle(), f.getLineColorIndex(), f.getLineWeight(), f.isLineAuto());
        }
    }

    public void copyFrom(PaintFormat f) {
        pattern = f.pattern;
        color = f.color;
        weight = f.weight;
        auto = f.auto;
        // modified is copied too, so the copy of an unchanged format stays unchanged.
        modified = f.modified;
    }

    /** Marks the format as changed or not. */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
        modified = true;
    }

    public void setType(int pattern) {
        setPattern(pattern);
    }

    public boolean isNone() {
        return pattern == NONE;
    }

    public boolean isVisible() {
        return pattern != NONE;
    }

    public void setVisible(boolean visible) {
        // Visible means solid, so any other pattern is dropped.
        setPattern(visible ? 1 : NONE);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        modified = true;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
        modified = true;
    }

    public boolean isAuto() {
        return auto;
    }
}
