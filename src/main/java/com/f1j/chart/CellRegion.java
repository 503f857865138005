package com.f1j.chart;

import com.f1j.paint.PolygonData;
import com.f1j.paint.Rgn;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * One data point of a series view as a selectable part: the series view and the index of the
 * point in its spec.
 */
public class CellRegion extends Obj implements ChartPart, CellOptions {
    public ChartSeries3 series;
    public int index;
    /** The part a selection of this point resolves to: the region itself. */
    public final ChartPart part = this;

    /**
     * Unbound: series is null, so isSelected is false.
     */
    public CellRegion() {
    }

    public CellRegion(ChartSeries3 series) {
        this.series = series;
    }

    void set(ChartSeries3 series, int index) {
        this.series = series;
        this.index = index;
    }

    /**
     * A region is selected once it is bound to a point of a series view.
     */
    public boolean isSelected() {
        return this.series != null;
    }

    /**
     * index counts every point of the spec, not only the visible ones.
     */
    SeriesInterface getPoint() {
        return this.series.spec.getSeriesAt(this.index);
    }

    public ChartDragTracker createDragTracker(ChartInteractionHandler handler) {
        return null;
    }

    public void finish() {
    }

    /** The row and column a selection of this point is found by (SeriesHost.getHitCell). */
    public void readBounds(int[] indices) {
        // Row is the series' position in its host; column is the spec index, not the visible
        // position.
        indices[0] = this.series.getHost().indexOfSeries(this.series);
        indices[1] = this.index;
    }

    /**
     * Marks the outline of every visible point of the series that shows this index.
     */
    public void addRegions(Rgn region) {
        for (int i = this.series.getSize(); i-- > 0;) {
            // i is a visible position, so entries are matched by spec index.
            if (this.series.getItemRegion(i).index == this.index) {
                PolygonData outline = this.series.getPointBounds(i);
                // A point with no outline gets no marker.
                if (outline != null) {
                    ChartSelector.addCenterMarker(region, outline);
                }
            }
        }
    }

    public Format getFormat() {
        return getPoint().toFormat();
    }

    public Object getTarget() {
        return getPoint();
    }

    public String getName() {
        return this.series.getName();
    }

    public short getKind() {
        return 11;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isDraggable() {
        return false;
    }

    public boolean hasItems() {
        return true;
    }

    public void applyFormat(Format format) throws F1Exception {
        getPoint().applyFormat(format);
    }
}
