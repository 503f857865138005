package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.ui.CheckBoxControl;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.TextBuffer;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * An AWT check box that belongs to a view. Mouse events go to the view's
 * adapter first; superProcessMouseEvent() hands an event on to the AWT check
 * box itself and should be used instead of super.processMouseEvent().
 */
public class CheckBox extends Checkbox implements ItemListener, CheckBoxControl, ViewHost
{
	public static final long serialVersionUID = 1L;
	private transient HvyWgtCtrlBase   ctrl;
	private transient View view;

	private static transient Font2      font    = null;
	private static transient TextBuffer text    = null;
	private static transient Bounds     textBounds    = null;


	/**
	 * A method to draw a check box to the specified context. 
	 * 
	 * @param p_pDc Context to draw the check box to.
	 * @param p_Width Width of the check box.
	 * @param p_Height Height of the check box.
	 * @param p_pszStr String to appear beside the box.
	 * @param selected Nonzero to draw the box crossed.
	 */
	public static void print(DrawContext p_pDc, int p_Width, int p_Height, String p_pszStr,int selected)
	{
        p_pDc.setPenColor(2);
        p_pDc.selectPen();
		p_pDc.drawRect(0,0,p_Width,p_Height);
		p_pDc.setBrush(20,3);


        
		// The box is 220 scaled units on each side, clamped so it never exceeds the control's
		// width or height.
		int w = p_pDc.scaleX(220);
		int h = p_pDc.scaleY(220);
        if ( w > p_Width )
            w = p_Width;
        if ( h > p_Height )
            h = p_Height;
        
        // The box is centred vertically. For example, a height of 300 with a box of 220 gives y =
        // 40.
        int y = (p_Height - h)/2;
        
        // Left margin of 20 scaled units.
        int x = p_pDc.scaleX(20);
        
		p_pDc.drawRect(x,y,w,h);
		// Any nonzero value counts as selected. The cross joins opposite corners of the box.
		if ( selected != 0 )
		{
	        p_pDc.moveTo(x    ,   y);
	        p_pDc.lineTo(x+w, y+h);
	        p_pDc.moveTo(x+w,   y);
	        p_pDc.lineTo(x  , y+h);
		}
        
		// Unlike Button.print(), an empty string draws no text.
		if ( p_pszStr != null &&
		     p_pszStr.length() > 0 )
		{
	        // These buffers are static and shared across calls. The font is re-initialised on
	        // every call.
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
	        text.assignString( p_pszStr );

	        if (textBounds == null)
	        	textBounds = new Bounds();
	        // Text starts 80 scaled units to the right of the box and fills the rest of the width.
	        int startx = x+w+p_pDc.scaleX(80);
	        textBounds.setBounds(startx, 0, p_Width-startx, p_Height);

	        p_pDc.drawText(text,textBounds,161);
		}
	}


	/**
     * Creates an awt checkbox.
     * @param view The MVC view that this checkbox belongs to.
	 */
	public CheckBox(View view)
	{
		super();
        this.view = view;
        ctrl = new HvyWgtCtrlBase( this );
		// The check box listens to its own item events so that state changes reach the view
		// through ctrl.
		addItemListener(this);
	}

	public void getBounds(BoundsRect p_outBounds)
	{
	    ctrl.getBounds( p_outBounds );
	}

	public void setSelected(boolean p_bSelected)
	{
		setState(p_bSelected);
	}

	public boolean isSelected()
	{
		return getState();
	}

	public void destroy()
	{

	}

    public boolean isFocus()
    {
        return false;
    }

    public void requestFocus()
    {
        // Nothing
    }
	/**
	 * Return the view that this component belongs to.
	 * 
	 * @return A Model/View/Controller view.
	 */
	public View getView()
	{
		return view;
	}
    /**
     * Returns this check box as a LightWeightComponent.
     * 
     * @return This check box
     */
	public LightWeightComponent getThis()
	{
		return this;
	}

    /**
     * This must call the superclass directly. processMouseEvent() forwards to ctrl, which calls
     * back here for unhandled events, so it would loop otherwise.
     */
    public void superProcessMouseEvent(MouseEvent p_pEvent)
    {
        super.processMouseEvent(p_pEvent);        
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
    
    public void setViewData(Object data)
    {
        ctrl.setViewData( data );
    }

    public Object getViewData()
    {
        return ctrl.getViewData();
    }
}
