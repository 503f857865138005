package com.f1j.data.source;

import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * A data source read from a file or URL. Its file type is the data handler type that reads it:
 * 2 delimited text, 3 XML, 4 positional text, 5 RSML.
 */
public class File extends SourceImpl implements Query {

    private String filePath = "";
    private short codePage;
    private int localeId;
    private boolean hidden;

    public File(String name, BookImpl book) {
        super(name, book);
    }

    /**
     * Type code 2 whatever the file type; the file type is the data handler type.
     */
    public short getType() {
        return 2;
    }

    protected SourceImpl newSource(BookImpl book) {
        return new File(name, book);
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        File other = (File) obj;
        filePath = other.filePath;
        codePage = other.codePage;
        localeId = other.localeId;
        hidden = other.hidden;
    }

    public short getSourceType() {
        return getType();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String path) {
        // A null path becomes the empty string and blanks at either end are dropped, so the path
        // getters never return null.
        filePath = path == null ? "" : path.trim();
        // The path is part of the query definition, so the book is marked modified.
        notifyQueryChanged();
    }

    /**
     * The name the file is opened by; the path as given, which is resolved against the book when
     * opened.
     */
    public String getFileName() {
        return filePath;
    }

    /**
     * The path with a "file:" URL prefix removed, for checking that the file exists.
     */
    public String getFullPath() {
        String p = filePath;
        // The prefix match ignores case: "FILE:/data/a.txt" becomes "/data/a.txt".
        if (p.regionMatches(true, 0, "file:", 0, 5))
            p = p.substring(5);
        return p;
    }

    public int getFileType() {
        return getDataHandlerType();
    }

    public void setFileType(int type) throws F1Exception {
        setDataHandler(type);
    }

    /** Text and RSML files are read through queries; an XML file feeds its ranges directly. */
    public boolean hasQueries() {
        return getFileType() != 3;
    }

    public int getImportType() {
        return getFileType();
    }

    public short getEncoding() {
        return codePage;
    }

    public void setEncoding(short codePage) {
        setCodePage(codePage);
    }

    public short getCodePage() {
        return codePage;
    }

    public void setCodePage(short codePage) {
        this.codePage = codePage;
        // The handler is null until a file type is set; the code page is kept here and is passed
        // on only to a handler already chosen.
        if (getDataHandler() != null)
            getDataHandler().setCodePage(codePage);
    }

    public int getLocaleId() {
        return localeId;
    }

    public void setLocaleId(int localeId) {
        this.localeId = localeId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * A file has no query text; calls through the Query interface are accepted and ignored.
     */
    public void setQuery(String query) {
    }

    public void setConnectionParameters(String parameters) {
        // Older files carry the path as the connection string.
        setFilePath(parameters);
    }

    public void reset() {
        super.reset();
        filePath = "";
        codePage = 0;
        localeId = 0;
    }
}
