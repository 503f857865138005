package com.f1j.io;

import java.io.ObjectInputStream;

/**
 * Reads a workbook saved inside a serialized object stream.
 */
public class BookReader extends InputStreamAdapter {
    /**
     * Only an ObjectInputStream is accepted; it goes to InputStreamAdapter as given.
     */
    public BookReader(ObjectInputStream stream) {
        super(stream);
    }
}
