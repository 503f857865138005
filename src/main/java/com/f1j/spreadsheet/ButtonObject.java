/*
 * Worksheet push button holding a label, horizontal and vertical alignment codes, and default and
 * cancel flags. setText stores the label and queues an update, and refreshObject then pushes the
 * label to every ButtonControl in the view list; both run under the object lock. The same fields
 * are read and written in the binary record, with the flags packed into one short. They also pass
 * through generic PropertyStream slots when the format is saved and loaded.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.paint.Bounds;
import com.f1j.ui.ButtonControl;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

/**
 * Implements graphical object of type ButtonObject.
 **/
public class ButtonObject extends GRRectangleBase {
	String text;
	/**
	 * Alignment codes start at 2. The static range checks accept 1 to 4, and the binary flags keep
	 * three bits for each code.
	 */
	short horizontalAlign = 2;
	short verticalAlign = 2;
	boolean isDefault, isCancel;

	/**
	 * Returns label text label will be displayed for the button.
	 * 
	 * @return text label text
	 * 
	 **/
	public String getText() {
		return text;
	}

	/**
	 * Returns a short representing the type of graphic object.
	 **/
	public short getType() {
		return 7;
	}

	/**
	 * Assigns new label text.
	 * 
	 * @param text
	 *            a new label text for the button.
	 * 
	 **/
	public void setText(String text) {
		lock();
		try {
			this.text = text;
			queueUpdate();
		} finally {
			unlock();
		}
	}

	protected void refreshObject() {
		lock();
		try {
			// update all shared views
			for (ControlNode cursor = viewList; cursor != null; cursor = cursor.next) {
				// The cast expects each view component to be a ButtonControl, which is the type
				// createComponent builds.
				ButtonControl button = (ButtonControl) cursor.component;
				button.setLabel(text);
			}
		} finally {
			unlock();
		}
	}

	public ButtonObject(SheetImpl sheet) {
		super(sheet);
	}

	GRObject copyObject(SheetImpl newSheet, CopyInfo info)
			throws F1Exception {
		ButtonObject result = new ButtonObject(newSheet);
		result.copy(this, info);
		return result;
	}

	/**
	 * Copies from aTarget into this object. The label goes through setText so that the views are
	 * queued for an update.
	 */
	void copy(GRObject aTarget, CopyInfo info) throws F1Exception {
		super.copy(aTarget, info);
		ButtonObject other = (ButtonObject) aTarget;
		setText(other.text);
		horizontalAlign = other.horizontalAlign;
		verticalAlign = other.verticalAlign;
		isDefault = other.isDefault;
		isCancel = other.isCancel;
	}

	LightWeightComponent createComponent(Adapter adapter) {
		ButtonControl button = adapter.createButton();
		button.setLabel(text);
		return button;
	}

	void onAttach(ControlNode node) {
		((Controller) (node.view.view.getController()))
				.notifyObjectClicked(this);
	}

	protected int read(BinaryReader reader) throws Exception {
		// A busy version-11 reader makes this method return 0 without consuming any bytes.
		if (isVersion11(reader)) {
			if (reader.busy)
				return 0;
		}
		int size = super.read(reader);
		int length = reader.readUShort();
		reader.skipBytes(2);
		int strBytes = reader.readUShort();
		reader.readUShort();
		reader.skipBytes(2);
		int flags = reader.readUShort();
		reader.readUShort();
		reader.skipBytes(12);
		readDataBlock(reader);
		// The label is read only when a string block was written. Its strBytes of padding are then
		// skipped.
		if (strBytes > 0) {
			text = reader.readStringOfLength(length);
			reader.skipBytes(strBytes);
		}
		// Bits 1 to 3 hold the horizontal alignment and bits 4 to 6 the vertical one; 0x80 marks
		// default and 0x200 marks cancel. For example, 0xA4 reads as horizontal 2, vertical 2,
		// default set and cancel clear.
		horizontalAlign = (short) ((flags >> 1) & 7);
		verticalAlign = (short) ((flags >> 4) & 7);
		isDefault = (flags & 0x80) != 0;
		isCancel = (flags & 0x200) != 0;
		return size;
	}

	protected boolean writeHeader(DataWriter stream) throws Exception {
		// Writes nothing and returns false unless the stream takes Unicode text and the base
		// header is written.
		if (!usesUnicodeText(stream))
			return false;
		if (!super.writeHeader(stream))
			return false;

		// This call is made only to get the length. The text is encoded again just before
		// writeStringData.
		short length = text != null ? (short) stream.encodeString(text)
				: (short) 0;
		short flags = (short) ((horizontalAlign << 1) | (verticalAlign << 4));
		if (isDefault)
			flags |= 0x80;
		if (isCancel)
			flags |= 0x200;
		stream.writeShort(length);
		stream.writeShort((short) 0);
		// Sixteen zero bytes follow a non-empty label, which is the count that read skips.
		short strBytes = (short) (2 * (length != 0 ? 8 : 0));
		stream.writeShort(strBytes);
		stream.writeShort((short) 0);
		stream.writeShort((short) 0); // Fill in 2 zero bytes
		stream.writeShort(flags);
		stream.writeShort((short) 0);
		stream.writeZeros(12); // reserved

		writeDataBlock(stream);
		// Add the Unicode string:
		if (length != 0) {
			stream.encodeString(text);
			stream.writeStringData();
			stream.writeZeros(strBytes);
		}

		return true;

	}

	void draw(DrawContext painter, ControlNode node, int col_index,
			int row_index, Bounds cellRect) {
		painter.getAdapter().printButton(painter.graphics, col_index, row_index,
				text);
	}

	protected void saveFormat(PropertyStream ps) {
		super.saveFormat(ps); // Generic Properties
		// Label, flags and alignments are stored in generic slots, and loadFormat reads them back
		// as fields 1011 to 1015.
		ps.setAltText(text);
		ps.setFixedPosition(isDefault);
		ps.setMoveWithCells(isCancel);
		try {
			ps.setMinWidth(horizontalAlign);
			ps.setMaxWidth(verticalAlign);
		} catch (Throwable th) {
		}
	}

	protected void loadFormat(PropertyStream ps) {
		if (canLoadFormat(ps)) {
			lock();
			try {
				update(true);
				super.loadFormat(ps); // Generic Properties
				// Only fields that the stream marks present are overwritten, so absent ones keep
				// their current values.
				if (hasFormatField(ps, (short) 1011))
					text = ps.getAltText();
				if (hasFormatField(ps, (short) 1012))
					horizontalAlign = (short) ps.getMinWidth();
				if (hasFormatField(ps, (short) 1013))
					verticalAlign = (short) ps.getMaxWidth();
				if (hasFormatField(ps, (short) 1014))
					isDefault = ps.isFixedPosition();
				if (hasFormatField(ps, (short) 1015))
					isCancel = ps.isMoveWithCells();
				update(true);
			} catch (Throwable th) {
			} finally {
				unlock();
			}
		}
	}

	/**
	 * Returns whether the specified horizontal alignment code is valid.
	 */
	public static boolean getDefaultName(int code) {
		return code >= 1 && code <= 4;
	}

	/**
	 * Returns whether the specified vertical alignment code is valid.
	 */
	public static boolean isValidVAlign(int code) {
		return code >= 1 && code <= 4;
	}

}
