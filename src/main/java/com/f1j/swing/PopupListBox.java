/*
 * A JList for a ListBox that filters mouse events through the owning view's SwingAdapter status.
 * Mouse events reach the list when Alt and Control are both held or the status is false, and are
 * consumed otherwise. Motion events use only the status test. On a popup trigger, if the parent's
 * class name matches a mapped name, the click point is turned into parent coordinates and passed
 * by reflection to the parent's callUIFactory(Point).
 */
package com.f1j.swing;

import com.calnodor.util.Mapper;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JList;

/**
 * List that passes popup triggers on to the UI factory method
 * of the enclosing panel.
 *
 */
class PopupListBox extends JList {

	private transient ListBox listBox;

	public PopupListBox(ListBox cb) {
		listBox = cb;
	}

	@Override
	public void processMouseEvent(MouseEvent e) {
		if ((e.isAltDown() && e.isControlDown())
				|| !((SwingAdapter) listBox.getView().getAdapter()).getStatus(e)) {
			super.processMouseEvent(e);
		} else {
			e.consume();
		}
		// The popup check runs whether or not the event was consumed above.
		if (e.isPopupTrigger()) {
			java.awt.Component l = listBox;
			java.awt.Component p = l.getParent();
			if (p.getClass().getName().equals(Mapper.m_strMap[62])) {
				Point loc = l.getLocationOnScreen();
				// Converts the point to parent coordinates. With the list box at screen (100,200),
				// a click at (5,7) and the parent at (90,180), the result is (15,27).
				loc.x += e.getX();
				loc.y += e.getY();
				Point ploc = p.getLocationOnScreen();
				loc.x -= ploc.x;
				loc.y -= ploc.y;
				try {
					Class klass = loc.getClass();
					Class[] params = new Class[]{klass};
					Method gm = p.getClass().getMethod("callUIFactory", params);
					gm.invoke(p, new Object[]{loc});
				} catch (Exception ignore) {
				}
			}
		}
	}

	@Override
	public void processMouseMotionEvent(MouseEvent e) {
		if (((SwingAdapter) listBox.getView().getAdapter()).getStatus(e)) {
			e.consume();
		} else {
			super.processMouseMotionEvent(e);
		}
	}
}
