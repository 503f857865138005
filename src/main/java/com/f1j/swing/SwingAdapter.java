package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.calnodor.util.BasicLocaleInfo;

import java.awt.Container;
import java.awt.event.InputEvent;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Adapter for views hosted in Swing containers.
 *
 */
public abstract class SwingAdapter extends Adapter {

	static {
		RepaintManager.install();
	}

	@Override
	public void checkSafeThread() {
		// no check needed
	}

	transient javax.swing.RepaintManager repaintManager;

	/**
	 * Painting needs a visible, non-empty client area and must happen on the event dispatch
	 * thread.
	 */
	protected boolean canPaint() {
		return super.clientWidth > 0
				&& super.clientHeight > 0
				&& super.container != null
				&& super.container.isShowing()
				&& SwingUtilities.isEventDispatchThread();
	}

	@Override
	public void updateView() { // flush any pending screen updates
		// repaintManager is set only by setContainer with a non-null container, so this needs one
		// to have been set first.
		repaintManager.paintDirtyRegions();
	}

	@Override
	public void setContainer(Container container) {
		if (container != null) {
			repaintManager = javax.swing.RepaintManager.currentManager(container);
		}
		super.setContainer(container);
	}

	// public so that the Swing controls can ask for it
	public boolean getStatus(InputEvent event) {
		return super.getStatus(event);
	}

	/**
	 * Schedules a single run() on the event dispatch thread.
	 *
	 */
	public void updateGUILater() {
		// The flag keeps repeated calls from queueing more than one run; while the adapter is not
		// alive, the flag is still set but nothing is queued.
		if (!updatePending) {
			updatePending = true; // only once
			if (!isDestroyed()) {
				SwingUtilities.invokeLater(this);
			}
		}
	}

	@Override
	public int getUILocale() {
		return getGroup().getUILocale();
	}

	@Override
	public BasicLocaleInfo getBasicLocaleInfo() {
		return getGroup().getBasicLocaleInfo();
	}

	@Override
	public boolean isInvertOnDrag() {
		return true;
	}

	@Override
	public void registerToolTips(boolean on) {
		// The container is assumed to be a Panel; any other type throws ClassCastException.
		Panel panel = (Panel) super.container;
		if (on) {
			ToolTipManager.sharedInstance().registerComponent(panel);
		} else {
			ToolTipManager.sharedInstance().unregisterComponent(panel);
		}
	}
}
