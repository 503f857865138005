/*
 * Measures text for drawing. setFont picks font metrics for a font at a given zoom and resolution,
 * and the width methods and the ascent, descent and height fields then read from those metrics.
 * Metrics come from the renderer's native font when it has one, and otherwise from a per-group
 * FontCache, reused while the font and pixel size stay the same.
 */
package com.f1j.awt;

import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.TextContext;
import com.calnodor.util.Mapper;
import com.calnodor.util.Obj;

import java.awt.FontMetrics;

public class TextLayout extends TextContext {
    public static final long serialVersionUID = 1L;
    transient Font2 font;
    transient int pixelSize;
    transient FontCache tlsStore;
    transient boolean rotatable = Obj.isJava2orBetter();
    private transient FontMetrics metrics;

    public void setFont(Font2 font, DrawContext context, int zoom, int resolution) {
        super.textFont = font;
        super.zoom = zoom;
        super.resolution = resolution;
        this.resetMetrics();
        BaseRenderer renderer = (BaseRenderer) context;
        int scaledSize = DrawContext.setCursorScaled(font.size * resolution * zoom, 144000);
        if (renderer != null && renderer.getNativeFont() != null) {
            renderer.applyFontNative(font, zoom, resolution);
            this.metrics = renderer.fontMetrics;
            super.ascent = this.metrics.getMaxAscent();
            super.descent = this.metrics.getMaxDescent();
            super.height = super.ascent + super.descent;
        } else if (font != this.font || this.pixelSize != scaledSize) {
            this.pixelSize = scaledSize;
            this.font = font;
            this.metrics = this.tlsStore.getFont(font.getName(), scaledSize, font.isBold(), font.isItalic()).metrics;
            super.ascent = this.metrics.getMaxAscent();
            super.descent = this.metrics.getMaxDescent();
            super.height = super.ascent + super.descent;
        }

    }

    public TextLayout(Adapter adapter) {
        this.tlsStore = (FontCache) adapter.getGroup().getTLS(Mapper.m_strMap[3]);
    }

    /**
     * Width calls rely on metrics, which only setFont assigns in this class.
     */
    public int width(char[] chars, int offset, int length) {
        return this.metrics.charsWidth(chars, offset, length);
    }

    public int width(char ch) {
        return this.metrics.charWidth(ch);
    }

    public boolean canRotateText() {
        return this.rotatable;
    }
}
