/*
 * A series host that accepts types 6 and 7 while the chart is not empty and builds the matching
 * series. draw paints only when given a context, then runs three dispatch steps with the selector
 * either way. A SeriesTracker is reset by syncSeries, begun in layout and ended in postPaint, and
 * layout paints the series list only once the tracker reports ready.
 */
package com.f1j.chart;

import com.f1j.paint.DrawContext;

class DataGroup extends SeriesHost {
    SeriesTracker tracker = new SeriesTracker(this, true);

    DataGroup(ChartRenderer owner) {
        super(owner);
    }

    public boolean supportsType(short type) {
        return (type == 6 || type == 7) && !this.isEmptyChart();
    }

    public ChartSeries3 createSeries(short type) {
        switch(type) {
        case 7:
            return new Type7Series(this.owner);
        case 6:
            return new Type6Series(this.owner);
        default:
            return null;
        }
    }

    public void draw(DrawContext dc, ChartSelector selector) {
        if (dc != null) {
            this.prepareAndPaint(dc);
        }

        this.dispatchEvent(dc, selector);

        this.dispatchTo(dc, selector);

        this.applyEvent(dc, selector);
    }

    public void syncSeries() {
        super.syncSeries();

        this.tracker.reset();
    }

    public boolean allSeriesReady() {
        return this.tracker.isReady();
    }

    public void layout(DrawContext dc) {
        this.tracker.begin();

        if (this.allSeriesReady()) {
            this.paintSeriesList(dc);
        }
    }

    public void postPaint(DrawContext dc) {
        this.tracker.end();
    }
}
