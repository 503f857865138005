package com.calnodor.util;

import com.f1j.se.IdGenerator;

import java.net.InetAddress;

/**
 * The <b>Guid</b> class is a 16-byte global unique identifier.
 * The display format consists of hyphen-separated hexadecimal fields:
 * <pre>
 *	XXXXXXXX-XXXX-XXXX-XXXXXXXXXXXXXXXX
 * </pre>
 */
public final class Guid extends Obj
{
	public byte[] bytes = new byte[16]; // GUID bytes
	/**
	 * Bytes 0 to 15 hold the user name and bytes 16 to 31 hold the host text, so the array needs
	 * at least 32 bytes.
	 */
	private static byte[] identity = new byte[IdGenerator.size(44)]; // user and host name bytes
	private static int counter = 0;
	private static int hostHash = 0;
	private static IdGenerator helper = new IdGenerator();

	static
	{
		try
		{
			String name = System.getProperty("user.name");
			// Each char keeps only its low 8 bits, and only the first 16 chars are used. A missing
			// property fails here, and those bytes stay zero.
			for (int i = 0; i < 16 && i < name.length(); ++i)
				identity[i] = (byte)name.charAt(i);
		} catch (Throwable throwable)
		{ ; // ignore failure and leave as 0 ids
		}
		try
		{
			InetAddress address = InetAddress.getLocalHost();
			hostHash = address.hashCode();
			String name = address.toString();
			for (int i = 0; i < 16 && i < name.length(); ++i)
				identity[i + 16] = (byte)name.charAt(i);
		} catch (Throwable throwable)
		{ ; // ignore failure and leave as 0 ids
		}
	}

	/**
	 * constructor Guid()
	 */
	public Guid() // def. constructor
	{
	};

	/**
	 * constructor Guid()
	 */
	public Guid(byte[] bytes1)
	{
		this(bytes1, 0);
	}

	/**
	 * constructor Guid() with bytes starting at offset.
	 */
	public Guid(byte[] bytes1, int offset)
	{
		// Copies exactly 16 bytes. It throws if fewer than offset + 16 bytes exist.
		System.arraycopy(bytes1, offset, bytes, 0, 16);
	}

	/**
	 * constructor Guid with DCE UUID format.
	 */
	public Guid(int x, int y, int z1, int z2, int z3, int z4, int z5, int z6, int z7, int z8, int z9)
	{
		// x is stored little-endian in bytes 0 to 3, y in 4 to 5 and z1 in 6 to 7. z2 to z9 keep
		// only their low byte. For example, x = 0x12345678 gives bytes 78 56 34 12.
		bytes[0] = (byte)x;
		bytes[1] = (byte)(x >>> 8);
		bytes[2] = (byte)(x >>> 16);
		bytes[3] = (byte)(x >>> 24);
		bytes[4] = (byte)y;
		bytes[5] = (byte)(y >>> 8);
		bytes[6] = (byte)z1;
		bytes[7] = (byte)(z1 >>> 8);
		bytes[8] = (byte)z2;
		bytes[9] = (byte)z3;
		bytes[10] = (byte)z4;
		bytes[11] = (byte)z5;
		bytes[12] = (byte)z6;
		bytes[13] = (byte)z7;
		bytes[14] = (byte)z8;
		bytes[15] = (byte)z9;
	}

	/**
	 * Returns the formatted value.
	 */
	public String toString()
	{
		TextBuffer t = new TextBuffer();
		// Bytes 3 down to 0 are printed, so the little-endian x reads back as written: bytes 78 56
		// 34 12 print 12345678. The whole text is 35 characters.
		for (int i = 4; --i >= 0; )
			t.appendHexDigits(bytes[i] & 0xFF, 2);
		t.appendChar('-');
		for (int i = 4; i < 8; i += 2)
		{
			t.appendHexDigits(bytes[i + 1] & 0xFF, 2);
			t.appendHexDigits(bytes[i] & 0xFF, 2);
			t.appendChar('-');
		}
		for (int i = 8; i < 16; i++)
			t.appendHexDigits(bytes[i] & 0xFF, 2);
		return t.toString();
	}

	/**
	 * Tests for matching values in bytes.
	 */
	public boolean matches(Guid key)
	{
		return Obj.equals(bytes, key.bytes);
	}

	/**
	 * Tests for an equal value in bytes.
	 */
	//overrides
	public boolean equals(Object key)
	{
		// A key that is not a Guid falls back to Obj's comparison.
		return key instanceof Guid ? Obj.equals(bytes, ((Guid)key).bytes) : super.equals(key);
	}

}
