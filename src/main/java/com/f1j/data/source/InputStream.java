package com.f1j.data.source;

import com.f1j.spreadsheet.BookImpl;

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

    public java.io.InputStream getInputStream() {
        return stream;
    }

    public void setInputStream(java.io.InputStream stream) {
        this.stream = stream;
    }
}
