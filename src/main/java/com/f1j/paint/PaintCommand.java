package com.f1j.paint;

/**
 * A queued paint step and the object that paints it.
 */
public class PaintCommand {
    /**
     * The painting object, held untyped; null until setSource is called.
     */
    private Object source;

    public void setSource(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
