package com.f1j.spreadsheet;

/**
 * Listener for graphic object notifications.
 */
public interface GraphicObjectListener extends Constants {

	/**
	 * A GraphicObject has been added to the sheet.
	 */
	void objectAdded(GRObject object);

	/**
	 * A GraphicObject has been deleted from the sheet.
	 */
	void objectRemoved(GRObject object);

	/**
	 * Call before operations that changes lots of GRObject. Use
	 * {@link GraphicObjectListener#endBatch()} after changes are completed.
	 */
	void beginBatch();

	/**
	 * Called after the changes started with beginBatch() are completed.
	 */
	void endBatch();

	void flush();

	/**
	 * Triggered when an object or a group of objects changed within a sheet.
	 */
	void notifyChanged();

}
