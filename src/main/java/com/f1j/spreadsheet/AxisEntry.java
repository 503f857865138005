package com.f1j.spreadsheet;

/**
 * One visible row or column of an axis layout: its index in the sheet, its pixel position
 * (start to end, offset the edge a resize drags), its outline level and flags, and whether it
 * ends a frozen or split part (boundary).
 */
public class AxisEntry {
    public int index;
    /**
     * Stays separate from start and end; copyFrom copies each of them.
     */
    public int pixel;
    public int start;
    public int end;
    public int offset;
    public boolean boundary;
    public boolean skipGridline;
    public int level;
    public int levelFlags;
    /** The outline button drawn in the header, or 0. */
    public int button;

    /** The size in pixels. */
    public int getSize() {
        // end is inclusive: start 10 and end 19 make 10 pixels.
        return end - start + 1;
    }

    public int getWidth() {
        return getSize();
    }

    /**
     * Copies every field; a new field must be added here too.
     */
    public void copyFrom(AxisEntry other) {
        index = other.index;
        pixel = other.pixel;
        start = other.start;
        end = other.end;
        offset = other.offset;
        boundary = other.boundary;
        skipGridline = other.skipGridline;
        level = other.level;
        levelFlags = other.levelFlags;
        button = other.button;
    }
}
