package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.BoxShape;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.calnodor.util.FormatBuffer;

/**
 * One entry box: a key square followed by the entry text. Legend cells are entries of the legend
 * group; point items of a series view use the same box for their labels.
 */
class SeriesItem extends BoundsRect {
    ChartRenderer owner;
    PointInterface entry;
    /** Font size in percent of the entry font, lowered when the legend is shrunk. */
    int fontPercent = 100;
    int keySize;
    int textWidth;
    int textHeight;
    /** The last entry that fits is drawn with an ellipsis. */
    boolean truncated;
    private String text;

    SeriesItem(ChartRenderer owner) {
        this.owner = owner;
    }

    void setEntry(PointInterface entry) {
        this.entry = entry;
        this.text = null;
    }

    boolean isVisible() {
        return this.entry == null || this.entry.isVisible();
    }

    /**
     * The selection shape of this item, or null when it shows nothing.
     */
    BoxShape getShape() {
        // The item has no shape only when it is hidden or both sides are 0 or less; a box with
        // just one empty side still gets one.
        if (!isVisible() || this.width <= 0 && this.height <= 0) {
            return null;
        }
        BoxShape shape = new BoxShape();
        shape.setBounds(this.left, this.top, this.width, this.height);
        return shape;
    }

    String getText() {
        // The text is formatted once and cached; setEntry and scaleFont clear it.
        if (this.text == null && this.entry != null) {
            FormatBuffer buffer = this.owner.getFormatBuffer();
            this.text = ((PointBase) this.entry).formatText(buffer).toString();
        }
        return this.text == null ? "" : this.text;
    }

    /**
     * The width the key takes before the text.
     */
    int getIndentWidth() {
        return this.keySize;
    }

    void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    void scaleFont(int percent, int minFontSize) {
        // The percent is kept at 1 or more.
        this.fontPercent = Math.max(percent, 1);
        this.text = null;
    }

    /**
     * Measures key and text, then sets this box's size within maxWidth and maxHeight. The key is
     * a square of the text height; with keyAligned the text starts at indent for every entry.
     */
    void measureEntry(DrawContext context, int maxWidth, int maxHeight, int indent, boolean keyAligned) {
        String s = getText();
        if (context != null) {
            applyFont(context);
            this.textHeight = context.getTextHeight();
            this.textWidth = context.measureString(s);
        } else {
            // Without a context the last measured sizes stay. The height is at least 1, so the key
            // keeps a size.
            this.textHeight = Math.max(this.textHeight, 1);
        }
        this.keySize = this.textHeight;
        // With keyAligned and indent 20, a key of 12 still takes 20, so the texts line up across
        // entries; without it the key takes 12.
        int keyPart = keyAligned ? Math.max(indent, this.keySize) : this.keySize;
        // Key, inset and text are clipped to maxWidth: a key of 12, inset 2 and text 50 give 64.
        this.width = Math.min(keyPart + this.owner.insetX + this.textWidth, maxWidth);
        this.height = Math.min(Math.max(this.textHeight, this.keySize), maxHeight);
    }

    /**
     * Draws the key square and the text; an entry outside the group box is skipped.
     */
    void paintEntry(DrawContext context, int index, boolean inside) {
        if (!inside || !isVisible()) {
            return;
        }
        // The height may have been clipped to maxHeight, so the key is limited to it and centred
        // vertically.
        int key = Math.min(this.keySize, this.height);
        int keyTop = this.top + (this.height - key) / 2;
        // The key takes the fill of the entry's series or point, automatic fills its colour.
        int color = this.entry != null ? this.entry.getOffset() : index;
        ClipHelper fill = getFill();
        if (fill != null) {
            this.owner.paintFill(context, fill, color);
            context.fillRect(this.left, keyTop, key, key);
        } else {
            context.fillRectWithColor(this.left, keyTop, key, key, color);
        }
        applyFont(context);
        context.setPenBlack();
        context.drawRect(this.left, keyTop, key, key);
        // The ellipsis is added only when painting; the measured width does not include it.
        String s = this.truncated ? getText() + "..." : getText();
        char[] chars = s.toCharArray();
        int x = this.left + key + this.owner.insetX;
        // This centres the text on its baseline. With top 10, height 14, ascent 11 and descent 3,
        // y = 10 + 22 / 2 = 21.
        int y = this.top + (this.height + context.getAscent() - context.getDescent()) / 2;
        context.drawChars(chars, 0, chars.length, x, y);
    }

    void paint(DrawContext context) {
        paintEntry(context, 0, true);
    }

    /** The fill of a series entry or a point entry; other entries (trend lines) have none. */
    private ClipHelper getFill() {
        if (this.entry instanceof SeriesPoint) {
            return ((SeriesPoint) this.entry).getNumberFormat();
        }
        if (this.entry instanceof SheetPoint) {
            return ((SheetPoint) this.entry).getDataSource();
        }
        return null;
    }

    /** The legend's font and colour, its size lowered to fontPercent while the legend shrinks. */
    void applyFont(DrawContext context) {
        SeriesView legend = this.owner.getLegendModel();
        this.owner.applyFormat(context, legend);
        if (this.fontPercent != 100) {
            // The size is changed on a copy, so the legend's own text font keeps its size.
            Font2 font = new Font2();
            font.copyFrom(legend.getTextObj());
            // Integer arithmetic: size 10 at 85 percent gives 8.
            font.setSize(font.size * this.fontPercent / 100);
            context.setFont(font);
        }
    }

    /**
     * With a context the group is drawing and the entry paints itself; without one, a hit on an
     * entry selects the legend it belongs to.
     */
    void hitTest(DrawContext context, ChartSelector selector) {
        if (context != null) {
            paint(context);
        } else if (isVisible() && containsPoint(selector.hitX, selector.hitY)) {
            // A hit selects the whole legend view, not the single entry.
            selector.setPending(this.owner.getLegendView());
        }
    }
}
