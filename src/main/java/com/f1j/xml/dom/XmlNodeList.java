/*
 * Indexed, read-only view of nodes, giving a length and lookup by position.
 */
package com.f1j.xml.dom;

public interface XmlNodeList 
{
    int getLength();

    XmlNode item( int index );
}
