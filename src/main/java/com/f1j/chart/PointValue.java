package com.f1j.chart;

import com.calnodor.util.Obj;

/**
 * One plotted value: its position along the category or x axis, and the value range it covers,
 * from start (the base) to end (the value).
 */
public class PointValue extends Obj {
    /**
     * The fields start at 0, so a value that never gets a base starts at 0.
     */
    double x;
    double y;
    double base;

    public double getPosition() {
        return this.x;
    }

    public double getStart() {
        return this.base;
    }

    public double getEnd() {
        return this.y;
    }
}
