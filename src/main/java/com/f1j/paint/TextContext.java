package com.f1j.paint;

import com.calnodor.util.Group;
import com.calnodor.util.TextBuffer;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Measures text in a font at a zoom and resolution, without drawing it.
 */
public abstract class TextContext {
    protected Font2 textFont;
    protected int zoom = 100;
    protected int resolution;
    protected int ascent;
    protected int descent;
    protected int height;

    /** Pixels per inch of the screen; 96 when there is none. */
    public static int getDefaultScreenResolution() {
        // On a headless system the toolkit would throw HeadlessException, so 96 is used instead.
        if (GraphicsEnvironment.isHeadless())
            return 96;
        try {
            // Any other failure of the toolkit also falls back to 96.
            return Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (Throwable e) {
            return 96;
        }
    }

    /** The zoom in percent text is measured at by default. */
    public static int getDefaultDeviceScale() {
        return 100;
    }

    public abstract void setFont(Font2 font, DrawContext context, int zoom, int resolution);

    public abstract int width(char[] chars, int offset, int length);

    public abstract int width(char ch);

    public abstract boolean canRotateText();

    public void init(Font2 font, Group group, int zoom) {
        // Measures at the screen resolution, with no draw context.
        setFont(font, null, zoom, getDefaultScreenResolution());
    }

    public void release() {
        // Only the font is dropped; zoom, resolution and metrics keep their values until the next
        // setFont.
        textFont = null;
    }

    public Font2 getDefaultFont() {
        return textFont;
    }

    public int getZoom() {
        return zoom;
    }

    public int getResolution() {
        return resolution;
    }

    public int getAscent() {
        return ascent;
    }

    public int getFontHeight() {
        return height;
    }

    public int getTextWidth(TextBuffer text, int offset, int length) {
        return width(text.chars, offset, length);
    }

    /** Forgets the measures of the last font. */
    protected void resetMetrics() {
        ascent = descent = height = 0;
    }
}
