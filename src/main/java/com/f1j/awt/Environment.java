/*
 * Supplies AWT-side services to the paint layer through one shared instance: print jobs, pooled
 * painters, repaint requests, event-thread checks and pixel access to images. Painters are
 * recycled through a singly linked pool threaded through their parent field, taken by
 * obtainPainter and given back by releasePainter. attach must run for an adapter before
 * requestRepaint, because it creates the event or the fallback component that requestRepaint uses.
 */
package com.f1j.awt;

import com.f1j.paint.Book2;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PagedView;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;

public class Environment extends Obj
{
	private String sFontList[] = Toolkit.getDefaultToolkit().getFontList();

	EventQueue m_eventQueue;

	static boolean initialized;

	UpdateGUIComponent m_updateComponent;

	private static Environment instance;

	private DrawContext painterPool;

	/**
	 * On Java 2 or later the instance comes from Obj.getMapperInstance; any failure there, or an
	 * older Java, falls back to a plain Environment.
	 */
	static
	{
		if (Obj.isJava2orBetter())
			try
			{
				instance = (Environment) Obj.getMapperInstance((short) 1);
			}
			catch (Throwable e)
			{
				instance = new Environment();

			}
		else
			instance = new Environment();
	}

	public PagedView createJob(Book2 book, Object owner, com.f1j.mvc.Adapter adapter, Group group, Object outputDevice)
	{
		// A device that is not a PrintJob gets no job, but a null device is accepted.
		if (outputDevice != null && !(outputDevice instanceof PrintJob))
			return null;

		return new PrintBase(book, owner, adapter, group, outputDevice);

	}

	public void clearPool()
	{
		painterPool = null;
	}

	public String[] getFontList2()
	{
		return sFontList;
	}

	public Graphics getGraphics(java.awt.Component component)
	{
		return null;
	}

	// Takes a painter from the pool, or creates one, and sets it up.
	public DrawContext obtainPainter(java.awt.Component component, Graphics source, com.f1j.mvc.Adapter adapter, boolean lWhiteBack, Group group)
	{
		if (source == null)
			return null;
		// Pops the head of the pool and unlinks it from the rest; an empty pool makes a new
		// BaseRenderer.
		DrawContext painter = painterPool;

		if (painter != null)
		{
			painterPool = painter.parent;
			painter.parent = null;
		}
		else
			painter = new BaseRenderer();
		painter.init(component, source, adapter, lWhiteBack, group);
		return painter;
	}

	public void attach(Adapter adapter)
	{
		// Setup runs once, guarded by the static flag with a second check under the lock; if
		// getting the event queue fails, m_eventQueue stays null and each adapter later gets its
		// own UpdateGUIComponent instead.
		if (!initialized)
		{
			synchronized (this)
			{
				if (!initialized)
				{
					try
					{
						m_eventQueue = adapter.container.getToolkit().getSystemEventQueue();
						m_updateComponent = new UpdateGUIComponent(null);
					}
					catch (Throwable t)
					{
					}
					initialized = true;
				}
			}

		}

		// Each adapter keeps the one AdapterEvent built here, which requestRepaint posts again on
		// every request.
		if (m_eventQueue != null)
			adapter.lastEvent = new AdapterEvent(m_updateComponent, adapter);
		else
			adapter.container.add(adapter.pendingComponent = new UpdateGUIComponent(adapter));
	}

	public boolean isEventThread()
	{
		// Decided by the thread's class name, matching the AWT dispatch thread class or one named
		// JMEventQueue.
		String threadName = Thread.currentThread().getClass().getName();

		return (threadName.indexOf("EventDispatchThread") >= 0) || (threadName.indexOf("JMEventQueue") >= 0);
	}

	public void requestRepaint(Adapter adapter)
	{
		if (m_eventQueue != null)
			m_eventQueue.postEvent(adapter.lastEvent);
		else
			adapter.pendingComponent.repaint();
	}

	public static Environment getInstance()
	{
		return instance;
	}

	public boolean isOffscreen()
	{
		return false;
	}

	public void releasePainter(DrawContext painter)
	{
		// Released before pooling, so an idle painter drops its graphics and component.
		painter.release();
		painter.parent = painterPool;
		painterPool = painter;
	}

	public Color makeColor(int alpha, int red, int green, int blue)
	{
		return new Color(red, green, blue);
	}

	public java.awt.Image createImage(int[] pixels, int width, int height)
	{
		Frame frame = new Frame();

		frame.addNotify();
		return frame.createImage(width, height);
	}

	/**
	 * Grabs the whole image as default RGB ints; a null image, an interrupted grab or a failed
	 * grab returns null.
	 */
	public int[] grabPixels(java.awt.Image image)
	{
		if (image == null)
			return null;
		{
			// Grab the pixels.
			PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);

			if (grabber != null)
			{
				boolean ok;

				try
				{
					ok = grabber.grabPixels();
				}
				catch (InterruptedException ex)
				{
					ok = false;
				}

				if (ok)
					return (int[]) grabber.getPixels();
			}
		}
		return null;
	}

	public byte[] encodeImage(java.awt.Image image)
	{
		return null;
	}

	public void logMessage(String msg)
	{
	}
}
