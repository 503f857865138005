package com.f1j.awt;

import java.util.EventListener;

/**
 * <code>HyperlinkListener</code> interface defines the classes
 * that can receive <code>HyperlinkEvent</code>s.
 * @see HyperlinkEvent
 */
public interface HyperlinkListener extends EventListener {
    /**
     * Called when a hyperlink is clicked. The boolean result is interpreted by the code that fires
     * the event.
     */
    boolean hyperlinkClicked(HyperlinkEvent event);
}
