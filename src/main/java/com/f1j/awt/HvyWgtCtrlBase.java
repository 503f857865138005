package com.f1j.awt;

import com.f1j.paint.BoundsRect;

import java.awt.Container;
import java.awt.Rectangle;

/**
 * Members of this class provide services common to the heavy-weight
 * component implementations.  Such services include mapping of
 * component (model) coordinates into the current view area (clipped).
 */
public class HvyWgtCtrlBase extends CtrlBase {

    public static final long serialVersionUID = 1L;

    private transient java.awt.Panel hostPanel = null;
    private transient Container parentContainer = null;
    private transient Rectangle clipBounds = new Rectangle();
    private transient Rectangle visibleBounds = new Rectangle();
    private transient java.awt.Component wrappedComponent = null;

    /**
     * The host panel has no layout manager, so the wrapped component keeps exactly the bounds set
     * below. host.getThis() must return an AWT Component, or the cast throws ClassCastException.
     */
    public HvyWgtCtrlBase(ViewHost host) {
        super(host);

        this.hostPanel = new java.awt.Panel();
        this.hostPanel.setLayout(null);
        this.wrappedComponent = (java.awt.Component) super.owner.getThis();
    }

    public void getBounds(BoundsRect bounds) {
        Rectangle r = this.wrappedComponent.getBounds();

        bounds.setBounds(r.x, r.y, r.width, r.height);
    }

    /**
     * Places the component at model bounds (x, y, ficWidth, ficHeight) and shows only the part
     * inside the visible rectangle.
     */
    public void setBoundsWithClip(int x, int y, int ficWidth, int ficHeight, int visX, int visY, int visWidth, int visHeight) {
        this.clipBounds.setBounds(x, y, ficWidth, ficHeight);
        this.visibleBounds.setBounds(visX, visY, visWidth, visHeight);

//        There are truly two components in this setup, including the AWT component
//        being wrapped.  The outer component works as a mask, changing size
//        with the view port as view coordinates change.  The inner component
//        changes as the view coordinates change but only moves within the outer
//        coordinates.

        if (this.parentContainer == null) {
            // Runs only on the first call. It moves the wrapped component into the host panel and
            // puts the panel where the component was, so the component must already have a parent
            // here.
            this.parentContainer = this.wrappedComponent.getParent();
            this.parentContainer.remove(this.wrappedComponent);
            this.hostPanel.add(this.wrappedComponent);
            this.parentContainer.add(this.hostPanel);
        }

        // When either visible size is zero or negative, or the rectangles do not intersect, the
        // mask shrinks to nothing and the component is hidden.
        if (visWidth <= 0 || visHeight <= 0 || !this.clipBounds.intersects(this.visibleBounds)) {
            this.hostPanel.setBounds(0, 0, 0, 0);
        }
        else {
            Rectangle inView = this.clipBounds.intersection(this.visibleBounds);
            this.hostPanel.setBounds(inView.x, inView.y, inView.width, inView.height);
            // The inner offset is relative to the mask. Example: clip x=10 and visible x=30 put
            // the mask at 30 and the component at -20, so its left 20 pixels are cut off.
            this.wrappedComponent.setBounds((this.clipBounds.x - inView.x),
                                          (this.clipBounds.y - inView.y),
                                          this.clipBounds.width,
                                          this.clipBounds.height);
        }
    }

    /**
     * After reparenting, removing the mask panel also takes the wrapped component out. Otherwise
     * the component is removed directly from whatever parent it has.
     */
    public void remove() {
        if (this.parentContainer != null) {
            this.parentContainer.remove(this.hostPanel);
        }
        else {
            Container parent = this.wrappedComponent.getParent();

            if (parent != null) {
                parent.remove(this.wrappedComponent);
            }
        }
    }
}
