/*
 * Declares a lightweight list of string items with one selected index.
 */
package com.f1j.ui;

public interface ComboBox extends LightWeightComponent, ListWidget {
    void addItem(String item);

    int getSelectedIndex();

    void removeAllItems();

    void select(int index);

    void remove();
}
