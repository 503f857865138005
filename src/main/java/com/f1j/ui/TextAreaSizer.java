/*
 * Lets a caller reshape a text area rectangle in place. fitToTextArea treats a true result as a
 * change.
 */
package com.f1j.ui;

import com.f1j.paint.BoundsRect;

public interface TextAreaSizer {
    boolean sizeTextArea(BoundsRect area);
}
