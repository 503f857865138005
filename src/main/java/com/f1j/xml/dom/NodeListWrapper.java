/*
 * Adapts a DOM NodeList to XmlNodeList by wrapping each item on request: Element items become
 * ElementNode, and any other node becomes a plain DomNode.
 */
package com.f1j.xml.dom;

import com.calnodor.util.Obj;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListWrapper extends Obj implements XmlNodeList 
{
    public NodeListWrapper( NodeList nodes ) 
    {
        this.nodes = nodes;
    }

    public int getLength() 
    {
        return nodes.getLength();
    }

    public XmlNode item( int index ) 
    {
        // Each call makes a new wrapper. An out-of-range index yields a null node, which fails the
        // instanceof test and so comes back as a DomNode around null.
        Node node = nodes.item( index );

        if ( node instanceof Element ) 
        {
            return new ElementNode( (Element) node );
        }
        else 
        {
            return new DomNode( node );
        }
    }

    public NodeList nodes;
}
