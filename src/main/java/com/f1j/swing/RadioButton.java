package com.f1j.swing;

import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.RadioButtonControl;

import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * A Swing radio button bound to a view; like CheckBox, painting, clipping and mouse handling go
 * through a CtrlBase.
 */
public class RadioButton extends javax.swing.JRadioButton implements ItemListener, SuperPaintable, RadioButtonControl {

	public static final long serialVersionUID = 1L;

	private transient View view;
	private transient CtrlBase control;

	public RadioButton(View view) {
		super();
		// A click does not take the focus, which matches isFocus() always returning false.
		setRequestFocusEnabled(false);
		this.view = view;
		control = new CtrlBase(this);
		// The button listens to its own item changes so CtrlBase receives them.
		addItemListener(this);
	}

	public void destroy() {}

	public void getBounds(BoundsRect dstBounds) {
		control.getBounds(dstBounds);
	}

	public boolean isFocus() {
		return false;
	}

	/**
	 * processMouseEvent below goes to CtrlBase; this gives CtrlBase a way back to the default
	 * Swing handling.
	 */
	public void superProcessMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
	}

	public View getView() {
		return view;
	}

	public LightWeightComponent getThis() {
		return this;
	}

	/**
	 * Same as superProcessMouseEvent, for painting: CtrlBase can call the default JRadioButton
	 * paint.
	 */
	public void superPaint(Graphics g) {
		super.paint(g);
	}

	public void itemStateChanged(ItemEvent e) {
		// Every item change is forwarded to CtrlBase; none is handled here.
		control.itemStateChanged(e);
	}

	protected void processMouseEvent(MouseEvent e) {
		control.processMouseEvent(e);
	}

	public void paint(Graphics g) {
		control.paint(g);
	}

	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		control.setBoundsWithClip(x, y, width, height, clipX, clipY, clipWidth, clipHeight);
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
