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
		holder = new ImageHolder(container);
	}

	public void drawImage(DrawContext g, int x, int y, int width, int height, Object param) {
		holder.draw(g, x, y, width, height, param);
	}

	public void destroy() {
		holder.release();
	}

	public int getWidth(Object param) {
		return holder.getWidth2(param);
	}

	public int getHeight(Object param) {
		return holder.getHeight2(param);
	}

	public boolean setImage(short type, byte[] source) {
		return holder.loadData(type, source);
	}

	public boolean setImageURL(String url) {
		return holder.loadByUrl(url);
	}

	/**
	 * Returns the picture's pixels, or null when there are none; bounds[0] and bounds[1] receive
	 * its width and height. The pixelData array is not used, a new array is returned.
	 */
	public int[] getPixels(int[] bounds, int[] pixelData) {
		int[] width = new int[1];
		int[] height = new int[1];
		int[] pixels = holder.grabPixels(width, height);
		if (pixels != null && bounds != null && bounds.length >= 2) {
			bounds[0] = width[0];
			bounds[1] = height[0];
		}
		return pixels;
	}

	public int getMapMode() {
		return mapMode;
	}

	public void setMapMode(int mode) {
		mapMode = mode;
	}
}
