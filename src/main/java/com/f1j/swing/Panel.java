package com.f1j.swing;

import com.f1j.mvc.Controller2;
import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.PanelControl;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;

/**
 * Swing container for a view, without a layout manager. Painting, layout and locking are
 * delegated to its adapter, the component factory.
 */
public class Panel extends javax.swing.JPanel implements PanelControl {

	public static final long serialVersionUID = 1L;

	protected transient SwingAdapter componentFactory;
	protected transient View view;

	private static Insets noInsets = new Insets(0, 0, 0, 0);

	private transient Object viewData;

	public Panel(SwingAdapter componentFactory) {
		// A null layout: children are placed by the adapter's doLayout, not by a layout manager.
		super(null);
		setComponentFactory(componentFactory);
	}

	/**
	 * Makes the given adapter this panel's one, and tells it its container.
	 */
	protected void setComponentFactory(SwingAdapter componentFactory) {
		this.componentFactory = componentFactory;
		// The adapter keeps a reference back to this panel. It is set here, before the panel can
		// be painted or laid out.
		componentFactory.setContainer(this);
	}

	public void destroy() {
		componentFactory.destroy();
	}

	public void doLayout() {
		// Layout and repaint may be called before the adapter is set, for example during
		// superclass construction, so both check for null.
		if (componentFactory != null) {
			componentFactory.doLayout();
		}
		super.doLayout();
	}

	public void getBounds(BoundsRect bounds) {
		Rectangle r = getBounds();
		bounds.setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * The adapter paints the content, then the children are painted, then the selections on top,
	 * but not over an open text editor, as a native field stays above them.
	 */
	public void paint(Graphics g) {
		// Validate first, so children have current bounds before anything is painted.
		validate();
		componentFactory.paint(g);
		paintChildren(g);
		// Separate Graphics, so the clip changes below do not touch g. It is disposed after use.
		Graphics selections = g.create();
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof TextArea && getComponent(i).isVisible()) {
				// A null clip means the whole panel. Each visible editor cuts its own hole, so two
				// open editors leave two holes.
				Area clip = new Area(selections.getClip() != null ? selections.getClip() : new Rectangle(getSize()));
				clip.subtract(new Area(getComponent(i).getBounds()));
				selections.setClip(clip);
			}
		}
		componentFactory.paintSelections(selections);
		selections.dispose();
	}

	/**
	 * Repaints only when the adapter permits them; while there is none they are dropped.
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
		if (componentFactory != null && componentFactory.isRepaint()) {
			super.repaint(tm, x, y, width, height);
		}
	}

	public void getLock() {
		componentFactory.getLock();
	}

	public void releaseLock() {
		componentFactory.releaseLock();
	}

	public com.f1j.awt.Adapter getAdapter() {
		return componentFactory;
	}

	public Controller2 getController() {
		return componentFactory.getController();
	}

	public View getView() {
		return componentFactory.getView();
	}

	public Insets getInsets() {
		// One shared zero Insets for every panel. Children are placed from the panel's very edge.
		return noInsets;
	}

	public boolean isFocus() {
		return hasFocus();
	}

	public void setBoundsWithClip(int x, int y, int ficWidth, int ficHeight, int visX, int visY, int visWidth, int visHeight) {
		// Only the full bounds are applied. The visible-area arguments are not used here.
		super.setBounds(x, y, ficWidth, ficHeight);
	}

	public void setViewData(Object viewData) {
		this.viewData = viewData;
	}

	public Object getViewData() {
		return viewData;
	}
}
