package com.f1j.chart;

/**
 * A plotted value as the series fills it in.
 */
public class PlotPoint extends PointValue {
    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    /**
     * The base is the start of the range that getStart reports.
     */
    public void setBase(double base) {
        this.base = base;
    }
}
