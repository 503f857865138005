package com.f1j.se;

import com.calnodor.util.Obj;

/**
 *  Static data and key derivation helpers for the stream ciphers
 */
public class CipherTables extends Obj
{
	/**
	 *	Initial check values for hashBytes, indexed by key length.
	 */
	private static short checksumSeeds[] =
	{
		-7696, 7439, -13156, -31552, 4364, 3600, -3634, 12606, 6258, -7879, -11249, -31495, 10252, -22166, 20163,
	};

	/**
	 *	Bit masks for the input character
	 */
	private static int tableValues[] =
	{
		18352264, 431524224, 968130978, 902865804, 1378651394, 759169548, 1136397722, 1054382622, 1509433130,
		2051025742, 1117277864, 464037914, 727194122, 1534331876, 2000741668,
	};

	/**
	 *	substitution data for keys < 16 characters
	 */
	private static byte[] padBytes =
	{
		-69, -1, -1, -70, -1, -1, -71, -128, 0, -66, 15, 0, -65, 15, 0,
	};

	///////////////////////////////////////////////////////////////////////////

	/**
	 *	Compute a simple checksum of the password or key
	 *	@param	bytes		The passphrase we're working on.
	 *	@param	nLen		The length of the passphrase.
	 *	@param	bClip		true = clip to a max length of 15.
	 *	@return	A checksum value.
	 */
	public static short checksum(byte[] bytes, int nLen, boolean bClip)
	{
		// The rotation amount starts at 1 and grows by one per byte, so byte i is rotated by i+1
		// within 15 bits.
		int shiftVal = 1;

		// With bClip false every byte up to nLen is folded in, and only the caller's length bounds
		// the loop.
		if(bClip && (nLen > 15))
		{
			nLen = 15;
		}
		// Null bytes or a non-positive length give 0, not the start value.
		if((bytes == null) || (nLen <= 0))
			return 0;

		short nCheck = (short)-12725;
		for(int i = 0; i < nLen; ++i, ++shiftVal)
		{
			int randVal = (int)(bytes[i]);
			// Widen the signed byte to 0..255 so the rotation sees the unsigned value.
			randVal = (randVal < 0) ? (randVal + 256) : randVal;

			// Example: 0x80 as the first byte is rotated by 1 within 15 bits, giving 0x100.
			randVal = rotateBits(randVal, shiftVal, 15);
			nCheck = (short)(nCheck ^ randVal ^ shiftVal ^ i);
		}
		return nCheck;
	}

	/**
	 *	Compute the hash value for an encryption key or password.
	 *	@param	bytes		The passphrase we're working on.
	 *	@param	nLen		The length of the passphrase.
	 *	@return	A checksum value.
	 */
	public static short hashBytes(byte[] bytes, int nLen)
	{
		if(nLen > 15)
		{
			nLen = 15;
		}
		// Needs nLen of at least 1; the seed is picked by the clipped length, so all lengths of 15
		// and more share the last seed.
		short nCheck = checksumSeeds[nLen - 1];
		for(int i = 0; i < nLen; ++i)
		{
			int tableShapedVal = 0;

			// Make the input pattern (shape) in 'table shape' vice 'vector shape.'
			int tableShape = tableValues[i];
			for(int nBit = 0; nBit < 31; ++nBit)
			{
				if((tableShape & (1 << nBit)) != 0)
				{
					// Bytes are read back to front: table entry i is paired with byte nLen-1-i,
					// and only its low 7 bits count.
					int randVal = bytes[nLen - i - 1];
					randVal &= 0x7F;
					tableShapedVal ^= (randVal << nBit);
				}
			}
			// Regroup into 16 bits: bits 24..30 move to 5..11, bits 11..15 to 0..4, bits 7..10 to
			// 12..15.
			int rotVal = ((tableShapedVal & 0x7F000000) >>> 19)
				| ((tableShapedVal & 0xF800) >>> 11)
				| ((tableShapedVal & 0x780) << 5);
			nCheck = (short)(nCheck ^ rotVal);
		}
		return nCheck;
	}

	/**
	 *	Build the key block
	 *	@param	nCheck		The pw or key checksum.
	 *	@param	bytes		The pw or key bytes to be added.
	 *	@param	nLen		The pw or key length.
	 */
	public static byte[] buildKeyBlock(short nCheck, byte[] bytes, int nLen)
	{
		byte encryptBytes[] = new byte[2];

		// Checksum bytes, low byte first.
		encryptBytes[0] = (byte)(nCheck & 0xFF);
		// The short is sign-extended, but the byte cast keeps only bits 8..15, the high byte.
		encryptBytes[1] = (byte)(nCheck >>> 8);

		byte rval[] = new byte[16];

		// Copy our (clipped) key.
		if(nLen > 15)
		{
			nLen = 15;
		}
		int i;
		for(i = 0; i < nLen; ++i)
		{
			rval[i] = bytes[i];
		}

		// Pad the remainder so the result will be a 16-byte key.
		for(i = nLen; i < 16; ++i)
		{
			// Padding always starts at padBytes[0]; a 10-byte key takes padBytes[0..5]. A key of 1
			// byte uses all 15 pad entries.
			rval[i] = padBytes[i - nLen];
		}

		// Each byte is XORed with a checksum byte and rotated.
		for(i = 0; i < 16; ++i)
		{
			int nBits = rval[i];
			nBits &= 0xFF;
			// Even positions use the low checksum byte, odd positions the high one; the mask drops
			// the sign extension of the byte.
			nBits ^= encryptBytes[i & 1];
			nBits &= 0xFF;

			// Rotate the byte 7 bits
			nBits = rotateBits(nBits, 7, 8);
			rval[i] = (byte)nBits;
		}
		return rval;
	}

	/**
	 *	Rotate the low bitWidth bits of a value left a number of bits.
	 *	@param	nBits	The input bit pattern.
	 *	@param	nShift	The number of bits to rotate by.
	 *	@param	bitWidth The bit length.
	 */
	private static int rotateBits(int nBits, int nShift, int bitWidth)
	{
		// Holds for nShift from 0 to bitWidth with nBits below 2^bitWidth. Example:
		// rotateBits(0x81, 7, 8) gives 0x80 | 0x40 = 0xC0.
		nBits = ((nBits << nShift) & (-1 >>> (32 - bitWidth)))
			| (nBits >>> (bitWidth - nShift));

		return nBits;
	}
}
