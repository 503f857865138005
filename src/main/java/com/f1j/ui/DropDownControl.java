/*
 * Names the drop-down control type without adding anything to ComboBox.
 */
package com.f1j.ui;

public interface DropDownControl extends ComboBox {
}
