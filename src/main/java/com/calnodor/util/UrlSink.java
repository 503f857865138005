package com.calnodor.util;

import java.net.URL;

/**
 * A URL that written data is sent to.
 */
public class UrlSink extends URLOutput {
    /**
     * This only passes the URL on; all of the sending is done by URLOutput.
     */
    public UrlSink(URL url) {
        super(url);
    }
}
