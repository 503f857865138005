/*
 * Contract for a source of new XmlDocument instances.
 */
package com.f1j.xml.parsers;

import com.f1j.xml.dom.XmlDocument;

public interface DocumentParser 
{
    XmlDocument createDocument ();
}
