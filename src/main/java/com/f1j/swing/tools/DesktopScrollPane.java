/*
 * Hosts internal frames on a FrameDesktopPane inside a scroll pane and resizes that desktop so
 * every frame stays reachable by scrolling. Frames added through addFrame or addFrameAt get this
 * pane as their component listener, so moving or resizing one calls layoutFrames. layoutFrames
 * takes the bounding box of the visible rectangle and all frames. It then shifts everything so the
 * box's top-left corner becomes 0,0 and sets the desktop's preferred size to the box.
 */
package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyVetoException;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class DesktopScrollPane extends JScrollPane implements ComponentListener
{
	protected FrameDesktopPane desktop = null;

	public DesktopScrollPane()
	{
		this.desktop = new FrameDesktopPane(this);
		this.setViewportView(this.desktop);
		this.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		this.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.getHorizontalScrollBar().setUnitIncrement(5);
		this.getVerticalScrollBar().setUnitIncrement(5);
	}

	public void addFrame(JInternalFrame f)
	{
		this.addFrameAt(f, -1, -1);
	}

	public void addFrameAt(JInternalFrame f, int x, int y)
	{
		f.addComponentListener(this);
		this.insertFrame(f, x, y);
	}

	private void insertFrame(JInternalFrame f, int x, int y)
	{
		// A value of -1 in either coordinate keeps the frame's current location.
		if (x != -1 && y != -1)
			f.setLocation(x, y);

		this.desktop.add(f);

		try
		{
			// A vetoed selection is ignored, and the frame stays on the desktop.
			f.setSelected(true);
		}
		catch (PropertyVetoException ex)
		{
		}

		this.layoutFrames();
	}

	public JInternalFrame[] getFrames()
	{
		return this.desktop.getAllFrames();
	}

	public void setDesktopSize(Dimension d)
	{
		this.desktop.setPreferredSize(d);
		this.desktop.revalidate();
	}

	/**
	 * The desktop size is not recomputed here; it changes on the next layoutFrames call.
	 */
	public void removeFrame(JInternalFrame f)
	{
		f.removeComponentListener(this);
		this.desktop.remove(f);
		f.dispose();
	}

	public void layoutFrames()
	{
		JInternalFrame frames[];
		Rectangle rView;
		int w = 0, h = 0;
		int x = 0, y = 0;

		rView = this.getViewport().getViewRect();
		// w and h start as the view's right and bottom edges, so the desktop never shrinks below
		// the visible area.
		w = rView.width + rView.x;
		h = rView.height + rView.y;
		x = rView.x;
		y = rView.y;
		JViewport vport = null;

		frames = this.getFrames();

		for (int i = 0; i < frames.length; i++)
		{
			JComponent f = frames[i];

			if (f.getX() < x)
				x = f.getX();

			if ((f.getX() + f.getWidth()) > w)
				w = f.getX() + f.getWidth();

			if (f.getY() < y)
				y = f.getY();

			if ((f.getY() + f.getHeight()) > h)
				h = f.getY() + f.getHeight();
		}
		this.setVisible(false);

		// Example: the view is at 0,0 and is 400x300, and one frame is at -50,20 and is 100x100.
		// That gives x=-50, y=0, w=400, h=300. Frames shift right by 50, the view size becomes
		// 450x300, and the view position becomes 50,0, keeping the same region on screen.
		if ((x != 0) || (y != 0))
		{
			for (int i = 0; i < frames.length; i++)
			{
				JInternalFrame f = frames[i];
				f.setLocation(f.getX()-x, f.getY()-y);
			}

			vport = this.getViewport();

			vport.setViewSize(new Dimension(w - x, h - y));
			vport.setViewPosition(new Point(rView.x - x, rView.y - y));

			this.setViewport(vport);
		}
		this.setDesktopSize(new Dimension(w - x, h - y));
		this.setVisible(true);
	}

	public void componentResized(ComponentEvent e)
	{
		this.layoutFrames();
	}

	public void componentShown(ComponentEvent e)
	{
		this.revalidate();
	}

	public void componentMoved(ComponentEvent e)
	{
		this.layoutFrames();
	}

	public void componentHidden(ComponentEvent e)
	{
	}
}
