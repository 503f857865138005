package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.IntPair;

/**
 * Stored placement of a chart box in 1/4000 of the plot size: a rectangle, an offset from the
 * automatic anchor, and flags for automatic placement, sizing, moving and resizing.
 */
public class ChartLayout extends BoundsRect {
    /**
     * Same units as the rectangle: an x of 400 is a tenth of the plot width.
     */
    private IntPair offset = new IntPair();
    private boolean autoPlaced = true;
    private boolean autoSize = true;
    private boolean absolute;
    private boolean manual;
    private boolean pinned;
    private boolean allowMove = true;
    private boolean allowResize = true;
    private boolean useDefaultFont = true;
    private boolean dirty;
    private boolean visible = true;

    public void copyFrom(ChartLayout other) {
        // The dirty flag is not copied; this layout keeps its own.
        copyRect(other);
        this.offset.x = other.offset.x;
        this.offset.y = other.offset.y;
        this.autoPlaced = other.autoPlaced;
        this.autoSize = other.autoSize;
        this.absolute = other.absolute;
        this.manual = other.manual;
        this.pinned = other.pinned;
        this.allowMove = other.allowMove;
        this.allowResize = other.allowResize;
        this.useDefaultFont = other.useDefaultFont;
        this.visible = other.visible;
    }

    /**
     * Back to automatic placement with no offset; auto sizing stays on unless fixedSize.
     */
    public void reset(boolean fixedSize) {
        // Zeroed and marked dirty so it is laid out again; visibility and the default font flag
        // are untouched.
        setRect(0, 0, 0, 0);
        this.offset.x = 0;
        this.offset.y = 0;
        this.autoPlaced = true;
        this.autoSize = !fixedSize;
        this.absolute = false;
        this.manual = false;
        this.pinned = false;
        this.allowMove = true;
        this.allowResize = true;
        this.dirty = true;
    }

    public void setBounds(int left, int top, int width, int height) {
        setRect(left, top, width, height);
        // A new rectangle marks the layout dirty; setOffset does not.
        this.dirty = true;
    }

    public IntPair getOffset() {
        return this.offset;
    }

    public void setOffset(int x, int y) {
        this.offset.x = x;
        this.offset.y = y;
    }

    public boolean isAutoPlaced() {
        return this.autoPlaced;
    }

    public void setAutoPlaced(boolean autoPlaced) {
        this.autoPlaced = autoPlaced;
    }

    /** Automatic placement also means automatic size. */
    public void setAutomatic(boolean automatic) {
        // setAutoPlaced changes placement alone; this sets sizing too.
        this.autoPlaced = automatic;
        this.autoSize = automatic;
    }

    public boolean isAutoSize() {
        return this.autoSize;
    }

    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    public boolean isManual() {
        return this.manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /** A pinned box keeps no offset from its anchor. */
    public boolean isPinned() {
        // A box that may not move counts as pinned even with the pinned flag off.
        return this.pinned || !this.allowMove;
    }

    public void setAllowMove(boolean allowMove) {
        this.allowMove = allowMove;
    }

    public void setAllowResize(boolean allowResize) {
        this.allowResize = allowResize;
    }

    public void setUseDefaultFont(boolean useDefaultFont) {
        this.useDefaultFont = useDefaultFont;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
