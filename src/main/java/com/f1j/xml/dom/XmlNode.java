/*
 * Minimal node contract: list the children, read an attribute, append a child.
 */
package com.f1j.xml.dom;

public interface XmlNode 
{
    XmlNodeList getChildren();

    String getAttribute2( String name );

    void appendChild( XmlNode child );
}
