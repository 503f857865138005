package com.f1j.chart;

/**
 * An axis of a bar group as the bar host sees it.
 */
abstract class BarFormat extends AxisView {
    /**
     * This adds nothing of its own. It only marks the axes that BarGroup casts to.
     */
    BarFormat(SeriesLayout owner) {
        super(owner);
    }
}
