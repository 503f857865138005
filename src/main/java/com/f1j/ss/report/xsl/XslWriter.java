package com.f1j.ss.report.xsl;

import com.f1j.ss.report.CellRecord;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

/**
 * Base of the writers of stylesheet statements for a report group. build starts an empty
 * fragment of the output document; subclasses fill it and return it.
 */
public abstract class XslWriter {
    protected Document xmlDocument;
    protected DocumentFragment fragment;
    protected CellRecord origin;

    public DocumentFragment build(Document outputDocument, CellRecord groupOrigin) {
        xmlDocument = outputDocument;
        origin = groupOrigin;
        // Each build starts a new fragment, so a writer reused for another group keeps nothing
        // from the last one.
        fragment = outputDocument.createDocumentFragment();
        return fragment;
    }
}
