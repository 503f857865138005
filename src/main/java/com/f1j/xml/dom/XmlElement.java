/*
 * Element contract with attribute setters for string, int and boolean values.
 */
package com.f1j.xml.dom;

public interface XmlElement extends XmlNode 
{
    void setAttribute( String name, String value );

    void setIntAttribute( String name, int value );

    void setBooleanAttribute( String name, boolean value );

    void setAttribute2( String name, String value );
}
