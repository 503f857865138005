package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.f1j.awt.ImageHelper;
import com.f1j.mvc.View;
import com.f1j.paint.DrawContext;
import com.f1j.ui.ImageControl;

/**
 * Image control for Swing containers; every image operation goes to an ImageHelper bound to the
 * adapter's container.
 */
public class Image extends Component implements ImageControl {

	public static final long serialVersionUID = 1L;

	private transient ImageHelper imageHelper;

	public Image(View view) {
		super(view);
		// The view's adapter must be the AWT Adapter; any other kind fails here with a
		// ClassCastException.
		this.imageHelper = new ImageHelper(((Adapter) view.getAdapter()).container);
	}

	public void drawImage(DrawContext dc, int x, int y, int width, int height, Object data) {
		imageHelper.drawImage(dc, x, y, width, height, data);
	}

	public void destroy() {
		imageHelper.destroy();
	}

	public int getWidth(Object data) {
		return imageHelper.getWidth(data);
	}

	public int getHeight(Object data) {
		return imageHelper.getHeight(data);
	}

	public boolean setImage(short type, byte[] data) {
		return imageHelper.setImage(type, data);
	}

	public boolean setImageURL(String url) {
		return imageHelper.setImageURL(url);
	}

	public int getMapMode() {
		return imageHelper.getMapMode();
	}

	public void setMapMode(int mode) {
		imageHelper.setMapMode(mode);
	}
}
