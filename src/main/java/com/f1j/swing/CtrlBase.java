/*
 * Shared helper for the Swing controls that paints its owner within a clip rectangle and removes
 * the owner from its parent. It also sends popup-trigger mouse clicks to the parent's
 * callUIFactory method. The owner supplies both the component (getThis) and the plain Swing
 * painting (superPaint). No clipping happens until setBoundsWithClip has been called.
 */
package com.f1j.swing;

import com.f1j.paint.BoundsRect;
import com.calnodor.util.Mapper;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class CtrlBase extends com.f1j.awt.CtrlBase {

	public static final long serialVersionUID = 1L;
	
	private transient SuperPaintable owner;
	/**
	 * Stays null until setBoundsWithClip runs; while it is null, paint draws without clipping.
	 */
	private transient BoundsRect clip = null;
	private transient BoundsRect bounds = null;
	private transient BoundsRect intersection = null;
	
	public CtrlBase(SuperPaintable caller) {
		super(caller);
		owner = caller;
	}
	
	public void getBounds(BoundsRect rc) {
		java.awt.Component comp = (java.awt.Component)owner.getThis();
		Rectangle bounds = comp.getBounds();
		rc.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	/**
	 * Paints the owner, restricted to the clip rectangle set by setBoundsWithClip.
	 */
	public void paint(Graphics g) {
		if (clip == null) {
			owner.superPaint(g);
			return;
		}
		if (clip.width <= 0 || clip.height <= 0)
			return;
		Shape savedClip = null;	// save existing clip to restore later
		// Both rectangles are created on first use and then reused on later paints.
		if (bounds == null) {
			bounds = new BoundsRect();
		}
		getBounds(bounds);
		if (bounds.intersects(clip)) {
			if (intersection == null) {
				intersection = new BoundsRect();
			}
			// The intersection keeps the full bounds, and bounds is then narrowed to the overlap.
			// Example: bounds (10,10,100,50) and clip (0,0,60,100) overlap in (10,10,50,50), which
			// differs from the full bounds. clipRect(-10,-10,60,100) then limits drawing to
			// component x 0..50.
			intersection.copyFrom(bounds);
			bounds.intersect(clip);
			// there is an intersect, but it may not be this component's bounds
			if (!intersection.isSame(bounds)) {
				// save the current clip
				savedClip = g.getClip();
				// clip the rectangle of the graphics context
				g.clipRect(clip.left - intersection.left, clip.top - intersection.top, clip.width, clip.height);
			}
		}
		// The saved clip is put back afterwards, so later painting on the same Graphics is not
		// limited.
		owner.superPaint(g);
		if (savedClip != null) {
			g.setClip(savedClip);
		}
	}

	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (clip == null) {
			clip = new BoundsRect();
		}
		clip.setBounds(clipX, clipY, clipWidth, clipHeight);
		// The clip is stored before the bounds change, so any repaint that follows already uses
		// it.
		owner.getThis().setBounds(x, y, width, height);
	}

	public void remove() {
		java.awt.Component comp = (JComponent)owner.getThis();
		
		java.awt.Container parent = comp.getParent();
		if (parent != null) {
			parent.remove(comp);
		}
	}

    public void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);

        if (e.isPopupTrigger()) {
            JComponent jcomp = (JComponent) owner.getThis();
            java.awt.Component parent = jcomp.getParent();
            // Only a parent whose class name matches this mapped name gets the popup call. The
            // point is first turned from this component's coordinates into the parent's, by going
            // through screen coordinates.
            if (parent.getClass().getName().equals(Mapper.m_strMap[62])) {
                Point pt = jcomp.getLocationOnScreen();
                pt.x += e.getX();
                pt.y += e.getY();
                Point ptParent = parent.getLocationOnScreen();
                pt.x -= ptParent.x;
                pt.y -= ptParent.y;

                // pass the popup location, relative to the parent, to the parent's callUIFactory
                try {
                    Class par[] = {pt.getClass()};
                    java.lang.reflect.Method method = parent.getClass().getMethod("callUIFactory", par);

                    // The method is looked up by reflection, and any failure in the lookup or the
                    // call is ignored.
                    method.invoke(parent, pt);
                } catch (Exception ex) {
                }
            }
        }
    }
}
