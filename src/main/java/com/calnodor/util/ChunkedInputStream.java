/*
 * Reads a ChunkedBuffer as an InputStream, starting from position 0 and moving the buffer's own
 * cursor, so anything else using the same buffer moves it too. Every buffer Exception becomes an
 * IOException with no cause, including the NullPointerException that follows close.
 */
package com.calnodor.util;

public class ChunkedInputStream extends java.io.InputStream {
  private ChunkedBuffer buffer = null;
  private long markPosition = 0;

  public ChunkedInputStream(ChunkedBuffer cb) {
    buffer = cb;

    try {
      // seek(0) fails only on a closed buffer, and reads from a closed buffer return -1.
      buffer.seek(0);
    } catch (Exception e) {
    }
  }

  public int read() throws java.io.IOException {
    int result = -1;
    try {
      result = buffer.readByte();
    } catch (Exception e) {
      throw new java.io.IOException();
    }
    return result;
  }

  public int read(byte b[], int off, int len) throws java.io.IOException {
    int result = -1;
    try {
      result = buffer.readInto(b, off, len);
    } catch (Exception e) {
      throw new java.io.IOException();
    }
    return result;
  }

  public int read(byte b[]) throws java.io.IOException {
    int result = -1;
    try {
      result = buffer.readInto(b, 0, b.length);
    } catch (Exception e) {
      throw new java.io.IOException();
    }
    return result;
  }

  public synchronized void mark(int readLimit) {
    try {
      // readLimit is ignored. The whole buffer stays in memory, so the mark stays valid however
      // much is read.
      markPosition = buffer.position();
    } catch (Exception e) {
    }
  }

  public boolean markSupported() {
    return (true);
  }

  public synchronized void reset() throws java.io.IOException {
    try {
      buffer.seek(markPosition);
    } catch (Exception e) {
      throw new java.io.IOException();
    }
  }

  public void close() throws java.io.IOException {
    buffer = null;
    super.close();
  }

  public long skip(long n) throws java.io.IOException {
    long result = -1;
    long curpos = 0;
    long newpos = 0;
    if (n < 0) {
      return 0;
    }
    try {
      curpos = buffer.position();
      // A seek past the written size throws, so a skip past the end fails instead of being
      // shortened; otherwise the result is the full n.
      buffer.seek(curpos+n);
      newpos = buffer.position();
      result = newpos - curpos;
    } catch (Exception e) {
      throw new java.io.IOException();
    }
    return result;
  }
} // ChunkedInputStream
