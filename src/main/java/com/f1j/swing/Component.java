package com.f1j.swing;

import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.Mapper;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

public class Component extends javax.swing.JComponent implements java.awt.event.FocusListener, LightWeightComponent {

	public static final long serialVersionUID = 1L;

	protected transient View view;
	
	// used in setBoundsWithClip and paint
	private transient Rectangle clipRect = null;

	private transient Object viewData;

	public Component(View view) {
		super();
		this.view = view;
	}


	public void destroy() {}

	
	public void focusGained(FocusEvent e) {
		// The tree lock is taken before the view lock; keeping this order in both focus handlers
		// avoids lock-order deadlocks.
		synchronized (getTreeLock()) {
			view.getLock();
			try {
				view.getController().focusGained(this);
			} finally {
				view.releaseLock();
			}
		}
	}
	

	public void focusLost(FocusEvent e) {
		synchronized (getTreeLock()) {
			view.getLock();
			try {
				view.getController().focusLost(this);
			} finally {
				view.releaseLock();
			}
		}
	}
	

	public void getBounds(BoundsRect dstBounds) {
		Rectangle bounds = getBounds();
		dstBounds.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public boolean isFocus() {
		return false;
	}
	
 	/**
	 * Paints through the view's adapter, restricted to the clip rectangle
	 * set by setBoundsWithClip.
	 */
	public void paint(Graphics g) {
	
		// With no clip ever set, the whole component is painted.
		if (clipRect == null) {
			((SwingAdapter)view.getAdapter()).paint(g, this);
			return;
		}
		
		// An empty clip means nothing of the component is visible, so nothing is drawn.
		if (clipRect.width <= 0 || clipRect.height <= 0)
			return;
			
		Shape savedClip = null;	// save existing clip to restore later
		Rectangle bounds = getBounds(); // needed to adjust clip bounds

		// if the bounds of this component do not intersect the clipRect ,
		//    no need to do anything
		if (bounds.intersects(clipRect)) {
			
			Rectangle intersect = bounds.intersection(clipRect);
			
			// there is an intersect, but it may not be this component's bounds
			if (!intersect.equals(bounds)) {
			
				// save the current clip
				savedClip = g.getClip();
		
				// clip the rectangle of the graphics context
				g.clipRect(clipRect.x - bounds.x, clipRect.y - bounds.y, clipRect.width, clipRect.height);
			}
		}

		((SwingAdapter)view.getAdapter()).paint(g, this);

		// The saved clip is put back so later painting with this Graphics is not narrowed.
		if (savedClip != null)
			g.setClip(savedClip);
	}

	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (clipRect == null) {
			clipRect = new Rectangle();
		}
		clipRect.setBounds(clipX, clipY, clipWidth, clipHeight);
		setBounds(x, y, width, height);
	}

    public void setViewData(Object data) {
        viewData = data;
    }

    public Object getViewData() {
        return viewData;
    }
    
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		
		if (e.isPopupTrigger()) {
			java.awt.Component parent = getParent();
			// Only a parent of one particular class receives the popup; its callUIFactory is found
			// by reflection and any failure is ignored.
			if (parent.getClass().getName().equals(Mapper.m_strMap[62])) {
				// Screen coordinates are used to turn the event point into the parent's coordinate
				// space.
				Point pt = getLocationOnScreen();
				pt.x += e.getX();
				pt.y += e.getY();
				Point ptParent = parent.getLocationOnScreen();
				pt.x -= ptParent.x;
				pt.y -= ptParent.y;
			
				// pass the popup location, relative to the parent, to the parent's callUIFactory
				try {
					Class[] par = {pt.getClass()};
					Method method = parent.getClass().getMethod("callUIFactory", par);

					method.invoke(parent, pt);
				} 
				catch (Exception ex) 
				{	
				}
			}
		}

	}
	
	protected void processMouseMotionEvent(MouseEvent e) {
		synchronized (getTreeLock()) {
			super.processMouseMotionEvent(e);
		}
	}
}
