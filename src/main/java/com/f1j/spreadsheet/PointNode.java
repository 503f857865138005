package com.f1j.spreadsheet;

import com.f1j.paint.Point2;

/** A vertex of a polyline being edited, in canvas coordinates, linked to the next one. */
public class PointNode extends Point2 {
    /**
     * The following vertex of the polyline, reached through next.
     */
    PointNode next;

    public PointNode(int x, int y) {
        super(x, y);
    }
}
