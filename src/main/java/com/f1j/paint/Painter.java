package com.f1j.paint;

import com.calnodor.util.FormatBuffer;
import com.calnodor.util.TextBuffer;

/**
 * The drawing surface a sheet paints its cells on. Colors are palette indexes; text is drawn from
 * format buffers with alignment flags (1 left, 2 center, 4 right, and the rotation flags).
 */
public abstract class Painter {
    /**
     * The text flags for a cell rotation as the cell format keeps it (-90 to 90 degrees, 91
     * stacked): the rotation plus 91 in bits 16 to 23, as the text painter reads it.
     */
    public static int rotationFlags(short rotation) {
        // Adding 91 keeps the field positive for every valid code: -90 gives 1 << 16, 0 gives 91
        // << 16 (0x5B0000), 90 gives 181 << 16 and 91 (stacked) gives 182 << 16. All of these fit
        // the 8 bits from 16 to 23, so they never reach the alignment flags in the low bits.
        return (rotation + 91) << 16;
    }

    public abstract int getResolutionX();

    public abstract int getResolutionY();

    /** The zoom in percent. */
    public abstract int getScale();

    public abstract void setScale(int percent);

    public abstract void translate(int dx, int dy);

    public abstract void save();

    public abstract void restore();

    /** Clips to b; returns 2 when nothing is left to paint. */
    public abstract int clip(Bounds b);

    public abstract void clipRect(int left, int top, int right, int bottom);

    public abstract void setColor(int color);

    public abstract void setPen(int width, int color);

    public abstract void moveTo(int x, int y);

    public abstract void lineTo(int x, int y);

    public abstract void fillRect(int x, int y, int width, int height, int color);

    public abstract void setPattern(int pattern, int foreground, int background);

    public abstract void fillPattern(int x, int y, int width, int height);

    public abstract void setFont(Font2 font);

    /** Selects font at the zoom percent and pixels per inch given. */
    public abstract void applyFontState(Font2 font, int zoom, int resolution);

    public abstract int charWidth(char c);

    public abstract int textWidth(FormatBuffer text);

    /** Sets extent to the size of length characters of text from start. */
    public abstract void measureChars(FormatBuffer text, int start, int length, TextExtent extent);

    public abstract void drawText(TextBuffer text, Bounds bounds, int flags);

    public abstract void drawTextAt(int x, int y, boolean baseline, Bounds clip, FormatBuffer text);

    public abstract void drawFormatted(FormatBuffer text, Bounds bounds, int flags, FontSet runs);

    public abstract void drawClipped(FormatBuffer text, Bounds bounds, Bounds clip);

    public abstract void drawFormattedClipped(FormatBuffer text, Bounds bounds, Bounds clip, FontSet runs);

    public abstract void setBrush(ClipHelper brush);

    public abstract void setPenStyle(PenStyle pen);

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract void setPoint(Point2 p);

    public abstract void lineToPoint(Point2 p);

    /** Twips in device pixels. */
    public abstract int scaleX(int twips);

    public abstract int scaleY(int twips);

    /**
     * Draws the points, scaled by numeratorX / denominatorX and numeratorY / denominatorY;
     * closed joins the last point to the first.
     */
    public abstract void drawPolygon(Point2[] points, int count, boolean closed, int numeratorX, int numeratorY,
            int denominatorX, int denominatorY);
}
