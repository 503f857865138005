/*
 * Declares a lightweight, labelled check box whose selected state can be read and set.
 */
package com.f1j.ui;

public interface CheckBox extends LightWeightComponent {
    boolean isSelected();

    void setLabel(String label);

    void setSelected(boolean selected);

    void remove();
}
