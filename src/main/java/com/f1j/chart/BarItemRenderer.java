package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;

/**
 * Label placement for a bar: the label goes past the end of the bar, at the top of a column or
 * at the right end of a horizontal bar.
 */
class BarItemRenderer extends ItemRenderer {
    BarItemRenderer(ChartRenderer owner, CellRegion region) {
        super(owner, region);
    }

    void paintBar(DrawContext dc, BoundsRect bar, boolean stacked) {
        if (!stacked) {
            // Horizontal bar: the label starts just past the right end.
            int w = dc != null ? dc.measureString(getText()) : 0;
            place(dc, bar.getRight() + this.owner.insetX + w / 2, bar.getCenterY(), 0);
        } else {
            place(dc, bar.getCenterX(), bar.top, 1);
        }
    }
}
