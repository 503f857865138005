package com.f1j.spreadsheet;

import com.f1j.io.SeekableBuffer;
import com.f1j.io.StorageFactory;
import com.f1j.io.StreamStorage;
import com.calnodor.util.Obj;

public class WorkbookWriter extends Obj
{

    /**
     * Format 14 writes two streams: first "Book" in format 4, then "Workbook" in format 11. The
     * result reports only whether the last write had no errors.
     */
    public boolean writeWorkbook()
        throws Exception
    {
        boolean flag = false;
        boolean flag1 = writeParams.fileType == 11;
        short word0 = writeParams.fileType != 14 ? writeParams.fileType : 4;
        for(int i = 0; i < 2; i++)
        {
            SeekableBuffer seekablebuffer = storage.openStream(word0 == 4 ? "Book" : "Workbook", 2);
            DataWriter datawriter = new DataWriter(book, seekablebuffer, false, flag1, false, writeParams.fileType == 14, writeParams);
            datawriter.write(word0);
            flag = !datawriter.hasErrors();
            if(i == 0)
            {
                if(writeParams.fileType != 14)
                    return flag;
                // second pass writes the "Workbook" stream
                flag1 = true;
                word0 = 11;
            }
        }

        return flag;
    }

    public void closeStorage()
        throws Exception
    {
        storage.flush();
    }

    public WorkbookWriter(BookImpl bookimpl, SeekableBuffer seekablebuffer, WriteParams writeparams)
        throws Exception
    {
        book = bookimpl;
        storage = StorageFactory.open(seekablebuffer, 2);
        writeParams = writeparams;
    }

    BookImpl book;
    StreamStorage storage;
    WriteParams writeParams;
}
