package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;

/**
 * Label placement for a bar by the label's position: past the end of the bar (1), inside its end
 * (2), on its centre (3) or inside its base (4). The end is the top of a column and the right end
 * of a horizontal bar.
 */
class BarItemRenderer extends ItemRenderer {
    BarItemRenderer(ChartRenderer owner, CellRegion region) {
        super(owner, region);
    }

    void paintBar(DrawContext dc, BoundsRect bar, boolean stacked) {
        // The anchor stays on the bar centre whichever position is chosen.
        this.anchorX = bar.getCenterX();
        this.anchorY = bar.getCenterY();
        // measure sets the width and height that are used below.
        measure(dc);
        // The owner's horizontal inset serves as the gap in both directions.
        int gap = this.owner.insetX;
        // The label is centred by default, so position 3 and unknown positions need no case.
        int left = bar.getCenterX() - this.width / 2;
        int top = bar.getCenterY() - this.height / 2;
        switch (labelPosition()) {
        case 1:
            // A stacked bar is placed as a column, where only top moves.
            if (stacked) {
                top = bar.top - gap - this.height;
            } else {
                left = bar.getRight() + gap;
            }
            break;
        case 2:
            if (stacked) {
                top = bar.top + gap;
            } else {
                left = bar.getRight() - gap - this.width;
            }
            break;
        case 4:
            if (stacked) {
                top = bar.getBottom() - gap - this.height;
            } else {
                left = bar.left + gap;
            }
            break;
        }
        setRect(left, top, this.width, this.height);
    }
}
