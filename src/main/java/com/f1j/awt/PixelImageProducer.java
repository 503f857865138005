package com.f1j.awt;

import com.f1j.image.ImageData;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * Image producer that hands byte or integer ImageData pixels to a single
 * ImageConsumer, so they can be turned into a java.awt.Image.
 */

public class PixelImageProducer implements ImageProducer
{
	private ImageConsumer consumer;		// our only consumer
	
	private int width;					// width of image
	private int height;					// height of image
	private byte[] bytePixels;			// each byte contains an 8-bit index in the color map
	private int[] intPixels;			// direct color pixels
	private ColorModel colorModel;		// color model to use - created by the constructor
	
	
	/**
	 * The straightforward constructor - it expects data already pre-parsed
	 */
	
	public PixelImageProducer (int w, int h, ColorModel cm, byte [] pixels)
	{
		width = w; height = h; colorModel = cm; bytePixels = pixels; intPixels = null;
	}
	
	
	/**
	 * Creates intPixels with a DirectColorModel for direct color data and
	 * bytePixels with an IndexColorModel for indexed data
	 */
	
	public PixelImageProducer (ImageData data)
	{
		// Width and height are taken before any conversion, so they describe the original image
		// even if data is replaced below.
		width = data.width; height = data.height;
		
		// indexed data of type 2 with alpha is converted to direct color first
		if (data.type == 2 && data.hasAlpha)
			data = data.toDirectColor();			// notice that we do not change width & height here
		
		// Only types 0, 1 and 2 set a color model; any other type leaves colorModel null, and
		// addConsumer then sends imageComplete with no pixels.
		switch (data.type)
		{
		case 0:
			// With alpha, the 32-bit model reads alpha from the top byte, so 0x80FF0000 is
			// half-transparent red; without alpha, 24 bits ignore the top byte.
			colorModel = data.hasAlpha ? 
				new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0xff000000) :	// with transparency
				new DirectColorModel(24, 0xff0000, 0xff00, 0xff );				// no transparency
			intPixels = data.intPixels; bytePixels = null;
			break;
		case 1:
		case 2:
			// The palette size is taken from reds.length, so greens, blues and alphas must be at
			// least as long.
			colorModel = data.hasAlpha ? 
				new IndexColorModel(data.bits, data.reds.length, data.reds, data.greens, data.blues, data.alphas) :
				new IndexColorModel(data.bits, data.reds.length, data.reds, data.greens, data.blues );
			bytePixels = data.bytePixels; intPixels = null;
			break;
		}
	}

	/**
	 * Implementation of ImageProducer interface follows
	 */

	synchronized
	public void addConsumer (ImageConsumer ic)
	{
		// Only one consumer is kept; a new call replaces the previous one without notifying it.
		consumer = ic;
		if (consumer != null)
		{
			if (colorModel != null)
			{
				consumer.setDimensions(width, height);
				consumer.setProperties(new Hashtable());
				
				// Either intPixels or bytePixels is non-null, never both; the scanline stride
				// equals width, so rows must be packed with no padding.
				if (intPixels == null)
					consumer.setPixels(0, 0, width, height, colorModel, bytePixels, 0, width);
				else
					consumer.setPixels(0, 0, width, height, colorModel, intPixels, 0, width);
			}
			// This is sent even when no pixels were delivered, so the consumer never waits on an
			// image that will not come.
			consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
		}
	}
	
	
	synchronized
	public boolean isConsumer (ImageConsumer ic)
	{
		return ic == consumer;
	}
	
	synchronized
	public void removeConsumer (ImageConsumer ic)
	{
		if (consumer == ic) consumer = null;
	}
	
	public void requestTopDownLeftRightResend (ImageConsumer ic)
	{
		// we always send full image anyway
	}

	/**
	 * Production is synchronous: the whole image is delivered inside this call.
	 */
	public void startProduction (ImageConsumer ic)
	{
		addConsumer(ic);
	}


}


 // PixelImageProducer
