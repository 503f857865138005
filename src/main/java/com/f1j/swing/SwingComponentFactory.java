/*
 * A SwingAdapter whose factory methods build this package's Swing controls for the adapter's view,
 * and whose print methods hand off to the static print routines of the com.f1j.awt controls. It
 * also shows modal dialogs for text editing and messages. The chart control is built by reflection
 * and is null on any failure. messageBox holds the adapter lock, unwinds the group lock around the
 * dialog, and in finally blocks restores the lock count, the child-active flag and the focus.
 */
package com.f1j.swing;

import com.f1j.mvc.Model;
import com.f1j.mvc.View;
import com.f1j.mvc.Controller2;
import com.f1j.paint.DrawContext;
import com.f1j.stdgui.Resources;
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
import com.calnodor.util.Obj;

import java.awt.Toolkit;
import java.lang.reflect.Constructor;

import javax.swing.JOptionPane;

/**
 * Creates the Swing versions of the controls.
 *
 */
public class SwingComponentFactory extends SwingAdapter {
	@Override
	public ScrollbarControl createScrollbar(boolean vertical) {
		return new Scrollbar(this.view, vertical);
	}

	@Override
	public ButtonControl createButton() {
		return new Button(this.view);
	}

	@Override
	public ImageControl createImage() {
		return new Image(this.view);
	}

	@Override
	public LightWeightComponent createLightWeightComponent() {
		return new Component(this.view);
	}

	@Override
	public CheckBoxControl createCheckBox() {
		return new CheckBox(this.view);
	}

	@Override
	public DropDownControl createDropDown() {
		return new DropDown(this.view);
	}

	@Override
	public ListBoxControl createListBox() {
		return new ListBox(this.view);
	}

	@Override
	public RadioButtonControl createRadioButton() {
		return new RadioButton(this.view);
	}

	@Override
	public ChartControl createChart(Model cm) {
		ChartControl ctrl;
		try {
			// Looks up the control class and the constructor parameter class through the mapper,
			// then builds the control with the model.
			Class ctrlClass = Obj.getMapperClass((short) 29);
			Class chlClass = Obj.getMapperClass((short) 30);
			Constructor ctr = ctrlClass.getConstructor(chlClass);
			ctrl = (ChartControl) ctr.newInstance(cm);
		} catch (Throwable ignore) {
			ctrl = null;
		}
		return ctrl;
	}

	@Override
	public PanelControl createPanel(View parent, Controller2 target) {
		// Each panel gets its own new factory, which is initialised with the parent view and the
		// target.
		Panel panel = new Panel(new SwingComponentFactory());
		panel.componentFactory.init(parent, target);
		return panel;
	}

	@Override
	public TextAreaControl createTextArea() {
		return new TextArea();
	}

	@Override
	public MultiFontTextAreaControl createMultiFontTextArea(int options) {
		return new MultiFontTextAreaControl(this, new MFTextArea(this, options), getPalette());
	}

	@Override
	public String editText(String s, String title, int maxx, int maxy, int limit, int options) {
		try {
			// Integer scaling to 60 percent, so 500 becomes 300.
			maxy = maxy * 60 / 100;
			EditTextDialog dialog = new EditTextDialog(super.container, this,
					Resources.getResources(getGroup()), s, title, maxx, maxy, limit,
					options);
			doModal(dialog);
			// A cancelled dialog, or any Throwable, gives null.
			if (!dialog.wasCanceled()) {
				return dialog.getText();
			}
		} catch (Throwable exc) {
		}
		return null;
	}

