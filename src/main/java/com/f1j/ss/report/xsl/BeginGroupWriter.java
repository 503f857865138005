/*
 * Emits a single begin-group element, named after the record's section, inside a new fragment from
 * the base writer.
 */
package com.f1j.ss.report.xsl;

import com.f1j.ss.report.CellRecord;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class BeginGroupWriter extends XmlFragmentWriter
{
    @Override
    public DocumentFragment buildFragment(final Document document, final CellRecord cellRecord) {
        // Must come first: the base call creates the fragment that this method appends to.
        super.buildFragment(document, cellRecord);
        final Element element = document.createElement("begin-group");
        super.fragment.appendChild(element);
        element.setAttribute("name", cellRecord.getSection().getName().toString());
        return super.fragment;
    }
}
