package com.f1j.swing;

import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.DropDownControl;
import com.f1j.ui.LightWeightComponent;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * A Swing combo box bound to a view. Selection changes and focus are reported through a CtrlBase,
 * which also handles painting, clipping and mouse events.
 */
public class DropDown extends javax.swing.JComboBox implements ItemListener, FocusListener, SuperPaintable, DropDownControl {

	public static final long serialVersionUID = 1L;

	private transient View view;
	/**
	 * Does the painting, clipping, focus and mouse handling that this class forwards to it.
	 */
	private transient CtrlBase control;

	public DropDown(View view) {
		super();
		this.view = view;
		control = new CtrlBase(this);
		addItemListener(this);
		addFocusListener(this);
	}

	public void addItem(String item) {
		super.addItem(item);
	}

	public void select(int index) {
		if (getSelectedIndex() != index) {
			setSelectedIndex(index);
		}
	}

	public void destroy() {}

	public void getBounds(BoundsRect dstBounds) {
		control.getBounds(dstBounds);
	}

	public boolean isFocus() {
		return control.hasFocus();
	}

	public void superProcessMouseEvent(MouseEvent e) {
		// The control's way back to the combo box's own mouse handling, which processMouseEvent
		// here bypasses.
		super.processMouseEvent(e);
	}

	public View getView() {
		return view;
	}

	public LightWeightComponent getThis() {
		return this;
	}

	public void superPaint(Graphics g) {
		// The control's way back to the combo box's own painting, which paint here bypasses.
		super.paint(g);
	}

	/**
	 * Only the selection of an item is passed on, not the deselection of the previous one.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			control.itemStateChanged(e);
		}
	}

	public void focusGained(FocusEvent e) {
		control.focusGained(e);
	}

	public void focusLost(FocusEvent e) {
		control.focusLost(e);
	}

	protected void processMouseEvent(MouseEvent e) {
		// Every mouse event goes to the control; it reaches the combo box only through
		// superProcessMouseEvent.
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
