package com.f1j.swing;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A writer of an image format that ImageEncoder does not write itself; the format name given to
 * ImageEncoder is the implementing class's name.
 */
public interface ImageCompressionIF {
  /**
   * Writes the image to the stream; false when it could not be written.
   */
  boolean compress(OutputStream stream, Image image) throws IOException;
}
