package com.f1j.data;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.Array;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.net.MalformedURLException;

import javax.xml.transform.Source;

/**
 * Implementation of the {@link XSLTDocument} interface. The document text is specified either by
 * reference using {@link #setDocumentPath(String)} or literally with
 * {@link #setDocument(StringBuffer)} or {@link #setDocument(String)}.
 */
public class XsltDocumentImpl extends Obj implements XSLTDocument {

    private java.lang.String logFilePath = null;

    private short sourceType = 0;

    private java.lang.String document = null;

    private java.lang.String documentPath = null;

    private BookImpl book = null;

    private XsltSourceBuilder sourceBuilder = null;

    /**
     * Constructs a new XSL(T) document.
     *
     * @param book    the book whose data source collection this document belongs to
     */
    public XsltDocumentImpl(BookImpl book) {
        this.book = book;
    }

    /**
     * While the context is busy the copy goes to the context's source book, otherwise to this
     * document's own book. A new document belonging to that book is returned.
     */
    public Obj clone(CopyInfo info) throws F1Exception {
        CopyContext context = (CopyContext) info;
        Array target = context.isBusy() ? context.srcBook : this.book;
        XsltDocumentImpl doc = new XsltDocumentImpl((BookImpl) target);
        doc.copy(this, info);
        return doc;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        XsltDocumentImpl other = (XsltDocumentImpl) (obj);

        sourceType = other.sourceType;
        logFilePath = other.logFilePath;
        documentPath = other.documentPath;

        // A null text in the source keeps this document's current text instead of clearing it.
        if (other.document != null) document = other.document;
    }

    /**
     * Gets the document for XSL Transformation.
     *
     * @return an XSL document
     */
    public StringBuffer getDocument()
    {
        // Each call returns a new buffer, so editing it does not change the stored text.
        return document == null ? null : new StringBuffer(document);
    }

    /**
     * Gets the location of a custom XSLT document.
     *
     * @return the path
     */
    public String getDocumentPath()
    {
        return documentPath;
    }

    /**
     * Gets the path to an XSLT transformation log file.
     *
     * @return the path
     */
    public String getLogFilePath()
    {
        return logFilePath;
    }

    /**
     * @see XSLTDocument#setDocument(StringBuffer)
     */
    public void setDocument(StringBuffer document)
    {
        setDocument(document.toString());
    }

    /**
     * @see XSLTDocument#setDocument(String)
     */
    public void setDocument(String document)
    {
        // Literal text switches the type to 1 but leaves documentPath as it was.
        sourceType = 1;
        this.document = document;
    }

    /**
     * @see XSLTDocument#setDocumentPath(String)
     */
    public void setDocumentPath(String documentPath) throws MalformedURLException
    {
        // Path and type 2 are stored before resolving, so they stay set even when resolveUrl
        // throws MalformedURLException. The resolved URL is not kept here; the call only checks
        // the path.
        this.documentPath = documentPath;
        sourceType = 2;
        VersionInfo.resolveUrl(book, documentPath);
    }

    /**
     * Creates a transformation source for the document.
     *
     * @return the source, or null if none can be created
     */
    public Source createSource()
    {
        // The builder is created once and reused. Any Throwable from the mapper returns null and
        // leaves the field null, so the next call tries again.
        if (sourceBuilder == null) {
            try {
                sourceBuilder = (XsltSourceBuilder) getMapperInstance((short) 51,
                    new Object[]{this});
            } catch (Throwable ix) {
                return null;
            }
        }
        return sourceBuilder.toSource(this.book);
    }

    /**
     * Sets the path to an XSLT transformation log file.
     *
     * @param logFilePath the log file path
     */
    public void setLogFilePath(String logFilePath)
    {
        this.logFilePath = logFilePath;
    }

    /**
     * Sets the type of XSLT document.
     *
     * @param type the source type
     */
    public void setSourceType(short type) {
        // No range check is made; toSource returns null for any type other than 1, 2 and 3.
        sourceType = type;
    }

    /**
     * @return short the type of XSLT document.
     */
    public short getSourceType() {
        return sourceType;
    }
}
