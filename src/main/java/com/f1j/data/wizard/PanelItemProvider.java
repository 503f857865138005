package com.f1j.data.wizard;

import javax.swing.Icon;

/**
 * The choices a wizard page shows as icons: a primary list and, for the chosen primary item, a
 * secondary list, each with one selected item.
 */
public interface PanelItemProvider {
    /** One choice: its name and icon. */
    interface Item {
        String getName();

        Icon getIcon();
    }

    String[] getPrimaryNames();

    Item getPrimaryItem(String name);

    String getPrimarySelection();

    void setPrimarySelection(String name);

    /**
     * These depend on the current primary selection, so set that first.
     */
    String[] getSecondaryNames();

    Item getSecondaryItem(String name);

    String getSecondarySelection();

    void setSecondarySelection(String name);
}
