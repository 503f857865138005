/*
 * A DrawContext that draws nothing, estimates text metrics from one font size and can collect the
 * distinct integer values read from its clip state, pen style and font attributes during drawing
 * calls. Widths are half the font size per character, text height is the size itself and descent
 * three quarters of it. applyFontNative has to run before measuring, because fontSize is set only
 * there. Collection starts with setCharTracking(true) and flushPoints returns what was gathered.
 * It stops and discards everything when more than 256 values are seen, when an image is drawn, or
 * when clipState.isOperator or isFuncOrText is true on a call that reads the clip state.
 */
package com.f1j.paint;

import com.f1j.ui.ImageControl;

public class TextMeasureCanvas extends DrawContext
{
    /**
     * Null means tracking is off; otherwise one flag per value from 0 to 255.
     */
    private boolean[] seenChars;
    /**
     * Values outside 0 to 255, unique and in the order first seen. The length of 257 covers the
     * most that can be stored before the 256 limit stops tracking.
     */
    private int[] extraChars;
    private int extraCount;
    /**
     * Distinct values across both stores; it sizes the array flushPoints returns.
     */
    private int uniqueCount;
    private BoundsRect bounds;
    /**
     * Stays 0 until applyFontNative runs, so every text measure is 0 before then.
     */
    private int fontSize;
    
    public TextMeasureCanvas() {
        super();
        this.seenChars = null;
        this.extraChars = null;
        this.extraCount = 0;
        this.uniqueCount = 0;
        // Starts at the origin with the largest int size. getPenState returns this same object, so
        // changes made through it alter the stored clip.
        this.bounds = new BoundsRect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.init(null, null, null, false, null);
        this.setResolution(72, 72);
    }
    
    /**
     * Any call discards what was collected: true starts a new empty set, and false turns tracking
     * off so flushPoints returns null.
     */
    public void setCharTracking(final boolean enabled) {
        this.extraChars = null;
        this.extraCount = 0;
        this.uniqueCount = 0;
        this.seenChars = (enabled ? new boolean[256] : null);
    }
    
    /**
     * Values 0 to 255 come first in ascending order, then the others in the order first seen:
     * recording 300, 65 and 7 yields 7, 65, 300. The collection is not reset.
     */
    public int[] flushPoints() {
        if (this.seenChars == null) {
            return null;
        }
        final int[] values = new int[this.uniqueCount];
        int count = 0;
        for (int i = 0; i < this.seenChars.length; ++i) {
            if (this.seenChars[i]) {
                values[count++] = i;
            }
        }
        if (this.extraChars != null) {
            for (int j = 0; j < this.extraCount; ++j) {
                values[count++] = this.extraChars[j];
            }
        }
        return values;
    }
    
    // Tracking is switched off once more than 256 distinct values have been seen.
    private void recordChar(final int value) {
        if (this.seenChars == null) {
            return;
        }
        if (value < 0 || value >= 256) {
            if (this.extraChars == null) {
                this.extraChars = new int[257];
            }
            for (int i = 0; i < this.extraCount; ++i) {
                if (value == this.extraChars[i]) {
                    return;
                }
            }
            this.extraChars[this.extraCount++] = value;
            ++this.uniqueCount;
        }
        else if (!this.seenChars[value]) {
            ++this.uniqueCount;
            this.seenChars[value] = true;
        }
        // The check comes after the new value is counted, so the 257th distinct value turns
        // tracking off and all gathered values are lost.
        if (this.uniqueCount > 256) {
            this.setCharTracking(false);
        }
    }
    
    /**
     * The row is always recorded, and the column too when clipState.isRef is true.
     */
    private void getRenderer() {
        if (this.seenChars != null) {
            if (this.clipState.isOperator() || this.clipState.isFuncOrText()) {
                this.setCharTracking(false);
            }
            else {
                this.recordChar(this.clipState.getRow());
                if (this.clipState.isRef()) {
                    this.recordChar(this.clipState.getCol());
                }
            }
        }
    }
    
    private void recordKeyChar() {
        if (this.seenChars != null && !this.penStyle.isEmpty()) {
            this.recordChar(this.penStyle.getCode());
        }
    }
    
    private void recordMarkChar() {
        if (this.seenChars != null) {
            this.recordChar(this.fontAttrs.getMark());
        }
    }
    
    public void beginPaint() {
    }
    
