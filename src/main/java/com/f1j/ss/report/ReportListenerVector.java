package com.f1j.ss.report;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

/**
 * A listener list keyed on object identity, not equals; the same object is added only once.
 */
public abstract class ReportListenerVector extends Vector {

    public void addListener(EventListener el) {
        if (!this.containsListener(el)) {
            this.add(el);
        }
    }

    public void removeListener(EventListener el) {
        int pos = this.indexOfListener(el);

        if (pos != -1) {
            this.removeElementAt(pos);
        }
    }

    public void fireEvent(EventObject e) {

        // The listeners are taken once before the loop, so a listener added during dispatch does not
        // get the current event, and one removed during dispatch still gets it.
        Object[] current = this.toArray();

        for (int i = 0; i < current.length; i++) {
            this.dispatch((EventListener)current[i], e);
        }
    }

    protected abstract void dispatch(EventListener listener, EventObject e);

    private boolean containsListener(EventListener l) {
        return this.indexOfListener(l) != - 1;
    }

    private int indexOfListener(EventListener l) {
        int index = this.size();

        // Searches from the end and returns -1 when the listener is not found.
        while ((--index >= 0) && (l != this.elementAt(index))) {
            ;
        }

        return index;
    }
}
