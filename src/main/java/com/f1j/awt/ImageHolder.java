/*
 * Holds one picture for drawing, either as an AWT image or as a WmfReader that renders itself.
 * loadData fills it from bytes, while loadByName and loadByUrl fill it from a location. setImage
 * marks a new image as pending, and the first getImage after that blocks in ImageWaiter until the
 * image has loaded, replacing it with null if loading failed. draw, the size getters and
 * grabPixels all go through getImage.
 */
package com.f1j.awt;

import com.f1j.image.ImageDecoder;
import com.f1j.image.ImageData;
import com.f1j.paint.DrawContext;
import com.calnodor.util.Obj;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.net.URL;

public class ImageHolder extends Obj
{
	public static final long serialVersionUID = 1L;

	private transient boolean loadingByName;

	private transient boolean loadingByUrl;

	private transient java.awt.Image image;

	private transient int depth = 8;

	private transient java.awt.Component component;

	private transient WmfReader painter;

	private transient ImageDecoder decoder;

	private boolean pending = false;

	public ImageHolder(java.awt.Component c)
	{
		component = c;
	}

	public void release()
	{
		component = null;
		decoder = null;
		painter = null;
		image = null;
	}

	private java.awt.Image getImage()
	{
		if ((image != null) && pending)
		{
			pending = false;
			image = new ImageWaiter().prepareImage(image);
		}
		return image;
	}

	private void setImage(java.awt.Image image)
	{
		this.image = image;
		if (image != null)
			pending = true;
	}

	public void draw(DrawContext painter, int x, int y, int cx, int cy, Object iui)
	{
		if (getImage() != null)
		{
			// The painter's getNativeFont must yield an AWT Graphics, as BaseRenderer's does, and
			// iui must be an ImageObserver.
			Graphics g = (Graphics) painter.getNativeFont();

			g.drawImage(getImage(), x, y, cx, cy, (ImageObserver) iui);
		}
		else if (this.painter != null)
			this.painter.render(painter, x, y, cx, cy);
	}

	public int getWidth2(Object iui)
	{
		return getImage() == null ? 0 : getImage().getWidth(null);
	}

	public int getHeight2(Object iui)
	{
		return getImage() == null ? 0 : getImage().getHeight(null);
	}

	public boolean loadData(short fmt, byte[] data)
	{
		// Both forms are cleared first, so a failed load leaves nothing from an earlier one.
		painter = null;
		setImage(null);
		// Format 6 is decoded here before Java 1.3 and handed to the toolkit from then on; formats
		// 1 and 5 go to the toolkit, and if that yields no image they fall into the default
		// decoder path.
		switch (fmt)
		{
			case 6:
				if (!Obj.isJava1dot3orBetter())
				{
					setImage(decodeImage(fmt, data, 0));
					break;
				}
				// Fall through to the toolkit on Java 1.3 or later.
			case 1:
			case 5:
			{
				// Let the toolkit create an AWT Image.
				Toolkit tkit = getToolkit();

				if (tkit != null)
					setImage(tkit.createImage(data));
				if (image != null)
					break;
			}
				// No AWT image yet; try platform-independent image decoder.
			default:
				setImage(decodeImage(fmt, data, 0));
				break;

			// Format 3 makes no image and is instead rendered by WmfReader at draw time.
			case 3:
				painter = new WmfReader(data);
				break;
		}

		return (painter != null) || (image != null);
	}

	public boolean loadByName(String name)
	{
		Toolkit tkit = getToolkit();

		if (tkit == null)
			return false;
		// The two loaders fall back on each other only once: this flag stops a loadByUrl called
		// from here from calling loadByName again, and loadingByUrl does the same the other way.
		loadingByName = true;
		setImage(null);
		try
		{
			setImage(tkit.getImage(name));
		}
		catch (Exception ex)
		{
			setImage(null);
		}
		// If the image was not found, try loading by URL.
		if ((image == null) && !loadingByUrl)
			loadByUrl(name);
		loadingByName = false;
		return image != null;
	}

	public boolean loadByUrl(String name)
	{
		Toolkit tkit = getToolkit();

		if (tkit == null)
			return false;
		loadingByUrl = true;
		setImage(null);
		try
		{
			setImage(tkit.getImage(new URL(name)));
		}
		catch (Exception ex)
		{
			setImage(null);
		}
		// If the image was not found, try loading by name.
		if ((image == null) && !loadingByName)
			loadByName(name);
		loadingByUrl = false;
		return image != null;
	}

	public int getDepth()
	{
		return depth;
	}

	public void setDepth(int depth)
	{
		this.depth = depth;
	}

	/**
	 * Walks up the parents to the nearest Applet and returns null when there is none; getToolkit
	 * then uses the default toolkit.
	 */
	private Applet getApplet()
	{
		java.awt.Component c = component;

		// Hunt for the enclosing applet.
		while ((c != null) && !(c instanceof Applet))
			c = c.getParent();

		return (Applet) c;
	}

	private Toolkit getToolkit()
	{
		java.awt.Component c = getApplet();

		return c == null ? Toolkit.getDefaultToolkit() : c.getToolkit();
	}

	/**
	 * pWidth and pHeight are one-element arrays that are written only when pixels come back; with
	 * no image or a failed grab the method returns null.
	 */
	public int[] grabPixels(int[] pWidth, int[] pHeight)
	{
		int[] pixels = null;

		if (getImage() == null)
			return null;
		{
			// Grab the pixels.
			PixelGrabber grabber = new PixelGrabber(getImage(), 0, 0, -1, -1, true);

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
				{
					pixels = (int[]) grabber.getPixels();
					if (pixels != null)
					{
						pWidth[0] = grabber.getWidth();
						pHeight[0] = grabber.getHeight();
					}
				}
			}
		}
		return pixels;
	}

	/**
	 * The decoder is chosen by format and kept in the decoder field, and the decoded data becomes
	 * an image through a PixelImageProducer. A format with no decoder, or data that fails to
	 * decode, gives null.
	 */
	private java.awt.Image decodeImage(short fmt, byte[] data, int options)
	{
		java.awt.Image image = null;

		decoder = ImageDecoder.forFormat(fmt);
		if (decoder != null)
		{
			ImageData imageData = decoder.decode(data, options);
			Toolkit tkit = Toolkit.getDefaultToolkit();

			if (tkit != null && imageData != null)
			{
				PixelImageProducer producer = new PixelImageProducer(imageData);

				// Create the image from the producer.
				image = tkit.createImage(producer);
			}
		}
		return image;
	}
}
