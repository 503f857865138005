package com.f1j.image;

/**
 * Reads Windows bitmaps: with or without the 14-byte file header, with the 12- or 40-byte (or
 * longer) info header, 1, 4 and 8 bits a pixel with a palette or 24 and 32 bits without,
 * uncompressed, rows from the bottom or (negative height) from the top.
 */
public class BmpDecoder extends ImageDecoder {
    /**
     * Unsigned little-endian 16 bits.
     */
    private static int u16(byte[] d, int p) {
        return d[p] & 0xFF | (d[p + 1] & 0xFF) << 8;
    }

    private static int s32(byte[] d, int p) {
        // The top byte is not masked, so its sign carries over: a top-down height comes out
        // negative.
        return d[p] & 0xFF | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | d[p + 3] << 24;
    }

    public ImageData decode(byte[] d, int off) {
        try {
            int p = off;
            int pixelOffset = -1;
            if (d[p] == 'B' && d[p + 1] == 'M') {
                // The file header's pixel offset counts from the start of that header, which is
                // off.
                pixelOffset = off + s32(d, p + 10);
                p += 14;
            }
            int headerSize = s32(d, p);
            int width, height, bpp, compression = 0, colors = 0, entry;
            if (headerSize == 12) {
                width = u16(d, p + 4);
                // The 12-byte header holds 16-bit sizes; the cast to short keeps a negative
                // (top-down) height negative.
                height = (short) u16(d, p + 6);
                bpp = u16(d, p + 10);
                entry = 3;
            } else {
                width = s32(d, p + 4);
                height = s32(d, p + 8);
                bpp = u16(d, p + 14);
                compression = s32(d, p + 16);
                colors = s32(d, p + 32);
                entry = 4;
            }
            // Only uncompressed data (0) and bit fields (3) are read; with 3 the pixel bytes are
            // still taken as blue, green, red.
            if (compression != 0 && compression != 3 || width <= 0 || height == 0) {
                setWarning();
                return null;
            }
            boolean topDown = height < 0;
            height = Math.abs(height);
            int paletteStart = p + headerSize;
            // A 40-byte header with bit fields is followed by three 4-byte masks before the
            // palette.
            if (compression == 3 && headerSize == 40)
                paletteStart += 12;
            // The palette holds the header's color count when it is set, otherwise 2^bpp entries
            // (256 for 8 bits); there is none above 8 bits.
            int paletteSize = bpp <= 8 ? (colors != 0 ? colors : 1 << bpp) : 0;
            if (pixelOffset < 0)
                pixelOffset = paletteStart + paletteSize * entry;
            // Each row is padded to 4 bytes: 10 pixels at 4 bits are 40 bits, which rounds up to
            // 64 bits, or 8 bytes.
            int stride = (width * bpp + 31) / 32 * 4;
            ImageData img;
            if (bpp <= 8) {
                byte[] r = new byte[paletteSize], g = new byte[paletteSize], b = new byte[paletteSize];
                for (int i = 0; i < paletteSize; i++) {
                    int q = paletteStart + i * entry;
                    b[i] = d[q];
                    g[i] = d[q + 1];
                    r[i] = d[q + 2];
                }
                // All palette depths become one byte a pixel.
                img = new ImageData(width, height, 8, r, g, b, null);
                for (int y = 0; y < height; y++) {
                    // A bottom-up file stores the last row first.
                    int row = pixelOffset + (topDown ? y : height - 1 - y) * stride;
                    for (int x = 0; x < width; x++) {
                        int bit = x * bpp;
                        // Pixels are packed from the high bit: at 4 bits, x = 1 is the low nibble
                        // of byte 0 (shift 8 - 4 - 4 = 0).
                        int v = (d[row + bit / 8] & 0xFF) >> (8 - bpp - bit % 8) & (1 << bpp) - 1;
                        // An index beyond the palette becomes 0 rather than reading past the
                        // palette.
                        if (v >= paletteSize) {
                            v = 0;
                            setWarning();
                        }
                        img.pixels[y * width + x] = (byte) v;
                    }
                }
            } else if (bpp == 24 || bpp == 32) {
                img = new ImageData(width, height, false);
                int step = bpp / 8;
                for (int y = 0; y < height; y++) {
                    int row = pixelOffset + (topDown ? y : height - 1 - y) * stride;
                    for (int x = 0; x < width; x++) {
                        int q = row + x * step;
                        // Every pixel is opaque; a 32-bit pixel's fourth byte is skipped.
                        img.rgbPixels[y * width + x] = 0xFF000000 | (d[q + 2] & 0xFF) << 16 | (d[q + 1] & 0xFF) << 8 | d[q] & 0xFF;
                    }
                }
            } else {
                setWarning();
                return null;
            }
            return img;
        } catch (ArrayIndexOutOfBoundsException e) {
            setWarning();
            return null;
        } catch (NegativeArraySizeException e) {
            setWarning();
            return null;
        }
    }
}
