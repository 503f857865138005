package com.f1j.swing.tools;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * A panel that a popup menu shows, such as a color palette; picking in it sends the given command
 * to the listener.
 */
public abstract class PopupPanel extends JComponent {

	public static final long serialVersionUID = 1L;

	/**
	 * Implementations report a pick to the listener with command as the event's action command.
	 */
	public abstract void setActionListener(ActionListener listener, String command);
}
