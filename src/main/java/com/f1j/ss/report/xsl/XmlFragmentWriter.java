/*
 * Base for writers that build one DocumentFragment per call; it stores the document, the record
 * and a new fragment for the subclass to fill.
 */
package com.f1j.ss.report.xsl;

import com.f1j.ss.report.CellRecord;
import com.calnodor.util.Obj;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

public abstract class XmlFragmentWriter extends Obj
{
    Document document;
    DocumentFragment fragment;
    CellRecord context;
    
    public XmlFragmentWriter() {
        super();
        this.document = null;
        this.fragment = null;
        this.context = null;
    }
    
    /**
     * Returns null, so subclasses call it first and then return the fragment field. Each call
     * replaces the fragment, so a writer holds only its latest output.
     */
    public DocumentFragment buildFragment(final Document document, final CellRecord cellRecord) {
        this.context = cellRecord;
        this.document = document;
        this.fragment = document.createDocumentFragment();
        return null;
    }
}
