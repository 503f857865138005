package com.f1j.swing.tools;

import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;

import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Central point to prepare and create icons.
 */
public class IconLoader extends Obj implements ImageObserver
  {
// Static Fields

	private static IconLoader instance = new IconLoader();


// Fields

	private Image pendingImage;
	/**
	 * This Panel is never shown. It serves only to call prepareImage.
	 */
	private Component observer = new Panel();


// Private Methods

	private synchronized Image prepareAndWait(Image image)
	  {
		Image loaded = image;
		// The image is recorded before prepareImage, so callbacks can recognize it. imageUpdate
		// uses the same lock, so a callback cannot run until wait releases it, and no notify is
		// lost.
		pendingImage = loaded;
		try
		  {
			// True means the image is already fully loaded, so there is nothing to wait for.
			if (observer.prepareImage(loaded, this))
			  {
				System.out.println("finishImage not waiting");
				return pendingImage;
			  }

			// Wait forever for the image notification...
			try { wait(0); } catch (Throwable e) { }

			// After an error or abort, imageUpdate has cleared pendingImage, so null is returned
			// for broken image data.
			return pendingImage;
		  }
		finally
		  {
			// Cleared so late callbacks for this image are ignored. All loads run one at a time
			// through the shared instance.
			pendingImage = null;
		  }
	  }


/** Wakes the waiting loader once the pending image is complete or has failed. */
	public synchronized boolean imageUpdate(
	  Image image, int flags, int x, int y, int w, int h)
	  {
		// Returning false tells the toolkit to stop sending updates for that image.
		if (image != pendingImage)
			return false;

		if ((flags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0)
			{
				notify();
				return false; // Done forever with this observer!
			}
		if ((flags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
			{
				pendingImage = null;
				notify();
				return false; // Done forever with this observer!
			}

		return true; // need more...
	  }


// Public Static Methods

	public static Image createImage2(byte[] bytes)
	  {
		return instance.prepareAndWait(
		  Toolkit.getDefaultToolkit().createImage(bytes));
	  }


	public static Image loadImage(RscBase rb, int code)
	  {
		byte[] bytes = rb.getBytes(code);
		// A blank placeholder when the resource has no bytes for the code or the data cannot be decoded.
		Image image = bytes == null ? null : createImage2(bytes);
		return image != null ? image : new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
	  }


/** Create an ImageIcon and return it if everything went through. */
	public static ImageIcon createIcon(byte[] bytes)
	  {
		Image image = createImage2(bytes);
		if (image != null)
			return new ImageIcon(image);
		else
			return null;
	  }


/** Load an ImageIcon from the resource kit, and return it if everything went through. */
	public static ImageIcon loadIcon(RscBase rb, int code)
	  {
		return new ImageIcon(loadImage(rb, code));
	  }


	public static Icon createDisabledIcon(AbstractButton button)
	  {
		// The button's icon must be an ImageIcon, or the cast throws.
		return new ImageIcon(instance.prepareAndWait(
		  GrayFilter.createDisabledImage(
			((ImageIcon) button.getIcon()).getImage())));
	  }


	public static Icon createDisabledSelectedIcon(AbstractButton button)
	  {
		Icon icon = button.getSelectedIcon();
		// With no selected icon, the button's own disabled icon is returned.
		return icon != null
		  ? new ImageIcon(instance.prepareAndWait(
			  GrayFilter.createDisabledImage(((ImageIcon) icon).getImage())))
		  : button.getDisabledIcon();
	  }

  } // class IconLoader
