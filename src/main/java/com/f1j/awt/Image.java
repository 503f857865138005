/*
 * Wraps an ImageHelper built over the container of the view's adapter and forwards every image
 * operation to it unchanged: drawing, sizing, loading from bytes or from a URL, pixel access and
 * map mode.
 */
package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.DrawContext;
import com.f1j.ui.ImageControl;

public class Image extends Component implements ImageControl {

	public static final long serialVersionUID = 1L;
	
    // Java class to wrap ImageHelper object functionality

	transient private ImageHelper imageHelper;

	public Image(View view) {
		super(view);
		// The view's adapter must be this package's Adapter; the cast throws a ClassCastException
		// for any other adapter type, so no Image can be built for such a view.
		this.imageHelper = new ImageHelper(((Adapter) view.getAdapter()).container);
	}

	public void drawImage(DrawContext dc, int x, int y, int width, int height, Object data) {
		this.imageHelper.drawImage(dc, x, y, width, height, data);
	}

	public void destroy() {
		this.imageHelper.destroy();
	}

	public int getWidth(Object data) {
		return this.imageHelper.getWidth(data);
	}

	public int getHeight(Object data) {
		return this.imageHelper.getHeight(data);
	}

	public boolean setImage(short type, byte[] data) {
		return this.imageHelper.setImage(type, data);
	}

	public boolean setImageURL(String url) {
		return this.imageHelper.setImageURL(url);
	}

    public int[] getPixels(int[] bounds, int[] pixelData)
    {
        return imageHelper.getPixels(bounds, pixelData);
    }

    public int getMapMode()
    {
        return imageHelper.getMapMode();
    }

    public void setMapMode(int mode)
    {
        imageHelper.setMapMode(mode);
    }
}
