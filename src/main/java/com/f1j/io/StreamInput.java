package com.f1j.io;

import java.io.InputStream;

/**
 * Reads a workbook from a stream, front to back.
 */
public class StreamInput extends InputStreamAdapter {
    /**
     * The stream goes to InputStreamAdapter as given and is read forward only.
     */
    public StreamInput(InputStream stream) {
        super(stream);
    }
}
