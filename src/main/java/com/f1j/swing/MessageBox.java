package com.f1j.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * A message window. The static methods show modal message and confirm boxes; an instance is a
 * modeless box that open() shows after a delay and close() takes down.
 */
public class MessageBox extends JDialog implements ActionListener {

	public static final long serialVersionUID = 1L;

	private Timer timer;
	private boolean closed;

	/**
	 * @param optionType the buttons as for JOptionPane; -1 shows none
	 * @param delay milliseconds that open() waits before the box shows
	 */
	public MessageBox(Frame owner, String title, String message, int optionType, int delay) {
		// Modeless, so open() returns at once and the caller can close() the box later from the
		// same thread.
		super(owner, title, false);
		JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
				optionType == -1 ? JOptionPane.DEFAULT_OPTION : optionType, null,
				optionType == -1 ? new Object[0] : null);
		getContentPane().add(pane, BorderLayout.CENTER);
		// A negative delay is treated as 0. The timer fires only once.
		timer = new Timer(Math.max(delay, 0), this);
		timer.setRepeats(false);
	}

	/**
	 * Makes the box displayable now (a subclass may register in addNotify, once constructed) and
	 * shows it once the delay has passed, unless close() comes first.
	 */
	public void open() {
		// Cleared so that a box closed earlier can be shown again.
		closed = false;
		pack();
		setLocationRelativeTo(getOwner());
		timer.start();
	}

	public void close() {
		closed = true;
		timer.stop();
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// A timer event already queued when close() ran must not show a box that is closed.
		if (!closed) {
			setVisible(true);
		}
	}

	public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
		JOptionPane.showMessageDialog(parent, message, title, messageType);
	}

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType);
	}

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
	}
}
