package com.f1j.data.source;

import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * A data source that reads from a stream handed in by the program.
 */
public class InputStream extends SourceImpl {

    private java.io.InputStream stream;

    public InputStream(String name, BookImpl book) {
        super(name, book);
    }

    public short getType() {
        return 5;
    }

    protected SourceImpl newSource(BookImpl book) {
        return new InputStream(name, book);
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        stream = ((InputStream) obj).stream;
    }

    public java.io.InputStream getInputStream() {
        return stream;
    }

    public void setInputStream(java.io.InputStream stream) {
        this.stream = stream;
    }
}
