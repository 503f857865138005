/*
 * Marker type for text nodes; it adds no methods to XmlNode.
 */
package com.f1j.xml.dom;

public interface XmlText extends XmlNode
{

}
