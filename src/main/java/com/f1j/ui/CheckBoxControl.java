/*
 * Names the check box control type without adding anything to CheckBox.
 */
package com.f1j.ui;

public interface CheckBoxControl extends CheckBox {
}
