/*
 * Declares a lightweight button that takes a label and can be removed.
 */
package com.f1j.ui;

public interface ButtonControl extends LightWeightComponent {
    void setLabel(String label);

    void remove();
}
