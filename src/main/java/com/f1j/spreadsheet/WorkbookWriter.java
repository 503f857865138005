/*
 * Writes the book through DataWriter into a stream of a compound storage. The eFileExcel97And5
 * type makes two passes: first in eFileExcel5 format to "Book", then with newer set and format 11.
 * Any other type takes one pass in its own format. closeStorage flushes the storage.
 */
package com.f1j.spreadsheet;

import com.f1j.io.SeekableBuffer;
import com.f1j.io.StorageFactory;
import com.f1j.io.StreamStorage;
import com.calnodor.util.Obj;

public class WorkbookWriter extends Obj
{

    public boolean writeWorkbook()
        throws Exception
    {
        boolean ok = false;
        boolean newer = writeParams.fileType == Constants.eFileExcel97;
        short format = writeParams.fileType != Constants.eFileExcel97And5 ? writeParams.fileType : Constants.eFileExcel5;
        for(int i = 0; i < 2; i++)
        {
            // The stream is "Book" only when the format is eFileExcel5.
            SeekableBuffer buffer = storage.openStream(format == Constants.eFileExcel5 ? "Book" : "Workbook", 2);
            DataWriter writer = new DataWriter(book, buffer, false, newer, false, writeParams.fileType == Constants.eFileExcel97And5, writeParams);
            writer.write(format);
            // ok is reassigned on each pass, so the result reflects the last stream written.
            ok = !writer.hasErrors();
            if(i == 0)
            {
                if(writeParams.fileType != Constants.eFileExcel97And5)
                    return ok;
                // second pass writes the "Workbook" stream
                newer = true;
                format = 11;
            }
        }

        return ok;
    }

    public void closeStorage()
        throws Exception
    {
        storage.flush();
    }

    public WorkbookWriter(BookImpl bookImpl, SeekableBuffer buffer, WriteParams params)
        throws Exception
    {
        book = bookImpl;
        storage = StorageFactory.open(buffer, 2);
        writeParams = params;
    }

    BookImpl book;
    StreamStorage storage;
    WriteParams writeParams;
}
