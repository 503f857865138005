/*
 * Hosts a view in an AWT Panel with no layout manager and registers itself as the adapter's
 * container. Layout, painting, locking and repaint filtering are passed to the adapter. Focus
 * state is tracked from focus events and view data is held locally.
 */
package com.f1j.awt;

import com.f1j.mvc.Controller2;
import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.PanelControl;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Container for a view, backed by an AWT Panel without a layout manager.
 * Painting, layout and locking are delegated to the adapter.
 */
public class Panel extends java.awt.Panel implements PanelControl {

	public static final long serialVersionUID = 1L;
	
    transient Adapter adapter;
	transient View view;

	/**
	 * Zero insets let children be placed from the panel's very edge; the one instance is shared by
	 * all panels.
	 */
	private static Insets noInsets = new Insets(0, 0, 0, 0);

	private transient boolean focused;
	private transient Object viewData;

	/**
	 * The adapter field must be set before setContainer, since the adapter may call back into this
	 * panel.
	 */
	Panel(Adapter adapter) {
		super();
		setLayout(null);

		this.adapter = adapter;

		adapter.setContainer(this);
	}

	public void destroy() {
		this.adapter.destroy();
	}

	public void doLayout() {
		// The adapter lays out its content before AWT's own layout runs.
		if (this.adapter != null) {
			this.adapter.doLayout();
		}

		super.doLayout();
	}

    public void getBounds(BoundsRect bounds) {
		Rectangle r = getBounds();

		bounds.setBounds(r.x, r.y, r.width, r.height);
	}

    public void paint(Graphics g) {
		// Pending layout is validated first. Painting then goes adapter content, then child
		// components, then selections, so selections end up on top.
		validate();

		this.adapter.paint(g);
		super.paint(g);
		this.adapter.paintSelections(g);
	}

    public void update(Graphics g) {
		// Skips AWT's default background clearing and paints directly.
		paint(g);
	}

    public void repaint(long tm, int x, int y, int width, int height) {
		// The null check matters because AWT can request repaints while the superclass constructor
		// runs, before the adapter is assigned; later requests pass only when the adapter allows.
		if (this.adapter != null && this.adapter.isRepaint()) {
			super.repaint(tm, x, y, width, height);
		}
	}

	public void getLock() {
		this.adapter.getLock();
	}

	public void releaseLock() {
		this.adapter.releaseLock();
	}

    public com.f1j.mvc.Adapter getAdapter() {
		return this.adapter;
	}

	public Controller2 getController() {
		return this.adapter.getController();
	}

	public View getView() {
		return this.adapter.getView();
	}

    public Insets getInsets() {
		return noInsets;
	}

	public boolean isFocus() {
		return this.focused;
	}

    protected void processEvent(java.awt.AWTEvent event) {
		// The flag is updated before the event is dispatched, so listeners already see the new
		// focus state.
		switch (event.getID()) {
			case java.awt.event.FocusEvent.FOCUS_GAINED:
				this.focused = true;
				break;

			case java.awt.event.FocusEvent.FOCUS_LOST:
				this.focused = false;
				break;
		}

		super.processEvent(event);
	}

	public void setBoundsWithClip(int x, int y, int ficWidth, int ficHeight, int visX, int visY, int visWidth, int visHeight) {
		// The visible-area arguments are ignored; the panel always takes its full bounds.
		super.setBounds(x, y, ficWidth, ficHeight);
	}

	public void setViewData(Object viewData) {
		this.viewData = viewData;
	}

	public Object getViewData() {
		return this.viewData;
	}
}
