package com.f1j.paint;

/**
 * A width and a height.
 */
public class TextSize {
    public int width;
    /**
     * Public fields, read and written directly, with no check on sign.
     */
    public int height;
}
