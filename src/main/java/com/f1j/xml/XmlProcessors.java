package com.f1j.xml;

import com.calnodor.util.F1Exception;
import com.f1j.xml.parsers.DocumentBuilderParser;
import com.f1j.xml.parsers.DocumentParser;
import com.f1j.xml.xslt.XsltTransform;
import com.f1j.xml.xslt.XsltTransformer;

/**
 * Hands out the XML parser and the XSLT processor of the Java runtime.
 */
public class XmlProcessors {
    public DocumentParser getParser() throws F1Exception {
        // A new parser on each call.
        return new DocumentBuilderParser();
    }

    public XsltTransform getXslt() throws F1Exception {
        return new XsltTransformer();
    }

    /**
     * The same kind of processor as getXslt, newly made on each call.
     */
    public XsltTransform getTransform() throws F1Exception {
        return getXslt();
    }
}
