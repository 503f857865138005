/*
 * Keeps a growable byte stream in memory as equal-sized pages and serves as both a readable and a
 * writable seekable stream. A single cursor (pageIndex, pageStart, pageOffset) is shared by reads,
 * writes and seeks, and page always refers to pages[pageIndex]. write and readFrom add pages
 * through nextPage and addPage, while length tracks the furthest byte written. flush copies the
 * content to an optional sink, and toByteArray joins the pages into one array.
 */
package com.f1j.io;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class PagedBuffer extends Obj implements SeekableBuffer
{
   private byte[][] pages;
   private int      pageSize;
   private int      pageCount;
   private int      pageIndex;
   private int      pageStart;
   private int      pageOffset;
   
   private SeekableOutput sink;
   
   /**
    * Logical end of the data, which can be smaller than what the allocated pages could hold.
    */
   private int      length;
   
   private byte[]   page;
   
   public PagedBuffer()
   {
      this((byte[]) null);
   }
   
   public PagedBuffer(SeekableOutput out)
   {
      this();
      this.sink = out;
   }
   
   public PagedBuffer(SeekableInput source) throws Exception
   {
      this();
      
      readFrom(source);
   }
   
   /**
    * A null array starts with one empty 8192-byte page. A given array becomes the single page, so
    * the page size equals its length and all of its bytes count as data.
    */
   public PagedBuffer(byte[] data)
   {
      super();
      if (data == null)
      {
         pages = new byte[1][];
         pages[0] = new byte[pageSize = 0x2000];
      }
      else
      {
         pages = new byte[][] { data };
         length = pageSize = data.length;
      }
      page = pages[0];
      pageCount = 1;
   }
   
   /**
    * Takes the first dataOffset bytes of data as the start of the stream and then appends the rest
    * from the source. dataOffset must fit in the first 8192-byte page.
    */
   public PagedBuffer(byte[] data, int dataOffset, SeekableInput read) throws Exception
   {
      this();
      arraycopy(data,0,page,0,length = pageOffset = dataOffset);
      readFrom(read);
   }
   
   public void flush() throws Exception
   {
      if (sink!= null)
      {
         for (int i=0; i<pageCount; i++)
         {
            // Every page but the last is written whole. For example, with pageSize 8192 and length
            // 10000, 8192 bytes are written and then 1808.
            int bytes = (i+1) < pageCount ? pageSize : length - (i* pageSize);
            sink.write(pages[i], 0, bytes);
         }
         sink.flush();
      }
   }
   
   public long position() throws Exception
   {
      return pageStart + pageOffset;
   }
   
   public boolean   isSeekable()
   {
      return true;
   }
   
   public long length() throws Exception
   {
      return length;
   }
   
   public int read() throws Exception
   {
      if (pageStart + pageOffset >= length)
         return -1;
      // The switch to the next page is put off until another byte is actually needed.
      if (pageOffset == pageSize)
      {
         page = pages[++pageIndex];
         pageStart += pageSize;
         pageOffset = 0;
      }
      return page[pageOffset++] & 0xff;
   }
   
   public int read(byte[] b, int offset, int length) throws Exception
   {
      // Requests are limited to the bytes left before the logical end; -1 when none are left.
      int avail = this.length - (pageStart + pageOffset);
      if (length > avail)
      {
         if (avail <= 0)
            return -1;
         length = avail;
      }
      if (pageOffset + length <= pageSize)
      {
         arraycopy(page, pageOffset, b, offset, length);
         pageOffset += length;
         return length;
      }
      
      int read = 0;
      while (read < length)
      {
         int n = length - read;
         if (n > (pageSize-pageOffset))
            n = pageSize-pageOffset;
         
         arraycopy(page, pageOffset, b, offset, n);
         pageOffset += n;
         if ((read += n) == length)
            return read;
         
         if (pageIndex + 1 == pageCount)
         {
            return (read > 0) ?
                  read :
                     -1;
         }
         
         page = pages[++pageIndex];
         pageStart += pageSize;
         pageOffset = 0;
      }
      return read;
   }
   
   public void seek(long pos) throws Exception
   {
      if ((pos < 0) || (pos > length))
         throw new F1Exception((short) 12);
      
      int newPos = (int) pos;
      // A position exactly at the end of the last full page maps to a page that does not exist
      // yet, so one is added. For example, 16384 with two 8192-byte pages gives pageIndex 2.
      int pageIndex = newPos / pageSize;
      if (pageIndex != this.pageIndex)
      {
         if (pageIndex == pageCount)
            addPage();
         
         page = pages[this.pageIndex = pageIndex];
         pageStart = pageIndex * pageSize;
      }
      
      pageOffset = newPos - pageStart;
   }
   
   public void          write(byte[] b, int offset, int length)
   {
      if (pageOffset + length > pageSize)
      {
         while (true)
         {
            int n = length;
            if (n > (pageSize-pageOffset))
               n = pageSize-pageOffset;
            
            arraycopy(b, offset, page, pageOffset, n);
            pageOffset += n;
            if ((length -= n) == 0)
               break;
            offset += n;
            nextPage();
         }
      }
      else
      {
         arraycopy(b, offset, page, pageOffset, length);
         pageOffset += length;
      }
      
      // Overwriting earlier bytes never shrinks length; only writing past the current end extends
      // it.
      int end = pageStart + pageOffset;
      if (end > this.length)
         this.length = end;
   }
   
   /**
    * Appends from the current position until the source reports end of data, then seeks to 0 so
    * the content can be read from the start.
    */
   public void readFrom(SeekableInput source) throws Exception
   {
      while (true)
      {
         if (pageOffset == pageSize)
            nextPage();
         int n = source.read(page, pageOffset, pageSize - pageOffset);
         if (n < 0)
            break;
         pageOffset += n;
         length += n;
      }
      seek(0);
   }
   
   public byte[] toByteArray()
   {
      byte[] b = new byte[length];
      for (int i=0; i<pageCount; i++)
      {
         arraycopy(pages[i],0,b,(i*pageSize),(i+1)<pageCount? pageSize : length-(i*pageSize));
      }
      return b;
   }
   
   private void addPage()
   {
      // When every slot is in use the slot array doubles. A page already present in the next slot
      // is reused.
      if (pageCount == pages.length)
      {
         byte[][] temp = new byte[pageCount * 2][];
         System.arraycopy(pages, 0, temp, 0, pageCount);
         pages = temp;
      }
      if (pages[pageCount] == null)
         pages[pageCount] = new byte[pageSize];
      pageCount++;
   }
   
   private void nextPage()
   {
      int pageIndex = this.pageIndex + 1;
      if (pageIndex == pageCount)
         addPage();
      page = pages[this.pageIndex = pageIndex];
      pageStart += pageSize;
      pageOffset = 0;
   }
}
