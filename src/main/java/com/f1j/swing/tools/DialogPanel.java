package com.f1j.swing.tools;

import com.calnodor.util.ControlInfo;
import com.calnodor.util.Group;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel of format controls (font, line, pattern, alignment, number format) that a dialog or page
 * embeds. It builds its controls from a dialog description (initPanel), shows a preview that the
 * subclass paints (paintPreview), and tells its action listeners of each change with its own
 * command (fireChanged).
 */
public class DialogPanel extends JPanel implements OptionsDialog, ActionListener, FocusListener, DocumentListener, javax.swing.event.ListSelectionListener {

	public static final long serialVersionUID = 1L;

	/** The dialog that holds the panel. */
	protected Dialog dialog;

	/** The panel's controls, as its description built them. */
	protected DialogBuilder controls;
	/**
	 * initPanel sets this to the same builder as controls.
	 */
	protected DialogBuilder achelper;
	protected DialogBuilder labels;

	/** The preview area; the subclass paints it in paintPreview. */
	protected Preview preview = new Preview();
	/**
	 * The same Preview object as preview under a second name, not a second component.
	 */
	protected Preview previewCanvas = preview;

	private String command;
	private transient Vector listeners = new Vector();

	public DialogPanel() {
	}

	/**
	 * Builds the panel's controls from the description with the given ids; changes are reported
	 * with the given command.
	 */
	protected void initPanel(Dialog dialog, int id, int variant, String command) {
		this.dialog = dialog;
		this.command = command;
		setFont(dialog.getFont());
		// All three fields share one builder, so what is built through one is seen through the
		// others.
		controls = achelper = labels = new DialogBuilder(this, id, variant);
		controls.buildDialog(new Insets(0, 0, 0, 0));
	}

	protected void createControls(Dialog dialog, int id, int variant, String command) {
		initPanel(dialog, id, variant, command);
	}

	//------------------------------------------------------------------ changes

	public void addActionListener(ActionListener l) {
		listeners.addElement(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.removeElement(l);
	}

	/** Tells the listeners that the panel's value changed. */
	protected void fireChanged() {
		// One event goes to all listeners. Its command is the one given to initPanel, and null
		// before initPanel runs.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		// Listeners are called in the order they were added.
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener) listeners.elementAt(i)).actionPerformed(e);
		}
	}

	/** Paints the preview again. */
	protected void updatePreview() {
		preview.repaint();
	}

	protected void refreshPreview() {
		updatePreview();
	}

	/** Paints the preview; nothing by default. */
	protected void paintPreview(Graphics g) {
	}

	public void actionPerformed(ActionEvent e) {
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

	/**
	 * Inserts and removals count as plain changes, so a subclass overrides changedUpdate only.
	 */
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	public void changedUpdate(DocumentEvent e) {
	}

	/** A list's selection changed; panels with lists act on it. */
	public void valueChanged(javax.swing.event.ListSelectionEvent e) {
	}

	//------------------------------------------------------------------ context

	public com.f1j.awt.Adapter getAdapter() {
		// dialog is set by initPanel; before that this throws a NullPointerException.
		return dialog.getAdapter();
	}

	public Group getGroup() {
		return dialog.getGroup();
	}

	public Group getContext() {
		return getGroup();
	}

	//------------------------------------------------------------------ OptionsDialog

	public EventListener getListener() {
		return this;
	}

	public Container getContentPane() {
		return this;
	}

	/** The panel is embedded, so a title of its description is not shown. */
	public void setTitle(String title) {
	}

	/** The preview is the panel's custom control; any further one is an empty panel. */
	public JComponent createCustomControl(ControlInfo control) {
		// The first call gets the preview itself. Once it has a parent, later calls get a blank
		// panel, because a component can sit in only one container.
		return preview.getParent() == null ? (JComponent) preview : new JPanel();
	}

	/**
	 * The panel has no OK, Cancel or Apply button of its own.
	 */
	public JComponent getOkButton() {
		return null;
	}

	public JComponent getCancelButton() {
		return null;
	}

	public JComponent getApplyButton() {
		return null;
	}

	public void setInsets(Insets insets) {
		// The description's insets become an empty border around the panel.
		setBorder(new javax.swing.border.EmptyBorder(insets));
	}

	public Dimension getPreferredDimension() {
		return com.f1j.swing.ComponentSizer.getUnits(dialog, null);
	}

	/** The preview area of a panel. */
	public class Preview extends JComponent {

		public static final long serialVersionUID = 1L;

		public void setExtent(int width, int height) {
			// Sets only the preferred size; the layout decides the real one.
			setPreferredSize(new Dimension(width, height));
		}

		public void setPreviewSize(int width, int height) {
			setExtent(width, height);
		}

		protected void paintComponent(Graphics g) {
			// The background is not filled here, so paintPreview must cover the area where it
			// needs to.
			paintPreview(g);
		}
	}
}
