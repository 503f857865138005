package com.f1j.swing.tools;

import com.calnodor.util.Group;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A number field with up and down arrows that step its value within a range; used for angles,
 * line weights and counts. The arrows send an action event from the dial.
 */
public class AngleDial extends JPanel implements ActionListener {

	public static final long serialVersionUID = 1L;

	/** The number field of the dial. */
	public final ValueField textField;

	/** The same field, as angle dials call it. */
	public final ValueField angleField;

	private double min;
	private double max;
	private double step;
	private JButton upButton;
	private JButton downButton;
	private transient java.util.Vector actionListeners = new java.util.Vector();

	/**
	 * @param value the starting value
	 * @param min the lowest value
	 * @param max the highest value
	 * @param step what one arrow click adds or takes away
	 */
	public AngleDial(Group group, int value, int min, int max, double step) {
		super(new BorderLayout());
		this.min = min;
		this.max = max;
		this.step = step;
		// A step with a fractional part, such as 0.5, makes the field take fractions; a whole
		// step, such as 15.0, keeps it to whole numbers. ValueField hands the negation of this
		// flag on to SizeField.
		textField = angleField = new ValueField(group, step != Math.floor(step), min, max);
		textField.setValue(value);
		upButton = new BasicArrowButton(BasicArrowButton.NORTH);
		downButton = new BasicArrowButton(BasicArrowButton.SOUTH);
		upButton.addActionListener(this);
		downButton.addActionListener(this);
		JPanel arrows = new JPanel(new GridLayout(2, 1));
		arrows.add(upButton);
		arrows.add(downButton);
		add(textField, BorderLayout.CENTER);
		add(arrows, BorderLayout.EAST);
	}

	public double getValue() throws ComponentException {
		return textField.getValue();
	}

	public void setValue(double value) {
		textField.setValue(value);
	}

	public String getValueText() {
		return textField.getText();
	}

	/** The angle shown, or 0 when the field holds no valid number. */
	public double getAngle() {
		try {
			return textField.getValue();
		} catch (ComponentException e) {
			return 0;
		}
	}

	public void setAngle(double angle) {
		textField.setValue(angle);
	}

	/**
	 * Disabling a panel does not disable its children, so the field and both arrows are set too.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textField.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
	}

	public void addActionListener(ActionListener l) {
		actionListeners.addElement(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.removeElement(l);
	}

	/** An arrow steps the value, kept within the range. */
	public void actionPerformed(ActionEvent e) {
		// getAngle gives 0 for an unreadable field, so an arrow then steps from 0. For example, up
		// with step 15 shows 15.
		double v = getAngle() + (e.getSource() == upButton ? step : -step);
		// Clamped to the range. With min 0, max 360 and step 15, up from 355 gives 370, which is
		// held at 360.
		setValue(Math.max(min, Math.min(max, v)));
		// Listeners hear one event whose source is the dial, even when clamping left the value
		// unchanged.
		ActionEvent out = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "valueChanged");
		for (int i = 0; i < actionListeners.size(); i++) {
			((ActionListener) actionListeners.elementAt(i)).actionPerformed(out);
		}
	}

	/** The number field of a dial; text listeners hear every change of its text. */
	public static class ValueField extends SizeField {

		public static final long serialVersionUID = 1L;

		public ValueField(Group group, boolean fractions, double min, double max) {
			super(group, !fractions, min, max);
		}

		public void addListener(TextListener l) {
			registerTextListener(l);
		}
	}
}
