package com.f1j.image;

/**
 * Writes Windows bitmaps as workbooks store them, without the 14-byte file header: a 40-byte info
 * header, then 8 bits a pixel with a palette for indexed pictures, 32 bits (blue, green, red,
 * alpha) for direct color, rows from the bottom.
 */
public class BmpEncoder extends ImageEncoder {
    public byte[] encode(ImageData img) {
        if (img == null)
            return null;
        boolean indexed = img.type != 0;
        // The palette has no room for alpha here, so alpha is dropped with a warning.
        if (indexed && img.alphas != null)
            setWarning();
        int w = img.width, h = img.height;
        int paletteSize = indexed ? img.reds.length : 0;
        int bpp = indexed ? 8 : 32;
        // Rows are padded to 4 bytes: at 8 bits a width of 5 takes 8 bytes, while 32 bits never
        // needs padding.
        int stride = (w * bpp + 31) / 32 * 4;
        int pixelOffset = 40 + paletteSize * 4;
        byte[] b = new byte[pixelOffset + stride * h];
        putInt32(b, 0, 40);
        putInt32(b, 4, w);
        // A positive height means rows are stored from the bottom, hence h - 1 - y below.
        putInt32(b, 8, h);
        putInt16(b, 12, 1);
        putInt16(b, 14, bpp);
        putInt32(b, 20, stride * h);
        // 2835 pixels a metre is about 72 dots an inch.
        putInt32(b, 24, 2835);
        putInt32(b, 28, 2835);
        putInt32(b, 32, paletteSize);
        for (int i = 0; i < paletteSize; i++) {
            int q = 40 + i * 4;
            b[q] = img.blues[i];
            b[q + 1] = img.greens[i];
            b[q + 2] = img.reds[i];
        }
        byte[] px = img.pixels != null ? img.pixels : img.bytePixels;
        for (int y = 0; y < h; y++) {
            int row = pixelOffset + (h - 1 - y) * stride;
            for (int x = 0; x < w; x++) {
                if (indexed) {
                    // Indexed pixels are copied byte for byte, so each must already be one byte;
                    // normalize gives that form.
                    b[row + x] = px[y * w + x];
                } else {
                    int c = img.getRGB(y * w + x);
                    int q = row + x * 4;
                    b[q] = (byte) c;
                    b[q + 1] = (byte) (c >> 8);
                    b[q + 2] = (byte) (c >> 16);
                    // Unlike BmpDecoder, this writes alpha into the fourth byte.
                    b[q + 3] = (byte) (c >>> 24);
                }
            }
        }
        return b;
    }
}