    public void endPaint() {
    }
    
    /**
     * fillRect, fillRoundRect, fillEllipse, fillPoly, drawPolyline and drawLineOutline record from
     * the clip state. The rectangle, ellipse, line and poly outline calls record the pen code, and
     * the text calls record the font mark.
     */
    public void fillRect(final int x, final int y, final int width, final int height) {
        this.getRenderer();
    }
    
    public void fillRoundRect(final int x1, final int y1, final int x2, final int y2, final int cornerWidth, final int cornerHeight) {
        this.getRenderer();
    }
    
    public void drawRect(final int x, final int y, final int width, final int height) {
        this.recordKeyChar();
    }
    
    public void moveTo(final int x, final int y) {
    }
    
    public void fillEllipse(final int x, final int y, final int width, final int height, final int cornerX, final int cornerY) {
        this.getRenderer();
    }
    
    public void drawEllipse(final int x, final int y, final int width, final int height, final int cornerX, final int cornerY) {
        this.recordKeyChar();
    }
    
    public void drawLineOutline(final int x, final int y, final int width, final int height) {
        this.getRenderer();
    }
    
    public void strokeRect(final int x, final int y, final int width, final int height) {
        this.recordKeyChar();
    }
    
    public void setClip(final int left, final int top, final int width, final int height) {
        this.bounds.left = left;
        this.bounds.top = top;
        this.bounds.width = width;
        this.bounds.height = height;
    }
    
    public BoundsRect getPenState() {
        return this.bounds;
    }
    
    public void flushPending() {
    }
    
    public void finishPending() {
    }
    
    public void lineSegment(final int x1, final int y1, final int x2, final int y2) {
        this.recordKeyChar();
    }
    
    public void drawPolyline(final int[] xs, final int[] ys, final int count) {
        this.getRenderer();
    }
    
    public void fillPolygon(final int[] xs, final int[] ys, final int count) {
    }
    
    public void fillPoly(final PolygonData polygonData) {
        this.getRenderer();
    }
    
    public void strokePoly(final PolygonData polygonData) {
        this.recordKeyChar();
    }
    
    /**
     * Five characters at size 11 give (int)(27.5 + 0.5) = 28.
     */
    public int measureString(final String text) {
        return (int)(text.length() * this.fontSize * 0.5 + 0.5);
    }
    
    public int measureChars(final char[] chars, final int start, final int length) {
        return (int)(length * this.fontSize * 0.5 + 0.5);
    }
    
    /**
     * Truncates instead of rounding, so at size 11 one character measures 5, and five single
     * measures total 25 rather than the 28 measureString gives.
     */
    public int measureChar(final char c) {
        return (int)(this.fontSize * 0.5);
    }
    
    public int getTextHeight() {
        return this.fontSize;
    }
    
    /**
     * Size 10 gives a descent of (int)(7.5 + 0.5) = 8, which leaves an ascent of 2.
     */
    public int getAscent() {
        return this.fontSize - this.getDescent();
    }
    
    public void drawChars(final char[] chars, final int start, final int length, final int x, final int y) {
        this.recordMarkChar();
    }
    
    public void drawRotatedChars(final char[] chars, final int start, final int length, final int x, final int y, final double angle) {
        this.recordMarkChar();
    }
    
    public int getDescent() {
        return (int)(this.fontSize * 0.75 + 0.5);
    }
    
    /**
     * Any image ends tracking and discards what was gathered.
     */
    public void drawImage(final ImageControl image, final int x, final int y, final int width, final int height, final Object context) {
        this.setCharTracking(false);
    }
    
    public void drawBezier(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
    }
    
    public Object getNativeFont() {
        return null;
    }
    
    /**
     * scale acts as a percentage. 144000 is 1440 * 100, so the scaled formula is the plain one with
     * scale applied. The plain one is used when scale is 100 or the scaled resolution already
     * equals resolution.
     */
    public void applyFontNative(final Font2 font, final int scale, final int resolution) {
        if (scale != 100) {
            final int scaledResolution = DrawContext.setCursorScaled(this.getScaledResolutionY() * scale, 100);
            if (scaledResolution != resolution) {
                this.fontSize = DrawContext.setCursorScaled(font.size * resolution * scale, 144000);
                return;
            }
        }
        this.fontSize = DrawContext.setCursorScaled(font.size * resolution, 1440);
    }
}
