/*
 * Writes bytes into a ChunkedBuffer that it creates itself. close only rewinds that buffer to
 * position 0, so getBuffer can hand it to a ChunkedInputStream to read back.
 */
package com.calnodor.util;

public class ChunkedOutputStream extends java.io.OutputStream {
  // ------------------------------------------------------------------Fields
  private ChunkedBuffer buffer;
  private byte oneByte[] = new byte[1];

  // ------------------------------------------------------------------Construction
  public ChunkedOutputStream() {
    super();

    buffer = new ChunkedBuffer();
  }

  // --------------------------------------------------------------Accessors
  public ChunkedBuffer getBuffer() {
    return buffer;
  }

  // ------------------------------------------------------------------Methods
  public void write(int b) throws java.io.IOException {
    // Only the low 8 bits of b are kept; the byte goes through the reused one-byte array.
    oneByte[0] = (byte) b;
    buffer.writeFrom(oneByte, 0, 1);
  }

  public void write(byte b[], int off, int len) throws java.io.IOException {
    buffer.writeFrom(b, off, len);
  }

  public void write(byte b[]) throws java.io.IOException {
    buffer.writeFrom(b, 0, b.length);
  }

  public void close() throws java.io.IOException {
    try {
      buffer.seek(0);
    } catch (Exception e) {
      throw new java.io.IOException();
    }
  } 
} // ChunkedOutputStream
