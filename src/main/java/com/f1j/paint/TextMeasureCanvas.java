package com.f1j.paint;

import com.f1j.ui.ImageControl;

/**
 * A DrawContext that paints nothing. Text metrics are estimated from fontSize alone, and drawing
 * calls only record values from the current state while tracking is on.
 */
public class TextMeasureCanvas extends DrawContext
{
    private boolean[] seenChars;
    private int[] extraChars;
    private int extraCount;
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
        // Bounds start as an effectively unlimited area at the origin.
        this.bounds = new BoundsRect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.init(null, null, null, false, null);
        // Resolution is fixed at 72 in both directions.
        this.setResolution(72, 72);
    }
    
    /**
     * Turning tracking on or off always discards everything collected so far.
     */
    public void setCharTracking(final boolean b) {
        this.extraChars = null;
        this.extraCount = 0;
        this.uniqueCount = 0;
        this.seenChars = (b ? new boolean[256] : null);
    }
    
    /**
     * Values 0 to 255 come first in ascending order, followed by the rest in first-seen order. The
     * array length equals uniqueCount, and the result is null when tracking is off.
     */
    public int[] flushPoints() {
        if (this.seenChars == null) {
            return null;
        }
        final int[] array = new int[this.uniqueCount];
        int n = 0;
        for (int i = 0; i < this.seenChars.length; ++i) {
            if (this.seenChars[i]) {
                array[n++] = i;
            }
        }
        if (this.extraChars != null) {
            for (int j = 0; j < this.extraCount; ++j) {
                array[n++] = this.extraChars[j];
            }
        }
        return array;
    }
    
    // Tracking is switched off once more than 256 distinct values have been seen.
    private void recordChar(final int n) {
        if (this.seenChars == null) {
            return;
        }
        if (n < 0 || n >= 256) {
            if (this.extraChars == null) {
                // 257 slots are enough because tracking stops as soon as uniqueCount passes 256,
                // and extraCount never exceeds uniqueCount.
                this.extraChars = new int[257];
            }
            for (int i = 0; i < this.extraCount; ++i) {
                if (n == this.extraChars[i]) {
                    return;
                }
            }
            this.extraChars[this.extraCount++] = n;
            ++this.uniqueCount;
        }
        else if (!this.seenChars[n]) {
            ++this.uniqueCount;
            this.seenChars[n] = true;
        }
        if (this.uniqueCount > 256) {
            this.setCharTracking(false);
        }
    }
    
    /**
     * An operator or function/text clip state stops tracking entirely instead of just skipping
     * that value.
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
    
    public void fillRect(final int n, final int n2, final int n3, final int n4) {
        this.getRenderer();
    }
    
    public void fillRoundRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.getRenderer();
    }
    
    public void drawRect(final int n, final int n2, final int n3, final int n4) {
        this.recordKeyChar();
    }
    
    public void moveTo(final int n, final int n2) {
    }
    
    public void fillEllipse(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.getRenderer();
    }
    
    public void drawEllipse(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.recordKeyChar();
    }
    
    public void drawLineOutline(final int n, final int n2, final int n3, final int n4) {
        this.getRenderer();
    }
    
    public void strokeRect(final int n, final int n2, final int n3, final int n4) {
        this.recordKeyChar();
    }
    
    public void setClip(final int left, final int top, final int width, final int height) {
        this.bounds.left = left;
        this.bounds.top = top;
        this.bounds.width = width;
        this.bounds.height = height;
    }
    
    /**
     * Returns the stored rectangle itself, not a copy.
     */
    public BoundsRect getPenState() {
        return this.bounds;
    }
    
    public void flushPending() {
    }
    
    public void finishPending() {
    }
    
    public void lineSegment(final int n, final int n2, final int n3, final int n4) {
        this.recordKeyChar();
    }
    
    public void drawPolyline(final int[] array, final int[] array2, final int n) {
        this.getRenderer();
    }
    
    public void fillPolygon(final int[] array, final int[] array2, final int n) {
    }
    
    public void fillPoly(final PolygonData polygonData) {
        this.getRenderer();
    }
    
    public void strokePoly(final PolygonData polygonData) {
        this.recordKeyChar();
    }
    
    /**
     * Every character counts as half the font size, rounded: 5 characters at size 12 measure 30.
     */
    public int measureString(final String s) {
        return (int)(s.length() * this.fontSize * 0.5 + 0.5);
    }
    
    public int measureChars(final char[] array, final int n, final int n2) {
        return (int)(n2 * this.fontSize * 0.5 + 0.5);
    }
    
    /**
     * Truncated rather than rounded. At size 13 this gives 6, so two characters sum to 12 while
     * measureString gives 13.
     */
    public int measureChar(final char c) {
        return (int)(this.fontSize * 0.5);
    }
    
    public int getTextHeight() {
        return this.fontSize;
    }
    
    public int getAscent() {
        return this.fontSize - this.getDescent();
    }
    
    public void drawChars(final char[] array, final int n, final int n2, final int n3, final int n4) {
        this.recordMarkChar();
    }
    
    public void drawRotatedChars(final char[] array, final int n, final int n2, final int n3, final int n4, final double n5) {
        this.recordMarkChar();
    }
    
    /**
     * Three quarters of the font size, rounded: size 12 gives a descent of 9 and an ascent of 3.
     */
    public int getDescent() {
        return (int)(this.fontSize * 0.75 + 0.5);
    }
    
    public void drawImage(final ImageControl imageControl, final int n, final int n2, final int n3, final int n4, final Object o) {
        this.setCharTracking(false);
    }
    
    public void drawBezier(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }
    
    public Object getNativeFont() {
        return null;
    }
    
    /**
     * n acts as a percentage. 144000 is 1440 * 100, so the scaled formula is the plain one with n
     * applied. The plain one is used when n is 100 or the scaled resolution already equals n2.
     */
    public void applyFontNative(final Font2 font2, final int n, final int n2) {
        if (n != 100) {
            final int setCursorScaled = DrawContext.setCursorScaled(this.getScaledResolutionY() * n, 100);
            if (setCursorScaled != n2) {
                this.fontSize = DrawContext.setCursorScaled(font2.size * n2 * n, 144000);
                return;
            }
        }
        this.fontSize = DrawContext.setCursorScaled(font2.size * n2, 1440);
    }
}
