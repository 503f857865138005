/*
 * Keeps a set of ints in insertion order in a Vector of Integer. It notifies ChangeListeners only
 * when an add or remove actually changes the set. Membership checks are linear scans, so adding a
 * duplicate does nothing and fires no event. toggle, addAll and the array constructor all go
 * through add and remove.
 */
package com.f1j.swing.tools;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class IntSetModel implements IntSet {
	protected transient ChangeEvent changeEvent = null;
	protected EventListenerList listeners = new EventListenerList();
	private boolean dirty = false;
	private Vector values = null;

	public IntSetModel() {
		values = new Vector(128);
	}

	public IntSetModel(int[] vals) {
		values = new Vector(128);
		for (int i = 0; i < vals.length; i++) {
			add(vals[i]);
		}
	}

	public void add(int value) {
		if (!contains(value)) {
			values.addElement(new Integer(value));
			fireStateChanged();
		}
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(
			(changeListenerClass == null)
				? (changeListenerClass =
					classForName("javax.swing.event.ChangeListener"))
				: changeListenerClass,
			l);
	}

	public boolean contains(int value) {
		int elemCount = values.size();
		if (elemCount > 0) {
			for (int i = 0; i < elemCount; i++) {
				if (((Integer) values.elementAt(i)).intValue() == value) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns null, not an empty array, when the set holds no values.
	 */
	public int[] toArray() {
		int elemCount = values.size();
		int[] vals = null;
		if (elemCount > 0) {
			vals = new int[elemCount];
			for (int i = 0; i < elemCount; i++) {
				vals[i] = ((Integer) values.elementAt(i)).intValue();
			}
		}
		return vals;
	}

	public void remove(int value) {
		int elemCount = values.size();
		if (elemCount > 0) {
			for (int i = 0; i < elemCount; i++) {
				if (((Integer) values.elementAt(i)).intValue() == value) {
					values.removeElementAt(i);
					fireStateChanged();
					return;
				}
			}
			return;
		} else {
			return;
		}
	}

	public void toggle(int value) {
		if (contains(value)) {
			remove(value);
		} else {
			add(value);
		}
	}

	public void addAll(int[] values) {
		for (int i = 0; i < values.length; i++) {
			add(values[i]);
		}
	}

	/**
	 * Walks the listener list from the end in type-listener pairs. One ChangeEvent is created
	 * lazily and reused for every later notification.
	 */
	protected void fireStateChanged() {
		Object[] listeners = this.listeners.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i]
				== (changeListenerClass == null
					? (IntSetModel.changeListenerClass =
						classForName("javax.swing.event.ChangeListener"))
					: changeListenerClass)) {

				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}
	/**
	 * Holds the ChangeListener Class, resolved by name on first use in addChangeListener or
	 * fireStateChanged.
	 */
	static Class changeListenerClass;
	/**
	 * Turns a missing class into NoClassDefFoundError, so callers need not catch a checked
	 * exception.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
