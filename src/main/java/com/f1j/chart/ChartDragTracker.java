package com.f1j.chart;

/**
 * Follows a mouse drag on a chart part: the drag starts at startAt, each move goes through
 * dragTo, and finish commits the result.
 */
abstract class ChartDragTracker {
    ChartInteractionHandler handler;
    int startX;
    int startY;
    int lastX;
    int lastY;

    ChartDragTracker(ChartInteractionHandler handler) {
        this.handler = handler;
    }

    void startAt(int x, int y) {
        // Start and last point begin equal, so the first move is measured from the start.
        this.startX = this.lastX = x;
        this.startY = this.lastY = y;
    }

    void dragTo(int x, int y) {
        // Measured from the last point, not the start: a drag from 10 to 14 then 15 calls
        // moveBy(4, 0), then moveBy(1, 0).
        int dx = x - this.lastX;
        int dy = y - this.lastY;
        this.lastX = x;
        this.lastY = y;
        // A move that ends where the last one did calls nothing.
        if (dx != 0 || dy != 0) {
            moveBy(dx, dy);
        }
    }

    abstract void moveBy(int dx, int dy);

    abstract void finish();

    /** The resource id of the dragged part's name, for the edit description. */
    abstract int getPartId();

    /** The part to select once the drag is done. */
    abstract ChartPart getResult();
}
