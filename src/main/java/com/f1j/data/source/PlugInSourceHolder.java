package com.f1j.data.source;

import com.f1j.data.plugin.DataPlugIn;
import com.f1j.spreadsheet.BookImpl;

/**
 * A data source whose data comes from a plug-in.
 */
public class PlugInSourceHolder extends SourceImpl {

    /**
     * Fixed at construction; a copy is built with this same plug-in.
     */
    private final DataPlugIn plugIn;

    public PlugInSourceHolder(String name, BookImpl book, DataPlugIn plugIn) {
        super(name, book);
        this.plugIn = plugIn;
    }

    public short getType() {
        // Type code 7 marks a plug-in source.
        return 7;
    }

    /** The copy shares the plug-in, whose settings belong to the plug-in itself. */
    protected SourceImpl newSource(BookImpl book) {
        return new PlugInSourceHolder(name, book, plugIn);
    }

    public DataPlugIn getPlugIn() {
        return plugIn;
    }

    public DataPlugIn getPlugInSource() {
        // Returns the same object as getPlugIn.
        return plugIn;
    }
}
