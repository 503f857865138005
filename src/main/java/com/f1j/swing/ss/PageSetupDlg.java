package com.f1j.swing.ss;

import com.f1j.stdgui.tools.UnitConverter;
import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Page setup of the active sheet: header and footer, orientation, scale or fit to pages, margins,
 * centering, print area and titles, and whether gridlines and headings print.
 */
public class PageSetupDlg extends Dialog {
	private JTextField headerField;
	private JTextField footerField;
	private JRadioButton portraitRadio;
	private JRadioButton landscapeRadio;
	private JRadioButton scaleRadio;
	private JTextField scaleField;
	private JRadioButton fitRadio;
	private JTextField fitWideField;
	private JTextField fitTallField;
	private JTextField topMarginField;
	private JTextField bottomMarginField;
	private JTextField leftMarginField;
	private JTextField rightMarginField;
	private JTextField headerMarginField;
	private JTextField footerMarginField;
	private JCheckBox hCenterBox;
	private JCheckBox vCenterBox;
	private JTextField printAreaField;
	private JTextField printTitlesField;
	private JCheckBox gridLinesBox;
	private JCheckBox rowHeadingBox;
	private JCheckBox colHeadingBox;
	/**
	 * Margins are kept in inches and shown in the group's default unit, held in unit while the
	 * dialog is open.
	 */
	private UnitConverter unitConverter;
	/**
	 * Read once at load, so the fields are read back in the unit they were shown in.
	 */
	private short unit;
	/** The print area and titles as loaded; only a changed text is written back. */
	private String loadedPrintArea;
	private String loadedPrintTitles;

	public PageSetupDlg(JBook book) {
		super(book, true, 591);
		// One converter for the dialog's life, using the book's group.
		unitConverter = new UnitConverter(book.getBook().getGroup());
	}

	protected void createControls() {
		super.createControls();
		headerField       = createTextField(1);
		footerField       = createTextField(2);
		portraitRadio     = createRadioButton(3);
		landscapeRadio    = createRadioButton(4);
		scaleRadio        = createRadioButton(5);
		scaleField        = createTextField(6);
		fitRadio          = createRadioButton(7);
		fitWideField      = createTextField(8);
		fitTallField      = createTextField(9);
		topMarginField    = createTextField(10);
		bottomMarginField = createTextField(11);
		leftMarginField   = createTextField(12);
		rightMarginField  = createTextField(13);
		headerMarginField = createTextField(14);
		footerMarginField = createTextField(15);
		hCenterBox        = createCheckBox(16);
		vCenterBox        = createCheckBox(17);
		printAreaField    = createTextField(18);
		printTitlesField  = createTextField(19);
		gridLinesBox      = createCheckBox(20);
		rowHeadingBox     = createCheckBox(21);
		colHeadingBox     = createCheckBox(22);
	}

	public void actionPerformed(ActionEvent e) {
		// Either radio switches which numbers are editable.
		if (e.getSource() == scaleRadio || e.getSource() == fitRadio) {
			updateEnabledState();
		}
		super.actionPerformed(e);
	}

	/** The scale is editable when scaling by percent, the page counts when fitting to pages. */
	private void updateEnabledState() {
		scaleField.setEnabled(scaleRadio.isSelected());
		fitWideField.setEnabled(fitRadio.isSelected());
		fitTallField.setEnabled(fitRadio.isSelected());
	}

	protected void loadValues() throws Throwable {
		headerField.setText(bookModel.getPrintHeader());
		footerField.setText(bookModel.getPrintFooter());
		if (bookModel.isPrintLandscape()) {
			landscapeRadio.setSelected(true);
		} else {
			portraitRadio.setSelected(true);
		}
		if (bookModel.isPrintScaleFitToPage()) {
			fitRadio.setSelected(true);
		} else {
			scaleRadio.setSelected(true);
		}
		// All three numbers are loaded whatever the mode, so switching modes shows the book's
		// current values.
		scaleField.setText(Integer.toString(bookModel.getPrintScale()));
		fitWideField.setText(Integer.toString(bookModel.getPrintScaleFitHPages()));
		fitTallField.setText(Integer.toString(bookModel.getPrintScaleFitVPages()));

		// Taken from the group at each load, so a changed default unit shows at the next open.
		unit = unitConverter.getMetric();
		topMarginField.setText(formatMargin(bookModel.getPrintTopMargin()));
		bottomMarginField.setText(formatMargin(bookModel.getPrintBottomMargin()));
		leftMarginField.setText(formatMargin(bookModel.getPrintLeftMargin()));
		rightMarginField.setText(formatMargin(bookModel.getPrintRightMargin()));
		headerMarginField.setText(formatMargin(bookModel.getPrintHeaderMargin()));
		footerMarginField.setText(formatMargin(bookModel.getPrintFooterMargin()));
		hCenterBox.setSelected(bookModel.isPrintHCenter());
		vCenterBox.setSelected(bookModel.isPrintVCenter());

		// Kept for applyValues, which writes the texts back only when they differ from these.
		loadedPrintArea = bookModel.getPrintAreaLocal();
		loadedPrintTitles = bookModel.getPrintTitlesLocal();
		printAreaField.setText(loadedPrintArea);
		printTitlesField.setText(loadedPrintTitles);
		gridLinesBox.setSelected(bookModel.isPrintGridLines());
		rowHeadingBox.setSelected(bookModel.isPrintRowHeading());
		colHeadingBox.setSelected(bookModel.isPrintColHeading());
		// setSelected fires no action event, so the fields are brought in line here.
		updateEnabledState();
	}

