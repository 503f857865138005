package com.calnodor.util;

import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The <b>DataBuffer</b> class uses a readable/writable byte buffer with
 * support for little-endian (default) or big-endian order.
 */
public final class DataBuffer
{
	private byte[] buffer;
	private int growSize;
	private int position;
	private int limit;
	private boolean littleEndian = true;

	/**
	 * constructor DataBuffer() with initial size and growth size.
	 */
	public DataBuffer(int size, int growth)
	{
		buffer = new byte[size];
		growSize = growth;
		position = 0;
		limit = size;
	}

	/**
	 * constructor DataBuffer() with data and growth size.
	 */
	public DataBuffer(byte[] data, int growth)
	{
		buffer = data;
		growSize = growth;
		position = 0;
		limit = data.length;
	}

	/**
	 * Sets the given limit, which must not exceed the buffer length.
	 * Attempts to advance or read beyond this limit
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public void setLimit(int size)
	{
		// Clamped to the buffer length. Nothing checks it against the current position.
		limit = buffer.length < size ? buffer.length : size;
	}

	public void useBigEndian()
	{
		littleEndian = false;
	}

	/**
	 * Returns the remaining room.
	 */
	public int remaining()
	{
		return limit - position;
	}

	/**
	 * Advances position.
	 * Throws ArrayIndexOutOfBoundsException if past limit.
	 */
	public void advance(int count)
	{
		// The position has already moved when the exception is thrown.
		position += count;
		if (position > limit)
			throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Reads in the current byte order and advances the position
	 * by that many bytes from the current position.
	 * Throws ArrayIndexOutOfBoundsException if past limit.
	 */
	public int readInt(int size)
	{
		int n = 0;
		if (littleEndian)
		{
			for (int i = 0; i < size; i++)
			{
				// Bytes 01 02 with size 2 read as 0x0201 little-endian or 0x0102 big-endian. Sizes
				// below 4 are zero-extended.
				n |= (buffer[position++] & 0xFF) << i * 8;
			}
		} else for (int j = size; --j >= 0; )
			n |= (buffer[position++] & 0xFF) << j * 8;
		// Bytes are consumed before the limit check. Reading past the end of the array itself
		// throws from the array access instead.
		if (position > limit)
			throw new ArrayIndexOutOfBoundsException();
		return n;
	}

	/**
	 * Reads and advances position by count bytes.
	 * Throws ArrayIndexOutOfBoundsException if past limit.
	 */
	public void readBytes(byte[] to, int count)
	{
		// The copy happens before the limit check, so the target is already filled when the
		// exception is thrown.
		System.arraycopy(buffer, position, to, 0, count);
		position += count;
		if (position > limit)
			throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Reads and advances position by count bytes.
	 * Throws ArrayIndexOutOfBoundsException if past limit.
	 */
	public void readBytes(byte[] to, int at, int count)
	{
		System.arraycopy(buffer, position, to, at, count);
		position += count;
		if (position > limit)
			throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Copies size bytes from the current offset into to.
	 */
	public void copyInto(DataBuffer to, int size)
	{
		// Replaces the target's buffer and copies the byte order. The target's growSize is kept.
		to.buffer = new byte[size];
		to.position = 0;
		to.limit = size;
		to.littleEndian = littleEndian;
		readBytes(to.buffer, size);
	}

	/**
	 * Writes value in the current byte order for size bytes at the current offset.
	 * Advances offset past value.
	 */
	public void writeInt(int value, int size)
	{
		// Growth is measured against the array length, not the limit. For example, length 10,
		// growSize 8, position 9 and size 4 give a new length of 18. growSize must be positive for
		// this loop to end.
		if (position + size > buffer.length)
		{ // grow ?
			int endPosition = buffer.length;
			do
			{
				endPosition += growSize;
			} while (position + size > endPosition);
			grow(endPosition);
		}
		if (littleEndian)
			for (int i = 0; i < size; i++)
			{
				// Bits above size * 8 are dropped.
				buffer[position++] = (byte)(value >> i * 8 & 0xff);
			}
		else for (int i = size; --i >= 0; )
			buffer[position++] = (byte)(value >> i * 8 & 0xff);
	}

	/**
	 * Writes bytes at the current offset.
	 * Advances the offset past the buffer contents.
	 */
	public void writeBytes(byte[] buffer)
	{
		writeBytes(buffer, 0, buffer.length);
	}

	/**
	 * Writes length bytes at the current offset.
	 * Advances the offset past the buffer contents.
	 */
	public void writeBytes(byte[] buffer, int length)
	{
		writeBytes(buffer, 0, length);
	}

	/**
	 * Writes length bytes at the current offset.
	 * Advances the offset past the buffer contents.
	 */
	public void writeBytes(byte[] bytes, int offset, int length)
	{
		if (position + length > buffer.length)
		{ // grow ?
			int endPosition = buffer.length;
			do
			{
				endPosition += growSize;
			} while (position + length > endPosition);
			grow(endPosition);
		}
		System.arraycopy(bytes, offset, buffer, position, length);
		position += length;
	}

	/**
	 * Writes length bytes from the given buffer at the given offset
	 * and advances the write position past them.
	 */
	public void writeBytes(DataBuffer from, int offset, int length)
	{
		// Reads straight from from's array and ignores its position and limit.
		writeBytes(from.buffer, offset, length);
	}

	/**
	 * Gets the position for writes or reads.
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * Sets the position for writes or reads.
	 */
	public void setPosition(int newPosition)
	{
		// Allows position == limit. Negative values are not checked.
		if (newPosition > limit)
			throw new ArrayIndexOutOfBoundsException();
		position = newPosition;
	}

	/**
	 * Resizes buffer to size and sets the limit to it.
	 * Keeps the read/write position unless it is past the new size.
	 */
	public void grow(int size)
	{
		// May also shrink the buffer, in which case trailing data is cut off.
		byte[] bytes = new byte[size];
		System.arraycopy(buffer, 0, bytes, 0, buffer.length < size ? buffer.length : size);
		buffer = bytes;
		if (position > size)
			position = size;
		limit = size;
	}

	/**
	 * Gets actual data associated with the object.
	 */
	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Computes a CRC-32 checksum.
	 * A negative count covers the bytes before the current position,
	 * a positive count the bytes from the current position on.
	 */
	public long checksum(int count)
	{
		// For example, position 10 with count -4 checks bytes 6 to 9.
		return count < 0 ? checksumRange(position + count, -count) : checksumRange(position, count);
	}

	/**
	 * Computes a CRC-32 checksum.
	 */
	public long checksumRange(int offset, int length)
	{
		CRC32 crc32 = new CRC32();
		crc32.update(buffer, offset, length);
		return crc32.getValue();
	}

	/**
	 * Inflates the buffer to a freshly allocated buffer.
	 * Replaces the contents with the uncompressed contents and sets the position
	 * at the beginning of the buffer.
	 */
	public void inflate(int initialSize) throws Exception
	{
		Inflater inflater = new Inflater();
		// Inflates from the current position to the end of the buffer.
		inflater.setInput(buffer, position, buffer.length - position);
		byte[] output = new byte[initialSize];
		int total = 0;
		while (!inflater.needsInput())
		{
			total += inflater.inflate(output, total, output.length - total);
			if (inflater.finished())
			{
				if (total == output.length)
					buffer = output;
				else // trim to the inflated size
				{
					byte[] trimmed = new byte[total];
					System.arraycopy(output, 0, trimmed, 0, total);
					buffer = trimmed;
				}
				limit = total;
				position = 0;
				return;
			}
			// Output grows by initialSize each time it fills. Input that runs out before the
			// stream ends throws a plain Exception.
			byte[] grown = new byte[output.length + initialSize];
			System.arraycopy(output, 0, grown, 0, total);
			output = grown;
		}
		throw new Exception();
	}

	/**
	 * Compresses the initialSize bytes before the current position and
	 * writes the compressed data in their place.
	 */
	public void deflate(int initialSize) throws Exception
	{
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		// Compressed data is written from the start of the input range. The position ends just
		// after it, and the limit and any later bytes are left unchanged.
		position -= initialSize;
		deflater.setInput(buffer, position, initialSize);
		deflater.finish();
		int granularity = 64;
		// For example, 1000 input bytes start with a 1064-byte output array, which then grows 64
		// bytes at a time.
		byte[] output = new byte[initialSize + granularity];
		int total = 0;
		for (; ; )
		{
			total += deflater.deflate(output, total, output.length - total);
			if (deflater.finished())
				break;
			byte[] grown = new byte[output.length + granularity];
			System.arraycopy(output, 0, grown, 0, total);
			output = grown;
		}
		writeBytes(output, 0, total);
	}

	/** The number of bytes the buffer holds (its limit). */
	public int getLength()
	{
		return limit;
	}

	public byte[] toByteArray()
	{
		byte[] b = new byte[limit];
		System.arraycopy(buffer, 0, b, 0, Math.min(limit, buffer.length));
		return b;
	}
}
