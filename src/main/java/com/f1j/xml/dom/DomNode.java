/*
 * Base wrapper around one W3C DOM node; appending unwraps the child's node, and child lists come
 * back wrapped in NodeListWrapper.
 */
package com.f1j.xml.dom;

import com.calnodor.util.Obj;

import org.w3c.dom.Node;

public class DomNode extends Obj implements XmlNode 
{
    public DomNode( Node node )
    {
        this.node = node;
    }
    
    public void appendChild( XmlNode child )
    {
        // The child must be a DomNode, or the cast throws ClassCastException.
        node.appendChild( ((DomNode)child).node );
    }
    
    public String getAttribute2( String name )
    {
        // Non-element nodes have no attributes, so null is returned; ElementNode overrides this
        // method.
        return null;
    }
    
    public XmlNodeList getChildren()
    {
        return new NodeListWrapper( node.getChildNodes() );  
    }

    public Node node;
}
