/*
 * Wraps a W3C DOM Document so that new elements and text nodes come from that same Document and
 * come back already wrapped as ElementNode and TextNode.
 */
package com.f1j.xml.dom;

import org.w3c.dom.Document;

public class DocumentNode extends DomNode implements XmlDocument
{
    public DocumentNode( Document document )
    {
        super( document );
    }

    public XmlElement createElement2( String tagName )
    {
        return new ElementNode( getDocument().createElement( tagName ) );
    }

    public XmlText createTextNode2( String data )
    {
        return new TextNode( getDocument().createTextNode( data ) );
    }
    
    public Document getDocument()
    {
        return (Document) node;
    }
}
