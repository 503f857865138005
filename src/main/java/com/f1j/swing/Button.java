/*
 * Swing push button that hands its painting, mouse, action, bounds, clip and removal handling to a
 * CtrlBase built around itself. The CtrlBase reaches JButton's own painting back through
 * superPaint, so paint and superPaint must stay separate or painting would recurse endlessly.
 */
package com.f1j.swing;

import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.ButtonControl;
import com.f1j.ui.LightWeightComponent;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class Button extends javax.swing.JButton implements java.awt.event.ActionListener, SuperPaintable, ButtonControl {

	public static final long serialVersionUID = 1L;
    
	private transient View view;
	private transient CtrlBase control;
	
	public Button(View view) {
		super();
		// Clicking does not request keyboard focus, which matches isFocus always returning false.
		setRequestFocusEnabled(false);
		
		this.view = view;

		control = new CtrlBase(this);
		// Registering itself as listener sends each click on to control.actionPerformed.
		addActionListener(this);
	}
	
	public void superProcessMouseEvent(java.awt.event.MouseEvent e) {
		super.processMouseEvent(e);
	}
	
	public void getBounds(BoundsRect dstBounds) {
		control.getBounds(dstBounds);
	}

	public View getView() {
		return view;
	}
    
    public LightWeightComponent getThis() {
        return this;
    }

    public void superPaint(Graphics g) {
        super.paint(g);
    }
    
	public void actionPerformed(java.awt.event.ActionEvent e) {
		control.actionPerformed(e);
	}

	protected void processMouseEvent(MouseEvent e) {
		control.processMouseEvent(e);
	}

	public void destroy() {}
	
	public boolean isFocus() { return false; }
	
	/**
	 * Goes through the control so that any clip set by setBoundsWithClip applies.
	 */
	public void paint(Graphics g) {
		control.paint(g);
	}

	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		control.setBoundsWithClip(x,y,width,height, clipX, clipY, clipWidth, clipHeight);
	}


	public void remove() {
		control.remove();
	}


	public void setViewData(Object data) {
		control.setViewData(data);
	}


	public Object getViewData() {
		return control.getViewData();
	}
}
