/*
 * Declares a lightweight scrollbar that is set by value, extent and range.
 */
package com.f1j.ui;

public interface ScrollbarControl extends LightWeightComponent {
    int getValue();

    boolean getValueIsAdjusting();

    void setValues(int value, int extent, int min, int max);
}
