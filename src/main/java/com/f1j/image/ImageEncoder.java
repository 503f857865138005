package com.f1j.image;

/**
 * Turns pixels into picture data of one format.
 */
public abstract class ImageEncoder {
    private boolean warnings;

    /** The picture data for img; null when this format cannot hold it. */
    public abstract byte[] encode(ImageData img);

    public boolean hasWarnings() {
        return warnings;
    }

    protected void setWarning() {
        warnings = true;
    }

    /** Whether any 0xAARRGGBB color of the palette is not fully opaque. */
    public static boolean hasAlpha(int[] palette) {
        // >>> keeps the top byte in 0 to 255, so 0x80 alpha counts as not opaque.
        for (int i = 0; i < palette.length; i++)
            if ((palette[i] >>> 24) != 0xFF)
                return true;
        return false;
    }

    /**
     * Little-endian, as in BMP headers: 40 becomes 28 00 00 00.
     */
    static void putInt32(byte[] b, int p, int v) {
        b[p] = (byte) v;
        b[p + 1] = (byte) (v >> 8);
        b[p + 2] = (byte) (v >> 16);
        b[p + 3] = (byte) (v >> 24);
    }

    /**
     * Low byte first.
     */
    static void putInt16(byte[] b, int p, int v) {
        b[p] = (byte) v;
        b[p + 1] = (byte) (v >> 8);
    }
}
