/*
 * Wizard page for text import options: whether the file has a header row, the first data row, and
 * an optional limit on lines read. loadSettings reads these from the wizard query and its Text
 * handler. saveSettings writes them back through applyToQuery, and validatePage applies the same
 * values to the results query when one exists.
 */
package com.f1j.swing.data;

import com.f1j.data.handler.Text;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.swing.tools.AngleDial;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

public class TextOptionsPage extends WizardPage {
	private JCheckBox headerCheck;	
	private JCheckBox limitLinesCheck;
	private AngleDial startRowField;
	private AngleDial lineLimitField;
	private FileQuery fileQuery = (FileQuery) getQuery();
	private ImportWizard parentPage;

	public TextOptionsPage(ImportWizard parentPage) {
		super(parentPage, 833);
		this.parentPage = parentPage;
	}

	protected void initComponents() {
		super.initComponents();

		headerCheck = getCheckBox(733);
		limitLinesCheck = getCheckBox(737);
		startRowField = getAngleDial(736);
		lineLimitField = getAngleDial(738);
	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == headerCheck) {
			try {
				// Toggling the header box raises a start row below 2 to 2, since row 1 then holds
				// the header.
				if ((int) startRowField.getValue() < 2) {
					startRowField.setValue(2.0);
				}
			} catch (Throwable err) {
			}
			updateEnabled();
		} else if (source == limitLinesCheck || source == startRowField || source == lineLimitField) {
			updateEnabled();
		}
		super.actionPerformed(event);
	}

	protected void loadSettings() throws Throwable {
		super.loadSettings();
		Text th = getTextHandler(getQuery());
		
		headerCheck.setSelected(fileQuery.getUseHeaderRow());
		
		// With a header row, data starts at row 2 at the earliest.
		
		int startRow = th.getStartRow();
		if (startRow < 2 && fileQuery.getUseHeaderRow())
			startRow = 2;
		startRowField.setValue(startRow);
		
		int lineLimit = th.getLineLimit();
		// A limit of -1 means no limit: the box is cleared and the field shows 1. Any stored value
		// below 1 is shown as 1.
		limitLinesCheck.setSelected(lineLimit > -1);
		lineLimitField.setValue(lineLimit < 1 ? 1.0 : lineLimit);
		
		updateEnabled();
	}

	protected void saveSettings() throws Throwable {
		super.saveSettings();
		applyToQuery(getQuery());
	}

	protected void updateEnabled() {
		lineLimitField.setEnabled(limitLinesCheck.isSelected());
		super.updateEnabled();
	}

	/**
	 * Used by both saveSettings and validatePage, so both queries get identical values; an
	 * unchecked limit box writes -1.
	 */
	private void applyToQuery(DataQuery query) throws Throwable {
		((FileQuery)query).setUseHeaderRow(headerCheck.isSelected());
		Text th = getTextHandler(query);

		th.setStartRow((int) startRowField.getValue());
		th.setLineLimit(limitLinesCheck.isSelected() ? (int)lineLimitField.getValue() : -1);
	}

	private Text getTextHandler(DataQuery query) {
		return (Text) query.getDataHandler();
	}

	protected boolean validatePage() {
		try {
			// rq stays null until the wizard has a results source; once it exists, it gets the
			// current options on every validation.
			DataQuery rq = parentPage.getResultsQuery();
			if (rq != null) {
				applyToQuery(rq);
			}
		} catch (Throwable err) {
		}
		return super.validatePage();
	}
}
