package com.f1j.image;

/**
 * Loads a bitmap embedded in other data, such as a metafile record.
 */
public class ImageLoader {
    public ImageData load(byte[] data, int offset) {
        // Always read as a bitmap, with or without the file header. A new decoder is made each
        // time, so warnings are not kept.
        return new BmpDecoder().decode(data, offset);
    }
}
