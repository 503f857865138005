/*
 * Adds mouse wheel scrolling to an event forwarder. The wheel listener is attached and detached
 * through reflection, so a component without those methods is simply skipped. Unit-scroll wheel
 * movement goes to the target's view while the target's lock is held. setState switches
 * focusability in the same reflective way.
 */
package com.f1j.awt;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Method;

public class MouseWheelHandler extends EventForwarder implements MouseWheelListener {
    static Class class$java$awt$event$MouseWheelListener;

    public void removeListeners(java.awt.Component component) {
        super.removeListeners(component);
        // Only components that wantsMouseEvents2 accepts are handled; a missing
        // removeMouseWheelListener method or a failed call is swallowed, and the inherited removal
        // still stands.
        if (this.wantsMouseEvents2(component)) {
            try {
                Class[] parameterTypes = new Class[1];
                // The listener class is resolved by name once and kept in the static field for
                // later calls.
                Class listenerClass = class$java$awt$event$MouseWheelListener == null ? (class$java$awt$event$MouseWheelListener = class$("java.awt.event.MouseWheelListener")) : class$java$awt$event$MouseWheelListener;
                parameterTypes[0] = listenerClass;
                Method method = component.getClass().getMethod("removeMouseWheelListener", parameterTypes);
                Object[] arguments = new Object[1];
                arguments[0] = this;
                method.invoke(component, arguments);
            } catch (Exception e) {
            }
        }

    }

    public void addListeners(java.awt.Component component) {
        super.addListeners(component);
        if (this.wantsMouseEvents2(component)) {
            try {
                Class[] parameterTypes = new Class[1];
                Class listenerClass = class$java$awt$event$MouseWheelListener == null ? (class$java$awt$event$MouseWheelListener = class$("java.awt.event.MouseWheelListener")) : class$java$awt$event$MouseWheelListener;
                parameterTypes[0] = listenerClass;
                Method method = component.getClass().getMethod("addMouseWheelListener", parameterTypes);
                Object[] arguments = new Object[1];
                arguments[0] = this;
                method.invoke(component, arguments);
            } catch (Exception e) {
            }
        }

    }

    public void mouseWheelMoved(MouseWheelEvent event) {
        // When the lock cannot be taken, the event is dropped; the finally block releases the lock
        // only after it was acquired.
        if (super.target.acquireLock()) {
            try {
                // Only unit scrolling (MouseWheelEvent.WHEEL_UNIT_SCROLL, 0) scrolls the view, and
                // the unit count is negated, so 3 units become -3.
                if (event.getScrollType() == 0) {
                    int units = event.getUnitsToScroll();
                    super.target.getView().scrollWheel(-units, 1, 1);
                }
            } finally {
                super.target.releaseLock();
            }

        }
    }

    public void setState(java.awt.Component component, boolean state) {
        try {
            if (component != null) {
                // setFocusable is looked up at runtime; a null component or any failure leaves
                // focus unchanged.
                Method method = component.getClass().getMethod("setFocusable", Boolean.TYPE);
                method.invoke(component, new Boolean(state));
            }
        } catch (Throwable e) {
        }

    }

    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
