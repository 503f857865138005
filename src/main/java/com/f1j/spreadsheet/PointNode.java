package com.f1j.spreadsheet;

import com.f1j.paint.Point2;

/** A vertex of a polyline being edited, in canvas coordinates, linked to the next one. */
public class PointNode {
    int x;
    int y;
    PointNode next;

    public PointNode(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void copyFrom(Point2 point) {
        x = point.x;
        y = point.y;
    }
}
