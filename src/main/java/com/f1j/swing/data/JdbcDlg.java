/*
 * Page for editing a JDBC source. A JdbcFields helper bound to this page creates the password
 * control, fills the database, user and password fields from the source, and writes them back.
 */
package com.f1j.swing.data;

import com.f1j.data.source.JDBC;
import com.calnodor.util.ControlInfo;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;

public class JdbcDlg extends SourceDlg {

	private JdbcFields jdbcFields = new JdbcFields(this);
	private JButton browseButton;
	
	public JdbcDlg(OdbcSource ds) {
		super(ds, 815, 819);
	}

	protected void initControls() {
		super.initControls();
		jdbcFields.initControls();
		browseButton = getButton(700);

		// a source owned by the dialog hides the button
		if (getSourceOwner().ownsSource()) {
    		browseButton.setVisible(false);
		}
	}

	public JComponent createCustomControl(ControlInfo ci) {
		// The helper is asked first, and the base class builds any control the helper returns null
		// for.
		JComponent com = jdbcFields.createControl(ci);
		if (com == null) {
			com = super.createCustomControl(ci);
		}
		return com;
	}

	protected void loadData() throws Throwable {
		super.loadData();
		jdbcFields.loadFrom((JDBC)getSource());
	}

	protected void saveData() throws Throwable {
		jdbcFields.saveTo((JDBC)getSource());
	}

	public void actionPerformed(ActionEvent e) {
		// Picking a different database clears the user and password fields before the base
		// handling runs.
		jdbcFields.handleSourceChange(e);
		super.actionPerformed(e);

		if (e.getSource() == browseButton) {
			((OdbcSource)owner).markConnected();
		}
	}

}
