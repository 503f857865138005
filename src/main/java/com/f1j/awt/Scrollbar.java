/*
 * Listens to its own adjustment events. When the value differs from the last one seen, it maps the
 * adjustment type to a scroll code and calls the view's scrollbarChanged while holding the view's
 * lock. Bounds are set in full and the visible-area arguments are ignored.
 */
package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.ScrollbarControl;

import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * A wrapper for providing user-controlled viewport positioning.
 * Value changes are forwarded to the view as scroll codes.
 * @see java.awt.Scrollbar
 */
public class Scrollbar extends java.awt.Scrollbar implements AdjustmentListener, ScrollbarControl {
	public static final long serialVersionUID = 1;

    transient View view;

	/**
	 * Starts at -1, so the first event reports any value other than -1.
	 */
	transient int lastValue = -1;
	private transient Object viewData;

    public void adjustmentValueChanged(AdjustmentEvent event) {
		// Events that leave the value unchanged, such as an increment at the maximum, are dropped.
		if (this.lastValue != getValue()) {
			this.lastValue = getValue();

			int scroll = 0;

			// Unit increment maps to 0, unit decrement to 1, block increment to 2 and block
			// decrement to 3; tracking and any other type map to 4.
			switch (event.getAdjustmentType()) {
				case java.awt.event.AdjustmentEvent.UNIT_INCREMENT:
					scroll = 0;
					break;

				case java.awt.event.AdjustmentEvent.UNIT_DECREMENT:
					scroll = 1;
					break;

				case java.awt.event.AdjustmentEvent.BLOCK_DECREMENT:
					scroll = 3;
					break;

				case java.awt.event.AdjustmentEvent.BLOCK_INCREMENT:
					scroll = 2;
					break;

				case java.awt.event.AdjustmentEvent.TRACK:
				default:
					scroll = 4;
					break;
			}

			// The lock is taken before the try, so it is released only if it was acquired, and the
			// finally block releases it even when scrollbarChanged throws.
			this.view.getLock();

			try {
				this.view.scrollbarChanged(this, scroll);
			}
			finally {
				this.view.releaseLock();
			}
		}
	}

	public void destroy() {
	}

	public void getBounds(BoundsRect bounds) {
		Rectangle r = getBounds();

		bounds.setBounds(r.x, r.y, r.width, r.height);
	}

	public boolean getValueIsAdjusting() {
		// Always false, even while the thumb is being dragged.
		return false;
	}

	public boolean isFocus() {
		return false;
	}

	public Scrollbar(View view, boolean vertical) {
		super(vertical ? VERTICAL : HORIZONTAL);

		this.view = view;
		addAdjustmentListener(this);
	}

	public void setBoundsWithClip(int x, int y, int ficWidth, int ficHeight, int visX, int visY, int visWidth, int visHeight) {
		super.setBounds(x, y, ficWidth, ficHeight);
	}

	public void setViewData(Object viewData) {
		this.viewData = viewData;
	}

	public Object getViewData() {
		return this.viewData;
	}
}
