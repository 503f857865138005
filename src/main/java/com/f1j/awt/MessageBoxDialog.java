package com.f1j.awt;

import com.f1j.paint.Font2;
import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.calnodor.util.TextBuffer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * AWT message box: word-wrapped message text above a row of buttons
 * chosen by the style.
 */

public class MessageBoxDialog extends ButtonDialog
{
	
	Font2 printFont;
	com.f1j.mvc.Adapter viewAdapter;
	String message;			// the message to be printed
	MessageCanvas canvas;
	java.awt.Panel panel;
	
	/**
	 * Canvas that draws the message text through the adapter's DrawContext
	 */
	
	class MessageCanvas extends java.awt.Component
	{
		boolean dirty = true;
		TextBuffer text;
		Bounds bounds = null;
		
		MessageCanvas (String s)
		{
			text = new TextBuffer(s);
		}
		
		/**
		 * Preferred size comes from measuring the text, so prepare must fill bounds first.
		 */
		public Dimension getPreferredSize()
		{
			prepare(null);
			return new Dimension(bounds.getWidth(), bounds.getHeight());
		}
		
		public void paint (Graphics g)
		{
			prepare(g);
			draw(g, false);
		}
		
		void draw (Graphics g, boolean lock)
		{
			viewAdapter.getLock();
			try {
				// With no Graphics passed, the component's own Graphics is used and the last
				// argument is true.
				DrawContext dc = ((Adapter)viewAdapter).getDC(this, g == null ? getGraphics() : g, (g == null));
				if (dc != null)
				{
					dc.setFont(getPrintFont());
					// When g is null or lock is set, 0x200 and 0x800 are added; prepare always
					// passes lock as true.
					int flags = 0x2 | 0x20 | 0x100;
					if (g == null || lock)
						flags |= 0x200 | 0x800;
					dc.drawText(text, bounds, flags);
					dc.release();
				}
			} finally {
				viewAdapter.releaseLock();
			}
		}
		
		/**
		 * Measuring runs at most once per text change; the dirty flag is cleared before drawing,
		 * so the draw call here does not start a second measure.
		 */
		void prepare (Graphics g)
		{
			// measure again only when the text changed
			if (bounds == null || dirty)
			{
				if (bounds == null) bounds = new Bounds();
				dirty = false;
				
				// The text is laid out against a 400-wide box starting 14 high; drawText then
				// updates bounds with the measured size.
				bounds.set (0, 0, 400, 14);
				draw(g, true);
						
				// enforce a minimum width
				if (bounds.getWidth() < 216)
					bounds.right = bounds.left + 216;
			}
		}
		
		public void setText(String s)
		{
			dirty = true;
			text.assignString(s);
			repaint();
		}
	}
	
	/**
	 * Creates new MessageBoxDialog object
	 *
	 * @param frame the window to which this dialog will be owned
	 * @param title the title for the object - what is displayed on banner
	 * @param style buttons to be displayed
	 * @param message the message to be displayed
	 * @param viewAdapter Adapter responsible for implemented view of MVC framework
	 * @param modal whether the dialog is modal
	 **/
	
	public MessageBoxDialog (Frame frame, String title, short style, String message,
							com.f1j.mvc.Adapter viewAdapter, boolean modal)
	{
		super (frame, modal);
		this.viewAdapter = viewAdapter;
		
		// A null title is replaced by the product name.
		setTitle( title == null ? "Formula One" : title);
		
		canvas = new MessageCanvas(message);
		
		panel = new java.awt.Panel();
		
		// The message sits in grid row 0 and the button panel in row 1.
		addToLayout(canvas, 0, 0, 1, 1, 0, 0, 0, 0, new Insets (5, 5, 0, 5), GridBagConstraints.NONE, GridBagConstraints.CENTER);
		addToLayout(panel, 0, 1, 1, 1, 0, 0, 0, 0, new Insets (10, 0, 5, 0), GridBagConstraints.NONE, GridBagConstraints.CENTER);

		layoutButtons(style);
	}

	public MessageBoxDialog (Frame frame, String title, short style, String message,
									com.f1j.mvc.Adapter viewAdapter)
	{
		this(frame, title, style, message, viewAdapter, true);
	}

	Font2 getPrintFont ()
	{
		if (printFont == null) 
		{
			Font font = getFont();
			// Font2 takes its size in twentieths of a point, so an 11-point font becomes 220.
			printFont = new Font2(font.getName(), font.getSize()*20, false, false);
		}
		return printFont;
	}
	
	/**
	 * This sets the text to be displayed inside the dialog box
     * @param str the new (multiline) message
	 **/

	public void setMessage (String str)
	{
		// The match ignores case, so changing only the letter case does not update the text.
		if (message == null || !message.equalsIgnoreCase(str))
		{
			message = str;
			canvas.setText(str);
			invalidate();
		}
	}

	/**
	 * Valid styles are 1 OK, 2 Cancel, 3 OK+Cancel, 12 Yes+No and 14 Yes+No+Cancel; any other
	 * value throws.
	 */
	void layoutButtons (int style)
	{
		boolean buttonCreated = false;
		
		// OK button is present
		if (style == 1 || style == 3)
		{
			// ipadx widens short buttons, so OK gets 42 and Cancel gets 20, giving them roughly
			// equal widths.
			addToLayout (panel, okButton, 0, 0, 1, 1, 0, 0, 42, 0, new Insets (0, 5, 0, 5), GridBagConstraints.NONE, GridBagConstraints.CENTER);
			buttonCreated = true;
		}
		 
		// Cancel button
		if (style == 2 || style == 3)
		{
			addToLayout (panel, cancelButton, 1, 0, 1, 1, 0, 0, 20, 0, new Insets (0, 5, 0, 5), GridBagConstraints.NONE, GridBagConstraints.CENTER);
			buttonCreated = true;
		}
	
		// Yes and No buttons, style 14 adds Cancel
		if (style == 12 || style == 14)
		{
			addToLayout (panel, yesButton, 0, 0, 1, 1, 0, 0, 35, 0, new Insets (0, 5, 0, 5), GridBagConstraints.NONE, GridBagConstraints.CENTER);
			addToLayout (panel, noButton, 1, 0, 1, 1, 0, 0, 42, 0, new Insets (0, 5, 0, 5), GridBagConstraints.NONE, GridBagConstraints.CENTER);
			buttonCreated = true;
			
			if (style == 12) return;
			addToLayout(panel, cancelButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets (0, 5, 0, 5),
				GridBagConstraints.NONE, GridBagConstraints.CENTER);
		}
		
		if (!buttonCreated)
			throw new IllegalArgumentException("Invalid Message Box Style: "+style);
	}


	/**
	 * This ignores the owner and centers on the whole screen; for example, a 300x100 dialog on a
	 * 1920x1080 screen goes to (810, 490).
	 */
	protected void centerDialog()
	{
		pack();
		Dimension ps = getPreferredSize();
		setSize(ps);
		
		Dimension sd = getToolkit().getScreenSize();
		setLocation((sd.width - ps.width) / 2 , (sd.height - ps.height) / 2);		
	}
	
	public void windowOpened(java.awt.event.WindowEvent windowEvent)
	{
		// The button panel takes the dialog background, which is only known once the window opens.
		panel.setBackground(getBackground());
	}
		
}
