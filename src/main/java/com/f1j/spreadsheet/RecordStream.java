/*
 * Reads nested records from a ByteStream, each an 8-byte header followed by a body of the stated
 * length. readRecordHeader steps to the next header at the current level and limits the stream to
 * that record's body. enterRecord saves the level and makes that body the new window. exitRecord
 * restores the saved level, so reading resumes after the whole nested record. Up to 32 levels can
 * be saved.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.ByteStream;

public final class RecordStream
    implements RecordSource
{

    /**
     * start marks the end of the last header and length its body size. The first call reads at the
     * offset, and each later call skips the previous body; for example, offset 100 and a length of
     * 20 put the next header at 128. Once past the first check, a false result leaves start
     * advanced.
     */
    public boolean readRecordHeader()
    {
        if(start + 8 > end)
            return false;
        stream.setPosition(start += length);
        stream.setLimit(start += 8);
        if(stream.remaining() < 8)
            return false;
        // The low 4 bits of the first 2-byte field give version and the rest give instance.
        int header = stream.readInt(2);
        version = header & 0xf;
        instance = header >>> 4;
        type = (short)stream.readInt(2);
        length = stream.readInt(4);
        if(start + length > end)
            return false;
        stream.setLimit(start + length);
        if(stream.remaining() < length)
        {
            return false;
        } else
        {
            container = version == 15;
            return true;
        }
    }

    /**
     * The current record's body becomes the new window, and length 0 makes the next
     * readRecordHeader start at its first byte. A 33rd level overflows the 32-entry arrays.
     */
    void pushRecord()
    {
        savedTypes[depth] = type;
        savedLengths[depth] = length;
        savedVersions[depth] = version;
        savedInstances[depth] = instance;
        savedContainers[depth] = container;
        savedEnds[depth] = end;
        savedStarts[depth] = start;
        depth++;
        stream.setLimit(end = start + length);
        start = stream.getPosition();
        length = 0;
        type = 0;
    }

    /**
     * Restoring start and length makes the next readRecordHeader skip the whole record that was
     * entered.
     */
    void popRecord()
    {
        depth--;
        type = savedTypes[depth];
        length = savedLengths[depth];
        version = savedVersions[depth];
        instance = savedInstances[depth];
        container = savedContainers[depth];
        end = savedEnds[depth];
        start = savedStarts[depth];
        stream.setLimit(start + length);
    }

    public void enterRecord()
    {
        pushRecord();
    }

    public void exitRecord()
    {
        popRecord();
    }

    /**
     * Returns the bytes left before the limit, not an absolute offset.
     */
    public int position()
    {
        return stream.remaining();
    }

    public void skip(int count)
    {
        stream.skip(count);
    }

    public int readInt(int count)
    {
        return stream.readInt(count);
    }

    /**
     * The size makes end exactly 0x7fffffff, the largest int.
     */
    public RecordStream(ByteStream input)
    {
        this(input, input.getPosition(), 0x7fffffff - input.getPosition());
    }

    public RecordStream(ByteStream input, int offset, int size)
    {
        savedTypes = new short[32];
        savedLengths = new int[32];
        savedVersions = new int[32];
        savedInstances = new int[32];
        savedContainers = new boolean[32];
        savedEnds = new int[32];
        savedStarts = new int[32];
        depth = 0;
        closed = false;
        stream = input;
        stream.setPosition(offset);
        end = offset + size;
        start = offset;
        type = 0;
        length = 0;
        closed = false;
    }

    public void read(byte dst[], int count)
    {
        stream.read(dst, count);
    }

    public void read(ByteStream dst, int count)
    {
        stream.read(dst, count);
    }

    ByteStream stream;
    public short type;
    public int length;
    public int version;
    public int instance;
    public boolean container;
    int end;
    int start;
    // state of the enclosing records while a nested record is read
    short savedTypes[];
    int savedLengths[];
    int savedVersions[];
    int savedInstances[];
    boolean savedContainers[];
    int savedEnds[];
    int savedStarts[];
    int depth;
    boolean closed;
}
