/*
 * Forwards every AWT key, mouse, motion, adjustment, focus and text event it receives to one
 * Adapter, set by setTarget. addListeners and removeListeners register and unregister it on a
 * component using the same tests, so the two calls stay paired. setTarget must come before the
 * first event arrives, since each callback calls target directly.
 */
package com.f1j.awt;

import com.f1j.ui.TextAreaControl;

import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class EventForwarder implements KeyListener, MouseListener, MouseMotionListener, AdjustmentListener, FocusListener, TextListener
{
	Adapter target;

	public EventForwarder()
	{
	}

	public void setTarget(Adapter target)
	{
		this.target = target;
	}

	public void setState(java.awt.Component component, boolean state)
	{
	}

	public void removeListeners(java.awt.Component item)
	{
		// Remove event listeners.
		item.removeKeyListener(this);
		item.removeFocusListener(this);

		if (wantsMouseEvents2(item))
		{
			item.removeMouseListener(this);
			item.removeMouseMotionListener(this);
		}

		if (item instanceof TextComponent)
			((TextComponent) item).removeTextListener(this);
	}

	/**
	 * Mouse and motion listeners are registered only where this allows: a TextAreaControl decides
	 * through its wantsMouseEvents, and every other component always gets them.
	 */
	protected boolean wantsMouseEvents2(Object view)
	{
		return (!(view instanceof TextAreaControl)) || ((TextAreaControl) view).wantsMouseEvents();
	}

	public void addListeners(java.awt.Component item)
	{
		// Add event listeners.
		item.addKeyListener(this);
		item.addFocusListener(this);

		if (wantsMouseEvents2(item))
		{
			item.addMouseListener(this);
			item.addMouseMotionListener(this);
		}

		// Listen for text changes.
		if (item instanceof TextComponent)
			((TextComponent) item).addTextListener(this);
	}

	public void keyPressed(KeyEvent e)
	{
		target.keyPressed(e);
	}

	public void keyReleased(KeyEvent e)
	{
		target.keyReleased(e);
	}

	public void keyTyped(KeyEvent e)
	{
		target.keyTyped(e);
	}

	public void mousePressed(MouseEvent e)
	{
		target.mousePressed(e);
	}

	public void mouseDragged(MouseEvent e)
	{
		target.mouseDragged(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		target.mouseMoved(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		target.mouseReleased(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		target.mouseClicked(e);
	}

	public void mouseEntered(MouseEvent e)
	{
		target.mouseEntered(e);
	}

	public void mouseExited(MouseEvent e)
	{
		target.mouseExited(e);
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		target.adjustmentValueChanged(e);
	}

	public void focusGained(FocusEvent e)
	{
		target.focusGained(e);
	}

	public void focusLost(FocusEvent e)
	{
		target.focusLost(e);
	}

	public void textValueChanged(TextEvent e)
	{
		target.textValueChanged(e);
	}
}
