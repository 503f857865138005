/*
 * Wraps a plain InputStream as a SeekableInput that can only read forward. It reports itself
 * non-seekable, and length, seek and position always throw F1Exception.
 */
package com.f1j.io;

import com.calnodor.util.F1Exception;

import java.io.InputStream;

public class InputStreamAdapter implements SeekableInput
{
   
   private InputStream stream;
   
   public InputStreamAdapter(InputStream stream)
   {
      super();
      this.stream = stream;
   }
   
   public boolean   isSeekable()
   {
      return false;
   }
   
   public int read() throws Exception
   {
      return stream.read();
   }
   
   /**
    * Keeps reading until length bytes are filled or the stream ends. For example, asking for 100
    * bytes when 60 remain gives 60, and hitting the end before any byte is read gives -1.
    */
   public int read(byte[] b, int offset, int length) throws Exception
   {
      int bytesRead = 0;
      
      while (bytesRead < length)
      {
         int n = stream.read(b, offset+bytesRead, length - bytesRead );
         
         if (n < 0 )
            return (bytesRead > 0) ?
                  bytesRead
                  : -1;
         
         bytesRead += n;
      }
      
      return bytesRead;
   }
   
   public long length() throws Exception
   {
      throw new F1Exception((short) 12);
   }

   public void seek(long pos) throws Exception
   {
      throw new F1Exception((short) 12);
   }
   
   public long position() throws Exception
   {
      throw new F1Exception((short) 12);
   }
}
