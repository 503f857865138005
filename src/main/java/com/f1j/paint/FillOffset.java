package com.f1j.paint;

/**
 * The start and end offsets of a fill along one axis.
 */
public class FillOffset {
    /**
     * Both offsets start at 0, and callers set them directly.
     */
    public int start;
    public int end;
}
