/*
 * Inflates zlib-format data read from another SeekableInput, refilling a 1024-byte input buffer
 * whenever the Inflater asks for more, and rejects length and positioning calls because it can
 * only read forward.
 */
package com.f1j.io;

import com.calnodor.util.F1Exception;

import java.util.zip.Inflater;

public class InflaterStream extends Inflater implements SeekableInput{
	private SeekableInput source;
	private byte[] inBuffer;
	private byte[] singleByte;

  	public InflaterStream(SeekableInput source){
   		super();
   		this.source = source;
	   	this.inBuffer = new byte[1024];
		this.singleByte = new byte[1];
	 	}

  	public boolean isSeekable(){
  		return false;
  		}

  	public long length() throws Exception{
  		throw new F1Exception((short)12);  		
	   	}

	public int read() throws Exception{
		// Masks to 0..255 so a 0xFF byte isn't mistaken for the -1 end marker.
		return read(this.singleByte, 0, 1) == 1 ? this.singleByte[0] & 0xff : -1;
		}

	public int read(byte[]b, int offset, int length) throws Exception{
 		int cnt = 0;

 		// Keeps inflating until the request is filled, so fewer than length bytes come back only
 		// at the end of the data.
 		while(true){
 			cnt += inflate(b, offset + cnt, length - cnt);

 			if(cnt == length)
 				break;

 			if(finished())
 				return (cnt > 0) ? cnt : -1;

 			if(needsInput()){
				int n = this.source.read(this.inBuffer, 0, 1024);

 				// Source exhausted: returns the partial count, or -1 if nothing was inflated.
 				if(n < 0)
 					return (cnt > 0) ? cnt : -1;
	
 				this.setInput(this.inBuffer, 0, n);
	 			}
	 		}

 		return cnt;
		}

  	public void seek(long pos) throws Exception{
  		throw new F1Exception((short)12);  		
	   	}

  	public long position() throws Exception{
  		throw new F1Exception((short)12);  		
	   	}
}
