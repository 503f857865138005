/*
 * Text field that turns every document insert, removal or attribute change into one shared
 * TextEvent for its registered TextListeners. Notification can be switched off by nested
 * suspendNotify and resumeNotify calls. The field also swaps look-and-feel colours on enable and
 * disable. It keeps a scaled minimum size, which is used as both its minimum and preferred size.
 */
package com.f1j.swing.tools;

import com.f1j.swing.ComponentSizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormatFieldBase extends JTextField implements DocumentListener
{


	/**
	 * Nesting counter; each suspendNotify needs a matching resumeNotify. Any nonzero value,
	 * including a negative one from extra resumes, stops fireTextChanged.
	 */
	private int suspendDepth = 0;
	/**
	 * Stays null until the first listener registers. After that the same event object is handed to
	 * every notification.
	 */
	TextEvent pendingEvent = null;
	Vector listeners = null;

	/**
	 * Read once when the class loads, so a later look-and-feel change does not update them; the
	 * disabled state borrows the label colours.
	 */
	private static Color
		foreground = UIManager.getLookAndFeel().getDefaults().getColor("TextField.foreground"),
		background = UIManager.getLookAndFeel().getDefaults().getColor("TextField.background"),
		disabledForeground = UIManager.getLookAndFeel().getDefaults().getColor("Label.disabledForeground"),
		disabledBackground = UIManager.getLookAndFeel().getDefaults().getColor("Label.background");

	Dimension minSize;

	public FormatFieldBase()
	{
		super();
		this.getDocument().addDocumentListener(this);
	}


	public FormatFieldBase(int columns)
	{
		super(columns);
		this.getDocument().addDocumentListener(this);
	}

	/*********************************
	 *								 *
	 *			TextEvent Handling	 *
	 *								 *
	 *********************************/


	public void registerTextListener(TextListener l)
	{
		if (listeners == null)
		{
			this.listeners = new Vector(1);
			// 900 is TextEvent.TEXT_VALUE_CHANGED.
			this.pendingEvent = new TextEvent(this, 900);
		}
		// Duplicates are not checked, so a listener added twice is called twice per change.
		listeners.addElement(l);
	}


	public int suspendNotify()
	{
		return ++suspendDepth;
	}


	public int resumeNotify()
	{
		return --suspendDepth;
	}


	void fireTextChanged()
	{
		if (suspendDepth != 0 || listeners == null || listeners.size() <= 0)
		{
			return;
		}
		for (int i = 0; i < listeners.size(); i++)
		{
			if (listeners.elementAt(i) != null)
			{
				((TextListener) listeners.elementAt(i)).textValueChanged(pendingEvent);
			}
		}
	}


	public void insertUpdate(DocumentEvent e)
	{
		fireTextChanged();
	}
	
	
	public void removeUpdate(DocumentEvent e)
	{
		fireTextChanged();
	}



	
	public void changedUpdate(DocumentEvent e)
	{
		fireTextChanged();
	}


    public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Replaces any colour set directly on the field each time enablement changes.
		this.setForeground(enabled ? foreground : disabledForeground);
		this.setBackground(enabled ? background : disabledBackground);
	}

	
	void initMinSize()
	{
		if (this.minSize == null)
		{
			// Keeps the Dimension returned by the sizer for a 6 by 12 request; the sizer is called
			// only while minSize is null.
			minSize = ComponentSizer.componentScaleDimension(this, new Dimension(6, 12));
		}
	}


	/**
	 * Minimum equals preferred, so layouts never shrink the field below its preferred size.
	 */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}


	public Dimension getPreferredSize()
	{
		this.initMinSize();

		Dimension result = super.getPreferredSize();
		Dimension myMinSize = this.minSize;
		if (myMinSize == null) return result;

		// Copies so callers cannot alter the cached minSize. The height always comes from minSize,
		// and the width is the larger of the two. For example, a super width of 40 against a
		// minimum of 6 gives 40.
		myMinSize = new Dimension(myMinSize);

		if (result.width > myMinSize.width)
		{
			myMinSize.width = result.width;
		}

		return myMinSize;
	}


	public Dimension getMaximumSize()
	{
		// Width can grow freely, but height stays at the preferred height.
		return new Dimension(super.getMaximumSize().width, getPreferredSize().height);
	}
	
}
