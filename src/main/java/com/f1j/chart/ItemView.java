package com.f1j.chart;

/**
 * Drags a chart box (title, legend, plot): the box moves with the mouse, is kept inside the
 * plot, and on finish its stored layout is rewritten from where it ended.
 */
class ItemView extends ChartDragTracker {
    private ChartItem2 item;

    ItemView(ChartInteractionHandler handler, ChartItem2 item) {
        super(handler);
        this.item = item;
    }

    void moveBy(int dx, int dy) {
        this.item.translate(dx, dy);
        // The box is clamped after every step, so it never ends a move outside the plot.
        this.item.owner.clampToPlot(this.item, false);
        this.item.owner.markAllDirty();
    }

    void finish() {
        // Turning off auto placement keeps the box where it was dropped when the layout is
        // refreshed.
        this.item.getLayoutInfo().setAutoPlaced(false);
        this.item.refresh();
    }

    int getPartId() {
        return this.item.getKind();
    }

    ChartPart getResult() {
        return this.item;
    }
}
