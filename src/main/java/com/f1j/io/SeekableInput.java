/*
 * Byte input with positioning; the shown readers return -1 from read at end of data.
 */
package com.f1j.io;

public interface SeekableInput
{
   boolean isSeekable();
   
   int read() throws Exception;
   int read(byte[] b, int offset, int length) throws Exception;
   
   long length() throws Exception;
   
   void seek(long pos) throws Exception;
   long position() throws Exception;
}