	@Override
	public int messageBox(String msg, String title, short btn) {
		getLock();
		try {
			boolean focus = isFocus();
			Group group = getGroup();
			// The count returned here is handed back to rewindLock in the finally block.
			int lockCount = group.unwindLock();
			boolean wasChildActive = childActive;
			try {
				int messageType = -1;
				// Bits 8 to 15 choose the icon: 0x100 information, 0x200 error, 0x300 question,
				// 0x400 warning. Any other value leaves -1.
				switch (btn & 0x0000ff00) {
				default:
					break;
				case 0x100:
					messageType = JOptionPane.INFORMATION_MESSAGE;
					break;
				case 0x200:
					messageType = JOptionPane.ERROR_MESSAGE;
					break;
				case 0x300:
					messageType = JOptionPane.QUESTION_MESSAGE;
					break;
				case 0x400:
					messageType = JOptionPane.WARNING_MESSAGE;
					break;
				}
				// The low byte picks the buttons. For example, btn 0x20E gives an error icon with
				// style 14.
				short style = (short) (btn & 0x000000ff);
				if (messageType == -1) {
					// With no icon bits set, style 1 gets an information icon and every other
					// style a question icon.
					messageType = style != 1 ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
				}
				childIsActive();
				// Return codes are 1 for OK, 2 for cancel or close, 4 for yes and 8 for no.
				switch (style) {
				case 1:
					showDialog(title, msg, -1, messageType);
					return 1;
				case 3:
					int okCancel = showDialog(title, msg, JOptionPane.OK_CANCEL_OPTION, messageType);
					if (okCancel == JOptionPane.OK_OPTION) {
						return 1;
					}
					return 2;
				case 12:
					int yesNo = showDialog(title, msg, JOptionPane.YES_NO_OPTION, messageType);
					// JOptionPane's OK_OPTION and YES_OPTION are both 0, so yes gives 4, while no
					// or closing the dialog gives 8.
					if (yesNo == JOptionPane.OK_OPTION) {
						return 4;
					}
					return 8;
				case 14:
					int yesNoCancel = showDialog(title, msg, JOptionPane.YES_NO_CANCEL_OPTION, messageType);
					if (yesNoCancel == JOptionPane.YES_OPTION) {
						return 4;
					}
					if (yesNoCancel == JOptionPane.NO_OPTION) {
						return 8;
					}
					return 2;
				}
				// Any other style throws, and the finally blocks still restore the lock and the
				// focus.
				throw new IllegalArgumentException("Invalid Message Box Style: " + style);
			} finally {
				group.rewindLock(lockCount);
				// Undoes childIsActive so the flag returns to its earlier value.
				childActive = wasChildActive;
				if (focus) {
					requestFocus();
				} else {
					killFocus();
				}
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Beeps and shows a message dialog, or a confirm dialog when an option
	 * type other than -1 is given; returns the chosen option, or 0.
	 */
	private int showDialog(String title, String msg, int optionType, int messageType) {
		// Every dialog is preceded by a beep, and a plain message dialog always yields 0.
		Toolkit.getDefaultToolkit().beep();
		if (optionType == -1) {
			MessageBox.showMessageDialog(container, msg, title, messageType);
			return 0;
		} else {
			return MessageBox.showConfirmDialog(container, msg, title, optionType, messageType);
		}
	}

	/**
	 * The print methods reuse the com.f1j.awt controls' static painters, so printed output matches
	 * the AWT controls.
	 */
	@Override
	public void printButton(DrawContext g, int x, int y, String text) {
		com.f1j.awt.Button.print(g, x, y, text);
	}

	@Override
	public void printCheckBox(DrawContext g, int x, int y, String text, int selectState) {
		com.f1j.awt.CheckBox.print(g, x, y, text, selectState);
	}

	@Override
	public void printDropDown(DrawContext g, int x, int y, String text) {
		com.f1j.awt.DropDown.print(g, x, y, text);
	}

	@Override
	public void printListBox(DrawContext g, int x, int y, int[] indices, String[] items) {
		com.f1j.awt.ListBox.print(g, x, y, indices, items);
	}

	@Override
	public void printRadioButton(DrawContext g, int x, int y, String text, boolean selected) {
		com.f1j.awt.RadioButton.print(g, x, y, text, selected);
	}
}
