package com.f1j.paint;

/**
 * How an area is filled: the fill selector, its transparency, how it is clipped and whether it
 * has an outline.
 */
public class FillStyle {
    private int selector;
    private int transparency;
    private int clipMode;
    private boolean outline;

    /**
     * Every field stays 0 or false until set is called.
     */
    public FillStyle() {
    }

    public FillStyle(int selector, int transparency, int clipMode, boolean outline) {
        this.selector = selector;
        this.transparency = transparency;
        this.clipMode = clipMode;
        this.outline = outline;
    }

    public int getSelector() {
        return selector;
    }

    public int getTransparency() {
        return transparency;
    }

    public int getClipMode() {
        return clipMode;
    }

    public boolean hasOutline() {
        return outline;
    }

    /**
     * Replaces all four values at once, as the four-argument constructor does.
     */
    public void set(int selector, int transparency, int clipMode, boolean outline) {
        this.selector = selector;
        this.transparency = transparency;
        this.clipMode = clipMode;
        this.outline = outline;
    }
}
