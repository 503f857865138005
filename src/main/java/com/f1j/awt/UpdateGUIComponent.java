/*
 * A 1x1 component that runs the adapter's update work whenever it is painted or receives an
 * AdapterEvent. It enables every event type so those events reach processEvent, and it always
 * reports itself as showing.
 */
package com.f1j.awt;

import java.awt.AWTEvent;
import java.awt.Graphics;

public class UpdateGUIComponent extends java.awt.Component {
    public static final long serialVersionUID = 1L;
    transient Adapter adapter;

    UpdateGUIComponent(Adapter adapter) {
        this.adapter = adapter;
        this.setSize(1, 1);
        this.enableEvents(-1L);
    }

    public void processEvent(AWTEvent event) {
        if (event instanceof AdapterEvent) {
            ((AdapterEvent) event).adapter.run();
        }

    }

    public void paint(Graphics graphics) {
        this.adapter.run();
    }

    public void update(Graphics graphics) {
        this.paint(graphics);
    }

    public boolean isShowing() {
        return true;
    }
}
