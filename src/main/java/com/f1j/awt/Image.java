package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.DrawContext;
import com.f1j.ui.ImageControl;

/**
 * Every image operation is delegated to an ImageHelper bound to the adapter's container.
 */
public class Image extends Component implements ImageControl {

	public static final long serialVersionUID = 1L;
	
    // Java class to wrap ImageHelper object functionality

	transient private ImageHelper imageHelper;

	public Image(View view) {
		super(view);
		// The view's adapter must be a com.f1j.awt.Adapter, or the cast throws ClassCastException.
		this.imageHelper = new ImageHelper(((Adapter) view.getAdapter()).container);
	}

	public void drawImage(DrawContext g, int x, int y, int width, int height, Object param) {
		this.imageHelper.drawImage(g, x, y, width, height, param);
	}

	public void destroy() {
		this.imageHelper.destroy();
	}

	public int getWidth(Object param) {
		return this.imageHelper.getWidth(param);
	}

	public int getHeight(Object param) {
		return this.imageHelper.getHeight(param);
	}

	public boolean setImage(short type, byte[] source) {
		return this.imageHelper.setImage(type, source);
	}

	public boolean setImageURL(String url) {
		return this.imageHelper.setImageURL(url);
	}

    /**
     * Forwards the bounds and pixel buffer unchanged; the helper defines the returned array.
     */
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
