package com.f1j.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Turns picture data into pixels. Picture types, as the workbook's picture records number them:
 * 1 GIF (or other toolkit data), 2 enhanced metafile, 3 Windows metafile, 4 PICT, 5 JPEG, 6 PNG,
 * 7 bitmap (with or without the BMP file header); -1 unknown.
 */
public abstract class ImageDecoder {
    private boolean warnings;

    /** The pixels of the picture at data[offset]; null when it cannot be read. */
    public abstract ImageData decode(byte[] data, int offset);

    /** Whether something in the data had to be skipped or guessed. */
    public boolean hasWarnings() {
        return warnings;
    }

    protected void setWarning() {
        warnings = true;
    }

    private static boolean starts(byte[] d, int off, int[] sig) {
        // Null or too-short data never matches, so no read goes past the end.
        if (d == null || off + sig.length > d.length)
            return false;
        for (int i = 0; i < sig.length; i++)
            if ((d[off + i] & 0xFF) != sig[i])
                return false;
        return true;
    }

    /** The type of the picture data, from its first bytes. */
    public static short detectType(byte[] d, int off) {
        // PNG, GIF and JPEG all give 1, since ToolkitDecoder reads all three; 6 is never returned
        // here.
        if (starts(d, off, new int[] { 0x89, 'P', 'N', 'G' }) || starts(d, off, new int[] { 'G', 'I', 'F', '8' })
                || starts(d, off, new int[] { 0xFF, 0xD8, 0xFF }))
            return 1;
        // A bitmap may begin with the file header or directly with the size of a 40- or 12-byte
        // info header.
        if (starts(d, off, new int[] { 'B', 'M' }) || starts(d, off, new int[] { 40, 0, 0, 0 })
                || starts(d, off, new int[] { 12, 0, 0, 0 }))
            return 7;
        // Two header forms of a Windows metafile.
        if (starts(d, off, new int[] { 0xD7, 0xCD, 0xC6, 0x9A }) || starts(d, off, new int[] { 1, 0, 9, 0 })
                || starts(d, off, new int[] { 2, 0, 9, 0 }))
            return 3;
        // An enhanced metafile: record type 1 with " EMF" 40 bytes in.
        if (starts(d, off, new int[] { 1, 0, 0, 0 }) && starts(d, off + 40, new int[] { ' ', 'E', 'M', 'F' }))
            return 2;
        // Types 2 and 3 are detected but forFormat has no decoder for them, so forData gives null.
        return -1;
    }

    /** A decoder for the data, by its type; null when there is none. */
    public static ImageDecoder forData(byte[] d, int off) {
        return forFormat(detectType(d, off));
    }

    /** A decoder for a picture type; null when there is none. */
    public static ImageDecoder forFormat(short type) {
        switch (type) {
        case 1:
            return new ToolkitDecoder();
        case 6:
            return new RasterDecoder();
        case 7:
            return new BmpDecoder();
        default:
            return null;
        }
    }

    /** Reads PNG, GIF and JPEG data with the Java image readers. */
    static class ToolkitDecoder extends ImageDecoder {
        public ImageData decode(byte[] data, int offset) {
            try {
                // The stream covers the bytes from offset to the end.
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data, offset, data.length - offset));
                // null when no reader recognizes the data; that is not marked as a warning.
                if (img == null)
                    return null;
                int w = img.getWidth(), h = img.getHeight();
                // Everything is read as direct color; hasAlpha follows the source color model.
                ImageData d = new ImageData(w, h, img.getColorModel().hasAlpha());
                img.getRGB(0, 0, w, h, d.rgbPixels, 0, w);
                return d;
            } catch (Exception e) {
                setWarning();
                return null;
            }
        }
    }
}
