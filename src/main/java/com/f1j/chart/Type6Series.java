package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PolygonData;

/**
 * The series of a pie chart group. Only the first series of the group is drawn: its values share
 * the 360 degrees of the largest circle centred in the plot, clockwise from the first slice angle.
 * Painting, hit testing and regions are those of the bubble view, one outline per point.
 */
class Type6Series extends PieSeries {
    /** The inner edge of a ring slice, walked back onto the outer edge. */
    private PolygonData inner = new PolygonData();

    Type6Series(ChartRenderer owner) {
        super(owner);
    }

    public boolean supportsType(short type) {
        return type == 6;
    }

    /**
     * A series past the last ring is not drawn; for a pie that is every series but the first.
     */
    boolean isEnabled() {
        // A pie has one ring, so only the series at index 0 is enabled.
        return super.isEnabled() && getRing() < getRingCount();
    }

    /** The ring of this series, counted from the inside out. */
    int getRing() {
        return getHost().indexOfSeries(this);
    }

    int getRingCount() {
        return 1;
    }

    /** The hole in the middle, in percent of the diameter. */
    int getHolePercent() {
        return 0;
    }

    /**
     * How far slice i is pulled out, in percent of the radius. A point without one of its own (-1)
     * takes the one read with it from the file, else the group's.
     */
    int getExplosion(int i) {
        SeriesData point = (SeriesData) getSeries(i);
        int explosion = point.getSelectedIndex();
        if (explosion < 0) {
            explosion = point.explosion != 0 ? point.explosion : getSource().getExplosion();
        }
        // Negative explosions count as 0.
        return Math.max(0, explosion);
    }

    /**
     * The largest explosion over the drawn series of the group, so that all rings share one size.
     */
    int getMaxExplosion() {
        SeriesHost host = getHost();
        int max = 0;
        // Every series of the host is cast to Type6Series, so the host must hold only these.
        for (int s = host.getSeriesCount(); s-- > 0;) {
            Type6Series sv = (Type6Series) host.getSeries(s);
            if (sv.isEnabled()) {
                for (int i = sv.size; i-- > 0;) {
                    max = Math.max(max, sv.getExplosion(i));
                }
            }
        }
        return max;
    }

    public void computeLayout(DrawContext dc) {
        PointList rows = getPointList();
        double[] values = new double[this.size];
        double total = 0.0;
        for (int i = 0; i < this.size; i++) {
            // Slices are sized by magnitude, so negative values get slices too.
            values[i] = Math.abs(rows.getItem(i).getEnd());
            total += values[i];
        }

        BoundsRect plot = getBoundsCheck();
        // The largest circle centred in the plot, made smaller so exploded slices stay inside.
        int radius = Math.min(plot.width, plot.height) / 2 * 100 / (100 + getMaxExplosion());
        // With radius 80 and a 50 percent hole, the hole is 40.
        int hole = radius * getHolePercent() / 100;
        int rings = getRingCount();
        int ring = getRing();
        // An outer ring reaches a pixel under the ring drawn before it, so no gap shows between them.
        int r0 = hole + (radius - hole) * ring / rings - (ring > 0 ? 1 : 0);
        int r1 = hole + (radius - hole) * (ring + 1) / rings;
        int cx = plot.getCenterX();
        int cy = plot.getCenterY();
        BoundsRect box = this.chartRenderer.getScratchRect();
        // Screen angles run clockwise from 3 o'clock; the first slice angle counts from 12.
        double angle = getSource().getStartAngle() - 90.0;

        for (int i = 0; i < this.size; i++) {
            // When the total is 0, every sweep is 0 and the division is never made.
            double sweep = total > 0.0 ? values[i] * 360.0 / total : 0.0;
            double mid = Math.toRadians(angle + sweep / 2.0);
            double cos = Math.cos(mid);
            double sin = Math.sin(mid);
            // An exploded slice moves its centre along its mid-angle by a percent of the full
            // radius.
            int shift = radius * getExplosion(i) / 100;
            int x = cx + (int) Math.round(shift * cos);
            int y = cy + (int) Math.round(shift * sin);

            PolygonData arc = getArc(i);
            box.setRect(x - r1, y - r1, r1 * 2, r1 * 2);
            ChartRenderer.buildArcPath(arc, box, angle, sweep, r0 == 0);
            if (r0 > 0) {
                box.setRect(x - r0, y - r0, r0 * 2, r0 * 2);
                ChartRenderer.buildArcPath(this.inner, box, angle, sweep, false);
                // The inner edge is added in reverse, so the outline runs out along the outer arc
                // and back along the inner one without crossing itself.
                for (int j = this.inner.count; j-- > 0;) {
                    arc.add(this.inner.xs[j], this.inner.ys[j]);
                }
            }

            // The label anchor is halfway across the slice on its mid-angle.
            int r = (r0 + r1) / 2;
            getItemRenderer(i).paintSegment(dc, x + (int) Math.round(r * cos), y + (int) Math.round(r * sin));
            // The angles accumulate, so each slice starts where the last one ended.
            angle += sweep;
        }
    }
}
