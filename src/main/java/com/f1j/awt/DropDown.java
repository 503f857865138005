package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.Point2;
import com.f1j.ui.DropDownControl;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.TextBuffer;

import java.awt.Choice;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * Implementation of a heavyweight pop-up based drop down control,
 * a wrapper around the native AWT Choice that belongs to a view. While the
 * list is empty it shows a single blank placeholder item. Mouse events go to
 * the view's adapter first; superProcessMouseEvent() should be used
 * instead of super.processMouseEvent().
 */
public class DropDown extends Choice implements ItemListener, FocusListener, DropDownControl, ViewHost
{
    public static final long serialVersionUID = 1L;
    private transient View view;
    private transient HvyWgtCtrlBase	 ctrl;
    /**
     * True exactly while the only item is the blank placeholder added by the constructor or
     * removeAllItems().
     */
    private transient boolean            placeholder = false;

    private static transient Font2		font = null;
    private static transient TextBuffer text = null;
    private static transient Bounds		textBounds = null;
    private static transient Point2 []  arrowPoints = null;
    
    

    /**
     * A method to print a drop down to the designated Draw context. 
     * The drop down box is drawn with a scaled height of 390.
     * 
     * @param p_pDc Context to draw the drop down to.
     * @param p_Width Width of the drop down.
     * @param p_Height Height of the drop down.
     * @param p_pszStr String to display in the box.
     */
	public static void print(DrawContext p_pDc, int p_Width, int p_Height, String p_pszStr)
	{
	    // Only a strip of this height is drawn, whatever p_Height is.
	    int rowHeight = p_pDc.scaleY(390);

        p_pDc.setPenColor(2);
        p_pDc.setBrush(20,3);
		p_pDc.drawRect(0,0,p_Width,rowHeight);

			if (p_pszStr != null)
			{
		        if ( font == null )
		            font = new Font2();
		        font.init( 200, 
		            true, 
		            false, 
		            false,
		            false, 
		            false, 
		            false, 
		            3,
		            "SansSerif" );
		        p_pDc.drawStyled( font );
		        p_pDc.setFontIndex( 3 );
		        
	        if (text == null)
	            text = new TextBuffer();
	        text.assignString(p_pszStr);


	        if ( textBounds == null )
	            textBounds = new Bounds();
	        
	            // Text starts 60 scaled units in and stops where the square arrow area, rowHeight
	            // wide, begins at the right edge.
	            int minWidth = p_pDc.scaleX( 60 );
	            textBounds.setBounds( minWidth, 
	                0, 
	                p_Width - minWidth - rowHeight,
	                rowHeight );
				p_pDc.drawText(text,textBounds,161);
			}

			
        // The arrow is drawn even when there is no text.
        if ( arrowPoints == null )
        {
            arrowPoints = new Point2[3];
            arrowPoints[0] = new Point2();
            arrowPoints[1] = new Point2();
            arrowPoints[2] = new Point2();
        }
        // The arrow is a triangle inside the square on the right, inset by a quarter of its width
        // and a third of its height. With rowHeight 390 and width 2000, offX 98 and offY 130 give
        // points (1708,130), (1902,130) and (1805,260).
        int offX = (int)(rowHeight/4.0 + 0.5);
        int offY = (int)(rowHeight/3.0 + 0.5);
        
        arrowPoints[0].x = p_Width - rowHeight + offX;
        arrowPoints[0].y = offY;
        arrowPoints[1].x = p_Width - offX;
        arrowPoints[1].y = offY;
        arrowPoints[2].x = (arrowPoints[0].x + arrowPoints[1].x) / 2;
        arrowPoints[2].y = rowHeight - offY;
        p_pDc.setPenColor(3);
        p_pDc.selectPen();
        p_pDc.drawPolygon(arrowPoints,3,true);
	}


	/**
	 * Create a new drop down control.
	 * 
	 * @param view The view that manages this drop down
	 */
	public DropDown(View view)
	{
		super();

		// The super calls bypass the placeholder handling in addItem() and select(). placeholder
		// is set only once the blank item is in place.
		super.addItem(" ");
		super.select(0);
		
		this.view = view;
        ctrl = new HvyWgtCtrlBase( this );
		addItemListener(this);
		placeholder = true;
	}

    public void removeAllItems()
    {
        // This leaves the blank placeholder selected, so the list never shows as truly empty.
        super.removeAll();
        super.addItem(" ");
        super.select(0);
        placeholder = true;
    }

	public void destroy()
	{
	}

	public void getBounds(BoundsRect p_outBounds)
	{
	    ctrl.getBounds( p_outBounds );
	}

	public boolean isFocus()
	{
	    // Focus follows the focusGained and focusLost events passed to ctrl.
	    return ctrl.hasFocus();
	}
	
	public void superProcessMouseEvent(MouseEvent p_pEvent)
	{
		super.processMouseEvent(p_pEvent);
	}

	public View getView()
	{
		return view;
	}

	public LightWeightComponent getThis()
	{
		return this;
	}

    public void setBoundsWithClip(
            int p_x, int p_y, 
            int p_width, int p_height,
            int p_clipX, int p_clipY,
            int p_clipWidth, int p_clipHeight )
    {
        ctrl.setBoundsWithClip( p_x, p_y, p_width, p_height, p_clipX, p_clipY, p_clipWidth, p_clipHeight );
    }

    public void remove()
    {
        ctrl.remove();
    }

    protected void processMouseEvent(MouseEvent p_pEvent)
    {
        ctrl.processMouseEvent( p_pEvent );
    }

    public void itemStateChanged(ItemEvent p_pEvent)
    {
        ctrl.itemStateChanged( p_pEvent );
    }

    public void focusGained(FocusEvent p_pEvent)
    {
        ctrl.focusGained( p_pEvent );
    }

    public void focusLost(FocusEvent p_pEvent)
    {
        ctrl.focusLost( p_pEvent );
    }

    public void addItem(String p_pItem)
    {
        // The first real item replaces the placeholder rather than joining it.
        if ( placeholder == true )
        {
            super.removeAll();
            placeholder = false;
        }

        super.addItem(p_pItem);
    }

    public void select(int p_index)
    {
        // Ignored while the placeholder is shown, so an index always refers to a real item.
        if ( placeholder == false )
            super.select(p_index);
    }

    public void setViewData(Object data)
    {
        ctrl.setViewData( data );
    }

    public Object getViewData()
    {
        return ctrl.getViewData();
    }
}
