/*
 * Implements the RC4 stream cipher. setKey builds the 256-byte permutation s and zeroes the
 * indices i and j; skip, encrypt and decrypt then all advance that one keystream state, so bytes
 * must be processed in stream order.
 */
package com.f1j.se;

import com.calnodor.util.Obj;

/**
 *	RC4 stream cipher implementation
 */
public class Rc4Cipher extends Obj implements StreamCipher
{
	private int i, j;
	private byte[] s = new byte[256];


	public Rc4Cipher()
	{
	}


	public void setKey(byte[] key, int keyLength)
	{
		int k;
		for(k = 0; k < 256; ++k)
			s[k] = (byte)k;
		for(j = 0, i = 0; i < 256; ++i)
		{
			// Masking with 0xFF makes sums of signed bytes act as unsigned arithmetic modulo 256.
			// A keyLength of zero makes the % throw ArithmeticException.
			j = (j + s[i] + key[i % keyLength]) & 0xFF;
			byte tmp = s[i];
			s[i] = s[j];
			s[j] = tmp;
		}
		j = i = 0;
	}


	public void setPosition(int position)
	{
		// No-op for this cipher
	}


	public void skip(int count)
	{
		for(int n = 0; n < count; ++n)
		{
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			byte tmp = s[i];
			s[i] = s[j];
			s[j] = tmp;
		}
	}


	public void encrypt(byte[] buf, int offset, int nBytes)
	{
		// Covers buf[offset] through buf[nBytes - 1], so nBytes acts as an end index here.
		for(int n = offset; n < nBytes; ++n)
		{
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			byte tmp = s[i];
			s[i] = s[j];
			s[j] = tmp;
			buf[n] ^= s[(s[i] + s[j]) & 0xFF];
		}
	}


	public void decrypt(byte[] buf, int offset, int nBytes)
	{
		encrypt(buf, offset, nBytes);
	}
}
