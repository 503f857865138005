package com.f1j.chart;

/**
 * An axis of values: the linear or logarithmic scale (type 1).
 */
class ValueAxisView extends BarLayout {
    ValueAxisView(SeriesLayout owner) {
        super(owner);
    }

    boolean supportsScaleType(int type) {
        return type == 1;
    }

    /**
     * A value is placed by its fraction of the scale's range (as a log exponent on a log scale),
     * counted in tick intervals.
     */
    public int toPixel(double value, boolean clamp) {
        // The fraction is scaled by the number of tick intervals: 0.5 of a scale with 4 intervals
        // places the value at 2.0.
        return super.toPixel(((LinearAxisScale) this.dataSource).valueToFraction(value, false) * this.dataSource.getFormatIndex(), clamp);
    }

    /** Major ticks are the scale's cells, one a tick interval; minor ones lie at its tick values. */
    int tickAt(int index, boolean end) {
        // With end set, the index is a major cell; otherwise it indexes the minor tick values.
        return end ? mapValue(index) : toPixel(((LinearAxisScale) this.dataSource).getTicks().values[index], false);
    }

    int getMinorCount() {
        // The minor count comes from the same tick list tickAt reads.
        return ((LinearAxisScale) this.dataSource).getTicks().count;
    }
}
