/*
 * Runs a dialog that turns each way of closing it into one of four outcomes: OK (accept), Cancel,
 * Yes or No. Each outcome method sets at most one flag and disposes the dialog, and isCancelled,
 * isYes and isNo report the flags afterwards. Subclasses place components with addToLayout, which
 * also routes key presses and button clicks back to this dialog. Clicks arrive through
 * actionPerformed, Enter and Escape through keyPressed, and the window's close box through
 * windowClosing. show sizes the dialog and places it relative to the owner before it appears.
 */
package com.f1j.awt;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Just the base class for derived standard dialogs with OK, Cancel, Yes and No buttons
 */

public class ButtonDialog extends Dialog
	implements KeyListener, WindowListener, ActionListener, FocusListener
{
	
	/**
	 * Read by centerDialog, so it must be showing on screen when show is called, because AWT's
	 * getLocationOnScreen throws otherwise.
	 */
	protected transient java.awt.Component ownerComponent;

	/**
	 * All four buttons are always created, but a button gets a listener and appears only if a
	 * subclass passes it to addToLayout.
	 */
	protected transient java.awt.Button okButton;
	protected transient java.awt.Button cancelButton;
	protected transient java.awt.Button yesButton;
	protected transient java.awt.Button noButton;
	
	transient GridBagLayout layout;
	transient GridBagConstraints constraints;
	
	/**
	 * OK leaves all three false, so a reader can tell an OK only by none of them being set.
	 */
	transient boolean cancelled, yes, no;

	
	/**
	 * Sources are matched by identity, and clicks from any other component are ignored.
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		Object source = actionEvent.getSource();
		if (source == okButton) accept();
		else
			if (source == cancelButton) cancel();
			else
				if (source == yesButton) answerYes();
				else
					if (source == noButton) answerNo();
	}
	
	public void show()
	{
		// Sizing and placing come before super.show, so the dialog first appears at its final size
		// and position.
		centerDialog();
		setResizable(false);
		super.show();
	}
	
	
	/**
	* Constructor
	* @param owner the parent Frame
	* @param modal whether the dialog is modal
	*/
	
	public ButtonDialog(Frame owner, boolean modal)
	{
		super(owner, modal);
		// Kept so centerDialog can measure the owner.
		ownerComponent = owner;
		
		okButton = new java.awt.Button("OK");
		cancelButton = new java.awt.Button("Cancel");
		yesButton = new java.awt.Button("Yes");
		noButton = new java.awt.Button("No");
		
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		
		setBackground(Adapter.scControl);
		setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		// The dialog listens to its own window events so that closing the window can become a
		// cancel.
		addWindowListener(this);
		addFocusListener(this);
	}
	
	
	/**
	* Constructor
	* @param owner the parent Frame
	*/
	
	public ButtonDialog(Frame owner)
	{
		this(owner, true);
	}
	
	public void focusGained(FocusEvent focusEvent) {
	}
	
	public void focusLost(FocusEvent focusEvent) {
	}
	
	/**
	 * Adds a 10 pixel margin on every side, e.g. a native top inset of 20 becomes 30.
	 */
	public Insets getInsets()
	{
		Insets insets = super.getInsets();
		return new Insets(insets.top + 10, insets.left + 10,  insets.bottom + 10, insets.right + 10);
	}
	
	public boolean isCancelled()
	{
		return cancelled;
	}
	
	public boolean isNo()
	{
		return no;
	}
	
	public boolean isYes()
	{
		return yes;
	}
	
	public void keyPressed(KeyEvent keyEvent)
	{
		// Escape cancels from any component that has this listener. Enter answers for the focused
		// Yes, No or Cancel button, and from anything else, such as a text field or the OK button,
		// it accepts.
		int code = keyEvent.getKeyCode();
		if (code == KeyEvent.VK_ESCAPE) cancel();
		else
		if (code == KeyEvent.VK_ENTER)
		{
			Object source = keyEvent.getSource();
			if (source == cancelButton) cancel();
			else if (source == yesButton) answerYes();
			else if (source == noButton) answerNo();
			else accept();
		}
	}
	
	public void keyReleased(KeyEvent keyEvent)
	{
	}
	
	public void keyTyped(KeyEvent keyEvent)
	{
	}

	public void windowActivated(WindowEvent windowEvent)
	{
	}
	
	public void windowClosed(WindowEvent windowEvent) {
	}
	
	/**
	 * Closing the window counts as Cancel.
	 */
	public void windowClosing(WindowEvent windowEvent)
	{
		cancel();
	}
	
	public void windowDeactivated(WindowEvent windowEvent)
	{
	}
	
	public void windowDeiconified(WindowEvent windowEvent) {
	}
	
	public void windowIconified(WindowEvent windowEvent) {
	}
	
	public void windowOpened(WindowEvent windowEvent)
	{
	}
	
	protected void addToLayout(java.awt.Component component, int gridx, int gridy, int gridwidth, int gridheight, int weightx,
			int weighty, int ipadx, int ipady, Insets insets, int fill, int anchor)
	{
		// Places the component directly in the dialog.
		addToLayout(this, component, gridx, gridy, gridwidth, gridheight, weightx, weighty, ipadx, ipady, insets, fill,
				anchor	);
	}
	
	protected void addToLayout(Container container, java.awt.Component component, int gridx, int gridy, int gridwidth,
			int gridheight, int weightx, int weighty, int ipadx, int ipady, Insets insets, int fill, int anchor)
	{
		// The one constraints object is refilled on each call, which works because GridBagLayout's
		// setConstraints stores a copy.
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
		
		layout.setConstraints(component, constraints);
		// The same layout instance serves the dialog and any panel passed in.
		container.setLayout(layout);
		container.add(component);
		
		// Labels get no key listener and no colours.
		if (component instanceof Label) return;
		component.addKeyListener(this);
		// Text components take window colours, and buttons report clicks to actionPerformed.
		if (component instanceof TextComponent)
		{
			component.setBackground(Adapter.scWindow);
			component.setForeground(Adapter.scWindowText);
		}
		else
			if (component instanceof java.awt.Button) ((java.awt.Button)component).addActionListener(this);
	}
	
	/**
	 * Sets no flag, which is how OK differs from the other outcomes.
	 */
	protected void accept()
	{
		dispose();
	}
	
	protected void cancel()
	{
		cancelled = true;
		dispose();
	}
	
	protected void answerYes()
	{
		yes = true;
		dispose();
	}
	
	protected void answerNo()
	{
		no = true;
		dispose();
	}
	
	protected void centerDialog()
	{
		// Packing first gives the dialog its real preferred size before it is measured.
		pack();
		setSize(getPreferredSize());
		Dimension sd = getToolkit().getScreenSize();
		Dimension dd = getSize();
		Dimension ad = ownerComponent.getSize();
		
		Point ol = ownerComponent.getLocationOnScreen();
		// Starts 20% into the owner and then pulls the dialog back so it ends at least 10% of the
		// screen from the right and bottom edges. Example: owner at (100,50) sized 500x400 gives
		// x=200 and y=130. On a 1024x768 screen dx=102, so an 800 wide dialog fails
		// 1024-200-102=722 and moves to x=1024-800-102=122.
		int x = (int)(0.2 * ad.width) + ol.x;
		int y = (int)(0.2 * ad.height) + ol.y;
		int dx = (int)(0.1 * sd.width);
		int dy = (int)(0.10 * sd.height);
		if (sd.width - x - dx < dd.width)
		{
			x = sd.width - dd.width - dx;
		}
		if (sd.height - y - dy < dd.height)
		{
			y = sd.height - dd.height - dy;
		}
		
		// Keeps a dialog larger than the screen from starting off its top or left edge.
		x = Math.max(x, 0);
		y = Math.max(y, 0);
		
		setLocation(x, y);
	}

}
