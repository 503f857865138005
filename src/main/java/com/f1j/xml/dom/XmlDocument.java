/*
 * Document contract that creates wrapped element and text nodes.
 */
package com.f1j.xml.dom;

public interface XmlDocument extends XmlNode 
{
    XmlElement createElement2( String tagName );

    XmlText createTextNode2( String data );
}
