/*
 * Lets the user choose the delimiter characters, consecutive delimiter handling and text qualifier
 * for a delimited text import, with a live preview. initControls fills the controls from the
 * query's DelimitedText handler and keeps the characters to use in delimiterSet. Each control
 * event rebuilds that set and reloads the preview through the wizard's results query, capped at 50
 * lines. saveSettings writes the same settings into the real query's handler. The initializing
 * flag keeps updateDelimiters from running while the controls are being filled.
 */
package com.f1j.swing.data;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.data.source.File;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.swing.JBook;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.DelimiterSet;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Page setup for the text field delimiters.
 */
public class DelimiterPage extends WizardPage {
	private JCheckBox consecutiveBox;
	private JComboBox qualifierCombo;
	private JCheckBox tabBox;
	private JCheckBox semicolonBox;
	private JCheckBox commaBox;
	private JCheckBox spaceBox;
	private JCheckBox otherBox;
	private JTextField otherField;
	
	/**
	 * Current delimiter characters, rebuilt from the boxes and the other field on each change and
	 * written to handlers as a string.
	 */
	private DelimiterSet delimiterSet;
	private boolean initializing = false;
	
	/**
	 * Qualifier combo index, -1 until first read from the handler, so a later initControls keeps
	 * the user's choice instead of rereading the query.
	 */
	private int qualifierIndex = -1;
	
	private JBook previewBook;
	
	private File sourceFile;
	
	private ImportWizard wizard;
	
	public DelimiterPage(ImportWizard wizard) {
		super(wizard, 832);

		this.wizard = wizard;
		this.sourceFile = (File)wizard.getSource();
	}

	protected void initControls() {
		super.initControls();
		
		consecutiveBox = 
			getCheckBox(730);

		qualifierCombo = 
			getComboBox(724);
		
		tabBox = 
			getCheckBox(720);

		semicolonBox = 
			getCheckBox(721);

		commaBox = 
			getCheckBox(725);

		spaceBox = 
			getCheckBox(726);

		otherBox = 
			getCheckBox(728);
		
		otherField = 
			getTextField(729);

		// suppress preview updates while the controls are filled in
		initializing = true;
		
		DelimitedText handler = getDelimitedHandler(getQuery());
		
		delimiterSet = new DelimiterSet(handler.getDelimiters());

		tabBox.setSelected(delimiterSet.contains('\t')); //$NON-NLS-1$
		semicolonBox.setSelected(delimiterSet.contains(';')); //$NON-NLS-1$
		commaBox.setSelected(delimiterSet.contains(',')); //$NON-NLS-1$
		spaceBox.setSelected(delimiterSet.contains(' ')); //$NON-NLS-1$
		
		consecutiveBox.setSelected(handler.isTreatConsecutiveDelimitersAsOne());
		
		// Copy the set and strip the four characters that have their own boxes; what remains, e.g.
		// "|" from ",|", goes into the other field.
		DelimiterSet other = new DelimiterSet(delimiterSet.toString());

		other.remove('\t');
		other.remove(';');
		other.remove(' ');
		other.remove(',');
		
		if (other.isEmpty()) {
			otherBox.setSelected(false);
		} else {
			otherField.setText(other.toString());
			otherBox.setSelected(true);
		}
		
		
		if (qualifierIndex == -1)
			qualifierIndex = qualifierIndexOf(handler.getTextQualifier());
		
		qualifierCombo.setSelectedIndex(qualifierIndex);
		
		initializing = false;
		
		refreshPreview();
	}

