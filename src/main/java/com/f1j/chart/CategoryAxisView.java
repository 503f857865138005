package com.f1j.chart;

/**
 * An axis of categories: value i is the start of slot i, and a category sits in the middle of its
 * slot when the value axis crosses between categories.
 */
class CategoryAxisView extends BarLayout {
    CategoryAxisView(SeriesLayout owner) {
        super(owner);
    }

    /** Every scale but the value scale (type 1) is laid out in slots; dates (type 2) too. */
    boolean supportsScaleType(int type) {
        return type != 1;
    }

    /**
     * A category sits in the middle of its slot when the value axis crosses between categories,
     * and on the slot boundary (a tick mark) otherwise.
     */
    public int toPixel(double value, boolean clamp) {
        // With crossing between, category 2 maps to 2.5, midway between slot starts 2 and 3;
        // otherwise it maps to 2, on the tick.
        return super.toPixel(this.dataSource.isCrossBetween() ? value + 0.5 : value, clamp);
    }

    /** Labels sit where the categories are. */
    int labelAt(int index) {
        // Unclamped, as in getPosition, so a label and its category share one pixel.
        return toPixel(index, false);
    }

    int getPosition(int index) {
        return toPixel(index, false);
    }

    double getSlotWidth(double index) {
        return spanOf(index);
    }
}
