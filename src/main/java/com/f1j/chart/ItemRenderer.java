package com.f1j.chart;

import com.f1j.paint.DrawContext;

/**
 * Places the label of one point of a series view: layout hands it the anchor of the point, and
 * painting draws the point's data label text centred on that anchor.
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
        String s = getText();
        int w = dc != null ? dc.measureString(s) : 0;
        int h = dc != null ? dc.getTextHeight() : 0;
        // The label sits above the marker, or centred on the point when there is no marker.
        int top = halfSize > 0 ? y - halfSize - h : y - h / 2;
        setRect(x - w / 2, top, w, h);
    }

    String getText() {
        DataLabelProps label = getPoint().getLabelProps();
        if (label == null || label.getType() == 0) {
            return "";
        }
        String s = label.getText();
        return s == null ? "" : s;
    }

    void paint(DrawContext dc) {
        String s = getText();
        if (s.length() > 0 && isVisible()) {
            char[] chars = s.toCharArray();
            dc.setPenBlack();
            dc.drawChars(chars, 0, chars.length, this.left, this.top + dc.getAscent());
        }
    }
}
