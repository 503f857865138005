package com.f1j.io;

import com.calnodor.util.F1Exception;

import java.io.OutputStream;

/**
 * Writes a workbook to a stream, front to back; it cannot seek.
 */
public class StreamOutput implements SeekableOutput {
    private final OutputStream stream;
    /**
     * Counts the bytes written so far; the stream only grows, so this is also the length.
     */
    private long position;

    public StreamOutput(OutputStream stream) {
        this.stream = stream;
    }

    public void flush() throws Exception {
        stream.flush();
    }

    public long position() {
        return position;
    }

    public boolean isSeekable() {
        return false;
    }

    public long length() {
        return position;
    }

    /**
     * Always fails, because a plain stream cannot go back; callers check isSeekable first.
     */
    public void seek(long pos) throws Exception {
        throw new F1Exception((short) 12);
    }

    public void write(byte[] b, int offset, int length) throws Exception {
        stream.write(b, offset, length);
        position += length;
    }
}
