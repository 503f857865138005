package com.f1j.chart;

/**
 * An axis of categories: value i is the start of slot i, and a category sits in the middle of its
 * slot.
 */
class CategoryAxisView extends BarLayout {
    CategoryAxisView(SeriesLayout owner) {
        super(owner);
    }

    /** Every scale but the value scale (type 1) is laid out in slots; dates (type 2) too. */
    boolean supportsScaleType(int type) {
        return type != 1;
    }

    int getPosition(int index) {
        return mapValue(index + 0.5);
    }

    double getSlotWidth(double index) {
        return spanOf(index);
    }
}
