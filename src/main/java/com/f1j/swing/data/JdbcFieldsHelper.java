/*
 * Manages the driver, database, user and password controls of a JDBC source tab on behalf of a
 * host panel. createControl supplies the password field and init finds the other controls and
 * sizes the combo boxes; both must run before load. load fills the driver list from the data
 * manager preferences and then shows the source's values; save validates, writes changes back,
 * reconnects and records the driver and database in the preferences. Choosing another driver
 * refills the database list from the preferences, and typing in an editable database box sets
 * suppressChange so that text survives a driver with no known databases.
 */
package com.f1j.swing.data;

import com.f1j.data.source.JDBC;
import com.f1j.swing.tools.PasswordTextField;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.calnodor.util.F1Exception;
import com.calnodor.util.ControlInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//helper class for JDBC settings tab
class JdbcFieldsHelper implements DocumentListener
{
	private ComponentBase host;
	private JComboBox driverBox;
	private JComboBox databaseBox;
	private JTextField userField;
	private JTextField passwordField;

	private JTextField editorField;
	/**
	 * Set when the user edits the database box's editor text; refreshDatabases uses it to keep
	 * that text when the new driver lists no databases, and then clears it.
	 */
	private boolean suppressChange;
	/**
	 * Driver whose databases were last listed; refreshDatabases skips the refill when the
	 * selection equals it, and load resets it to null to force a refill.
	 */
	private String lastDriver = null;

	//constructor	
	JdbcFieldsHelper(ComponentBase host_)
	{
		host = host_;
	}

	/**
	 * Initalize controls
	 */
	void init()
	{
		driverBox = host.findComboBox(669);
		databaseBox = host.findComboBox(671);
		// The helper listens for typing only when the database box is editable and its editor is a
		// JTextField; otherwise editorField stays null and suppressChange is never set by typing.
		if (databaseBox.isEditable() && databaseBox.getEditor() != null &&
				databaseBox.getEditor().getEditorComponent() != null &&
				databaseBox.getEditor().getEditorComponent() instanceof JTextField)
		{
			editorField = (JTextField)databaseBox.getEditor().getEditorComponent();
			editorField.getDocument().addDocumentListener(this);
		}
		userField = host.findTextField(673);

		//re-compute size based on preferred size
		Dimension ps = driverBox.getPreferredSize();
		// Both combo boxes get the same fixed size: 300 wide, with the driver box's preferred
		// height.
		ps.width = 300;
		driverBox.setMinimumSize(ps);
		driverBox.setMaximumSize(ps);
		driverBox.setPreferredSize(ps);
		databaseBox.setMinimumSize(ps);
		databaseBox.setMaximumSize(ps);
		databaseBox.setPreferredSize(ps);
	}

	/**
	 * Called when control is created
	 * @param cd control description
	 * @return control or null
	 */
	JComponent createControl(ControlInfo cd)
	{
		JComponent ret = null;
		switch(cd.id)
		{
		// Id 675 creates the password field that load and save rely on; any other id returns null.
		case 675:
			//password field
			ret = passwordField = new PasswordTextField(20);
			break;
		}
		return ret;
	}

	/**
	 * Load values from the source
	 * @param ds the source
	 * @throws Throwable on error
	 */
	void load(JDBC ds) throws Throwable
	{
		// Cleared so the refreshDatabases call below refills the list even for the same driver.
		lastDriver = null;
		driverBox.setSelectedItem("");
		databaseBox.setSelectedItem("");
		userField.setText("");
		passwordField.setText("");
		String[] drivers = DataManagerDlg.getPrefs().getDrivers();
		// When the preferences hold no driver list, the existing items stay and the database list
		// is not refreshed.
		if (drivers != null)
		{
			driverBox.removeAllItems();
			int i;
			for(i = 0; i < drivers.length; ++i)
			{
				driverBox.addItem(drivers[i]);
			}
			driverBox.setSelectedIndex(0);
			refreshDatabases();
		}
		if (ds != null)
		{
			String str;
			str = ds.getDriverName();
			if (str != null && str.length() > 0)
			{
				driverBox.setSelectedItem(str);
			}
			str = ds.getDatabase();
			if (str != null && str.length() > 0)
			{
				databaseBox.setSelectedItem(str);
			}
			str = ds.getUserName();
			userField.setText((str != null && str.length() > 0) ? str : "");
			str = ds.getPassword();
			passwordField.setText((str != null && str.length() > 0) ? str : "");
		}
		// Cleared last because setting the texts above may have fired document events on the
		// database editor.
		suppressChange = false;
	}

