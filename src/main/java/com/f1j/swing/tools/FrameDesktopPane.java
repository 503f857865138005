/*
 * Desktop pane that installs ViewportDesktopManager and exposes the owning scroll pane's visible
 * rectangle to it.
 */
package com.f1j.swing.tools;

import java.awt.Rectangle;

import javax.swing.JDesktopPane;

public class FrameDesktopPane extends JDesktopPane
{
	private DesktopScrollPane scrollPane = null;

	public FrameDesktopPane(DesktopScrollPane sp)
	{
		this.scrollPane = sp;
		this.setDesktopManager(new ViewportDesktopManager(this));
	}

	public Rectangle getViewRect2()
	{
		return this.scrollPane.getViewport().getViewRect();
	}
}
