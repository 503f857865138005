/*
 * Passes every written block through a StreamCipher's encrypt before handing it to the wrapped
 * output. Position, length and flush go straight to the target, while seek always fails, so output
 * only runs forward.
 */
package com.f1j.io;

import com.f1j.se.StreamCipher;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class ListeningOutputStream extends Obj implements SeekableOutput{
	SeekableOutput target;
	StreamCipher listener;
	boolean direct;
	byte[] buffer;
	
	public ListeningOutputStream(SeekableOutput target, StreamCipher listener){
		this(target, listener, false);
		}
	
	public ListeningOutputStream(SeekableOutput target, StreamCipher listener, boolean direct){
		this.target = target;
		this.listener = listener;
		this.direct = direct;
		
		// Without direct mode a scratch buffer receives a copy, so encryption never alters the
		// caller's array.
		if(!this.direct)
			this.buffer = new byte[128];
		}
	
	public void flush() throws Exception{
		target.flush();
		}

	public long position() throws Exception{
		return target.position();
		}

	public boolean isSeekable(){
		return false;
		}

	public long length() throws Exception{
		return target.length();
		}

	public void seek(long position) throws Exception{
		throw new F1Exception((short)12);
		}

	public void write(byte[]b, int offset, int length) throws Exception{
		// work on a copy so the caller's data stays untouched
		if(!direct){
			if(buffer.length < length)
				buffer = new byte[length + 128];
	
			System.arraycopy(b, offset, buffer, 0, length);
			
			b = buffer;
			offset = 0;
			}
		
		// The cipher gets an end index rather than a count.
		listener.encrypt(b, offset, offset + length);
 		target.write(b, offset, length);
		}
	}
