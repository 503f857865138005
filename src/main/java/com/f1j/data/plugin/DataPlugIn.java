package com.f1j.data.plugin;

import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;

import java.awt.Component;
import java.util.Locale;

/**
 * A data source supplied by an outside class, named in a plugin.xml. The plug-in stores its own
 * settings as bytes in the workbook and edits them in its own dialog.
 */
public interface DataPlugIn {
    /**
     * The name shown to the user, in the given locale.
     */
    String getPlugInName(Locale locale);

    String getTypeString();

    String getDetailString();

    boolean allowAddQuery();

    boolean allowEditQuery();

    /**
     * Shows the plug-in's editor; true when the user accepted the changes.
     */
    boolean edit(Component parent, Object book, boolean isNew);

    /** The fields of the plug-in's data. */
    QueryMetaData getMetaData() throws Exception;

    /** The rows of the plug-in's data, read once from first to last. */
    RowSource getRowSource() throws Exception;

    /**
     * Takes the bytes that write() produced, as saved in the workbook.
     */
    void read(byte[] data) throws Exception;

    byte[] write() throws Exception;
}
