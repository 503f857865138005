package com.f1j.spreadsheet;

import com.f1j.io.PagedBuffer;
import com.f1j.io.SeekableInput;
import com.f1j.io.StorageFactory;
import com.f1j.io.StreamStorage;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * Reads a workbook from a compound storage that has a "Workbook" or "Book" stream.
 */
public class WorkbookReader extends Obj
{

    /**
     * Prefers the "Workbook" stream, and j records whether a "Book" stream also exists. The method
     * returns the format code from BinaryReader, or throws error 12 when neither stream has the
     * expected header.
     */
    public short readWorkbook()
        throws Exception
    {
        byte abyte0[] = new byte[20];
        int i = 0;
        int j = 0;
        int k = 0;
        SeekableInput seekableinput = null;
        do
        {
            boolean flag = false;
            try
            {
                if(k == 0 && (seekableinput = storage.openTempStream("Workbook", 0)) != null)
                {
                    flag = true;
                    j = storage.openTempStream("Book", 0) != null ? 1 : 0;
                } else
                if((seekableinput = storage.openTempStream("Book", 0)) == null)
                    break;
                // leading BOF record of the workbook globals
                if(seekableinput.read(abyte0, 0, 5) == 5 && abyte0[0] == 9)
                {
                    int l = 0;
                    i = 5;
                    // Header bytes already read are kept in abyte0 from offset i, so a
                    // non-seekable stream can be replayed through PagedBuffer.
                    if(abyte0[1] == 8 && (abyte0[2] == 16 || abyte0[2] == 8) && abyte0[3] == 0 && abyte0[4] == 0 && seekableinput.read(abyte0, i, 7) == 7)
                    {
                        // A value of 5 here means the older layout. The record is then read as
                        // non-Workbook and book.biff5 is set.
                        if(abyte0[i] == 5)
                        {
                            flag = false;
                            l = 1;
                        }
                        if(abyte0[i] == (flag ? 6 : 5) && abyte0[i + 1] == 5 && abyte0[i + 2] == 0)
                        {
                            i += 7;
                            if(flag)
                            {
                                if(seekableinput.read(abyte0, i, 8) != 8)
                                    break;
                                i += 8;
                            }
                            boolean flag1 = true;
                            try
                            {
                                book.reset(false);
                                if(!seekableinput.isSeekable())
                                    seekableinput = new PagedBuffer(abyte0, i, seekableinput);
                                seekableinput.seek(0L);
                                short word0 = (new BinaryReader(book, seekableinput, false, flag, false, readParams)).readSheetRecords();
                                // A code of 11 becomes 14 when a Book stream is also present.
                                if(j != 0 && word0 == 11)
                                    word0 = 14;
                                if(l != 0)
                                    book.biff5 = true;
                                book.finishLoad();
                                flag1 = false;
                                return word0;
                            }
                            finally
                            {
                                if(flag1)
                                    book.reset(true);
                            }
                        }
                    }
                }
            }
            catch(F1Exception f1exception)
            {
                // retry with the "Book" stream when both streams exist
                if(j != 0 && k == 0 && (f1exception.getError() == 45 || f1exception.getError() == 66))
                {
                    k = 1;
                    seekableinput.seek(0L);
                    continue;
                }
                throw f1exception;
            }
            break;
        } while(true);
        throwInvalidFile();
        return 0;
    }

    void throwInvalidFile()
        throws F1Exception
    {
        throw new F1Exception((short)12);
    }

    /**
     * Rewinds the input before opening it as storage.
     */
    public WorkbookReader(BookImpl bookimpl, SeekableInput seekableinput, ReadParams readparams)
        throws Exception
    {
        book = bookimpl;
        seekableinput.seek(0L);
        storage = StorageFactory.open(seekableinput, 0);
        readParams = readparams;
    }

    BookImpl book;
    StreamStorage storage;
    ReadParams readParams;
}
