package com.f1j.paint;

import java.util.EventListener;

/**
 * Told when colors of a palette change.
 */
public interface PaletteListener extends EventListener {
    /**
     * Called after the new colors are stored, on the thread that changed them.
     */
    void modified(PaletteEvent e);
}
