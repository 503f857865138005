package com.f1j.data.plugin;

import com.f1j.data.DataRange;

import java.awt.Component;

/**
 * Edits a data range bound to a plug-in query.
 */
public interface PlugInRangeEditor {
    /**
     * The range this editor works on.
     */
    DataRange getDataRange();

    /**
     * Shows the editor. Returns 0 when cancelled; bit 2 set asks for the standard range dialog
     * as well.
     */
    int edit(Component parent, Object book, boolean isNew) throws F1PlugInException;
}
