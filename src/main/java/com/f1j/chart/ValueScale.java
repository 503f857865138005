package com.f1j.chart;

import com.f1j.paint.Bounds2;

/**
 * An axis view as a scale: values map through its renderer onto its hit area, which lies along
 * the axis line.
 */
abstract class ValueScale extends ChartDataSeries implements AxisMapping {
    ValueScale(ChartRenderer context) {
        super(context);
    }

    int mapValue(double value) {
        return this.scale.valueToPixel(value);
    }

    /** The pixel width of one unit at value. */
    int spanOf(double value) {
        return this.scale.computeSpan(value);
    }

    public int toPixel(double value, boolean clamp) {
        // Without clamp the pixel may lie outside the hit area.
        int pixel = mapValue(value);
        if (clamp) {
            Bounds2 b = this.hitArea;
            // With centered set the pixel is clamped between the hit area's top and bottom,
            // otherwise between its left and right.
            pixel = this.centered ? Math.max(b.top, Math.min(b.bottom, pixel))
                    : Math.max(b.left, Math.min(b.right, pixel));
        }
        return pixel;
    }

    public int getLength() {
        // The length is the data source's getFormatIndex; the extent is the item count.
        return this.dataSource.getFormatIndex();
    }

    public int getExtent() {
        return getItemCount();
    }
}
