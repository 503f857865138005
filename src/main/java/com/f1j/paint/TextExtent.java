package com.f1j.paint;

/**
 * A width and a height.
 */
public class TextExtent {
    /**
     * Public fields, read and written directly, with no check on sign.
     */
    public int width;
    public int height;
}
