/*
 * Makes an AWT Checkbox act as a radio button inside its own CheckboxGroup and binds it to a view
 * through an HvyWgtCtrlBase wrapper, which handles bounds, clipping, removal, mouse and item
 * events, and view data. The static print method draws a printable picture: a frame, a circle, an
 * inner dot when checked, and the label to the right, using static scratch objects reused by every
 * call.
 */
package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.RadioButtonControl;
import com.calnodor.util.TextBuffer;

import java.awt.CheckboxGroup;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * Adds methods to java.awt.CheckboxGroup and java.awt.Checkbox
 * to provide binding with a view.
 */
public class RadioButton extends java.awt.Checkbox implements ItemListener, RadioButtonControl, ControlHost {

    public static final long serialVersionUID = 1L;
    private static transient Font2 textStyle = null;
    private static transient TextBuffer textBuffer = null;
    private static transient Bounds rectBuffer = null;

	private transient HvyWgtCtrlBase wrapper;
	private transient View view;

        /**
         * The circle is 220 twips on each side, limited to the control's size, centered vertically
         * and inset 20 twips from the left. Example: with ficHeight 10 and a 15-pixel circle, the
         * size becomes 10 and oy is 0.
         */
        public static void print(DrawContext g, int ficWidth, int ficHeight, String itemText, boolean isChecked) {
                g.setBrushColor(2);
                g.clearPen();
                g.drawRectangle(0, 0, ficWidth, ficHeight);
                g.setBrushStyle(20, 3);

                int diamondWidth = g.twipsToPixelsX(220);
                int diamondHeight = g.twipsToPixelsY(220);

                if (diamondWidth > ficWidth) {
                        diamondWidth = ficWidth;
                }

                if (diamondHeight > ficHeight) {
                        diamondHeight = ficHeight;
                }

                int oy = (ficHeight - diamondHeight) / 2;
                int ox = g.twipsToPixelsX(20);

                // draw button border

                g.drawEllipse(ox, oy, diamondWidth, diamondHeight);

                // draw filling

                if (isChecked) {
                        g.setBrushColor(3);
                        // The dot is half the circle's size, offset by a quarter, so it is
                        // centered: for a 16-pixel circle it sits 4 pixels in and measures 8.
                        g.drawEllipse(ox + diamondWidth / 4, oy + diamondHeight / 4, diamondWidth / 2, diamondHeight / 2);
                        // The brush color is restored after the dot so later drawing uses the
                        // border color again.
                        g.setBrushColor(2);
		}

                // draw string

                if (itemText != null &&
                    itemText.length() > 0) {
                        // The label is skipped for null or empty text. Its font attributes are
                        // reset on each call because the Font2 object is shared.
                        if (RadioButton.textStyle == null) {
                                RadioButton.textStyle = new Font2();
                        }

                        RadioButton.textStyle.setAttributes(200, true, false, false, false, false, false, 3, "SansSerif");

                        g.setFont(RadioButton.textStyle);

                        g.setTextColor(3);

                        if (RadioButton.textBuffer == null) {
                                RadioButton.textBuffer = new TextBuffer();
                        }

                        RadioButton.textBuffer.assignString(itemText);

                        if (RadioButton.rectBuffer == null) {
                                RadioButton.rectBuffer = new Bounds();
                        }

                        // The label box starts 80 twips right of the circle and spans the rest of
                        // the width and the full height.
                        int newLeft = ox + diamondWidth + g.twipsToPixelsX(80);

                        RadioButton.rectBuffer.setBounds(newLeft, 0, ficWidth - newLeft, ficHeight);

                        g.drawTextInBounds(textBuffer, RadioButton.rectBuffer, 161);
                }
        }

        public RadioButton(View view) {
		// Belonging to a CheckboxGroup makes AWT draw the checkbox as a radio button; each
		// instance gets a group of its own.
		super.setCheckboxGroup(new CheckboxGroup());

		this.view = view;
		// Built with this checkbox as its host.
		this.wrapper = new HvyWgtCtrlBase(this);

		addItemListener(this);
	}

    public void getBounds(BoundsRect bounds) {
		this.wrapper.getBounds(bounds);
	}

    public void setSelected(boolean selected) {
		super.setState(selected);
	}

	public boolean isSelected() {
		return super.getState();
	}

    public void destroy() {
	}

	public boolean isFocus() {
		// Always false, and requestFocus below does nothing, so focus is never reported or
		// requested through these calls.
		return false;
	}

    public void requestFocus() {
	}

    public View getView() {
		return this.view;
	}

	public LightWeightComponent getThis() {
		return this;
	}

    /**
     * Gives other code a route to AWT's own mouse handling, which the processMouseEvent override
     * below skips.
     */
    public void superProcessMouseEvent(MouseEvent event) {
		super.processMouseEvent(event);
	}

	public void setBoundsWithClip(int x, int y, int ficWidth, int ficHeight, int visX, int visY, int visWidth, int visHeight) {
		this.wrapper.setBoundsWithClip(x, y, ficWidth, ficHeight, visX, visY, visWidth, visHeight);
	}

	public void remove() {
		this.wrapper.remove();
	}

    protected void processMouseEvent(MouseEvent event) {
		// Every mouse event goes to the wrapper instead of to the AWT checkbox.
		this.wrapper.processMouseEvent(event);
	}

    public void itemStateChanged(ItemEvent ignore) {
		this.wrapper.itemStateChanged(ignore);
	}

	public void setViewData(Object viewData) {
		this.wrapper.setViewData(viewData);
	}

	public Object getViewData() {
		return this.wrapper.getViewData();
	}
}
