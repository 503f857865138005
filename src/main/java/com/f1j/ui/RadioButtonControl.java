/*
 * Names the radio button control type without adding anything to CheckBox.
 */
package com.f1j.ui;

public interface RadioButtonControl extends CheckBox {
}
