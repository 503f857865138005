/*
 * XOR-and-rotate cipher with a repeating key. encrypt rotates each byte left 5 bits and then XORs
 * it with key[position % keyLength]. decrypt XORs first and then rotates left 3 bits, which undoes
 * the rotate. position is shared by both and advances one per byte, so setPosition and skip move
 * within the key stream.
 */
package com.f1j.se;

import com.calnodor.util.Obj;

/**
 *	Stream cipher that rotates each byte and XORs it with a repeating key.
 */
public class RotateCipher extends Obj implements StreamCipher
{
	private byte[] key;
	private int keyLength;
	private int position;


	public RotateCipher(byte[] key, int keyLength)
	{
		setKey(key, keyLength);
	}


	public void setKey(byte[] key, int keyLength)
	{
		// The caller's array is held by reference, not copied. A keyLength of zero makes the % in
		// encrypt and decrypt throw ArithmeticException.
		this.key = key;
		this.keyLength = keyLength;
		this.position = 0;
	}


	public void setPosition(int position)
	{
		this.position = position;
	}


	public void skip(int count)
	{
		position += count;
	}


	public void encrypt(byte[] buf, int offset, int nBytes)
	{
		for(int i = offset; i < nBytes; ++i)
		{
			int byteToWrite = buf[i];
			byteToWrite &= 0xFF;
			byteToWrite = (byteToWrite << 5) | (byteToWrite >>> (8 - 5));
			buf[i] = (byte)(byteToWrite ^ key[position++ % keyLength]);
		}
	}


	public void decrypt(byte[] buf, int offset, int nBytes)
	{
		for(int i = offset; i < nBytes; ++i)
		{
			int byteToRead = buf[i];
			byteToRead ^= key[position++ % keyLength];
			// Clearing the sign-extended high bits first keeps them out of the rotate. For
			// example, encrypt turns 0x81 into 0x30 before the XOR, and rotating 0x30 left 3 gives
			// 0x81 again.
			byteToRead &= 0xFF;
			byteToRead = (byteToRead << 3) | (byteToRead >>> (8 - 3));
			buf[i] = (byte)byteToRead;
		}
	}

}
