/*
 * Blocks the caller of prepareImage on this object's monitor until the image loader, calling
 * imageUpdate, reports the image complete or failed.
 */
package com.f1j.awt;

import java.awt.image.ImageObserver;

// Waits until an image has been prepared or has failed to load.

class ImageWaiter implements java.awt.image.ImageObserver
{
	private transient java.awt.Image pendingImage = null;

	private transient java.awt.Component panel = new java.awt.Panel();

	synchronized java.awt.Image prepareImage(java.awt.Image image)
	{
		pendingImage = image;
		// This returns true at once for an image already prepared; otherwise the caller waits with
		// no timeout for a notify from imageUpdate.
		if (!panel.prepareImage(image, this))
		{
			if (pendingImage != null)
				try
				{
					wait(0);
				}
				catch (Throwable ex)
				{
				}
		}
		return pendingImage;
	}

	public synchronized boolean imageUpdate(java.awt.Image image, int infoflags, int x, int y, int width, int height)
	{
		if (((infoflags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0) || (pendingImage != image))
		{
			notify();
			return false;
		}
		else if ((infoflags & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0)
		{
			// A failure clears pendingImage, so prepareImage returns null.
			pendingImage = null;
			notify();
			return false;
		}
		return true;
	}
}
