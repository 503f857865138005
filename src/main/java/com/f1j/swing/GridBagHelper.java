/*
 * Places components into a container through one GridBagLayout and one reused GridBagConstraints,
 * then attaches a single listener object according to the component's kind. Buttons get an action
 * listener and text fields get focus and document listeners; these two kinds also get a key
 * listener when the listener implements KeyListener. removeFromLayout reverses this, and
 * removeListenersRecursively strips a whole container tree, taking the listener from the nearest
 * enclosing Dialog. Because the constraints object is shared by every call, each add overwrites
 * every field before setConstraints copies them.
 */
package com.f1j.swing;

import com.calnodor.util.Obj;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Adds components to a GridBagLayout and wires up their listeners.
 *
 */
public class GridBagHelper extends Obj {

	private GridBagLayout layout = new GridBagLayout();
	private GridBagConstraints constraints = new GridBagConstraints();

	public void addToLayout(
			EventListener listener,
			Container parent,
			java.awt.Component c,
			int gridx, int gridy, int gridwidth, int gridheight,
			int weightx, int weighty, int ipadx, int ipady, Insets insets,
			int fill, int anchor) {

		constraints.gridx = gridx;
		constraints.gridy = gridy;
		constraints.gridwidth = gridwidth;
		constraints.gridheight = gridheight;

		constraints.weightx = weightx;
		constraints.weighty = weighty;

		constraints.ipadx = ipadx;
		constraints.ipady = ipady;

		constraints.insets = insets;

		constraints.fill = fill;
		constraints.anchor = anchor;

		layout.setConstraints(c, constraints);
		// The parent is given this helper's layout on every add, so all components added through
		// one helper share one layout.
		parent.setLayout(layout);
		parent.add(c);

		// Components other than buttons and text fields get no key listener either.
		if (addListeners(listener, c)) {
			if (listener instanceof KeyListener) {
				c.addKeyListener((KeyListener) listener);
			}
		}
	}

	public void removeFromLayout(EventListener listener, Container parent, java.awt.Component c) {
		parent.remove(c);

		if (removeListeners(listener, c)) {
			if (listener instanceof KeyListener) {
				c.removeKeyListener((KeyListener) listener);
			}
		}
	}

	/**
	 * Places the component in a 1x1 cell with no weight, padding or insets, anchored west and not
	 * stretched.
	 */
	public void addToGrid(EventListener listener, Container parent, java.awt.Component c, int x, int y) {
		addToLayout(listener, parent, c,
				x, y,
				1, 1, // gridwidth, gridheight
				0, 0, // weightx, weighty
				0, 0, // ipadx, ipady
				new Insets(0, 0, 0, 0), // insets
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST); // anchor
	}

	protected boolean addListeners(EventListener listener, java.awt.Component c) {
		// The listener must implement the interfaces matching the component's kind, or the cast
		// throws ClassCastException.
		if (c instanceof AbstractButton) {
			((AbstractButton) c).addActionListener((ActionListener) listener);
		} else if (c instanceof JTextField) {
			JTextField jtf = (JTextField) c;
			jtf.addFocusListener((FocusListener) listener);
			jtf.getDocument().addDocumentListener((DocumentListener) listener);
		} else {
			return false;
		}
		return true;
	}

	protected void removeListenersRecursively(Container container) {
		// Counts down from the last index so that removing a child does not shift the indices
		// still to be visited.
		for (int i = container.getComponentCount(); i-- > 0;) {
			java.awt.Component child = container.getComponent(i);
			if (child != null) {
				// Descendants are stripped first, before this child is removed from its container.
				if (child instanceof Container) {
					removeListenersRecursively((Container) child);
				}
				// The search starts at the child itself and returns null when no Dialog is found
				// above it.
				EventListener dialog = findDialog(child);
				removeFromLayout(dialog, container, child);
			}
		}
	}

	protected boolean removeListeners(EventListener listener, java.awt.Component c) {
		if (c instanceof AbstractButton) {
			((AbstractButton) c).removeActionListener((ActionListener) listener);
		} else if (c instanceof JTextField) {
			JTextField jtf = (JTextField) c;
			jtf.removeFocusListener((FocusListener) listener);
			jtf.getDocument().removeDocumentListener((DocumentListener) listener);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns the nearest Dialog, counting c itself.
	 */
	protected EventListener findDialog(java.awt.Component c) {
		for (; c != null; c = c.getParent()) {
			if (c instanceof Dialog) {
				return (EventListener) c;
			}
		}
		return null;
	}
}
