package com.f1j.image;

import java.util.Hashtable;

/**
 * The pixels of a picture. type 0 is direct color: rgbPixels (also intPixels) holds one
 * 0xAARRGGBB int a pixel. Types 1 and 2 are indexed: pixels (also bytePixels) holds one palette
 * index a pixel, and the palette is in reds, greens, blues and, for type 2, alphas (bits per index
 * in bits); palette holds the same entries as 0xAARRGGBB ints. colorType is the same as type.
 * Rows run from the top, left to right.
 */
public class ImageData {
    public int width;
    public int height;
    public int type;
    public int colorType;
    public int bits = 8;
    public boolean hasAlpha;
    public int[] rgbPixels;
    public int[] intPixels;
    public byte[] pixels;
    public byte[] bytePixels;
    public byte[] reds;
    public byte[] greens;
    public byte[] blues;
    public byte[] alphas;
    public int[] palette;

    /** A direct color picture, all pixels 0. */
    public ImageData(int width, int height, boolean hasAlpha) {
        this.width = width;
        this.height = height;
        this.hasAlpha = hasAlpha;
        type = colorType = 0;
        // Both names share one array, so a write through either shows in the other. With hasAlpha,
        // pixel 0 is transparent black.
        rgbPixels = intPixels = new int[width * height];
    }

    /** An indexed picture with the given palette (alphas may be null), all pixels index 0. */
    public ImageData(int width, int height, int bits, byte[] reds, byte[] greens, byte[] blues, byte[] alphas) {
        this.width = width;
        this.height = height;
        this.bits = bits;
        this.reds = reds;
        this.greens = greens;
        this.blues = blues;
        this.alphas = alphas;
        hasAlpha = alphas != null;
        type = colorType = hasAlpha ? 2 : 1;
        // As with rgbPixels, both names share one array.
        pixels = bytePixels = new byte[width * height];
        palette = new int[reds.length];
        for (int i = 0; i < reds.length; i++)
            palette[i] = (alphas == null ? 0xFF000000 : (alphas[i] & 0xFF) << 24) | (reds[i] & 0xFF) << 16
                    | (greens[i] & 0xFF) << 8 | blues[i] & 0xFF;
    }

    public boolean isIndexed() {
        return type != 0;
    }

    /** The color of pixel i as 0xAARRGGBB. */
    public int getRGB(int i) {
        if (type == 0) {
            int[] p = rgbPixels != null ? rgbPixels : intPixels;
            // Without hasAlpha the top byte is ignored and read as opaque.
            return hasAlpha ? p[i] : p[i] | 0xFF000000;
        }
        byte[] p = pixels != null ? pixels : bytePixels;
        // The index is read unsigned, so 128 to 255 work; it must be below the palette length.
        return palette[p[i] & 0xFF];
    }

    /** The same picture in direct color; this when it is already. */
    public ImageData toDirectColor() {
        if (type == 0)
            return this;
        ImageData d = new ImageData(width, height, hasAlpha);
        for (int i = 0; i < width * height; i++)
            d.rgbPixels[i] = getRGB(i);
        return d;
    }

    /**
     * The same picture with a palette when it has 256 colors or less; this when it already has
     * one or has more colors.
     */
    public ImageData optimize() {
        if (type != 0)
            return this;
        int[] p = rgbPixels != null ? rgbPixels : intPixels;
        Hashtable index = new Hashtable();
        int[] colors = new int[256];
        int n = 0;
        boolean alpha = false;
        for (int i = 0; i < p.length; i++) {
            // Without hasAlpha, colors that differ only in alpha count as one.
            int c = hasAlpha ? p[i] : p[i] | 0xFF000000;
            Integer key = Integer.valueOf(c);
            if (index.get(key) == null) {
                // A 257th distinct color gives up, and this is returned unchanged.
                if (n == 256)
                    return this;
                index.put(key, Integer.valueOf(n));
                colors[n++] = c;
                // Alphas are kept only when some color is not fully opaque, so an opaque picture
                // becomes type 1.
                if ((c >>> 24) != 0xFF)
                    alpha = true;
            }
        }
        byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = alpha ? new byte[n] : null;
        for (int i = 0; i < n; i++) {
            r[i] = (byte) (colors[i] >> 16);
            g[i] = (byte) (colors[i] >> 8);
            b[i] = (byte) colors[i];
            if (a != null)
                a[i] = (byte) (colors[i] >>> 24);
        }
        // Palette entries are in order of first appearance.
        ImageData d = new ImageData(width, height, 8, r, g, b, a);
        for (int i = 0; i < p.length; i++)
            d.pixels[i] = (byte) ((Integer) index.get(Integer.valueOf(hasAlpha ? p[i] : p[i] | 0xFF000000))).intValue();
        return d;
    }

    /**
     * The picture in a form every encoder takes: one byte a pixel for palettes, 0xFF alpha where
     * there is no transparency. this when it is so already.
     */
    public ImageData normalize() {
        if (type == 0) {
            // More than 256 colors stay direct.
            return optimize();
        }
        // Already one byte a pixel.
        if (bits == 8 && (pixels != null || bytePixels != null))
            return this;
        ImageData d = new ImageData(width, height, 8, reds, greens, blues, alphas);
        byte[] p = pixels != null ? pixels : bytePixels;
        // Copies no more than either array holds; any pixels left over stay index 0.
        System.arraycopy(p, 0, d.pixels, 0, Math.min(p.length, d.pixels.length));
        return d;
    }
}
