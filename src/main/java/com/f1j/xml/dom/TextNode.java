/*
 * Wraps a DOM Text node and adds nothing to DomNode.
 */
package com.f1j.xml.dom;

import org.w3c.dom.Text;

public class TextNode extends DomNode implements XmlText
{
    public TextNode( Text text )
    {
        super( text );
    }
}
