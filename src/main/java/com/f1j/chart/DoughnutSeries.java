package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PolygonData;

/**
 * A pie series with a hole: each circle gets an inner circle of half its size, drawn the other
 * way round, so filling the outline leaves the middle open.
 */
class DoughnutSeries extends PieSeries {
    /** Hole size in percent of the outer diameter. */
    static final int HOLE_PERCENT = 50;

    DoughnutSeries(ChartRenderer owner) {
        super(owner);
    }

    public void computeLayout(DrawContext dc) {
        super.computeLayout(dc);
        PolygonData hole = new PolygonData();
        for (int i = 0; i < this.size; i++) {
            PolygonData arc = getArc(i);
            BoundsRect outer = arc.getBounds();
            int dx = outer.width * (100 - HOLE_PERCENT) / 200;
            int dy = outer.height * (100 - HOLE_PERCENT) / 200;
            BoundsRect inner = new BoundsRect(outer.left + dx, outer.top + dy, outer.width - 2 * dx,
                    outer.height - 2 * dy);
            ChartRenderer.buildArcPath(hole, inner, -90.0, 360.0, false);
            for (int j = hole.count; j-- > 0;) {
                arc.add(hole.xs[j], hole.ys[j]);
            }
        }
    }
}
