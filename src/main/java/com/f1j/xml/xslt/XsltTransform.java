/*
 * Contract for transforming a wrapped document with a stylesheet stream into an output stream.
 */
package com.f1j.xml.xslt;

import com.calnodor.util.F1Exception;
import com.f1j.xml.dom.XmlDocument;

import java.io.InputStream;
import java.io.OutputStream;

public interface XsltTransform 
{
    public void transform( XmlDocument source, InputStream stylesheet, OutputStream result ) throws F1Exception;
}
