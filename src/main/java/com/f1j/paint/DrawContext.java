/*
 * Abstract drawing surface: subclasses supply the device primitives (rectangles, ellipses,
 * polygons, lines, glyphs, images, clipping), and this class builds shapes, frames, text and
 * coordinate conversions on top of them. Most shapes are painted in two passes: a fill with the
 * brush held in clipState when it is not empty, then an outline with penStyle when it is not
 * hidden. Sheet coordinates become pixels through resolution and zoom, and origin and offset
 * changes reach the device as deltas through applyOffset. Font changes are cached so that
 * applyFontNative runs only when the font, size, resolution or zoom differ. Text is drawn either
 * directly or through a TextLayoutPainter made on first use. init must run before drawing because
 * it creates the pen, brush and font objects.
 */
package com.f1j.paint;

import com.f1j.mvc.Adapter;
import com.f1j.ui.ImageControl;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public abstract class DrawContext extends Obj {
    /**
     * Set only by init and read only by isPrinting.
     */
    protected boolean printing;
    public DrawContext parent;
    /**
     * Pen for outlines and lines; style 255 (isHidden) makes every outline step skip drawing. init
     * creates it and release drops it.
     */
    protected PenStyle penStyle;
    /**
     * Fill state read by every fill step and written by setPenColor, setBrush, setPattern and
     * setClipState; init creates it and release sets it to null.
     */
    protected ClipHelper clipState;
    /**
     * Point buffer shared by drawPoints and drawScaledPoints; the arrays only grow, and
     * pointCount, not their length, tells how many entries are valid.
     */
    private int pointCount;
    private int[] pointXs;
    private int[] pointYs;
    /**
     * Current pen position, moved by setCursor and by every lineBetween and shifted by
     * applyOffset; lineTo draws from here.
     */
    private int lastX;
    private int lastY;
    protected Font2 fontAttrs;
    protected int fontIndex;
    /**
     * Bit 1 is the flag behind setDirty and isFilled; bit 2 is the selected flag, which
     * drawRotatedText needs before it rotates.
     */
    protected int flags;
    protected Adapter adapter;
    /**
     * Zoom as a percentage; 100 leaves getScaledResolutionX/Y equal to the raw resolution.
     */
    private int zoom;
    /**
     * Both stay -1 until setResolution, and the scaling methods use them as they are, so
     * setResolution must follow init before any conversion.
     */
    private int resolutionX;
    private int resolutionY;
    /**
     * offset is the absolute position from setOffset and origin the sum of shiftOrigin moves;
     * cursor holds the negated total already passed to offsetDevice, so applyOffset can send only
     * the difference.
     */
    private int offsetX;
    private int offsetY;
    private int originX;
    private int originY;
    private int cursorX;
    private int cursorY;
    /**
     * Scratch rectangles: clipRect is rewritten on each pass of clipToRegionRect and tmpRect on
     * each layoutBounds call, so neither keeps a meaning between calls.
     */
    private Bounds clipRect;
    private Bounds tmpRect;
    /**
     * Created on the first text layout or FontSet draw and then reused for the life of the
     * context.
     */
    private TextLayoutPainter renderer;
    /**
     * Used only by fillRectWithColor, to hold the brush while a temporary color is filled.
     */
    private ClipHelper savedClip;
    /**
     * Font cache: the pointSize, resolution and zoom of the last applyFontNative call, with -1
     * meaning nothing is cached; applyFontState(null) clears all three.
     */
    private int lastPointSize;
    private int lastResolution;
    private int lastZoom;
    /**
     * Current path node; popPath replaces it with its parent, so it must be non-null when popped.
     */
    private ChartNode clipPath;

    // Clamps the angle to [-90, 90] (91 passes through unchanged) and packs it into the upper 16 bits.
    public static int angleToIndex(int angle) {
        if (angle != 91) {
            if (angle < -90) {
                angle = -90;
            } else if (angle > 90) {
                angle = 90;
            }
        }
        // Examples: 45 becomes 136 and returns 8,912,896; -120 clamps to -90, becomes 1 and
        // returns 65,536; 91 becomes 182 and returns 11,927,552, the only value above 181.
        angle = 91 + angle;
        return angle << 16;
    }

    /**
     * Sets defaults only: the pen, brush and font objects stay null until init, so init must be
     * called before any drawing or font method.
     */
    public DrawContext() {
        this.flags = 0;
        this.zoom = 100;
        this.resolutionX = -1;
        this.resolutionY = -1;
        this.savedClip = new ClipHelper();
        this.pointCount = 0;
        this.pointXs = null;
        this.pointYs = null;
        this.clipRect = new Bounds();
        this.tmpRect = new Bounds();
        this.lastPointSize = -1;
        this.lastResolution = -1;
        this.lastZoom = -1;
        this.clipPath = null;
    }

    /**
     * Resets state for a new target: a fresh pen (style 1, color 0, width 0, automatic), brush and
     * font objects, zoom 100, resolution -1, zero offset, origin and pen position, and an empty
     * point-size and resolution cache.
     */
    public void init(Object hWnd, Object identifier, Adapter adapter, boolean printing, Group group) {
        this.printing = printing;
        this.adapter = adapter;
        this.flags = 0;
        this.penStyle = new PenStyle();
        this.clipState = new ClipHelper();
        this.fontAttrs = new Font2();
        this.zoom = 100;
        this.resolutionY = -1;
        this.resolutionX = resolutionY;
        this.offsetY = 0;
        this.offsetX = 0;
        this.cursorX = 0;
        this.originX = 0;
        this.cursorY = 0;
        this.originY = 0;
        this.lastY = 0;
        this.lastX = 0;
        this.lastResolution = -1;
        this.lastPointSize = -1;
        this.clipPath = null;
    }

    public void setDirty(boolean dirty) {
        if (dirty) {
            this.flags |= 1;
        } else {
            // -2 has every bit set except bit 1, so only that flag clears; -3 below clears only
            // bit 2 in the same way.
            this.flags &= -2;
        }

    }

    public boolean isPrinting() {
        return this.printing;
    }

    public void setSelected(boolean selected) {
        if (selected) {
            this.flags |= 2;
        } else {
            this.flags &= -3;
        }

    }

    public boolean isSelected() {
        return (this.flags & 2) != 0;
    }

    /**
     * After this, any method that reads the pen, brush or font throws NullPointerException until
     * init runs again.
     */
    public void release() {
        this.penStyle = null;
        this.clipState = null;
        this.fontAttrs = null;
    }

    /** Inverts a rectangle in XOR mode; doing it twice restores the pixels. */
    public void invertRect(int x, int y, int width, int height) {
        beginPaint();
        fillRect(x, y, width, height);
        endPaint();
    }

    public abstract void beginPaint();

    public abstract void endPaint();

    public abstract void fillRect(int x, int y, int width, int height);

    public abstract void fillRoundRect(int x1, int y1, int x2, int y2, int cornerWidth, int cornerHeight);

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract void moveTo(int x, int y);

    public abstract void fillEllipse(int x, int y, int width, int height, int cornerX, int cornerY);

    public abstract void drawEllipse(int x, int y, int width, int height, int cornerX, int cornerY);

    public abstract void drawLineOutline(int x, int y, int width, int height);

    public abstract void drawBezier(int x1, int y1, int x2, int y2, int x3, int y3);

    public abstract void strokeRect(int x, int y, int width, int height);

    public abstract void setClip(int x, int y, int width, int height);

    public abstract BoundsRect getPenState();

    public abstract void flushPending();

    public abstract void finishPending();

    public abstract void drawPolyline(int[] xs, int[] ys, int count);

    public abstract void fillPolygon(int[] xs, int[] ys, int count);

    public abstract void fillPoly(PolygonData polygon);

    public abstract void strokePoly(PolygonData polygon);

    public abstract void lineSegment(int x1, int y1, int x2, int y2);

    public abstract int measureString(String text);

    public abstract int measureChars(char[] chars, int start, int length);

    public abstract int measureChar(char c);

    public abstract int getTextHeight();

    public abstract int getAscent();

    public abstract void drawChars(char[] chars, int start, int length, int x, int y);

    public abstract void drawRotatedChars(char[] chars, int start, int length, int x, int y, double angle);

    public abstract int getDescent();

    public abstract void drawImage(ImageControl image, int x, int y, int width, int height, Object context);

    public abstract Object getNativeFont();

    public abstract void applyFontNative(Font2 font, int scale, int resolution);

    public Adapter getAdapter() {
        return this.adapter;
    }

    /** value divided by divisor, rounded: a size in twips times the resolution to pixels. */
    public static int setCursorScaled(int value, int divisor) {
        return roundDiv(value, divisor);
    }

    /**
     * Adding half the divisor before integer division rounds non-negative results half up:
     * roundDiv(150, 100) is 2 and roundDiv(149, 100) is 1. Java truncates toward zero, so
     * negatives round otherwise: roundDiv(-160, 100) is -1. A zero divisor throws
     * ArithmeticException.
     */
    public static final int roundDiv(int value, int divisor) {
        return (value + divisor / 2) / divisor;
    }

    public void setZoomLevel(int level) {
        this.zoom = level;
    }

    public int getZoom() {
        return this.zoom;
    }

    public void setResolution(int x, int y) {
        this.resolutionX = x;
        this.resolutionY = y;
    }

    public int scaleX(int sheetX) {
        // At 96 dpi and zoom 100, sheetX 1440 gives (13,824,000 + 72,000) / 144,000 = 96. The
        // product is int arithmetic, so at those settings sheetX must stay below about 223,000 to
        // avoid overflow.
        return roundDiv(sheetX * this.resolutionX * this.zoom, 144000);
    }

    public int scaleY(int sheetY) {
        return roundDiv(sheetY * this.resolutionY * this.zoom, 144000);
    }

    public int unscaleX(int pixelX) {
        // Inverse of scaleX: at 96 dpi and zoom 100, 96 pixels give (13,824,000 + 4,800) / 9,600 =
        // 1440. A zero resolution or zoom divides by zero.
        return roundDiv(pixelX * 144000, this.resolutionX * this.zoom);
    }

    public int unscaleY(int pixelY) {
        return roundDiv(pixelY * 144000, this.resolutionY * this.zoom);
    }

    public int getResolutionX() {
        return this.resolutionX;
    }

    public int getScaledResolutionX() {
        // Resolution scaled by the zoom percentage, rounded: 96 dpi at zoom 150 gives (14,400 +
        // 50) / 100 = 144.
        return roundDiv(this.resolutionX * this.zoom, 100);
    }

    public int getResolutionY() {
        return this.resolutionY;
    }

    public int getScaledResolutionY() {
        return roundDiv(this.resolutionY * this.zoom, 100);
    }

    public int getTwipsX() {
        // Same product over 7200 here and over 14400 in getPointsX/Y: 96 dpi at zoom 100 gives
        // (9,600 + 3,600) / 7,200 = 1 and (9,600 + 7,200) / 14,400 = 1.
        return roundDiv(this.resolutionX * this.zoom, 7200);
    }

    public int getTwipsY() {
        return roundDiv(this.resolutionY * this.zoom, 7200);
    }

    public int getPointsX() {
        return roundDiv(this.resolutionX * this.zoom, 14400);
    }

    public int getPointsY() {
        return roundDiv(this.resolutionY * this.zoom, 14400);
    }

    public void resetClip() {
        this.clipState.update(0, 0, 0, false);
    }

    public void setPenColor(int colorIndex) {
        // Writes the brush, not penStyle: pattern 1 with colorIndex as foreground and 0 as
        // background, so later fills use this color while outlines keep the pen.
        this.clipState.update(1, colorIndex, 0, false);
    }

    public void setClipState(ClipHelper state) {
        this.clipState.copyFrom(state);
    }

    public void setPenRgb(int red, int green, int blue) {
        // The three values go to the brush in order as pattern, foreground and background.
        this.clipState.update(red, green, blue, false);
    }

    public void setPenBlack() {
        // Style 255 makes isHidden true, so every outline and line step skips drawing until
        // another pen is set.
        this.penStyle.update(255, 0, 0, false);
    }

    public void setPenWidth(int width) {
        this.penStyle.update(1, width, 0, false);
    }

    public void setPenAttr(int width, int color) {
        // Solid pen (style 1); the argument order here is width first, while update takes the
        // color before the width.
        this.penStyle.update(1, color, width, false);
    }

    public void setPenStyle(PenStyle pen) {
        this.penStyle.update(pen.getAlpha(), pen.getColor(), pen.getWidth(), false);
    }

    public void setPenRgbSwapped(int red, int green, int blue) {
        // The first argument becomes the pen style, the third its color and the second its width;
        // drawText and drawRotatedText rely on this order.
        this.penStyle.update(red, blue, green, false);
    }

    /**
     * Paints a frame one pixel wide by filling rectangles with the brush: top row and left column
     * in one edge color, interior in color 2, bottom row and right column in the other. Sunken
     * puts 67 top-left and 71 bottom-right, raised swaps them. For width 4, height 3 the pieces
     * cover 4 + 2 + 2 + 3 + 1 = 12 pixels, each once. The brush is left at the second edge color.
     */
    public void drawFrame(int x, int y, int width, int height, boolean sunken) {
        byte faceColor = 2;
        int firstColor = 67;
        int secondColor = 71;
        int edgeColor = sunken ? firstColor : secondColor;
        this.setPenColor(edgeColor);
        this.fillRect(x, y, width, 1);
        this.fillRect(x, y + 1, 1, height - 1);
        this.setPenColor(faceColor);
        this.fillRect(x + 1, y + 1, width - 2, height - 2);
        edgeColor = sunken ? secondColor : firstColor;
        this.setPenColor(edgeColor);
        this.fillRect(x + 1, y + height - 1, width - 1, 1);
        this.fillRect(x + width - 1, y + 1, 1, height - 2);
    }

    protected void applyOffset() {
        // offsetDevice receives only the change since the last call. Afterwards cursorX always equals
        // originX - offsetX. For example, after setOffset(5, 0) and then shiftOrigin(3, 0), the
        // deltas are 5 and -3, and cursorX ends at -2.
        int deltaX = this.cursorX - this.originX + this.offsetX;
        int deltaY = this.cursorY - this.originY + this.offsetY;
        this.offsetDevice(deltaX, deltaY);
        // The pen position moves by the same delta as the cursor, so it stays in the same frame as
        // the shifted device coordinates.
        this.cursorX -= deltaX;
        this.cursorY -= deltaY;
        this.lastX -= deltaX;
        this.lastY -= deltaY;
    }

    /** Shifts the device's drawing origin by dx, dy; a device without one ignores it. */
    protected void offsetDevice(int dx, int dy) {
    }

    /**
     * Absolute: a repeated setOffset with the same values passes a zero delta to offsetDevice.
     */
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        this.applyOffset();
    }

    /**
     * Fill first and outline second, so the outline lies over the fill's edge; each step is
     * skipped on its own when its brush or pen draws nothing. drawBox, roundRect and drawPath
     * follow the same order.
     */
    public void ellipse(int x, int y, int width, int height, int cornerX, int cornerY) {
        if (!this.clipState.isEmpty()) {
            this.fillEllipse(x, y, width, height, cornerX, cornerY);
        }

        if (!this.penStyle.isHidden()) {
            this.drawEllipse(x, y, width, height, cornerX, cornerY);
        }

    }

    public void drawExtent(BoundsRect extent) {
        this.drawBox(extent.left, extent.top, extent.width, extent.height);
    }

    public void drawBox(int x, int y, int width, int height) {
        if (!this.clipState.isEmpty()) {
            this.fillRect(x, y, width, height);
        }

        if (!this.penStyle.isHidden()) {
            this.drawRect(x, y, width, height);
        }

    }

    public void roundRect(int x1, int y1, int x2, int y2, int cornerWidth, int cornerHeight) {
        if (!this.clipState.isEmpty()) {
            this.fillRoundRect(x1, y1, x2, y2, cornerWidth, cornerHeight);
        }

        if (!this.penStyle.isHidden()) {
            // The outline is a plain rectangle with normalized corners: x1 10 and x2 4 give x 4
            // and width 6.
            this.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        }

    }

    public void paintBox(int left, int top, int right, int bottom) {
        this.beginPaint();
        // The third and fourth arguments reach drawBox as width and height.
        this.drawBox(left, top, right, bottom);
        this.endPaint();
    }

    public void fillPath(PolygonData polygon) {
        this.beginPaint();
        this.drawPath(polygon);
        this.endPaint();
    }

    public void drawPath(PolygonData polygon) {
        if (!this.clipState.isEmpty()) {
            this.fillPoly(polygon);
        }

        if (!this.penStyle.isHidden()) {
            this.strokePoly(polygon);
        }

    }

    public void outlineRect(int x, int y, int width, int height) {
        if (!this.clipState.isEmpty()) {
            // Here the brush step calls drawLineOutline and the pen step strokeRect, not drawBox's
            // fillRect and drawRect.
            this.drawLineOutline(x, y, width, height);
        }

        if (!this.penStyle.isHidden()) {
            this.strokeRect(x, y, width, height);
        }

    }

    public void paintOutlineRect(int x, int y, int width, int height) {
        this.beginPaint();
        this.outlineRect(x, y, width, height);
        this.endPaint();
    }

    public void paintFillRect(int x, int y, int width, int height) {
        this.beginPaint();
        this.fillRect(x, y, width, height);
        this.endPaint();
    }

    public void fillOnly(int x, int y, int width, int height) {
        if (!this.clipState.isEmpty()) {
            this.fillRect(x, y, width, height);
        }

    }

    public void fillRectWithColor(int x, int y, int width, int height, int colorIndex) {
        // savedClip is a single shared object; the brush is copied out, replaced by a solid
        // colorIndex for one fill, then copied back, so the caller's brush is unchanged
        // afterwards.
        this.savedClip.copyFrom(this.clipState);
        this.setPenColor(colorIndex);
        this.fillRect(x, y, width, height);
        this.setClipState(this.savedClip);
    }

    public void fillRectDark(int x, int y, int width, int height) {
        this.fillRectWithColor(x, y, width, height, 4);
    }

    public void fillRectLight(int x, int y, int width, int height) {
        this.fillRectWithColor(x, y, width, height, 5);
    }

    public void clipBetween(int left, int top, int right, int bottom) {
        // Converts edges to a size: (10, 20, 50, 80) becomes setClip(10, 20, 40, 60).
        this.setClip(left, top, right - left, bottom - top);
    }

    public void setBounds(Bounds bounds) {
        this.clipBetween(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void setBoundsRect(BoundsRect clip) {
        this.setClip(clip.left, clip.top, clip.width, clip.height);
    }

    // Returns 3 when the resulting clip extent is non-empty, otherwise 2.
    public int clipAndTest(int x, int y, int x2, int y2) {
        this.setClip(x, y, x2 - x, y2 - y);
        // The extent is read after setClip, so the test reflects the clip just set.
        BoundsRect extent = this.getPenState();
        return extent.width > 0 && extent.height > 0 ? 3 : 2;
    }

    public int clipAndTest(Bounds bounds) {
        return this.clipAndTest(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void flush() {
        this.flushPending();
    }

    public void clipToBounds(Bounds bounds) {
        // Edges to size, as clipBetween does, but through clipRectangle so that pending output is
        // flushed first.
        this.clipRectangle(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);
    }

    public void clipRectangle(int left, int top, int width, int height) {
        // flushPending runs before setClip; drawTextAt and drawFormatted pair this with endGroup
        // (finishPending) after drawing under the clip.
        this.flushPending();
        this.setClip(left, top, width, height);
    }

    public void endGroup() {
        this.finishPending();
    }

    private void copyPoints(Point2[] points, int count, boolean closed) {
        // A closed shape gets one extra point: three points closed give pointCount 4, with entry 3
        // equal to entry 0.
        this.pointCount = count + (closed ? 1 : 0);
        // Only pointYs is tested because both arrays are replaced together; the old contents are
        // dropped, and every entry up to pointCount is rewritten below.
        if (this.pointYs == null || this.pointCount > this.pointYs.length) {
            this.pointXs = new int[this.pointCount];
            this.pointYs = new int[this.pointCount];
        }

        while(count-- > 0) {
            this.pointXs[count] = points[count].x;
            this.pointYs[count] = points[count].y;
        }

        if (closed) {
            this.pointXs[this.pointCount - 1] = this.pointXs[0];
            this.pointYs[this.pointCount - 1] = this.pointYs[0];
        }

    }

    private void flushPoints() {
        // The brush step hands the points to drawPolyline and the pen step to fillPolygon; both
        // include the closing point that copyPoints added.
        if (!this.clipState.isEmpty()) {
            this.drawPolyline(this.pointXs, this.pointYs, this.pointCount);
        }

        if (!this.penStyle.isHidden()) {
            this.fillPolygon(this.pointXs, this.pointYs, this.pointCount);
        }

    }

    public void drawPoints(Point2[] coords, int count, boolean closed) {
        // Copying is skipped when neither the brush nor the pen would draw.
        if (!this.clipState.isEmpty() || !this.penStyle.isHidden()) {
            this.copyPoints(coords, count, closed);
            this.flushPoints();
        }

    }

    public void drawScaledPoints(Point2[] coords, int count, boolean closed, int numeratorX, int numeratorY, int denominatorX, int denominatorY) {
        this.copyPoints(coords, count, closed);

        for(int i = 0; i < this.pointCount; ++i) {
            // Each coordinate becomes value times numerator over denominator, rounded as roundDiv
            // does: x 7 with 3/2 gives (21 + 1) / 2 = 11. A zero denominator throws
            // ArithmeticException.
            this.pointXs[i] = (this.pointXs[i] * numeratorX + denominatorX / 2) / denominatorX;
            this.pointYs[i] = (this.pointYs[i] * numeratorY + denominatorY / 2) / denominatorY;
        }

        if (!this.clipState.isEmpty()) {
            this.drawPolyline(this.pointXs, this.pointYs, this.pointCount);
        }

        if (!this.penStyle.isHidden()) {
            this.fillPolygon(this.pointXs, this.pointYs, this.pointCount);
        }

    }

    public void fillScaledPoints(Point2[] coords, int count, boolean closed, int numeratorX, int numeratorY, int denominatorX, int denominatorY) {
        this.beginPaint();
        this.drawScaledPoints(coords, count, closed, numeratorX, numeratorY, denominatorX, denominatorY);
        this.endPaint();
    }

    public void setPoint(Point2 point) {
        this.setCursor(point.x, point.y);
    }

    public void setCursor(int x, int y) {
        this.lastX = x;
        this.lastY = y;
    }

    public void lineToPoint(Point2 point) {
        this.lineBetween(this.lastX, this.lastY, point.x, point.y);
    }

    public void lineTo(int x, int y) {
        this.lineBetween(this.lastX, this.lastY, x, y);
    }

    public void lineBetween(int x1, int y1, int x2, int y2) {
        // The position moves to the end point even with a hidden pen, so a following lineTo starts
        // from (x2, y2) either way.
        if (!this.penStyle.isHidden()) {
            this.lineSegment(x1, y1, x2, y2);
        }

        this.lastX = x2;
        this.lastY = y2;
    }

    public void lineBetween(Bounds2 extent) {
        this.lineBetween(extent.left, extent.top, extent.right, extent.bottom);
    }

    public void clipToRegion(Rgn clipRegion) {
        // The box from -100000 to 100000 on both axes, so each region rectangle is filled almost
        // whole.
        this.clipToRegionRect(clipRegion, -100000, -100000, 200000, 200000);
    }

    public void clipToRegionRect(Rgn clipRegion, int left, int top, int right, int bottom) {
        // A region with no rectangles returns without calling beginPaint or endPaint.
        int rects = clipRegion.getNrRects();
        if (rects != 0) {
            this.beginPaint();

            for(int i = 0; i < rects; ++i) {
                // The last two parameters are a width and height added to left and top; clipRect
                // is set afresh on each pass, so every region rectangle meets the same box, and
                // the filled area is read back from clipRect.
                this.clipRect.set(left, top, left + right, top + bottom);
                if (this.clipRect.intersectWith(clipRegion.getRect(i))) {
                    this.fillRect(this.clipRect.left, this.clipRect.top, this.clipRect.getWidth(), this.clipRect.getHeight());
                }
            }

            this.endPaint();
        }

    }

    public void clipToRegionBounds(Rgn clipRegion, Bounds bounds) {
        this.clipToRegionRect(clipRegion, bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    }

    public void shiftOrigin(int x, int y) {
        // Origin moves reach the device with the opposite sign to offsets: shiftOrigin(3, 0)
        // passes -3 to offsetDevice, shiftOffset(3, 0) passes +3.
        this.originX += x;
        this.originY += y;
        this.applyOffset();
    }

    public void shiftOffset(int x, int y) {
        this.offsetX += x;
        this.offsetY += y;
        this.applyOffset();
    }

    public int measureStringCopy(String s) {
        return this.measureString(s);
    }

    public int measureText(TextBuffer tb) {
        return this.measureChars(tb.chars, 0, tb.length);
    }

    public int measureTextRange(TextBuffer tb, int start, int length) {
        return this.measureChars(tb.chars, start, length);
    }

    public int measureCharCopy(char c) {
        return this.measureChar(c);
    }

    public boolean isFilled() {
        return (this.flags & 1) != 0;
    }

    public void drawStyled(Font2 style) {
        this.applyFontState(style, 100, this.getScaledResolutionY());
    }

    public void setFontIndex(int index) {
        this.fontIndex = index;
        // fontUnchanged treats an index of -1 as nothing applied, so any other value set here lets
        // the next applyFontState compare fonts instead of always reapplying.
        this.fontAttrs.index = this.fontIndex;
    }

    public void measureTextAndHeight(TextBuffer tb, int start, int length, TextSize result) {
        result.width = this.measureTextRange(tb, start, length);
        result.height = this.getTextHeight();
    }

    private boolean needsClip(TextBuffer tb, int start, int length, int x, int y, Bounds bounds) {
        // A null bounds never clips. Otherwise the box tested runs from (x, y) to the measured
        // width and the text height, and is clipped unless it lies wholly inside bounds.
        if (bounds != null && !bounds.contains(x, y, x + this.measureTextRange(tb, start, length), y + this.getTextHeight())) {
            this.clipToBounds(bounds);
            return true;
        } else {
            return false;
        }
    }

    public void drawTextAt(int x, int y, boolean clip, Bounds bounds, TextBuffer tb, int start, int length, FontSet fonts) {
        if (length > 0) {
            // Clipping happens only when asked for and the text box does not fit in bounds;
            // clipped records it so endGroup runs once.
            boolean clipped = clip && this.needsClip(tb, start, length, x, y, bounds);
            if (fonts == null) {
                // y is the top of the text; adding the ascent gives the baseline that drawText
                // expects.
                this.drawText(tb, start, length, x, y + this.getAscent());
            } else {
                // The renderer receives the top-left y, not the baseline.
                this.getRenderer().drawText(this, x, y, tb, start, length, fonts);
            }

            if (clipped) {
                this.endGroup();
            }
        }

    }

    public final void drawTextAt(int x, int y, boolean clip, Bounds bounds, TextBuffer tb, FontSet fonts) {
        this.drawTextAt(x, y, clip, bounds, tb, 0, tb.length, fonts);
    }

    public final void drawTextAt(int x, int y, boolean clip, Bounds bounds, TextBuffer tb) {
        this.drawTextAt(x, y, clip, bounds, tb, (FontSet)null);
    }

    public void drawTextInBounds(TextBuffer text, Bounds bounds, Bounds clip, FontSet fonts) {
        this.drawTextAt(bounds.left, bounds.top, true, clip, text, fonts);
    }

    public void drawFormatted(FormatBuffer fb, Bounds bounds, Bounds clip) {
        int startX = 0;
        // clip must be non-null; the clip is set only when bounds does not lie inside it.
        boolean clipped = clip.contains(bounds) == false;
        if (clipped) {
            this.clipToBounds(clip);
        }

        int baseX = bounds.left;
        int baseY = bounds.top + this.getAscent();

        // Segments end at each m_spaceChars position. After each one the x position advances by
        // the entry's measured offset plus width, and the tail after the last one is drawn below.
        for(int i = 0; i < fb.m_nSpaceChars; ++i) {
            int end = fb.m_spaceChars[i].position;
            this.drawText(fb, startX, end - startX, baseX, baseY);
            startX = end;
            baseX += fb.m_spaceChars[i].width + fb.m_spaceChars[i].offset;
        }

        this.drawText(fb, startX, fb.length - startX, baseX, baseY);
        if (clipped) {
            this.endGroup();
        }

    }

    public void layoutBounds(TextBuffer tb, BoundsRect extent, int alignment) {
        // Layout works on the scratch copy; only the width and height are written back, and left
        // and top of extent stay as passed.
        this.tmpRect.setFromRect(extent);
        this.layoutTextIn(tb, this.tmpRect, alignment);
        extent.width = this.tmpRect.getWidth();
        extent.height = this.tmpRect.getHeight();
    }

    public void layoutBoundsFormat(TextBuffer tb, BoundsRect extent, TextFormat format) {
        this.tmpRect.setFromRect(extent);
        this.layoutWithFormat(tb, this.tmpRect, format);
        extent.width = this.tmpRect.getWidth();
        extent.height = this.tmpRect.getHeight();
    }

    public void layoutBoundsFormat(TextBuffer tb, BoundsRect extent, TextFormat format, int alignment) {
        this.tmpRect.setFromRect(extent);
        this.layoutWithFormat(tb, this.tmpRect, format, alignment);
        extent.width = this.tmpRect.getWidth();
        extent.height = this.tmpRect.getHeight();
    }

    private TextLayoutPainter getRenderer() {
        if (this.renderer == null) {
            this.renderer = new TextLayoutPainter(null);
        }

        return this.renderer;
    }

    public void layoutWithFormat(TextBuffer tb, Bounds clipRect, TextFormat format) {
        // Same as the four-argument form with outFlags 0.
        this.getRenderer().layoutWithFormat(this, tb, clipRect, format, 0);
    }

    public void layoutWithFormat(TextBuffer tb, Bounds clipRect, TextFormat format, int outFlags) {
        this.getRenderer().layoutWithFormat(this, tb, clipRect, format, outFlags);
    }

    public void layoutFormat(TextLayout textLayout, Bounds bounds, int flags) {
        this.getRenderer().layoutFormat(this, textLayout, bounds, flags);
    }

    public void layoutTextIn(TextBuffer tb, Bounds bounds, int flags) {
        this.layoutTextIn(tb, bounds, flags, (FontSet)null);
    }

    public void layoutTextIn(TextBuffer tb, Bounds bounds, int flags, FontSet fonts) {
        this.getRenderer().layoutText(this, tb, bounds, flags, fonts);
    }

    public void drawText(TextBuffer tb, int start, int length, int x, int y) {
        // y is the baseline; an empty range draws nothing, not even the decoration lines.
        if (length != 0) {
            this.drawChars(tb.chars, start, length, x, y);
            if (this.fontAttrs.strike || this.fontAttrs.underline) {
                // Sets a solid pen of width 1 in color fontIndex and leaves it set afterwards; the
                // lines also move the pen position to endX.
                this.setPenRgbSwapped(1, 1, this.fontIndex);
                int endX = x + this.measureTextRange(tb, start, length);
                if (this.fontAttrs.underline) {
                    // With ascent 12 and descent 4 at baseline 100, the underline runs at y 102
                    // and the strike line at y 96.
                    this.lineBetween(x, y + this.getDescent() / 2, endX, y + this.getDescent() / 2);
                }

                if (this.fontAttrs.strike) {
                    this.lineBetween(x, y - this.getAscent() / 3, endX, y - this.getAscent() / 3);
                }

            }
        }
    }

    public void drawRotatedText(TextBuffer tb, int start, int length, int x, int y, double angle) {
        // Rotation needs a non-zero angle and the selected flag; otherwise the text is drawn level
        // and the angle is ignored. The angle is in radians, as Math.sin and Math.cos take it.
        if (angle != 0.0 && this.isSelected()) {
            if (length != 0) {
                this.drawRotatedChars(tb.chars, start, length, x, y, angle);
                if (this.fontAttrs.strike || this.fontAttrs.underline) {
                    // Solid pen of width 20 in color fontIndex, left set afterwards.
                    this.setPenRgbSwapped(1, 20, this.fontIndex);
                    double sinA = Math.sin(angle);
                    double cosA = Math.cos(angle);
                    int textWidth = this.measureTextRange(tb, start, length);
                    if (this.fontAttrs.underline) {
                        // Runs from (x, y) along the text direction: at angle pi/2, width 50 and
                        // (10, 20), the line ends at (10, 70).
                        this.lineBetween(x, y, (int)(x + textWidth * cosA + 0.5), (int)(y + textWidth * sinA + 0.5));
                    }

                    if (this.fontAttrs.strike) {
                        // The strike line is moved across the text by half the text height minus
                        // the descent: at angle 0, height 16, descent 4 and y 100, y becomes 96. x
                        // and y are reassigned only after the underline has used the originals.
                        x = (int)(x - sinA * this.getDescent() + sinA * (this.getTextHeight() / 2) + 0.5);
                        y = (int)(y + cosA * this.getDescent() - cosA * (this.getTextHeight() / 2) + 0.5);
                        this.lineBetween(x, y, (int)(x + textWidth * cosA + 0.5), (int)(y + textWidth * sinA + 0.5));
                    }

                }
            }
        } else {
            this.drawText(tb, start, length, x, y);
        }
    }

    public PenStyle getPenStyle() {
        return this.penStyle;
    }

    public ClipHelper getClipState() {
        return this.clipState;
    }

    public Font2 getFontAttrs() {
        return this.fontAttrs;
    }

    protected boolean fontUnchanged(Font2 newAttrs) {
        // Index -1 means no font has been applied, so the answer is false and the font is
        // reapplied. A cached name of null counts as matching any name.
        boolean unchanged = this.fontAttrs.index != -1;
        unchanged = unchanged && this.fontAttrs.charSet == newAttrs.charSet;
        unchanged = unchanged && this.fontAttrs.height == newAttrs.height;
        unchanged = unchanged && this.fontAttrs.weight == newAttrs.weight;
        unchanged = unchanged && (this.fontAttrs.name == null || this.fontAttrs.name.equals(newAttrs.name));
        // fontAttrs takes the new attributes whether or not they matched, so the cache always
        // holds the latest font.
        this.fontAttrs.copyFrom(newAttrs);
        return unchanged;
    }

    public void applyFontState(Font2 attrs, int pointSize, int resolution) {
        if (attrs == null) {
            // Clearing every cache field makes the next non-null call always reach
            // applyFontNative.
            this.lastPointSize = -1;
            this.lastResolution = -1;
            this.lastZoom = -1;
            this.fontAttrs.index = -1;
        } else {
            // The font's colorIndex becomes the text color, replacing any earlier setColor or
            // setTextColor.
            this.fontIndex = attrs.colorIndex;
            // The cache fields hold pointSize (lastPointSize), resolution (lastResolution) and zoom
            // (lastZoom). A change in any of them, or in the compared font fields, calls
            // applyFontNative again.
            boolean stateChanged = !this.fontUnchanged(attrs) || pointSize != this.lastPointSize || resolution != this.lastResolution || this.getZoom() != this.lastZoom;
            if (stateChanged) {
                this.lastPointSize = pointSize;
                this.lastResolution = resolution;
                this.lastZoom = this.getZoom();
                this.applyFontNative(attrs, pointSize, resolution);
            }
        }

    }

    public int getLastWidth() {
        // Returns the resolution last passed to applyFontState, or the zoomed Y resolution when
        // nothing is cached.
        return this.lastResolution == -1 ? this.getScaledResolutionY() : this.lastResolution;
    }

    public int getLastFontIndex() {
        // Returns the point size last passed to applyFontState, or 100 when nothing is cached.
        return this.lastPointSize == -1 ? 100 : this.lastPointSize;
    }

    public void setClipPath(ChartNode path) {
        this.clipPath = path;
    }

    public ChartNode getPath() {
        return this.clipPath;
    }

    public boolean hasPath() {
        return this.clipPath != null;
    }

    public void popPath() {
        this.clipPath = this.clipPath.getParent();
    }

    /**
     * Saves the clip (flushPending), then clips to the rectangle as well; popClip gives the saved
     * clip back (finishPending). Calls must pair.
     */
    public void pushClip(int x, int y, int width, int height) {
        this.clipRectangle(x, y, width, height);
    }

    public void pushClipBounds(Bounds bounds) {
        this.pushClip(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);
    }

    public void popClip() {
        this.finishPending();
    }

    public boolean canRotateText() {
        return true;
    }

    /** The font applied last. */
    public Font2 getDefaultFont() {
        return this.fontAttrs;
    }

    public int getDeviceScale() {
        return this.getZoom();
    }

    public int getFontHeight() {
        return this.getTextHeight();
    }

    public int getResolution() {
        return this.getResolutionY();
    }

    public int getScreenResolution() {
        return TextContext.getDefaultScreenResolution();
    }

    public int getTextWidth(TextBuffer tb, int start, int length) {
        return this.measureTextRange(tb, start, length);
    }

    /** Twips in pixels at this context's resolution and zoom. */
    public int scaleTwips(int twips) {
        return this.scaleY(twips);
    }

    public void setFont(Font2 font) {
        // Uses the raw Y resolution, while drawStyled passes the zoomed one; both use point size
        // 100.
        this.applyFontState(font, 100, this.getResolutionY());
    }

    public void setScaledFont(Font2 font, int zoom, int resolution) {
        this.applyFontState(font, zoom, resolution);
    }

    private int frameStyle;

    /** Back to a black pen. */
    public void resetAttributes() {
        this.setPenBlack();
    }

    /** The style drawFrame uses: 4 draws it sunken, others raised. */
    public void setFrameStyle(int style) {
        this.frameStyle = style;
    }

    public void drawFrame(int x, int y, int width, int height) {
        this.drawFrame(x, y, width, height, this.frameStyle == 4);
    }

    // The brush is the fill state (clipState): pattern, foreground and background colors.

    public void setBrushColor(int colorIndex) {
        this.setPenColor(colorIndex);
    }

    /** The colour text is drawn in, until the next font. */
    public void setColor(int colorIndex) {
        // drawText and drawRotatedText also use it as the pen color for underline and strike
        // lines.
        this.fontIndex = colorIndex;
    }

    public void setTextColor(int colorIndex) {
        this.fontIndex = colorIndex;
    }

    public void setFillColor(int colorIndex) {
        this.setPenColor(colorIndex);
    }

    /** pattern 0 leaves areas unfilled, 1 fills them solid. */
    public void setBrush(int pattern) {
        // Changes only the pattern and keeps the brush's two colors, read back through getRow and
        // getCol.
        this.clipState.update(pattern, this.clipState.getRow(), this.clipState.getCol(), false);
    }

    public void setBrush(int pattern, int colorIndex) {
        this.clipState.update(pattern, colorIndex, 0, false);
    }

    public void setBrushStyle(int pattern, int colorIndex) {
        this.setBrush(pattern, colorIndex);
    }

    public void setPattern(int pattern, int foreground, int background) {
        this.clipState.update(pattern, foreground, background, false);
    }

    public void setFill(int pattern) {
        this.setBrush(pattern);
    }

    public void resetBrush() {
        this.resetClip();
    }

    public void clearPen() {
        this.setPenBlack();
    }

    public void reset() {
        this.resetAttributes();
        this.resetClip();
    }

    public void setPen(int width, int colorIndex) {
        this.setPenAttr(width, colorIndex);
    }

    public void setPen(Pen pen) {
        this.setPenAttr(pen.getWeight(), pen.getColor());
    }

    public void setLineAttributes(int style, int width, int colorIndex) {
        // Argument order differs from update: the style goes first, then the color, then the
        // width.
        this.penStyle.update(style, colorIndex, width, false);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.lineBetween(x1, y1, x2, y2);
    }

    public void drawRectangle(int x, int y, int width, int height) {
        this.drawRect(x, y, width, height);
    }

    public void fillRectangle(int x, int y, int width, int height) {
        this.fillRect(x, y, width, height);
    }

    public void fillSolid(int x, int y, int width, int height) {
        this.fillRect(x, y, width, height);
    }

    /** Fills and outlines a rectangle with the brush and the pen. */
    public void paintRect(int x, int y, int width, int height) {
        this.drawBox(x, y, width, height);
    }

    public void drawOval(int x, int y, int width, int height) {
        this.drawEllipse(x, y, width, height, 0, 0);
    }

    public void translate(int x, int y) {
        this.shiftOrigin(x, y);
    }

    public void setOrigin(int x, int y) {
        this.setOffset(x, y);
    }

    public void setScale(int zoom) {
        this.setZoomLevel(zoom);
    }

    public int getScale() {
        return this.getZoom();
    }

    /** Saves the clip; restore gives it back. Calls must pair. */
    public void save() {
        this.flushPending();
    }

    public void restore() {
        this.finishPending();
    }

    public int getFontAscent() {
        return this.getAscent();
    }

    public int getLineHeight() {
        return this.getTextHeight();
    }

    public int twipsToPixelsX(int twips) {
        return this.scaleX(twips);
    }

    public int twipsToPixelsY(int twips) {
        return this.scaleY(twips);
    }

    public int toPixelsX(int twips) {
        return this.scaleX(twips);
    }

    public int toPixelsY(int twips) {
        return this.scaleY(twips);
    }

    public int toDeviceWidth(int twips) {
        return this.scaleX(twips);
    }

    public int toDeviceHeight(int twips) {
        return this.scaleY(twips);
    }

    public int scaleSize(int twips) {
        return this.scaleY(twips);
    }

    public int toTwipsX(int pixels) {
        return this.unscaleX(pixels);
    }

    public int toTwipsY(int pixels) {
        return this.unscaleY(pixels);
    }

    public int toLogicalX(int pixels) {
        return this.unscaleX(pixels);
    }

    public int toLogicalY(int pixels) {
        return this.unscaleY(pixels);
    }

    public void drawPolygon(Point2[] points, int count, boolean closed) {
        this.drawPoints(points, count, closed);
    }

    public void setBackgroundIndex(int colorIndex) {
        // Changes only the brush background and leaves pattern and foreground as they are.
        this.clipState.setCol(colorIndex);
    }

    private PaintLayer layer;
    private MapArea area;

    /** The canvas that makes layers for this context; the context is its own canvas. */
    public DrawContext getCanvas() {
        return this;
    }

    /** A new layer of the given kind; its owner is set by the caller. */
    public PaintLayer createLayer(short kind) {
        return new PaintLayer();
    }

    /** Paints into the layer until endLayer; pending output goes first. */
    public void beginLayer(PaintLayer layer) {
        // Only one layer is held: a second beginLayer before endLayer replaces it, and endLayer
        // then clears it.
        this.flushPending();
        this.layer = layer;
    }

    public void endLayer() {
        this.finishPending();
        this.layer = null;
    }

    public PaintLayer getLayer() {
        return this.layer;
    }

    /** Whether this context records image-map areas rather than painting. */
    public boolean isMapping() {
        return this instanceof ImageMapDrawContext;
    }

    /** The factory of image-map areas; the context is its own factory. */
    public DrawContext getMapFactory() {
        return this;
    }

    public MapArea createArea(short kind) {
        return new MapArea();
    }

    public void beginArea(MapArea area) {
        // Unlike beginLayer, nothing is flushed; the area is just recorded until endArea.
        this.area = area;
    }

    public void endArea() {
        this.area = null;
    }

    public MapArea getArea() {
        return this.area;
    }

    public void fillArea(BoundsRect area) {
        this.fillRect(area.left, area.top, area.width, area.height);
    }

    public void setLineStyle(LineStyle line) {
        this.setLineAttributes(line.getPattern(), line.getWeight(), line.getColor());
    }

    public void setClipHelper(ClipHelper helper) {
        this.setClipState(helper);
    }

    /** An arc from start through delta degrees, drawn with the pen. */
    public void drawArc(int x, int y, int width, int height, int start, int delta) {
        this.drawEllipse(x, y, width, height, start, delta);
    }

    /** An ellipse filled with the brush and outlined with the pen. */
    public void drawEllipse(int x, int y, int width, int height) {
        this.ellipse(x, y, width, height, 0, 0);
    }

    /** A solid one-pixel pen in the colour set last by setPenColor. */
    public void selectPen() {
        // The color comes from the brush, the value setPenColor or setBrush last wrote as
        // foreground.
        this.setPenAttr(1, this.clipState.getColorIndex());
    }

    /** A pen of this colour index, width and line style (the style codes of PenStyle). */
    public void selectPen(int color, int width, int style) {
        this.penStyle.update(style, color, width, false);
    }

    /** Lays out and draws the text in bounds; flags as for layoutTextIn. */
    public void drawText(TextBuffer tb, Bounds bounds, int flags) {
        this.layoutTextIn(tb, bounds, flags);
    }

    public void drawTextInBounds(TextBuffer tb, Bounds bounds, int flags) {
        this.layoutTextIn(tb, bounds, flags);
    }
}
