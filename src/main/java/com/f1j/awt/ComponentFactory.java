/*
 * Builds the AWT versions of the UI controls, each bound to this adapter's view, and runs modal
 * text and message dialogs. messageBox takes the adapter's lock, marks a child as active and
 * unwinds the group's lock count while the dialog is up. It then restores the lock count, the
 * active flag and the focus in finally blocks, so they come back even if the dialog throws. The
 * print methods hand drawing to the static print routines of the matching control classes.
 */
package com.f1j.awt;

import com.f1j.mvc.Model;
import com.f1j.mvc.View;
import com.f1j.mvc.Controller2;
import com.f1j.paint.DrawContext;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.ButtonControl;
import com.f1j.ui.ChartControl;
import com.f1j.ui.PanelControl;
import com.f1j.ui.MultiFontTextAreaControl;
import com.f1j.ui.TextAreaControl;
import com.f1j.ui.RadioButtonControl;
import com.f1j.ui.DropDownControl;
import com.f1j.ui.CheckBoxControl;
import com.f1j.ui.ImageControl;
import com.f1j.ui.ListBoxControl;
import com.f1j.ui.ScrollbarControl;
import com.calnodor.util.Group;

import java.awt.Toolkit;

/**
 * Adapter that creates the AWT controls, dialogs and printed control images.
 */


public class ComponentFactory extends Adapter
{
	/**
	 * Each create method binds the new control to this adapter's view.
	 */
	public ScrollbarControl createScrollbar(boolean isVertical)
	{
		return new Scrollbar(view, isVertical);
	}
	
	public ButtonControl createButton()
	{
		return new Button(view);
	}
	
	public ImageControl createImage()
	{
		return new Image(view);
	}

	public LightWeightComponent createLightWeightComponent ()
	{
		return new Component(view);
	}

	public CheckBoxControl	createCheckBox()
	{
		return new CheckBox(view);
	}
	
	public DropDownControl createDropDown()
	{
		return new DropDown(view);
	}
	
	public ListBoxControl createListBox()
	{
		return new ListBox(view);
	}
	
	public RadioButtonControl createRadioButton()
	{
		return new RadioButton(view);
	}
	
	public ChartControl createChart (Model model)
	{
		// The chart is built from the model passed in, not from the view.
		return new Chart(model);
	}
	
	public PanelControl createPanel (View v, Controller2 c)
	{
		// Each panel gets its own new factory, whose adapter is initialised with the given view
		// and controller before the panel is returned.
		Panel panel = new Panel (new ComponentFactory());
		panel.adapter.init(v, c);
		return panel;
	}
	
	public MultiFontTextAreaControl createMultiFontTextArea (int forType)
	{
		// The text model and the control share this adapter, and the control gets this adapter's
		// palette.
		return new MultiFontTextAreaControl(this, new MultiFontTextModel(this, forType), getPalette());
	}
	
	public TextAreaControl createTextArea()
	{
		return new TextArea();
	}
	
	/**
	 * Shows a modal dialog for editing text; returns null when the dialog
	 * was cancelled or failed
	 */
	
	public String editText (String initialText, String dialogTitle, 
							int maxChars, int type, int top, int left)
	{
		// Stays null unless the dialog closes without being cancelled.
		String result = null;
		try {
			EditTextDialog dlg = new EditTextDialog(getParentFrame(container), initialText, dialogTitle, 
							maxChars, type, top, left);						
			doModal (dlg);
			if (!dlg.isCancelled())
				result = dlg.getText();
		} catch (Throwable ignored) {
		}
		return result;
	}	

	/**
	 * Shows a message box and returns the pressed button:
	 * 1 OK, 2 Cancel, 4 Yes, 8 No
	 */
	 
	public int messageBox (String text, String title, short flags)
	{
		// Only the low 8 bits choose the buttons, e.g. flags 0x0103 gives style 3 (OK and Cancel).
		// MessageBoxDialog accepts only styles 1, 2, 3, 12 and 14 and throws for any other.
		int style = flags & 0xFF;
		if (!canShowDialog())
			return 2;

		getLock();
		try {
			// State saved here is restored in the inner finally, whatever the dialog does.
			boolean hasChainFocus = isFocus();
			Group group = getGroup();
			boolean oldBottomToolBar = childActive;
			childIsActive();
			// The returned count is needed by rewindLock to restore the group's lock count.
			int lockCount = group.unwindLock();
	
			try {
				MessageBoxDialog mbd = new MessageBoxDialog(getParentFrame(container), title, (short)style, text, this);
				Toolkit.getDefaultToolkit().beep();
				mbd.setVisible(true);
				// Cancel is checked first, then Yes, then No, and anything else is OK. So pressing
				// Yes returns 4, and closing the window returns 2.
				return mbd.isCancelled() ? 2 : (mbd.isYes() ? 4 : (mbd.isNo() ? 8 : 1));
			}
			finally {
				rewindLock(lockCount);
				childActive = oldBottomToolBar;
		
				// Focus goes back only if this adapter had it before the dialog, and otherwise it
				// is cleared.
				if (hasChainFocus)
					requestFocus();
				else
					killFocus();
			}
		}	// try
		finally {
			// Released last, after the lock count and focus are restored.
			releaseLock();
		}
	}	// messageBox

	public void printButton (DrawContext dc, int x, int y, String text)
	{
		// Each print method draws a static image of the control at (x, y) through the given
		// DrawContext, with no live component.
		Button.print(dc, x, y, text);
	}
	
	public void printCheckBox (DrawContext dc, int x, int y, String text, int selectState) {
		CheckBox.print(dc, x, y, text, selectState);
	}
	
	public void printDropDown (DrawContext dc, int x, int y, String text) {
		DropDown.print(dc, x, y, text);
	}
	
	public void printListBox (DrawContext dc, int x, int y, int indices[], String items[]) {
		ListBox.print(dc, x, y, indices, items);
	}
	
	public void printRadioButton (DrawContext dc, int x, int y, String text, boolean selected) {
		RadioButton.print(dc, x, y, text, selected);
	}
}
