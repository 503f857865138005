package com.f1j.spreadsheet;

import com.f1j.paint.Point2;

public class PointNode {
    boolean x;
    boolean y;
    Object next;

    public PointNode(int i, int i2) {
    }

    public void copyFrom(Point2 dragPoint) {
    }
}
