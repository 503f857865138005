package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintFormat;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

/**
 * The up bars or the down bars of a group: one rectangle per category, filled with the bar
 * format, selectable as one part.
 */
class BarRects extends Array implements ChartPart {
    private ChartRenderer owner;
    private short kind;
    private ChartValueSet model;
    /** Rectangles in use; the ones past it are kept for reuse. */
    private int used;

    BarRects(ChartRenderer owner, short kind) {
        this.owner = owner;
        this.kind = kind;
    }

    void setFormat(ChartValueSet model) {
        this.model = model;
    }

    /**
     * Keeps the rectangles for the next layout to reuse; only clear drops them.
     */
    void reset() {
        this.used = 0;
    }

    public void clear() {
        super.clear();
        this.used = 0;
    }

    void addRect(int x, int y, int width, int height) {
        // When every kept rectangle is in use a new one is appended; otherwise the next kept one
        // is reused, so the list only grows between clears.
        if (this.used == getSize()) {
            add(new BoundsRect());
        }
        ((BoundsRect) getObject(this.used++)).setRect(x, y, width, height);
    }

    BoundsRect getRect(int i) {
        return (BoundsRect) getObject(i);
    }

    /**
     * Fills and outlines the bars, or with no context selects them when one holds the point.
     */
    void paint(DrawContext dc, ChartSelector selector) {
        if (dc == null) {
            // Tested from the last bar to the first, so the bar painted last, on top, wins the
            // hit.
            for (int i = this.used; i-- > 0;) {
                if (getRect(i).containsPoint(selector.hitX, selector.hitY)) {
                    // The whole set is selected as one part, whichever bar holds the point.
                    selector.setPending(this);
                    return;
                }
            }
        } else if (this.used > 0) {
            PaintFormat format = this.model.getFormat();
            // One pen for every bar, set once before the loop.
            dc.setPenAttr(format.getWeight(), format.getColor());
            for (int i = 0; i < this.used; i++) {
                ChartRenderer.fillRect(dc, getRect(i));
                ChartRenderer.drawRect(dc, getRect(i), false);
            }
        }
    }

    public ChartDragTracker createDragTracker(ChartInteractionHandler handler) {
        return null;
    }

    public void finish() {
    }

    public void readBounds(int[] indices) {
    }

    public void addRegions(Rgn region) {
        // Only rectangles in use get markers; the kept spares are skipped.
        for (int i = this.used; i-- > 0;) {
            ChartSelector.addBoundsMarkers(region, getRect(i));
        }
    }

    public Format getFormat() {
        return this.model.toFormat();
    }

    public Object getTarget() {
        return this.model;
    }

    public String getName() {
        return this.owner.getResourceById(this.kind);
    }

    public short getKind() {
        return this.kind;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isDraggable() {
        return false;
    }

    public boolean hasItems() {
        return this.used > 0;
    }

    public void applyFormat(Format format) throws F1Exception {
        this.model.load(format);
    }
}
