package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A toggle button whose selected state follows the visibility of a popup holding the sample
 * canvas.
 */
public class PreviewBase extends JToggleButton 
	implements ChangeListener, PopupMenuListener, ActionListener, KeyListener
{
	// Used only to compute the preferred size.
	public JComboBox comboBox = new JComboBox();
	/**
	 * Used only to paint the arrow and to supply insets; never added as a child.
	 */
	public BasicArrowButton arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
	SampleCanvas chooser;
	JPopupMenu popup ;
	// Set while the selection state is changed programmatically, so that
	// stateChanged ignores the resulting event.
	boolean suppressStateChange;

	// Called for the chooser's action events; repaints the button right away
	// so that it shows the new selection.
	public void actionPerformed(ActionEvent evt)
	{
		Dimension r = getSize();
		paintImmediately(0,0,r.width,r.height);
	}
	public void addActionListener(ActionListener listener)
	{
		chooser.addActionListener(this, listener, "chooserChanged");
	}

	public PreviewBase(Adapter inAdapter)
	{
		// Set the general properties of the component
		setFocusPainted(false);

		// create an empty popup
		popup=new JPopupMenu();
		popup.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		// Add a listener to the popup, so we can punch out
		// of the button when the popup goes away.
		popup.addPopupMenuListener(this);

		// add the change listener so we can pop up and punch out the menu
		addChangeListener(this);

		// listen for key presses and receive focus events
		addKeyListener(this);
		// Needed so processFocusEvent receives focus events without a listener; losing focus
		// closes the popup.
		enableEvents(AWTEvent.FOCUS_EVENT_MASK);

		suppressStateChange =false;
		
		// make component unfocusable, so the popup gets focus not the parent
		inAdapter.setFocusable(this, false);
		inAdapter.setFocusable(popup, false);
	}

	public Insets getInsets ()
	{
		return arrowButton.getInsets();
	}
	public Insets getInsets (Insets insets)
	{
		return arrowButton.getInsets(insets);
	}

	protected void paintComponent(Graphics g)
	{
		Dimension r = getSize();
		
		// paint background of button.
		g.setColor(Color.lightGray);
		g.fillRect(0, 0, r.width, r.height);
		// Paint the selected sample on the left side of the button
		// with a 5 pixel border around the edge.
		getChooser().paintSelection(g.create(), 5, 5,
			r.width-r.height-5, r.height-10);

		// Draw the arrow button on the right end of the button.
		arrowButton.paintTriangle(g, r.width-r.height*7/10, 
			r.height*4/10, r.height/4, SwingConstants.SOUTH, isEnabled());

		if (hasFocus())
		{
			g.setColor(SystemColor.controlDkShadow);
			g.drawRect(3,3,r.width - 7,r.height - 7);
		}
	}

	public SampleCanvas getChooser(){return chooser;}

	protected void processFocusEvent(FocusEvent fe)
	{
		if (fe.getID()==FocusEvent.FOCUS_LOST)
		{			
			hidePopup();			
		}
		super.processFocusEvent(fe);
	}

	public Dimension getPreferredSize()
	{
		Dimension size = comboBox.getPreferredSize();
		// Three times the combo height, widened to fit the sample: height 20 with sample width 60
		// gives 90.
		size.width=size.height*3;
		if (chooser!=null)
		{
			if (size.width < (size.height+chooser.getSampleWidth()+10)){
				size.width = size.height+chooser.getSampleWidth()+10;
			}
		}
		return size;
	}
	public int getSelectedIndex()
	{
		return chooser==null?-1:chooser.getSelectedIndex();
	}
	public void setSelectedIndex(int item)
	{
		if (chooser!=null)
		{
			chooser.setSelectedIndex(item);
			invalidate();
		} 
	}
	public void removeActionListener(ActionListener listener)
	{
		chooser.removeActionListener(listener);
	}
	public void setChooser(SampleCanvas chooser)
	{
		// Detaches this button from the old chooser before it is replaced.
		if (this.chooser != null)
		{
			removeActionListener(this);
			popup.remove(this.chooser);
		}
		this.chooser = chooser;
		this.chooser.setOwner(this);
		popup.add(this.chooser);				
		addActionListener(this);
	}
	public void keyTyped(KeyEvent e)
	{
	}
	public void keyPressed(KeyEvent e)
	{
		// Only Down opens the popup, and only while it is closed.
		if (!popup.isVisible()){
			switch (e.getKeyCode())
			{				
				case KeyEvent.VK_DOWN:	//arrow down
					e.consume();
					showPopup();
					break;
			}
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}
	// shows the chooser's popup
	public void showPopup(){
		if (!popup.isVisible()){
			// Set so that stateChanged does not show or hide the popup a second time.
			suppressStateChange=true;
			setSelected(true);
			popup.show(this,0,getHeight());
			suppressStateChange =false ; 
		}
	}
	// hides the chooser's popup
	public void hidePopup(){
		if (popup.isVisible()){
			suppressStateChange=true;
			setSelected(false);
			popup.setVisible(false);
			suppressStateChange =false ; 
		}
	}

	public void stateChanged(ChangeEvent e)
	{
		// Reacts only to user toggles; programmatic changes set the suppress flag.
		if (!suppressStateChange)
		{
			if (isSelected())
			{
				if (!popup.isVisible())
					popup.show(this, 0, getHeight());
			}
			else
			{
				if (popup.isVisible())
					popup.setVisible(false);
			}
		}
	}

	public void popupMenuCanceled(PopupMenuEvent e)
	{
	}
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
		// Deselect the button when the popup closes, so that it is not
		// shown again on the next state change.
		suppressStateChange=true;
		setSelected(false);
		suppressStateChange =false ; 
	}
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
	}
}
