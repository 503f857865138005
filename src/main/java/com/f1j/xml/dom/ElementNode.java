/*
 * Wraps a DOM Element and reads and writes attributes directly on it. The int and boolean setters
 * turn their values into text with String.valueOf before setting, so 7 is stored as "7" and true
 * as "true".
 */
package com.f1j.xml.dom;

import org.w3c.dom.Element;

public class ElementNode extends DomNode implements XmlElement 
{
    public ElementNode(Element element) 
    {
        super(element);
    }

    public String getAttribute2(String name) 
    {       
        // The DOM returns an empty string, not null, when the attribute is absent.
        return getElement().getAttribute( name );
    }

    public void setAttribute(String name, String value) 
    {
        getElement().setAttribute( name, value );
    }

    public void setIntAttribute(String name, int value) 
    {
        setAttribute( name, String.valueOf( value ) );
    }

    public void setBooleanAttribute(String name, boolean value) 
    {
        setAttribute( name, String.valueOf( value ) );
    }

    public Element getElement()
    {
        return (Element) node;
    } 

    public void setAttribute2(String name, String value)
    {
        // Delegates to setAttribute, so both methods behave the same.
        setAttribute( name, value );
    }
}
