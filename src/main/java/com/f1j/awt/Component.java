/*
 * Plain AWT component for a view, painting itself through the view's adapter. setBoundsWithClip
 * records a visible area in parent coordinates, and paint then narrows the graphics clip to that
 * area when the component only partly overlaps it. View data is stored here for the view to read
 * back.
 */
package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.LightWeightComponent;

import java.awt.Rectangle;

/**
 * Represents a LightWeightComponent.
 * Provides overrides for the associated Java AWT Component functions.
 * 
 */
public class Component extends java.awt.Component implements LightWeightComponent
{
    public static final long serialVersionUID = 1L;
    /**
     * Null until setBoundsWithClip is first called; after that it is kept and reused, never reset
     * to null.
     */
    private transient java.awt.Rectangle clipBounds;  // bounds of the parent display
    protected transient View view;
    private transient Object viewData;

    /**
     * Construct a component to support view
     * @param view View to support
     */
    public Component(View view)
    {
        this.clipBounds = null;
        this.view = view;
    }

    public void destroy()
    {
    }

    public void getBounds( BoundsRect p_outBounds )
    {
        java.awt.Rectangle r = getBounds();
        p_outBounds.setRect( r.x, r.y, r.width, r.height );
    }

    public boolean isFocus()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    public void paint(java.awt.Graphics g)
    {
        // Without a recorded clip area the adapter paints the whole component.
        if (clipBounds == null)
        {
            ((Adapter) view.getAdapter()).paint(g, this);
        }
        else if (clipBounds.width > 0 && clipBounds.height > 0)
        {
            java.awt.Shape oldClip = null;
            java.awt.Rectangle bounds = getBounds();
            if (bounds.intersects(clipBounds))
            {
                // yes we are displayed at least partially on the parent
                if (!bounds.intersection(clipBounds).equals(bounds))
                {
                    // partial display so clip
                    oldClip = g.getClip();
                    // Converts the clip area from parent to component coordinates: with bounds at
                    // (100,50) and clip (120,50,30,40) this calls clipRect(20,0,30,40).
                    g.clipRect(clipBounds.x - bounds.x, clipBounds.y - bounds.y, clipBounds.width, clipBounds.height);
                }
            }
            ((Adapter) view.getAdapter()).paint(g, this);
            if (oldClip != null)
            {
                // Restores the caller's clip so that later painting on the same Graphics is not
                // limited by this component's clip area.
                g.setClip(oldClip);
            }
        }
    }

    public void setBoundsWithClip(int p_x, int p_y, 
                                  int p_width, int p_height,
                                  int p_clipX, int p_clipY,
                                  int p_clipWidth, int p_clipHeight)
    {
        if (clipBounds == null)
        {
            clipBounds = new Rectangle();
        }
        // The clip area is stored before setBounds, so a repaint triggered by the bounds change
        // already sees it.
        clipBounds.setBounds(p_clipX, p_clipY, p_clipWidth, p_clipHeight);
        setBounds(p_x, p_y, p_width, p_height);
    }

    public void setViewData(Object data)
    {
        this.viewData = data;
    }

    public Object getViewData()
    {
        return viewData;
    }
}
