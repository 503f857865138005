package com.f1j.chart;

/**
 * An axis of categories: value i is the start of slot i, and a category sits in the middle of its
 * slot.
 */
class CategoryAxisView extends BarLayout {
    CategoryAxisView(SeriesLayout owner) {
        super(owner);
    }

    /** Scale type 0 is a category scale. */
    boolean supportsScaleType(int type) {
        return type == 0;
    }

    int getPosition(int index) {
        return mapValue(index + 0.5);
    }

    double getSlotWidth(double index) {
        return spanOf(index);
    }
}
