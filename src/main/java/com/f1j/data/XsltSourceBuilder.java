package com.f1j.data;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.F1Exception;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * Factory to create {@link Source} instances from {@link XsltDocumentImpl} objects.
 */
public class XsltSourceBuilder {

    private XsltDocumentImpl document;

    private URL documentUrl = null;

    /**
     * Constructs a new source builder on the document.
     *
     * @param document the document
     * @throws F1Exception an exception is thrown if XSLT transformation is not supported.
     */
    public XsltSourceBuilder(XsltDocumentImpl document) throws F1Exception
    {
        // Both transform classes are loaded by name, so construction fails with F1Exception 58
        // when either one cannot be loaded.
        try {
            Class.forName("javax.xml.transform.stream.StreamSource");
            Class.forName("javax.xml.transform.Source");
        } catch (ClassNotFoundException ex) {
            throw new F1Exception((short) 58);
        }
        this.document = document;
    }

    /**
     * Creates a source.
     *
     * @param book spreadsheet the book
     * @return the source
     */
    Source toSource (BookImpl book)
    {
        Source source = null;
        // Types 1 and 3 read the literal document text, and type 2 resolves the path against the
        // book. Any other type, or type 2 with no path, returns null.
        switch (document.getSourceType()) {
            case 1 :
            case 3 :
                source = new StreamSource(new StringReader(document.getDocument().toString()));
                break;
            case 2 :
                if (document.getDocumentPath() != null) {
                    try {
                        documentUrl = VersionInfo.resolveUrl(book, document.getDocumentPath());
                    } catch (MalformedURLException ex) {
                        // An unresolvable path returns null instead of throwing, and documentUrl
                        // keeps its previous value.
                        return null;
                    }
                    source = new StreamSource(documentUrl.toExternalForm());
                }
                break;
        }
        return source;
    }
}
