package com.f1j.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes PNG pictures: 8-bit palette (with transparency where the palette has alpha) for indexed
 * pictures, 8-bit RGBA for direct color.
 */
public class PngEncoder extends ImageEncoder {
    private static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };

    /** Reads the picture data of the given type and writes it as PNG; null when it cannot be read. */
    public byte[] encode(byte[] data, int offset, short type) {
        ImageDecoder decoder = ImageDecoder.forFormat(type);
        // The stated type wins; the bytes are probed only when that type has no decoder.
        if (decoder == null)
            decoder = ImageDecoder.forData(data, offset);
        if (decoder == null)
            return null;
        ImageData img = decoder.decode(data, offset);
        // Warnings from decoding are passed on to this encoder.
        if (decoder.hasWarnings())
            setWarning();
        return img == null ? null : encode(img);
    }

    public byte[] encode(ImageData img) {
        if (img == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(SIGNATURE);
            // Indexed output needs a palette of at most 256 entries; anything else is written as
            // RGBA through getRGB.
            boolean indexed = img.type != 0 && img.reds != null && img.reds.length <= 256;
            byte[] ihdr = new byte[13];
            putBE(ihdr, 0, img.width);
            putBE(ihdr, 4, img.height);
            // Bit depth 8; color type 3 is a palette and 6 is RGBA. The compression, filter and
            // interlace bytes stay 0.
            ihdr[8] = 8;
            ihdr[9] = (byte) (indexed ? 3 : 6);
            chunk(out, "IHDR", ihdr);
            if (indexed) {
                int n = img.reds.length;
                byte[] plte = new byte[n * 3];
                for (int i = 0; i < n; i++) {
                    plte[i * 3] = img.reds[i];
                    plte[i * 3 + 1] = img.greens[i];
                    plte[i * 3 + 2] = img.blues[i];
                }
                chunk(out, "PLTE", plte);
                if (img.alphas != null)
                    chunk(out, "tRNS", img.alphas);
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_COMPRESSION));
            byte[] px = img.pixels != null ? img.pixels : img.bytePixels;
            byte[] row = new byte[1 + img.width * (indexed ? 1 : 4)];
            for (int y = 0; y < img.height; y++) {
                // Each row starts with filter type 0 (none).
                row[0] = 0;
                for (int x = 0; x < img.width; x++) {
                    int i = y * img.width + x;
                    if (indexed) {
                        // Indexed pixels must be one byte each.
                        row[1 + x] = px[i];
                    } else {
                        int c = img.getRGB(i);
                        row[1 + x * 4] = (byte) (c >> 16);
                        row[2 + x * 4] = (byte) (c >> 8);
                        row[3 + x * 4] = (byte) c;
                        // The top byte of 0xAARRGGBB is alpha, written last.
                        row[4 + x * 4] = (byte) (c >>> 24);
                    }
                }
                z.write(row);
            }
            // finish writes out the rest of the deflate stream; without it IDAT would be cut
            // short.
            z.finish();
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            setWarning();
            return null;
        }
    }

    /**
     * PNG is big-endian: 13 becomes 00 00 00 0D.
     */
    private static void putBE(byte[] b, int p, int v) {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        // The length counts only the data, not the type or the CRC.
        putBE(len, 0, data.length);
        out.write(len);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length.
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        // CRC32 fits in 32 bits, so the cast to int loses nothing.
        putBE(c, 0, (int) crc.getValue());
        out.write(c);
    }
}
