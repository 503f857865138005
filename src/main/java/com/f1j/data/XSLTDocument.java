package com.f1j.data;

import java.net.MalformedURLException;

import javax.xml.transform.Source;

/**
 * The XSL stylesheet of a data range: literal text (source type 1), a path or URL (type 2) or a
 * stream (type 3).
 */
public interface XSLTDocument {
    StringBuffer getDocument();

    void setDocument(StringBuffer document);

    void setDocument(String document);

    String getDocumentPath();

    void setDocumentPath(String documentPath) throws MalformedURLException;

    String getLogFilePath();

    void setLogFilePath(String logFilePath);

    /**
     * One of the source types 1, 2 or 3 listed above.
     */
    short getSourceType();

    void setSourceType(short type);

    /**
     * The stylesheet as a javax.xml.transform source, or null when it has none.
     */
    Source createSource();
}
