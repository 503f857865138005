/*
 * Plain rectangle shape whose drawing insets come from its pen width. Its binary record adds a
 * data block after the base header, read and written in matching order.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

/**
 * RectangleObject is a simple rectangle shape.
 */
public class RectangleObject extends GRRectangleBase {

	/**
	 * Reused by getBoundsAt, so every call returns the same instance.
	 */
	private Bounds boundsCache = null;

	/**
	 * Returns a short representing the type of graphic object.
	 * 
	 * @return short
	 */
	public short getType() {
		return 2;
	}

	public RectangleObject(SheetImpl sheet) {
		super(sheet);
	}

	GRObject copyObject(SheetImpl newSheet, CopyInfo info)
			throws F1Exception {
		GRRectangleBase newLabel = new RectangleObject(newSheet);
		newLabel.copy(this, info);
		return newLabel;
	}

	// half of the pen width on each side
	void clearBounds(DrawContext graphics, Bounds bounds) {
		// Each side gets half the pen width in pixels, rounded: a pen 3 pixels wide gives 2.
		int penWidth = getPen().getWidth();
		int halfX = (int) (((double) graphics.toPixelsX(penWidth) / 2) + 0.5);
		int halfY = (int) (((double) graphics.toPixelsY(penWidth) / 2) + 0.5);
		bounds.left = halfX;
		bounds.top = halfY;
		bounds.right = halfX;
		bounds.bottom = halfY;
	}

	Bounds getBoundsAt(DrawContext graphics, int width, int height) {
		if (boundsCache == null)
			boundsCache = new Bounds();
		clearBounds(graphics, boundsCache);
		// Null signals no inset, as when the pen width rounds to zero pixels.
		if (boundsCache.left == 0 && boundsCache.top == 0 && boundsCache.right == 0
				&& boundsCache.bottom == 0)
			return null;
		return boundsCache;
	}

	/**
	 * Not intended for public use
	 * 
	 */
	protected void saveFormat(PropertyStream s) {
		super.saveFormat(s);
	}

	/**
	 * Not intended for public use
	 * 
	 */
	protected void loadFormat(PropertyStream s) {
		if (canLoadFormat(s)) {
			lock();
			try {
				// The updates run before and after the base load, inside the lock. Failures are
				// discarded, and the lock is still released.
				update(true);
				super.loadFormat(s);
				update(true);
			} catch (Throwable th) {
			} finally {
				unlock();
			}
		}
	}

	int read(BinaryReader reader) throws Exception {
		int res = super.read(reader);
		readDataBlock(reader);
		return res;
	}

	protected boolean writeHeader(DataWriter stream) throws Exception {
		if (!super.writeHeader(stream))
			return false;
		writeDataBlock(stream);
		return true;
	}

}
