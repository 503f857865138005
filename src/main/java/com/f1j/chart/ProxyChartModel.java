/*
 * Exposes a TrendLine as a chart point: the index, paint format and text come from the trend line,
 * and the color offset is the palette color for the trend line's series index. It has no slot or
 * group (both -1), no label and no marker, and always reports visible and rendered but not
 * automatic.
 */
package com.f1j.chart;

import com.f1j.paint.ClipHelper;
import com.f1j.paint.PaintFormat;
import com.calnodor.util.FormatBuffer;

/**
 * A point view backed by a {@link TrendLine}.
 */
public class ProxyChartModel extends PointBase {
    private TrendLine source;

    ProxyChartModel(TrendLine mgr) {
        super(mgr.getContext());
        this.source = mgr;
    }

    public int getIndex() {
        return this.source.getIndex();
    }

    public int getSlot() {
        return -1;
    }

    public int getOffset() {
        return ChartDefaults.getPaletteColor(this.source.getSeriesIndex(), true);
    }

    public ClipHelper getLabel() {
        return null;
    }

    public int getGroupIndex() {
        return -1;
    }

    public Marker getMarker() {
        return null;
    }

    public PaintFormat getFormatValue() {
        return this.source.format;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isRendered() {
        return true;
    }

    public boolean isAutoValue() {
        return false;
    }

    public FormatBuffer formatText(FormatBuffer out) {
        return this.source.appendText(out);
    }
}
