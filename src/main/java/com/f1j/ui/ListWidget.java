package com.f1j.ui;

/**
 * A control that shows a list of texts, one of which can be selected.
 */
public interface ListWidget {
    void addItem(String item);

    int getSelectedIndex();

    void removeAllItems();

    void select(int index);
}
