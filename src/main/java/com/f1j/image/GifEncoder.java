package com.f1j.image;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes GIF pictures, which hold at most 256 colors; a picture with more gives null.
 */
public class GifEncoder extends ImageEncoder {
    public byte[] encode(ImageData img) {
        if (img == null)
            return null;
        // Direct color becomes a palette when it has 256 colors or less; otherwise optimize
        // returns it unchanged and type stays 0.
        ImageData d = img.type == 0 ? img.optimize() : img;
        if (d.type == 0 || d.reds.length > 256) {
            setWarning();
            return null;
        }
        int n = d.reds.length;
        int transparent = -1;
        if (d.alphas != null)
            for (int i = 0; i < n && transparent < 0; i++)
                if ((d.alphas[i] & 0xFF) < 128)
                    transparent = i;
        IndexColorModel cm = transparent >= 0 ? new IndexColorModel(8, n, d.reds, d.greens, d.blues, transparent)
                : new IndexColorModel(8, n, d.reds, d.greens, d.blues);
        BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_BYTE_INDEXED, cm);
        byte[] px = d.pixels != null ? d.pixels : d.bytePixels;
        // The byte raster takes one byte a pixel, width * height in all.
        bi.getRaster().setDataElements(0, 0, d.width, d.height, px);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when no GIF writer is available.
            if (!ImageIO.write(bi, "gif", out))
                return null;
            return out.toByteArray();
        } catch (IOException e) {
            setWarning();
            return null;
        }
    }
}
