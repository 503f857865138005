/*
 * Reads from a wrapped input and runs the bytes through a StreamCipher's decrypt before returning
 * them. Seeking always fails, while length and position come from the source.
 */
package com.f1j.io;

import com.f1j.se.StreamCipher;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class ProgressInputStream extends Obj implements SeekableInput{

	SeekableInput source;
	StreamCipher listener;
	/**
	 * One-byte array reused so single-byte reads decrypt through the same block call.
	 */
	byte[] singleByte = new byte[1]; 
	
	public ProgressInputStream(SeekableInput source, StreamCipher l){
		this.source = source;
		this.listener = l;
		}
	
	public boolean isSeekable(){
		return false;
		}
	
	public long length() throws Exception{
		return source.length();
		}
	
	public int read() throws Exception{
		if(source.read(singleByte, 0, 1) < 1)
			return -1;

		listener.decrypt(singleByte, 0, 1);

		return singleByte[0] & 0xff;
		}
	
	public int read(byte[]b, int offset, int length) throws Exception{
		int cnt;
		
		cnt = source.read(b, offset, length);
		
		// Decrypts only the cnt bytes actually read, passing an end index.
		listener.decrypt(b, offset, offset + cnt);

 		return cnt;
		}
	
	public void seek(long pos) throws Exception{
		throw new F1Exception((short)12);
		}
	
	public long position() throws Exception{
		return source.position();
		}
}
