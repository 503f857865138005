package com.f1j.chart;

import com.f1j.paint.DrawContext;

/**
 * Places the label of one point of a series view: layout hands it the anchor of the point, and
 * painting draws the point's data label text at the label's position from that anchor.
 */
class ItemRenderer extends SeriesItem {
    CellRegion region;
    int anchorX;
    int anchorY;

    ItemRenderer(ChartRenderer owner, CellRegion region) {
        super(owner);
        this.region = region;
    }

    SeriesInterface getPoint() {
        return this.region.getPoint();
    }

    boolean isVisible() {
        // A region without a series, or a point without valid data, shows no label.
        return this.region.series != null && getPoint().hasValidData();
    }

    /**
     * A point drawn as a segment or area edge: the anchor is the point itself.
     */
    void paintSegment(DrawContext dc, int x, int y) {
        place(dc, x, y, 0);
    }

    /**
     * A point drawn as a marker of the given half size around (x, y).
     */
    void paintMarker(DrawContext dc, int x, int y, int halfSize) {
        place(dc, x, y, halfSize);
    }

    void place(DrawContext dc, int x, int y, int halfSize) {
        this.anchorX = x;
        this.anchorY = y;
        measure(dc);
        // The gap keeps the label clear of the marker plus the inset. With halfSize 4 and insetX 2
        // the gap is 6, so a 12-high label above y = 100 gets top 100 - 6 - 12 = 82.
        int gap = halfSize + this.owner.insetX;
        int left = x - this.width / 2;
        int top = y - this.height / 2;
        // 1 outside end and 5 above, 6 below, 7 left, 8 right; the others centre on the point.
        switch (labelPosition()) {
        case 1:
        case 5:
            top = y - gap - this.height;
            break;
        case 6:
            top = y + gap;
            break;
        case 7:
            left = x - gap - this.width;
            break;
        case 8:
            left = x + gap;
            break;
        }
        setRect(left, top, this.width, this.height);
    }

    /** Sizes the box to the label text in the label's font. */
    void measure(DrawContext dc) {
        String s = getText();
        if (dc != null) {
            applyFont(dc);
        }
        this.width = dc != null ? dc.measureString(s) : 0;
        // Empty text takes no height, so an empty label has no size. With no context, both width
        // and height are 0.
        this.height = dc != null && s.length() > 0 ? dc.getTextHeight() : 0;
    }

    /** The chart's text font, or the label's own when it has one. */
    void applyFont(DrawContext dc) {
        // The chart's text format is applied first; the label's font overrides it only when the
        // label has one.
        this.owner.applyFormat(dc, this.owner.getRenderState());
        DataLabel label = getLabel();
        if (label != null && label.font != null) {
            dc.setFont(label.font);
        }
    }

    DataLabel getLabel() {
        return (DataLabel) getPoint().getLabelProps();
    }

    /**
     * The label's own position once it is set (a manual layout), else the default position for
     * the chart type.
     */
    short labelPosition() {
        DataLabel label = getLabel();
        short position = label.getPosition2();
        return position == 10 ? label.getPlacement() : position;
    }

    /**
     * Shown while the label's own type is set; getType of a label reports the series' chart type.
     */
    String getText() {
        DataLabel label = getLabel();
        if (label == null || !label.isSet()) {
            return "";
        }
        String s = label.getText();
        return s == null ? "" : s;
    }

    void paint(DrawContext dc) {
        String s = getText();
        if (s.length() > 0 && isVisible()) {
            char[] chars = s.toCharArray();
            applyFont(dc);
            dc.setPenBlack();
            // drawChars takes the baseline, so the ascent is added to the box's top.
            dc.drawChars(chars, 0, chars.length, this.left, this.top + dc.getAscent());
        }
    }
}
