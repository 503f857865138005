/*
 * Desktop manager that maximizes frames to the visible viewport rectangle rather than the whole
 * desktop, and keeps track of a single active frame itself.
 */
package com.f1j.swing.tools;

import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.DefaultDesktopManager;
import javax.swing.JInternalFrame;

public class ViewportDesktopManager extends DefaultDesktopManager
{
	private FrameDesktopPane desktop;
	protected JInternalFrame activeFrame = null;

	public ViewportDesktopManager(FrameDesktopPane sp)
	{
		this.desktop = sp;
	}

	public void maximizeFrame(JInternalFrame f)
	{
		Rectangle bounds = this.desktop.getViewRect2();
		this.setBoundsForFrame(f, bounds.x, bounds.y, bounds.width, bounds.height);

		try
		{
			f.setSelected(true);
		}
		catch (PropertyVetoException ex)
		{
			// do nothing
		}
		this.removeIconFor(f);
	}

	public void activateFrame(JInternalFrame f)
	{
		// Frames that are neither on the desktop nor shown as an icon are ignored.
		if (f.getParent() == null
			&& f.getDesktopIcon().getParent() == null)
		{
			return;
		}

		if (this.activeFrame == null)
		{
			this.activeFrame = f;
		}
		else if (this.activeFrame != f)
		{
			// Only the previously active frame is deselected, and only if it is still selected; a
			// veto leaves it selected.
			if (this.activeFrame.isSelected())
				try
				{
					this.activeFrame.setSelected(false);
				}
				catch (PropertyVetoException ex)
				{
					// do nothing
				}

			this.activeFrame = f;
		}
		f.moveToFront();
	}

	public void deactivateFrame(JInternalFrame f)
	{
		// Deactivating any frame other than the tracked one has no effect.
		if (this.activeFrame == f)
			this.activeFrame = null;
	}
}
