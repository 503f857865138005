/*
 * Keeps a growable byte sequence in memory as 8192-byte chunks, with one cursor shared by reads,
 * writes and seeks. The cursor is pos, an offset inside the current chunk, plus chunkStart, where
 * that chunk begins, so position() is chunkStart + pos. size is the highest position ever written.
 * Writes past the end add chunks, reads stop at size, and reset or close throw the contents away.
 */
package com.calnodor.util;

public class ChunkedBuffer {
  // the data, split into chunks
  private byte chunks[][];
  private byte current[];
  /**
   * chunkCount is the number of chunks in use. It can be less than chunks.length because addChunk
   * doubles the array.
   */
  private int chunkIndex, chunkCount, chunkSize;
  private int pos, chunkStart, size;

  public ChunkedBuffer() {
    reset();
  }

  public void reset() {
    chunks = new byte[1][];
    chunks[0] = new byte[chunkSize = 8192];
    current = chunks[chunkIndex = 0];

    chunkCount = 1;
    pos = chunkStart = size = 0;
  }

  public void close() {
    chunks = null;
    current = null;

    pos = 0;
    // With size at -1, every read returns -1 and every seek throws, because no position passes
    // their range checks.
    chunkStart = size = -1;
  }

  public long position() throws Exception {
    return (chunkStart + pos);
  }

  public int readByte() throws Exception {
    int result;

    if ((pos + chunkStart) < size) {
      // A write can leave the cursor at the very end of a full chunk, so the move to the next
      // chunk happens here, only when a byte is read.
      if (pos == chunkSize) {
        current = chunks[++chunkIndex];
        chunkStart += chunkSize;
        pos = 0;
      }

      result = current[pos++] & 0xFF;
    } else {
      result = -1;
    }

    return result;
  }

  public int readInto(byte bytes[], int off, int len) throws Exception {
    int i, j, bytesToCopy;

    // A request that runs past size is cut to the bytes that remain; -1 means nothing is left.
    if ((pos + chunkStart + len) > size) {
      len = size - pos - chunkStart;

      if (len <= 0) {
        return (-1);
      }
    }

    if ((pos + len) <= chunkSize) {
      // everything is in current
      Obj.arraycopy(current, pos, bytes, off, len);
      pos += len;
    } else {
      // we must split into pieces
      i = 0;
      // Copies one chunk at a time. With pos 8100 and len 200, 92 bytes come from this chunk, then
      // the cursor moves to offset 0 of the next chunk and 108 more follow.
      while (i < len) {
        j = len - i;

        if (j > (chunkSize - pos)) {
          // copy rest of chunk and advance
          j = chunkSize - pos;
        }

        Obj.arraycopy(current, pos, bytes, off, j);
        off += j;
        pos += j;
        i += j;

        if (i == len) {
          // done
          break;
        }

        // advance chunk index
        if ((chunkIndex + 1) == chunkCount) {
          // last chunk
          if (i > 0) {
            // copied something so report it
            break;
          } else {
            // nothing copied
            return (-1);
          }
        } else {
          // not last chunk
          current = chunks[++chunkIndex];
          chunkStart += chunkSize;
          pos = 0;
        }
      }

      return (i);
    }
    return (len);
  }

  public void seek(long spos) throws Exception {
    if (spos >= 0 && spos <= (long)size ) {
      // The chunk comes from integer division: 20000 / 8192 = 2, leaving pos 3616. A seek to
      // exactly size on a chunk boundary, such as 16384 with two chunks, needs a chunk that does
      // not exist yet.
      int newIdx = (int)spos / chunkSize;

      if (newIdx != chunkIndex) {
        // go to right chunk
        if (newIdx == chunkCount) {
          // need to create a chunk
          addChunk();
        }

        current = chunks[chunkIndex = newIdx];
        chunkStart = (newIdx * chunkSize);
      }

      pos = (int)spos - chunkStart;
    } else {
      throw new F1Exception((short) 12);
    }
  }

  public void writeFrom(byte bytes[], int off, int len) {
    int i, j;

    // nextChunk adds chunks as needed, so a write never stops early. With pos 8000 and len 500,
    // 192 bytes go here and 308 go to the start of the next chunk.
    if (pos + len > chunkSize) {
      // partial
      while (true) {
        j = len;
        if (j > (chunkSize - pos)) {
          // copy rest of chunk and advance
          j = chunkSize - pos;
        }

        Obj.arraycopy(bytes, off, current, pos, j);
        pos += j;

        if ((len -= j) == 0) {
          break;
        }

        off += j;
        nextChunk();
      }
    } else {
      // everything is in current
      Obj.arraycopy(bytes, off, current, pos, len);
      pos += len;
    }

    // size only grows, so overwriting earlier bytes after a seek keeps the data written later.
    if ((i = chunkStart + pos) > size) {
      size = i;
    }
  }

  private void addChunk() {
    byte newChunks[][];

    if (chunkCount == chunks.length) {
      // need to increase size of array
      newChunks = new byte[chunkCount * 2][];
      System.arraycopy(chunks, 0, newChunks, 0, chunkCount);
      chunks = newChunks;
    }

    if (chunks[chunkCount] == null) {
      chunks[chunkCount] = new byte[chunkSize];
    }

    ++chunkCount;
  }

  private void nextChunk() {
    int newIndex = chunkIndex + 1;

    if (newIndex == chunkCount) {
      addChunk();
    }

    current = chunks[chunkIndex = newIndex];
    chunkStart += chunkSize;
    pos = 0;
  }
}
