package com.f1j.paint;

import com.calnodor.util.TextBuffer;
import com.calnodor.util.TextLayoutInfo;

/**
 * Line breaking classes for a text painter that has no view to share them with.
 */
public class LayoutCache extends TextLayoutInfo {
    public int[] getLayoutInfo(int[] info, TextBuffer text) {
        // Hands the caller's info array and text to the inherited compute.
        return compute(info, text);
    }
}
