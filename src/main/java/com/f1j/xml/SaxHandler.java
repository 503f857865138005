package com.f1j.xml;

import com.calnodor.util.F1Exception;

/**
 * Receives the parts of an XML document as it is read: each element start is followed by its
 * attributes, then its text and children, then its end.
 */
public interface SaxHandler {
    void startDocument() throws F1Exception;

    void startElement(String name) throws F1Exception;

    void attribute(String name, String value) throws F1Exception;

    void text(String text) throws F1Exception;

    /**
     * Carries no name; it closes the most recently started element.
     */
    void endElement() throws F1Exception;

    void endDocument() throws F1Exception;
}
