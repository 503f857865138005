/*
 * Byte output with positioning and flush; PagedBuffer writes its pages to one when flushed.
 */
package com.f1j.io;

public interface SeekableOutput
{
   void flush() throws Exception;
   
   long position() throws Exception;
   
   boolean isSeekable();
   
   long length() throws Exception;
   void seek(long pos) throws Exception;
   
   void         write(byte[] b, int offset, int length) throws Exception;
}
