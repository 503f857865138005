/*
 * Walks a DOM NodeList from front to back as a java.util.Enumeration, handing out raw DOM nodes
 * rather than wrappers.
 */
package com.f1j.xml.dom;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.w3c.dom.NodeList;

public final class NodeListEnumeration implements Enumeration 
{
    public NodeListEnumeration( NodeList nodes ) 
    {
        this.nodes = nodes;

        this.index = 0;
    }

    public boolean hasMoreElements() 
    {
        // The length is read again on each call, so a live list that changes size moves the end of
        // the walk.
        return index < nodes.getLength();
    }

    public Object nextElement() 
    {
        // Past the end it throws rather than returning null.
        if (!hasMoreElements ()) 
        {
            throw new NoSuchElementException();
        }

        return nodes.item( index++ );
    }

    private NodeList nodes;

    private int index;
}
