package com.calnodor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sends data to a URL; open gives the stream to write to.
 */
public class UrlStream extends URLOutput {
    public UrlStream(URL url) {
        super(url);
    }

    public UrlStream(String host, int port, String path, String query) throws IOException {
        super(host, port, path, query);
    }

    /**
     * This is the same stream as getOutputStream, and only finish sends the request.
     */
    public OutputStream open() throws IOException {
        return getOutputStream();
    }
}
