package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.ui.ButtonControl;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.TextBuffer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * An AWT button that belongs to a view. Mouse events go to the view's adapter
 * first; superProcessMouseEvent() hands an event on to the AWT button itself
 * and should be used instead of super.processMouseEvent().
 */
public class Button extends java.awt.Button implements ActionListener, ButtonControl, ViewHost
{
	public static final long serialVersionUID = 1L;
	private transient View             view;
	private transient HvyWgtCtrlBase   ctrl;
	private static transient Font2     font    = null;
	private static transient TextBuffer text    = null;
	private static transient Bounds    textBounds = null;

	/**
	 * A method to draw a button to the specified context.
	 * 
	 * @param p_pDc Context to draw the button to.
	 * @param p_Width Width of the button.
	 * @param p_Height Height of the button.
	 * @param p_pszStr String to appear on the button.
	 */
	public static void print(DrawContext p_pDc, int p_Width, int p_Height, String p_pszStr)
	{
		// The font, text buffer and bounds below are static and reused by every call instead of
		// being allocated per print. The font is re-initialised each time before use.
		p_pDc.setPenColor(2);
		p_pDc.setBrush(20,3);
		p_pDc.drawRect(0,0,p_Width,p_Height);
		if (p_pszStr != null)
		{
			if (font == null)
				font = new Font2();

			font.init(200, true, false, false, false, false, false, 3,"SansSerif");
			p_pDc.drawStyled(font);
			p_pDc.setFontIndex(3);

			if (text == null)
				text = new TextBuffer();
			text.assignString(p_pszStr);
			if ( textBounds == null )
			    textBounds = new Bounds();
			// Text is laid out over the whole button area, starting at the origin.
			textBounds.setBounds( 0, 0, p_Width, p_Height );
			p_pDc.drawText(text,textBounds,162);
		}
	}

	/**
	 * Create a new button for the given view
	 * 
	 * @param view
	 */
	public Button(View view)
	{
		super();
		this.view = view;
		ctrl = new HvyWgtCtrlBase(this);
		// The button listens to its own actions so that clicks reach the view through ctrl.
		addActionListener(this);
	}

	public void destroy()
	{

	}

	public void getBounds(BoundsRect p_outBounds)
	{
	    ctrl.getBounds( p_outBounds );
	}

	/**
	 * Always reports no focus, and requestFocus() below does nothing.
	 */
	public boolean isFocus()
	{
	    return false;
	}

	public void requestFocus()
	{
	}
	
    public void setText(String p_text)
    {
        setLabel( p_text );
    }

	/**
	 * This must call the superclass directly. processMouseEvent() forwards to ctrl, which calls
	 * back here when the adapter does not handle the event, so going through processMouseEvent()
	 * again would loop.
	 */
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
    
    public void actionPerformed(ActionEvent p_pEvent)
    {
        ctrl.actionPerformed( p_pEvent );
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
