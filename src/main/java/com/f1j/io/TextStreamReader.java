/*
 * Reads text one character at a time by decoding byte chunks from a seekable input, using a
 * converter chosen by encoding. open must be called first. It wraps a non-seekable input in a
 * PagedBuffer, which loads it fully into memory, so that reset can rewind.
 */
package com.f1j.io;

import com.calnodor.util.Locale;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.TextConverter;

public class TextStreamReader extends CharSource
{
   
   SeekableInput source;
   
   TextConverter converter;
   
   byte[] buffer = new byte[1024];
   
   TextBuffer charBuffer = new TextBuffer();
   
   int bufferPos;
   
   public TextStreamReader()
   {
      super();
   }
   
   public char readChar()
   {
      // When the decoded characters run out, the next chunk of up to 1024 bytes is read and
      // converted. End of data, a failure, or a chunk that decodes to nothing all return '\0'.
      if (bufferPos >= charBuffer.length)
      {
         try
         {
            int n;
            do
            {
               if ( ( n = source.read( buffer, 0, buffer.length ) ) < 0 )
                  return '\0';
               
            } while (0 >= n );
            
            converter.continueToUnicode( charBuffer, buffer, 0, n );
            
            bufferPos = 0;
            
         }
         catch ( Exception e )
         {
            return '\0';
         }
         
         if (bufferPos >= charBuffer.length)
            return '\0';
      }
      
      return charBuffer.chars[bufferPos++];
   }
   
   public void         open( SeekableInput in, short encoding ) throws Exception
   {
      converter = Locale.getTextConverter(encoding);
      
      if (!in.isSeekable())
      {
         in = new PagedBuffer(in);
      }
      source = in;
      
      reset();
   }
   
   public void reset() throws Exception
   {
      source.seek(0);
      charBuffer.length = 0;
      bufferPos = 0;
   }
}
