package com.f1j.data.source;

import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.f1j.xml.dom.XmlDocument;

/**
 * A data source that reads from an XML document held in memory.
 */
public class DOM extends SourceImpl {

    private XmlDocument document;

    public DOM(String name, BookImpl book) {
        super(name, book);
    }

    /**
     * Type code 6 marks a DOM source among the book's sources.
     */
    public short getType() {
        return 6;
    }

    protected SourceImpl newSource(BookImpl book) {
        return new DOM(name, book);
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        // The copy refers to the same document object; the document itself is not duplicated.
        document = ((DOM) obj).document;
    }

    public XmlDocument getDocument() {
        return document;
    }

    public void setDocument(XmlDocument document) {
        this.document = document;
    }
}
