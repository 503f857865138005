package com.f1j.paint;

/**
 * A picture held as GIF data in a string.
 */
public interface GIFData {
    /**
     * The picture, as GIF data in string form.
     */
    String getGifData();
}
