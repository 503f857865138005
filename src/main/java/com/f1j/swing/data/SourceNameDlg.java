/*
 * Page for the source's name. loadData copies the name into a text field, and saveData passes the
 * field's text through textOrNull to setName, wrapping any Exception with the field.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.ComponentException;

import javax.swing.JTextField;

public class SourceNameDlg extends SourceDlg {
	
	private JTextField nameField;
	
	public SourceNameDlg(DataSourceDialog dlg) {
		super(dlg, 823);
	}
	
	protected void initControls() {
		super.initControls();
		nameField = getTextField(662);
	}
	
	protected void loadData() throws Throwable {
		super.loadData();
		nameField.setText(getSource().getName());
	}
	
	protected void saveData() throws Throwable {
		super.saveData();
		try {
			getSource().setName(BaseDataPanel.textOrNull(nameField));
		} catch (Exception e) {
			// report the error against the name field
			throw new ComponentException(nameField, e);
		}
	}
	
}
