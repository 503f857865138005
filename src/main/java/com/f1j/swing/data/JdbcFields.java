package com.f1j.swing.data;

import com.f1j.data.source.JDBC;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.PasswordTextField;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.JNIMethods;
import com.calnodor.util.StringList;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Shared database, user and password controls for a JDBC page. The host supplies the controls by
 * id, except the password field, which createControl builds.
 */
class JdbcFields {

	private ComponentBase dialog;
	private JComboBox databaseBox;
	private JTextField userField;

	private JTextField passwordField;

	JdbcFields(ComponentBase dialog) {
		this.dialog = dialog;
	}

	void initControls() {
		databaseBox = dialog.getComboBox(699);
		userField = dialog.getTextField(673);
	}

	/**
	 * This must run during control creation, before loadFrom, because passwordField is only
	 * assigned here, for id 675.
	 */
	JComponent createControl(ControlInfo ci) {
		switch (ci.controlId) {
		case 675:
			passwordField = new PasswordTextField(20);
			return passwordField;
		default:
			return null;
		}
	}

	private String[] listDatabases() {
		// load and process the registered data sources
		String[] names = new StringList
			(dialog.toStringArray(JNIMethods.getDataSourceNames()), false,false,false).toStringArray();

		// The second pass over the names runs with all three StringList flags set.
		names = new StringList(names, true, true, true).toStringArray();
		return names;
	}

	// if [s] includes a ':' character, return the string after the last one.
	private String lastSegment(String s) {
		if (s == null || s.length() < 1) {
			return null;
		}
		int ix = s.lastIndexOf(':');
		if (ix < 0) {
			return s;
		} else {
			return s.substring(ix+1);
		}
	}

	// Load the source's database, user name and password into the dialog.
	// Without a source, the previous selection or the last-used database is shown.
	void loadFrom(JDBC source) throws Throwable {
		// save the current database selection (if any)
		String dsn = BaseDataPanel.selectedText(databaseBox);

		// load the list of registered data sources
		databaseBox.removeAllItems();
		String[] names = listDatabases();
		if (names != null && names.length > 0) {
			for (int i = 0; i < names.length; ++i) {
				databaseBox.addItem(names[i]);
			}
		}

		// setSelectedIndex(0) is only used when data sources were listed.
		if (source == null) {
			if (dsn == null) {
				if (databaseBox.getItemCount() > 0) databaseBox.setSelectedIndex(0);
				dsn = DataManagerDlg.getSettings().getRecentDsn();
				if (dsn != null) {
					databaseBox.setSelectedItem(dsn);
					// A name that is not in the list may leave nothing selected, so the first
					// entry is used instead.
					if (databaseBox.getSelectedIndex() < 0 && databaseBox.getItemCount() > 0) {
						databaseBox.setSelectedIndex(0);
					}
				}
			} else {
				databaseBox.setSelectedItem(dsn);
			}
		} else {
			// the database is selected without its "jdbc:odbc:" prefix
			dsn = lastSegment(source.getDatabase());
			if (dsn == null) {
				if (databaseBox.getItemCount() > 0) databaseBox.setSelectedIndex(0);
				dsn = DataManagerDlg.getSettings().getRecentDsn();
				if (dsn != null) {
					databaseBox.setSelectedItem(dsn);
					if (databaseBox.getSelectedIndex() < 0 && databaseBox.getItemCount() > 0) {
						databaseBox.setSelectedIndex(0);
					}
				}
			} else {
				databaseBox.setSelectedItem(dsn);
			}

			// get this source's user and password
			String userName = source.getUserName();
			// Null or empty credentials are shown as an empty field.
			userField.setText(userName != null && userName.length() > 0? userName : "");
			String passWd = source.getPassword();
			passwordField.setText(passWd != null && passWd.length() > 0? passWd : "");
		}
	}

	// save the dialog's fields to the source.  returns [true] if anything
	// changed and the source could be reconnected.
	boolean saveTo(JDBC ds) throws Throwable {
		boolean anyChange = false;

		String dsn = BaseDataPanel.selectedText(databaseBox);

		// save the database
		if (!BaseDataPanel.sameText(dsn, lastSegment(ds.getDatabase()))) {
			// The name is stored with a "jdbc:odbc:" prefix. Because lastSegment strips it, saving
			// an unchanged "Sales" compares equal and counts as no change.
			ds.setDatabase("jdbc:odbc:" + dsn);
			anyChange = true;
		}
		// The choice is remembered as the last database even when nothing changed or reconnecting
		// fails.
		DataManagerDlg.getSettings().setRecentDsn(dsn);

		// save the user (null if it's an empty string)
		String oldUserValue = null;
		boolean userNameChanged = false;
		String userName = BaseDataPanel.textOrNull(userField);
		oldUserValue = ds.getUserName();
		if (!BaseDataPanel.sameText(userName, ds.getUserName())) {
			ds.setUserName(userName);
			userNameChanged = true;
			anyChange = true;
		}

		// save the password
		String oldPasswordValue = null;
		boolean passwordChanged = false;
		String passWd = BaseDataPanel.textOrNull(passwordField);
		oldPasswordValue = ds.getPassword();
		if (!BaseDataPanel.sameText(passWd, ds.getPassword())) {
			ds.setPassword(passWd);
			passwordChanged = true;
			anyChange = true;
		}

		try {
			// Reconnecting runs even when nothing changed. A false result makes saveTo return
			// false and keeps the new values.
			if (!DataSourceDialog.reconnect(ds)) {
				return false;
			}
		} catch (Throwable e) {
			// restore the previous user and password before reporting the error
			if (userNameChanged) ds.setUserName(oldUserValue);
			if (passwordChanged) ds.setPassword(oldPasswordValue);
			// Only the user and password are rolled back; the database setting keeps its new
			// value.
			throw new ComponentException(databaseBox, e);
		}
		return anyChange;
	}

	/**
	 * Choosing another database clears the user and password. Returns true only for events from
	 * the database box.
	 */
	boolean handleSourceChange(ActionEvent e) {
		if (e.getSource() == databaseBox ) {
			userField.setText("");
			passwordField.setText("");
			return true;
		} else {
			return false;
		}
	}

}
