package com.calnodor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends data to a URL: getOutputStream opens the request, finish sends it and reads the answer,
 * close lets go of the connection.
 */
public class URLOutput {
    private final URL url;
    private URLConnection connection;
    private OutputStream out;

    public URLOutput(URL url) {
        this.url = url;
    }

    /** http://host:port/path followed by query (such as "?file=name"). */
    public URLOutput(String host, int port, String path, String query) throws IOException {
        // A path without a leading slash gets one, and a null query adds nothing. For example,
        // path "up" with query "?file=a" gives /up?file=a.
        this(new URL("http", host, port, (path.startsWith("/") ? path : "/" + path) + (query == null ? "" : query)));
    }

    public OutputStream getOutputStream() throws IOException {
        // The connection opens only on the first call, and later calls return the same stream.
        if (out == null) {
            connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            out = connection.getOutputStream();
        }
        return out;
    }

    /** Sends what was written and reads the answer; an error status throws. */
    public void finish() throws IOException {
        // Nothing was written, so no request was made and there is nothing to send.
        if (out == null)
            return;
        out.flush();
        out.close();
        if (connection instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP " + status + " from " + url);
        }
        // The answer is read to its end so the request completes. Its content is dropped.
        InputStream in = connection.getInputStream();
        byte[] buf = new byte[4096];
        while (in.read(buf) >= 0) {
        }
        in.close();
    }

    public void close() {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
        }
        // Errors while closing are ignored. The fields are cleared so that a later getOutputStream
        // opens a new connection.
        if (connection instanceof HttpURLConnection)
            ((HttpURLConnection) connection).disconnect();
        out = null;
        connection = null;
    }
}
