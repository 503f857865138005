package com.f1j.chart;

/**
 * An axis of values: any scale type other than categories.
 */
class ValueAxisView extends BarLayout {
    ValueAxisView(SeriesLayout owner) {
        super(owner);
    }

    boolean supportsScaleType(int type) {
        return type != 0;
    }
}
