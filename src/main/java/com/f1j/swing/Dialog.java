package com.f1j.swing;

import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base of the product's Swing dialogs: a JDialog with OK and Cancel buttons that listens to its
 * own controls (GridBagHelper wires buttons and text fields to it) and to its window.
 * OK calls onOk(), Cancel or Escape closes it as canceled.
 */
public class Dialog extends JDialog implements ActionListener, FocusListener, DocumentListener, KeyListener, WindowListener {

	public static final long serialVersionUID = 1L;

	/** The font every dialog uses when set; the Designer sets it from its settings. */
	public static Font defaultFont;

	public CompactButton okButton;
	public CompactButton cancelButton;

	/** The strings of the dialog. */
	public Resources resources;

	protected transient Adapter adapter;

	/**
	 * Starts true, and only a successful OK sets it false, so the close box counts as canceled
	 * too.
	 */
	protected boolean canceled = true;
	private GridBagHelper gridHelper;

	public Dialog(java.awt.Component parent, Adapter adapter, Resources resources, String title, boolean modal) {
		// With no frame found the owner is null, and Swing then uses its shared hidden frame.
		super(findFrame(parent), title, modal);
		this.adapter = adapter;
		this.resources = resources;
		if (defaultFont != null) {
			setFont(defaultFont);
		}
		// The button texts come from the look and feel's option-pane strings, not from the
		// resources.
		okButton = new CompactButton(javax.swing.UIManager.getString("OptionPane.okButtonText"));
		cancelButton = new CompactButton(javax.swing.UIManager.getString("OptionPane.cancelButtonText"));
		// Disposing on close, with canceled still true, makes the close box act as Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(this);
	}

	/**
	 * The frame that owns the given component, or null when it has none.
	 */
	protected static Frame findFrame(java.awt.Component c) {
		Window w = c == null ? null : (c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c));
		// Climbs through owning dialogs until it reaches a frame.
		while (w != null && !(w instanceof Frame)) {
			w = w.getOwner();
		}
		return (Frame) w;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public GridBagHelper getGridHelper() {
		if (gridHelper == null) {
			gridHelper = new GridBagHelper();
		}
		return gridHelper;
	}

	/**
	 * Tells whether the dialog was closed any other way than by OK.
	 */
	public boolean wasCanceled() {
		return canceled;
	}

	/**
	 * The text entered in the dialog's input control, or null when it has none.
	 */
	public String getText() {
		javax.swing.JComponent c = getInputComponent();
		return c instanceof javax.swing.text.JTextComponent ? ((javax.swing.text.JTextComponent) c).getText() : null;
	}

	/**
	 * The control that takes the user's input; none here.
	 */
	protected javax.swing.JComponent getInputComponent() {
		return null;
	}

	/**
	 * Called when OK is pressed; the dialog closes when this returns true.
	 */
	public boolean onOk() throws Throwable {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okButton) {
			try {
				// When onOk returns false or throws, the dialog stays open and canceled keeps its
				// value.
				if (onOk()) {
					canceled = false;
					dispose();
				}
			} catch (Throwable t) {
				// String.valueOf shows the text "null" when the exception has no message.
				javax.swing.JOptionPane.showMessageDialog(this, String.valueOf(t.getMessage()), getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
			}
		} else if (source == cancelButton) {
			dispose();
		}
	}

	public void show() {
		// Packing and centring happen only before the first showing or after dispose, so a dialog
		// shown again keeps its size and place.
		if (!isDisplayable()) {
			pack();
			setLocationRelativeTo(getOwner());
		}
		javax.swing.JComponent input = getInputComponent();
		if (input != null) {
			input.requestFocus();
		}
		super.show();
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

	public void insertUpdate(DocumentEvent e) {
		// Insertions and removals both go to changedUpdate, so a subclass handles every edit
		// there.
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	public void changedUpdate(DocumentEvent e) {
	}

	/**
	 * Enter presses OK, Escape presses Cancel.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelButton.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER && !(e.getSource() instanceof javax.swing.JTextArea)) {
			okButton.doClick();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}
}
