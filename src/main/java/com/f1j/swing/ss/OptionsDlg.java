package com.f1j.swing.ss;

import com.f1j.swing.JBook;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Group;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * The book's calculation options: automatic recalculation, iteration with its limits, and
 * precision as displayed.
 */
public class OptionsDlg extends Dialog {
	private JCheckBox autoRecalcBox;
	private JCheckBox iterationBox;
	private JTextField maxIterationsField;
	private JTextField maxChangeField;
	private JCheckBox precisionBox;

	public OptionsDlg(JBook book) {
		super(book, true, 586);
	}

	protected void createControls() {
		super.createControls();
		autoRecalcBox      = createCheckBox(1);
		iterationBox       = createCheckBox(2);
		maxIterationsField = createTextField(3);
		maxChangeField     = createTextField(4);
		precisionBox       = createCheckBox(5);
	}

	public void actionPerformed(ActionEvent e) {
		// Toggling iteration enables or disables the limits at once.
		if (e.getSource() == iterationBox) {
			updateEnabledState();
		}
		// Always passed on, so OK and Cancel are still handled.
		super.actionPerformed(e);
	}

	/** The iteration limits are editable only while iteration is on. */
	private void updateEnabledState() {
		maxIterationsField.setEnabled(iterationBox.isSelected());
		maxChangeField.setEnabled(iterationBox.isSelected());
	}

	protected void loadValues() {
		autoRecalcBox.setSelected(bookModel.isAutoRecalc());
		iterationBox.setSelected(bookModel.isIterationEnabled());
		maxIterationsField.setText(Integer.toString(bookModel.getIterationMax()));
		Group group = bookModel.getBook().getGroup();
		TextBuffer buffer = new TextBuffer();
		// Written with the locale's decimal separator, the same one readNumber expects, so an
		// unchanged value reads back.
		group.append(bookModel.getIterationMaxChange(), buffer, group.getBasicLocaleInfo().m_ctDecimalSeparator);
		maxChangeField.setText(buffer.toString());
		precisionBox.setSelected(bookModel.isPrecisionAsDisplayed());
		// setSelected fires no action event, so the fields are brought in line here.
		updateEnabledState();
	}

	/**
	 * Both limits are read before anything is stored, so a bad field leaves the book unchanged.
	 */
	protected void applyValues() throws Throwable {
		int maxIterations = 0;
		try {
			// Plain digits only: surrounding blanks are trimmed, but "1,000" or a too-large number
			// is rejected at the field.
			maxIterations = Integer.parseInt(maxIterationsField.getText().trim());
		} catch (NumberFormatException e) {
			rejectInput(maxIterationsField);
		}
		// 0 is accepted; only negative counts are refused.
		if (maxIterations < 0) {
			rejectInput(maxIterationsField);
		}
		double maxChange = readNumber(maxChangeField);
		// As with the count, 0 is accepted and only negatives are refused.
		if (maxChange < 0) {
			rejectInput(maxChangeField);
		}

		bookModel.setAutoRecalc(autoRecalcBox.isSelected());
		bookModel.setIterationEnabled(iterationBox.isSelected());
		bookModel.setIterationMax(maxIterations);
		bookModel.setIterationMaxChange(maxChange);
		bookModel.setPrecisionAsDisplayed(precisionBox.isSelected());
	}

	/** The number in a field, read with the locale's separators; the whole text must be one number. */
	private double readNumber(JTextField field) throws Throwable {
		Group group = bookModel.getBook().getGroup();
		BasicLocaleInfo info = group.getBasicLocaleInfo();
		// The parser comes from the group and is released in the finally block, even when the
		// input is rejected.
		StringParser parser = group.getStringParser(field.getText().trim());
		try {
			// All three must hold: a number was parsed, nothing follows it (so "0.5x" fails), and
			// the parser marks it valid.
			if (!parser.parseNumber(info.m_ctThousandsSeparator, info.m_ctDecimalSeparator)
					|| !parser.isAtEnd() || !parser.isValid()) {
				rejectInput(field);
			}
			return parser.number;
		} finally {
			group.release(parser);
		}
	}
}
