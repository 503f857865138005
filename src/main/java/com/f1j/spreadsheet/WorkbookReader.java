/*
 * Loads a workbook from a compound storage file by choosing a stream, checking the first bytes of
 * its leading record and handing the stream to BinaryReader. The book is reset before the load and
 * reset again with true if the load fails. An F1Exception with error 45 or 66 leads to one retry
 * on the "Book" stream when both streams exist. A stream that fails the byte checks ends in error
 * 12.
 */
package com.f1j.spreadsheet;

import com.f1j.io.PagedBuffer;
import com.f1j.io.SeekableInput;
import com.f1j.io.StorageFactory;
import com.f1j.io.StreamStorage;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class WorkbookReader extends Obj
{

    /**
     * Prefers the "Workbook" stream, and hasBook records whether a "Book" stream also exists. The
     * method returns the format code from BinaryReader, or throws error 12 when neither stream has
     * the expected header.
     */
    public short readWorkbook()
        throws Exception
    {
        // Holds the bytes read during the check, up to 5 + 7 + 8 = 20.
        byte header[] = new byte[20];
        int length = 0;
        int hasBook = 0;
        int useBook = 0;
        SeekableInput input = null;
        do
        {
            boolean workbook = false;
            try
            {
                // Any failed check reaches the break after the try, so a "Workbook" stream with a
                // bad header leads to error 12 without the "Book" stream being tried.
                if(useBook == 0 && (input = storage.openTempStream("Workbook", 0)) != null)
                {
                    workbook = true;
                    hasBook = storage.openTempStream("Book", 0) != null ? 1 : 0;
                } else
                if((input = storage.openTempStream("Book", 0)) == null)
                    break;
                // leading BOF record of the workbook globals
                if(input.read(header, 0, 5) == 5 && header[0] == 9)
                {
                    int biff5 = 0;
                    length = 5;
                    // The header bytes read so far (length of them) stay in header, so a
                    // non-seekable stream can be replayed through PagedBuffer.
                    if(header[1] == 8 && (header[2] == 16 || header[2] == 8) && header[3] == 0 && header[4] == 0 && input.read(header, length, 7) == 7)
                    {
                        // A 5 in the byte after the first five switches to the older path even in
                        // a "Workbook" stream. workbook turns false and biff5 is set, so the next
                        // check expects 5 and the extra 8 bytes are not read.
                        if(header[length] == 5)
                        {
                            workbook = false;
                            biff5 = 1;
                        }
                        // A workbook stream expects 6 here and any other expects 5, followed in
                        // both cases by 5 and 0.
                        if(header[length] == (workbook ? 6 : 5) && header[length + 1] == 5 && header[length + 2] == 0)
                        {
                            length += 7;
                            if(workbook)
                            {
                                if(input.read(header, length, 8) != 8)
                                    break;
                                length += 8;
                            }
                            boolean failed = true;
                            try
                            {
                                book.reset(false);
                                if(!input.isSeekable())
                                    input = new PagedBuffer(header, length, input);
                                input.seek(0L);
                                short format = (new BinaryReader(book, input, false, workbook, false, readParams)).readSheetRecords();
                                // A "Workbook" load that also has a "Book" stream reports
                                // eFileExcel97And5.
                                if(hasBook != 0 && format == Constants.eFileExcel97)
                                    format = Constants.eFileExcel97And5;
                                if(biff5 != 0)
                                    book.biff5 = true;
                                book.finishLoad();
                                failed = false;
                                return format;
                            }
                            finally
                            {
                                // This runs before the catch below, so the book is reset even when
                                // a retry follows.
                                if(failed)
                                    book.reset(true);
                            }
                        }
                    }
                }
            }
            catch(F1Exception e)
            {
                // retry with the "Book" stream when both streams exist
                if(hasBook != 0 && useBook == 0 && (e.getError() == 45 || e.getError() == 66))
                {
                    useBook = 1;
                    input.seek(0L);
                    continue;
                }
                throw e;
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
     * The input is rewound before the storage is opened over it.
     */
    public WorkbookReader(BookImpl bookImpl, SeekableInput input, ReadParams params)
        throws Exception
    {
        book = bookImpl;
        input.seek(0L);
        storage = StorageFactory.open(input, 0);
        readParams = params;
    }

    BookImpl book;
    StreamStorage storage;
    ReadParams readParams;
}
