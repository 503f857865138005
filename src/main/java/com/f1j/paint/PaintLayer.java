package com.f1j.paint;

/**
 * A layer of a canvas, painted by its owner.
 */
public class PaintLayer {
    private Object owner;

    /**
     * The object that paints this layer, held untyped.
     */
    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }
}
