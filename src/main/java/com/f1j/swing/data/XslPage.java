/*
 * Lets the user name an XSL file to apply to an XML import, stored as the XSL path of the query's
 * RsmlHandler. The check box enables the path field and browse button; loadSettings selects it
 * when a non-empty path is already set. saveSettings stores the path only if that file exists, and
 * stores an empty string when the box is clear.
 */
package com.f1j.swing.data;

import com.f1j.data.handler.RsmlHandler;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.swing.tools.FileFilter;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TempFiles;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class XslPage extends WizardPage {
	private JCheckBox useXslBox;
	private JTextField xslField;
	private JButton browseButton;
	private final FileChooserHelper fileChooser = new FileChooserHelper(this);
	
	public XslPage(ImportWizard wizard) {
		super(wizard, 834);
	}
		
	protected void initControls() {
		super.initControls();
		
		xslField = getTextField(703);
		
		browseButton = getButton(567);

		useXslBox = getCheckBox(739);
	}
	
	protected void loadSettings() throws Throwable {
		super.loadSettings();
		
		String xslName = ((RsmlHandler) getQuery().getDataHandler()).getXslPath();
		
		if (xslName != null && xslName.length() > 0) {
			useXslBox.setSelected(true);
			xslField.setText(xslName);
		}

		updateEnabled();
	}
	
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		
		if (source == useXslBox) {
			updateEnabled();
		} else if (source == browseButton) {
			
			// The button stays disabled while the chooser is open, then the chosen path replaces
			// the field's text and focus returns to the field.
			browseButton.setEnabled(false);
			
			xslField.setText(fileChooser.choosePath(
									xslField.getText(),//default name
									new FileFilter[] {
										fileChooser.createFilter("xsl", 19, (short)0),
										fileChooser.createFilter("*", 17, (short)1)
									},
									0
								)
			);
			
			browseButton.setEnabled(true);

			xslField.requestFocus();
			
		} else {
			super.actionPerformed(event);
		}
	}
	
	protected void updateEnabled() {
		xslField.setEnabled(useXslBox.isSelected());
		browseButton.setEnabled(useXslBox.isSelected());
		
		super.updateEnabled();
	}
	
	protected void saveSettings() throws Throwable {
		super.saveSettings();
		
		if (useXslBox.isSelected()) {
			// A missing file aborts the save with an F1Exception before the handler is changed, so
			// the earlier path stays.
			if (!TempFiles.fileExists((BookImpl)getJBook().getBook(), xslField.getText())) {
				throw new F1Exception((short)12);
			}
			((RsmlHandler) getQuery().getDataHandler()).setXslPath(xslField.getText());
		} else {
			((RsmlHandler) getQuery().getDataHandler()).setXslPath(""); //$NON-NLS-1$
		}
		
	}
	
}
