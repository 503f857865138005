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
		this.imageHelper = new ImageHelper(((Adapter) view.getAdapter()).container);
	}

	public void drawImage(DrawContext g, int x, int y, int width, int height, Object param) {
		imageHelper.drawImage(g, x, y, width, height, param);
	}

	public void destroy() {
		imageHelper.destroy();
	}

	public int getWidth(Object param) {
		return imageHelper.getWidth(param);
	}

	public int getHeight(Object param) {
		return imageHelper.getHeight(param);
	}

	public boolean setImage(short type, byte[] source) {
		return imageHelper.setImage(type, source);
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
