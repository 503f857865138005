package com.f1j.awt;

import com.f1j.paint.DrawContext;

/**
 * Holds the picture of an image control: loads it from data or a URL through an ImageHolder bound
 * to the control's container, and draws and measures it.
 */
public class ImageHelper {

	private ImageHolder holder;

	private int mapMode;

	public ImageHelper(java.awt.Component container) {
		// The holder is bound to the container for as long as this helper exists.
		holder = new ImageHolder(container);
	}

	public void drawImage(DrawContext dc, int x, int y, int width, int height, Object data) {
		holder.draw(dc, x, y, width, height, data);
	}

	public void destroy() {
		holder.release();
	}

	public int getWidth(Object data) {
		return holder.getWidth2(data);
	}

	public int getHeight(Object data) {
		return holder.getHeight2(data);
	}

	public boolean setImage(short type, byte[] data) {
		return holder.loadData(type, data);
	}

	public boolean setImageURL(String url) {
		return holder.loadByUrl(url);
	}

	/**
	 * Returns the picture's pixels, or null when there are none; bounds[0] and bounds[1] receive
	 * its width and height. The pixelData array is not used, a new array is returned.
	 */
	public int[] getPixels(int[] bounds, int[] pixelData) {
		// One-element arrays let grabPixels hand back the width and the height.
		int[] width = new int[1];
		int[] height = new int[1];
		int[] pixels = holder.grabPixels(width, height);
		// bounds is left untouched when there are no pixels or when it holds fewer than two
		// entries.
		if (pixels != null && bounds != null && bounds.length >= 2) {
			bounds[0] = width[0];
			bounds[1] = height[0];
		}
		return pixels;
	}

	/**
	 * This starts at zero. Only this class sets it and reads it back.
	 */
	public int getMapMode() {
		return mapMode;
	}

	public void setMapMode(int mode) {
		mapMode = mode;
	}
}