	/**
	 * Every number is read before anything is stored, so a bad field leaves the page setup
	 * unchanged. The print area and titles go first, since the book refuses a bad reference.
	 */
	protected void applyValues() throws Throwable {
		// Each margin may reject its field; since all are read before any setter runs, a rejection
		// leaves every margin as it was.
		double top = readMargin(topMarginField);
		double bottom = readMargin(bottomMarginField);
		double left = readMargin(leftMarginField);
		double right = readMargin(rightMarginField);
		double headerMargin = readMargin(headerMarginField);
		double footerMargin = readMargin(footerMarginField);
		boolean fit = fitRadio.isSelected();
		// Only the numbers of the chosen scaling are read and stored; the book takes a scale of
		// 10 to 400 percent and at least one page each way.
		int scale = 0;
		int pagesWide = 0;
		int pagesTall = 0;
		if (fit) {
			// At least one page each way, with no upper limit beyond int.
			pagesWide = readInt(fitWideField, 1, Integer.MAX_VALUE);
			pagesTall = readInt(fitTallField, 1, Integer.MAX_VALUE);
		} else {
			// Example: 5 and 401 are rejected, 10 and 400 accepted.
			scale = readInt(scaleField, 10, 400);
		}

		String printArea = printAreaField.getText().trim();
		// The field is trimmed but the loaded text is not, so a loaded text with surrounding
		// blanks counts as changed.
		if (!printArea.equals(loadedPrintArea)) {
			// An empty text clears the print area.
			bookModel.setPrintAreaLocal(printArea.length() == 0 ? null : printArea);
			// Updated so a later Apply while the dialog is open does not write the same text
			// again.
			loadedPrintArea = printArea;
		}
		String printTitles = printTitlesField.getText().trim();
		if (!printTitles.equals(loadedPrintTitles)) {
			bookModel.setPrintTitlesLocal(printTitles.length() == 0 ? null : printTitles);
			loadedPrintTitles = printTitles;
		}

		bookModel.setPrintHeader(headerField.getText());
		bookModel.setPrintFooter(footerField.getText());
		bookModel.setPrintLandscape(landscapeRadio.isSelected());
		// The numbers of the unused mode are left as they are in the book.
		if (fit) {
			bookModel.setPrintScaleFitHPages(pagesWide);
			bookModel.setPrintScaleFitVPages(pagesTall);
		} else {
			bookModel.setPrintScale(scale);
		}
		// The mode is set after its numbers, whichever mode was chosen.
		bookModel.setPrintScaleFitToPage(fit);
		bookModel.setPrintTopMargin(top);
		bookModel.setPrintBottomMargin(bottom);
		bookModel.setPrintLeftMargin(left);
		bookModel.setPrintRightMargin(right);
		bookModel.setPrintHeaderMargin(headerMargin);
		bookModel.setPrintFooterMargin(footerMargin);
		bookModel.setPrintHCenter(hCenterBox.isSelected());
		bookModel.setPrintVCenter(vCenterBox.isSelected());
		bookModel.setPrintGridLines(gridLinesBox.isSelected());
		bookModel.setPrintRowHeading(rowHeadingBox.isSelected());
		bookModel.setPrintColHeading(colHeadingBox.isSelected());
	}

	/** A margin in inches, shown in the dialog's unit. */
	private String formatMargin(double inches) {
		return unitConverter.format(inches, unit, (short) 2);
	}

	/**
	 * A margin in inches. The text may name its unit, else it is in the dialog's unit; as on the
	 * chart's margins page, only 0 to 48 inches is accepted.
	 */
	private double readMargin(JTextField field) throws Throwable {
		// The bounds apply to the converted inches, whatever unit was typed: the 48-inch limit is
		// 121.92 cm.
		if (!unitConverter.parseAndConvert(field.getText(), unit, (short) 2)
				|| unitConverter.convertedValue < 0
				|| unitConverter.convertedValue > 48) {
			rejectInput(field);
		}
		return unitConverter.convertedValue;
	}

	/** The whole number in a field, from min to max inclusive. */
	private int readInt(JTextField field, int min, int max) throws Throwable {
		int value = 0;
		try {
			// Trimmed first; a number beyond int range fails to parse and is rejected like any
			// other bad text.
			value = Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			rejectInput(field);
		}
		if (value < min || value > max) {
			rejectInput(field);
		}
		return value;
	}
}