	public JComponent createCustomControl(ControlInfo info) {
		switch (info.id) {
			case 731:
				
				previewBook = wizard.getPreviewBook();
				
				return previewBook;
				
		}

		return super.createCustomControl(info);
	}
	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source == commaBox || source == tabBox || source == semicolonBox ||
			source == spaceBox || source == otherBox || source == otherField ||
			source == consecutiveBox || source == qualifierCombo) {
			
			// The combo index is remembered before the set is rebuilt so a later initControls
			// restores it.
			if (source == qualifierCombo)
				qualifierIndex = qualifierCombo.getSelectedIndex();
			
			updateDelimiters();
		}
		
		super.actionPerformed(e);
	}
	
	/**
	 * Rebuilds delimiterSet from scratch in a fixed order (comma, tab, semicolon, space, then
	 * every character typed in the other field), marks the page modified and reloads the preview;
	 * returns at once while initializing.
	 */
	private void updateDelimiters() {
		if (initializing)
			return;
		
		delimiterSet.clear();
		
		if (commaBox.isSelected()) { 
			delimiterSet.add(',');
		}

		if (tabBox.isSelected()) {
			delimiterSet.add('\t');
		}

		if (semicolonBox.isSelected()) {
			delimiterSet.add(';');
		}
		
		if (spaceBox.isSelected()) {
			delimiterSet.add(' ');
		}
		
		if (otherBox.isSelected()) {
			delimiterSet.addAll(otherField.getText());
		}

		setModified(true);
		
		reloadPreview();
	}
	
	/**
	 * Double quote maps to index 0, single quote to 1 and any other character to 2;
	 * qualifierCharAt reverses this, giving '\0' for index 2 or higher.
	 */
	private int qualifierIndexOf(char qualifier) {
		if (qualifier == '"') {
			return 0;
		} else {
			if (qualifier == '\'') {
				return 1;
			} else {
				return 2;
			}
		}
	}

	private char qualifierCharAt(int index) {
		if (index == 0) {
			return '"'; //$NON-NLS-1$
		} else {
			if (index == 1) {
				return '\''; //$NON-NLS-1$
			} else {
				return '\0';
			}
		}
		
	}

	/**
	 * Copies the page's settings onto a handler; both the preview handler and the saved query's
	 * handler go through here, so they match. The code page always comes from the source file.
	 */
	private void applySettings(DelimitedText query) throws Throwable {
		query.setTreatConsecutiveDelimitersAsOne(consecutiveBox.isSelected());
		query.setCodePage(sourceFile.getCodePage());
		
		qualifierIndex = qualifierCombo.getSelectedIndex();
		
		query.setTextQualifier(qualifierCharAt(qualifierIndex));
		query.setDelimiters(delimiterSet.toString());
	}

	/**
	 * Selecting the other box folds whatever is in the other field into the set.
	 */
	protected void resetDefaults() {
		otherBox.setSelected(true);
		
		updateDelimiters();
	}
	
	protected void saveSettings() throws Throwable {
		super.saveSettings();

		applySettings(getDelimitedHandler(getQuery()));
	}

	private DelimitedText getDelimitedHandler(DataQuery query) {
		return (DelimitedText)query.getDataHandler();
	}
	
	/**
	 * Rebuilds the preview under the preview book's lock: points the wizard's results source at
	 * the same file, copies the current mapper, switches the results query to handler type 2,
	 * limits it to 50 lines and applies the current settings before filling. Errors are shown
	 * rather than thrown, and the lock is released in finally either way.
	 */
	private void reloadPreview() {
		previewBook.getLock();

		try {
			
			wizard.configurePreview(previewBook);
			
			File importFile = (File)wizard.getResultsSource(2);

			importFile.setFilePath(sourceFile.getFilePath());
			importFile.setBook((BookImpl)getJBook().getBook());
			
			FileQuery query = (FileQuery)wizard.getResultsQuery();
			
			query.setMapper(getQuery().getMapper());
			query.setDataHandlerType(2);

			DelimitedText handler = getDelimitedHandler(query);
			
			handler.setLineLimit(50);
			
			applySettings(handler);
			
			wizard.fillPreview(previewBook, query.getMetaData(false), query.getRowSource());

		} catch (Throwable e) {

			showError(e);
			
		} finally {

			previewBook.releaseLock();
			
		}

	}

	private void refreshPreview() {
		reloadPreview();
	}
	
	/**
	 * Reloading on activation makes the preview reflect the query as it stands when the page is
	 * shown.
	 */
	protected boolean activatePage() {
		reloadPreview();
		
		return super.activatePage();
	}
	
}
