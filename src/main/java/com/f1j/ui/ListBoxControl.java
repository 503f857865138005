/*
 * Extends the combo box with multiple selection, which is set and read as index arrays.
 */
package com.f1j.ui;

public interface ListBoxControl extends ComboBox {
    int[] getSelectedIndices();

    void setSelectedIndices(int[] indices);

    void setMultipleSelections(boolean multiple);
}