	//called when database list should be updated (selection of drivers changed)
	private void refreshDatabases()
	{
		DataManagerPrefs dm = DataManagerDlg.getPrefs();
		String selectedDriver = BaseDataPanel.selectedText(driverBox);
		// Selecting the same driver again changes nothing apart from clearing suppressChange.
		if (selectedDriver != null && !selectedDriver.equals(lastDriver))
		{ 
			lastDriver = selectedDriver;
			String[] databases = null;
			try
			{
				// A failure reading the preferences is treated like a driver with no databases.
				databases = dm.getDatabases(selectedDriver);
			}
			catch (F1Exception e)
			{
			}
			// Read before the box is emptied so the previous choice can be kept.
			String current = BaseDataPanel.selectedText(databaseBox);
			databaseBox.removeAllItems();
			if (databases == null || databases.length == 0)
			{
				// With no databases the box stays empty, unless the user had typed a name, which
				// then remains as its only item.
				if (suppressChange)
				{
					databaseBox.addItem(current);
					databaseBox.setSelectedIndex(0);
				}
			}
			else
			{
				//select the previous database if it is still listed, else the first one
				int i;
				// Picks the index of the previous name, or 0: with current "sales" and databases
				// [a, sales, b], def becomes 1.
				int def = 0;
				for(i = 0; i < databases.length; ++i)
				{
					databaseBox.addItem(databases[i]);
					if (def == 0 && current != null && current.equals(databases[i]))
					{
						def = i;
					}
				}
				databaseBox.setSelectedIndex(def);
			}
		}
		suppressChange = false;
	}

	/**
	 * Save values to the source
	 * @param ds source
	 * @return true if values have changed
	 * @throws Throwable on error
	 */
	boolean save(JDBC ds) throws Throwable
	{
		// A driver and a database are both required; either missing throws ComponentException
		// naming its box.
		if (BaseDataPanel.selectedText(driverBox) == null)
		{
			throw new ComponentException(driverBox, 774);
		}
		if (BaseDataPanel.selectedText(databaseBox) == null)
		{
			throw new ComponentException(databaseBox, 775);
		}
		boolean modified = false;
		String str;
		str = BaseDataPanel.selectedText(driverBox);
		if (!BaseDataPanel.sameText(str, ds.getDriverName()))
		{
			ds.setDriverName(str);
			modified = true;
		}
		str = BaseDataPanel.selectedText(databaseBox);
		if (!BaseDataPanel.sameText(str, ds.getDatabase()))
		{
			ds.setDatabase(str);
			modified = true;
		}
		//try to change and reconnect. revert changes if unsuccessful
		String newUser = BaseDataPanel.textOrNull(userField);
		// The old user name and password are kept so a failed reconnect can restore them; driver
		// and database changes are not restored.
		String oldUser = ds.getUserName();
		boolean userChanged = false;
		if (!BaseDataPanel.sameText(newUser, oldUser))
		{
			ds.setUserName(newUser);
			userChanged = true;
			modified = true;
		}
		String newPassword = BaseDataPanel.textOrNull(passwordField);
		String oldPassword = ds.getPassword();
		boolean passwordChanged = false;
		if (!BaseDataPanel.sameText(newPassword, ds.getPassword()))
		{
			ds.setPassword(newPassword);
			passwordChanged = true;
			modified = true;
		}
		try
		{
			// When reconnect returns false, save returns false and the preferences are not
			// updated; when it throws, the user and password are restored and the error is
			// rethrown tied to the driver box.
			if (!DataSourceDialog.reconnect(ds))
			{
				return false;
			}
		}
		catch(Throwable e)
		{
			//restore source parameters
			if (userChanged)
			{
				ds.setUserName(oldUser);
			}
			if (passwordChanged)
			{
				ds.setPassword(oldPassword);
			}
			throw new ComponentException(driverBox, e);
		}
		// Only after a successful reconnect are the driver and database recorded in the
		// preferences, which feed the lists on the next load.
		String driverName = (String)driverBox.getSelectedItem();
		DataManagerPrefs dm = DataManagerDlg.getPrefs();
		dm.addDriver(driverName);
		dm.addDatabase(driverName, (String)databaseBox.getSelectedItem());
		return modified;
	}

	//called when event arrives to owner dialog
	boolean handleAction(ActionEvent e)
	{
		boolean ret = false;
		// A new driver refreshes the database list and clears the credentials, a new database only
		// clears them; the result tells whether the event came from either box.
		if (e.getSource() == driverBox)
		{
			refreshDatabases();
			userField.setText("");
			passwordField.setText("");
			ret = true;
		}
		else if (e.getSource() == databaseBox)
		{
			userField.setText("");
			passwordField.setText("");
			ret = true;
		}
		return ret;
	}

	private void markDirty(DocumentEvent e)
	{
		// Only edits to the database editor's document count, and the flag is set once until
		// refreshDatabases or load clears it.
		if (!suppressChange && editorField != null)
		{
			if (e.getDocument() == editorField.getDocument())
			{
				suppressChange = true;
			}
		}
	}

	public void insertUpdate(DocumentEvent e)
	{
		markDirty(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		markDirty(e);
	}

	public void changedUpdate(DocumentEvent e)
	{
		markDirty(e);
	}
}
