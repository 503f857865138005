package com.f1j.io;

/**
 * A workbook held in memory: read from bytes, from bytes already taken from an input followed by
 * the rest of that input, or written and passed on to an output when flushed.
 */
public class MemoryBuffer extends PagedBuffer {
    public MemoryBuffer() {
    }

    public MemoryBuffer(SeekableOutput out) {
        super(out);
    }

    public MemoryBuffer(byte[] data) {
        super(data);
    }

    /**
     * The bytes in data come before those still to be read from rest.
     */
    public MemoryBuffer(byte[] data, int dataOffset, SeekableInput rest) throws Exception {
        super(data, dataOffset, rest);
    }
}
