/*
 * Edits one server profile through a dialog that works on a cloned copy and writes that copy back
 * into the original only when the dialog is applied. The constructor clones the profile,
 * initControls looks up the controls by id, and loadValues fills the combo boxes with values
 * gathered from every profile in the profile list before showing the working copy's own values.
 * saveQuietly copies the controls into the working copy without validation after loading, after
 * each action and on close, while doApply validates through saveFields(true) before copying back.
 * The updating flag stops saveQuietly from running while controls are being filled or a save is
 * already in progress.
 */
package com.f1j.swing.data;

import com.f1j.deploy.DeployTask;
import com.f1j.deploy.profile.ProfileList;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.PasswordTextField;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.SizeField;
import com.f1j.swing.tools.ComponentException;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.StringList;
import com.calnodor.util.ControlInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

//class for profile details dialog
class DeployReportDetailsDlg extends ProfileDialog
{
	//working copy of profile (saved only if dialog is accepted)
	private ServerProfile workingProfile;
	//original profile
	private ServerProfile profile;

	//controls
	private LabelControl nameLabel;
	private JTextField nameField;
	private LabelControl serverLabel;
	private JComboBox serverBox;
	private LabelControl portLabel;
	private SizeField portField;
	private LabelControl protocolLabel;
	private JComboBox protocolBox;
	private LabelControl userLabel;
	private JComboBox userBox;
	private LabelControl passwordLabel;
	private SizeField timeoutField;
	private LabelControl pathLabel;
	private JComboBox pathBox;
	private LabelControl folderLabel;
	private JTextField folderField;
	private LabelControl descriptionLabel;
	private PasswordTextField descriptionArea;
	private LabelControl extraLabel;
	private JTextField extraField;
	private JButton testButton;

	/**
	 * Guard flag, true while loadValues fills the controls and while saveQuietly runs, so that
	 * control events raised meanwhile cannot start a nested save.
	 */
	private boolean updating = false;
	/**
	 * Looked up by id inside saveFields rather than in initControls, so it holds null until the
	 * first save has run.
	 */
	private JButton browseButton;

	//constructor
	public DeployReportDetailsDlg(Component parent, Adapter adapter,
								  ServerProfile profile_)
	{
		super(parent, adapter, Resources.getGroupResources(adapter.getGroup()), true, 890, 890);
		profile = profile_;
		try
		{
			// If cloning throws, the exception is ignored and workingProfile keeps its null value.
			workingProfile = (ServerProfile)profile.clone((CopyInfo)null);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Called when custom control is created
	 * @param cd control definition
	 * @return custom control or null
	 */
	public JComponent createCustomControl(ControlInfo cd)
	{
		// Only id 675 gets a custom control: a 20-column PasswordTextField kept as
		// descriptionArea, which loadValues fills with the profile's encrypted password; any other
		// id returns null.
		switch(cd.id)
		{
			case 675:
				descriptionArea = new PasswordTextField(20);
				return descriptionArea;
			default:
				return null;
		}
	}

	//fetch controls
	protected void initControls()
	{
		// The base class builds the control set first; the lookups by id below depend on it.
		super.initControls();

		//obtain controls by id
		nameLabel = getLabel(661);
		nameField = getTextField(662);
		serverLabel = getLabel(809);
		serverBox = getComboBox(810);
		portLabel = getLabel(811);
		// The port and timeout controls are taken straight from the control set and cast to
		// SizeField, so a control of another type under these ids throws ClassCastException.
		portField = (SizeField)super.controls.getControl(812);
		protocolLabel = getLabel(813);
		protocolBox = getComboBox(814);
		userLabel = getLabel(815);
		userBox = getComboBox(816);
		passwordLabel = getLabel(817);
		timeoutField = (SizeField)super.controls.getControl(818);
		pathLabel = getLabel(819);
		pathBox = getComboBox(820);
		folderLabel = getLabel(821);
		folderField = getTextField(822);
		descriptionLabel = getLabel(674);
		extraLabel = getLabel(792);
		extraField = getTextField(793);
		testButton = getButton(794);
	}

	//load the profile into the controls
	protected void loadValues()
	{
		// Set before the combo boxes are refilled so that selection events fired while filling do
		// not trigger a save.
		updating = true;
		// Only serverBox is emptied here; the other three boxes get items appended on each call.
		serverBox.removeAllItems();

		ProfileList pl = getProfileList();
		if (pl != null)
		{
			// One list per combo box, filled with the app server, context path, report server and
			// volume name of each profile in the list.
			StringList appServers = new StringList(null, true, false, false);
			StringList contextPaths = new StringList(null, true, false, false);
			StringList reportServers = new StringList(null, true, false, false);
			StringList volumeNames = new StringList(null, true, false, false);
			Iterator itr = pl.iterator();
			while(itr.hasNext())
			{
				ServerProfile curr = (ServerProfile)itr.next();
				appServers.add(curr.getAppServer());
				contextPaths.add(curr.getContextPath());
				reportServers.add(curr.getReportServer());
				volumeNames.add(curr.getVolumeName());
			}
			for(int i = 0; i < appServers.size(); ++i)
			{
				serverBox.addItem(appServers.get(i));
			}
			for(int i = 0; i < contextPaths.size(); ++i)
			{
				protocolBox.addItem(contextPaths.get(i));
			}
			for(int i = 0; i < reportServers.size(); ++i)
			{
				userBox.addItem(reportServers.get(i));
			}
			for(int i = 0; i < volumeNames.size(); ++i)
			{
				pathBox.addItem(volumeNames.get(i));
			}
		}
		// The controls do not match the profile fields by name: protocolBox shows the context
		// path, userBox the report server, pathBox the volume name, folderField the user name,
		// descriptionArea the encrypted password, extraField the folder name and timeoutField the
		// report server port.
		nameField.setText(workingProfile.getName4());
		serverBox.setSelectedItem(workingProfile.getAppServer());
		protocolBox.setSelectedItem(workingProfile.getContextPath());
		userBox.setSelectedItem(workingProfile.getReportServer());
		pathBox.setSelectedItem(workingProfile.getVolumeName());
		folderField.setText(workingProfile.getUserName());
		descriptionArea.setText(workingProfile.getEncryptedPassword());
		String whereDbLives = workingProfile.getFolderName(); 
		// A missing folder name is shown as "~".
		if (whereDbLives == null)
		{
			whereDbLives = "~";
		}
		extraField.setText(whereDbLives);
		portField.setText(Integer.toString(workingProfile.getAppServerPort()));
		timeoutField.setText(Integer.toString(workingProfile.getReportServerPort()));
		updating = false;
		// Writes the shown values straight back, so the working copy matches the controls; a null
		// folder name, for example, becomes "~".
		saveQuietly();
	}

	private String readTextField(JTextField src, int errorId)
				   throws ComponentException
	{
		String ret = BaseDataPanel.textOrNull(src);
		// A null result is an error only when errorId is zero or more; with a negative errorId it
		// becomes an empty string, so callers never receive null.
		if (ret == null && errorId >= 0)
		{
			throw new ComponentException(src, errorId);
		}
		if (ret == null)
		{
			ret = "";
		}
		return ret;
	}

	private String readComboBox(JComboBox src, int errorId)
				   throws ComponentException
	{
		// Same rule as readTextField, applied to the selected text of a combo box.
		String ret = BaseDataPanel.selectedText(src);
		if (ret == null && errorId >= 0)
		{
			throw new ComponentException(src, errorId);
		}
		if (ret == null)
		{
			ret = "";
		}
		return ret;
	}

	//copy the fields to the working profile; validate them if part is set
	private void saveFields(boolean part)
				 throws ComponentException
	{
		// With part true each required control passes its own error id and an empty one throws
		// ComponentException naming that control; with part false every id is -1 and empty values
		// come back as "". The password and folder controls always pass -1, so they may be empty.
		String name     = readTextField(nameField, part ? 896 : -1);
		String server   = readComboBox(serverBox, part ? 897 : -1);
		String port     = readTextField(portField, part ? 898 : -1);
		String context  = readComboBox(protocolBox, part ? 899 : -1);
		String reportServ = readComboBox(userBox, part ? 900 : -1);
		String timeout  = readTextField(timeoutField, part ? 901 : -1);
		String volumeName = readComboBox(pathBox, part ? 902 : -1);
		String username = readTextField(folderField, part ? 903 : -1);
		String encPwd   = readTextField(descriptionArea, -1);
		String whereDbLives   = readTextField(extraField, -1);

		//validate name
		if (part && !BaseDataPanel.sameText(profile.getName4(), workingProfile.getName4()) &&
			!getProfileList().isNameAvailable(workingProfile, name))
		{
			// Reached only while validating, when the original name differs from the working
			// copy's name as left by the previous save and the profile list reports the new name
			// as taken.
			throw new ComponentException(nameField, 906);
		}

		//commit changes to working profile
		try
		{
			// If setName throws, the exception is ignored and the old name stays.
			workingProfile.setName(name);
		}
		catch(Exception e)
		{
		}
		workingProfile.setAppServer(server);
		workingProfile.setContextPath(context);

		// An empty port field gives 8700, otherwise the text is parsed: "8080" gives 8080, while
		// "80a" throws NumberFormatException before the report server, folder, volume, user and
		// password below are stored.
		int portNum = 8700;
		if (port != null && port.length() >= 1)
		{
			portNum = Integer.parseInt(port);
		}
		workingProfile.setAppServerPort(portNum);

		workingProfile.setReportServer(reportServ);
		workingProfile.setFolderName(whereDbLives);

		// The timeout control holds the report server port: empty gives 8000, otherwise the parsed
		// number.
		portNum = 8000;
		if (timeout != null && timeout.length() >= 1)
		{
			portNum = Integer.parseInt(timeout);
		}
		workingProfile.setReportServerPort(portNum);
		workingProfile.setVolumeName(volumeName);
		workingProfile.setUserName(username);
		workingProfile.setEncryptedPassword(encPwd);
		// The read helpers never return null, so this enables the button whenever saveFields gets
		// this far.
		testButton.setEnabled(reportServ != null && timeout != null && volumeName != null && username != null);

		browseButton = getButton(824);
	}

	//perform save ignoring any errors
	private void saveQuietly()
	{
		// Returns at once while loading or while another save is running.
		if (!updating)
		{
			updating = true; //avoid re-entering while saving
			try
			{
				// Validation is off; ComponentException and NumberFormatException are swallowed,
				// so a bad port leaves the fields after it unsaved in the working copy.
				saveFields(false);
			}
			catch(ComponentException ce)
			{
			}
			catch(NumberFormatException nfe)
			{
			}
			finally
			{
				// Cleared in finally so a failed save does not block every later save.
				updating = false;
			}
		}
	}

	protected void doApply() throws Throwable
	{
		// Validates first; any exception propagates and the original profile stays untouched.
		saveFields(true);
		profile.copy(workingProfile, null);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Saves first so the folder chooser sees current values, then opens it seeded with
		// extraField's text and the working profile; a non-null selection replaces extraField's
		// text, a null one leaves it.
		if (e.getSource() == testButton)
		{
			saveQuietly();
			try
			{
				FolderChooserDlg chooser;
				chooser = new FolderChooserDlg(this,
										 getAdapter(),
										 BaseDataPanel.textOrNull(extraField),
										 workingProfile);
				chooser.show();
				String whereDBLives = chooser.getSelectedFolder();
				if (whereDBLives != null)
				{
					extraField.setText(whereDBLives);
				}
			}
			catch (Throwable te)
			{
				showError(te);
			}
		}
		else if (e.getSource() == browseButton)
		{
			try
			{
				// Sets the working copy as the deployment profile, then runs a DeployTask for the
				// current report and target on this thread and shows message 911 once it returns;
				// any Throwable is shown as an error.
				ReportDeployment.setProfile(workingProfile);
				DeployTask task;
				task = new DeployTask(
					ReportDeployment.getReport(), ReportDeployment.getTarget()
				);
				task.run();
				Resources resources = Resources.getResources(null);
				showMessage(resources.getMessage(911));
			}
			catch (Throwable te)
			{
				showError(te);
			}
		}
		// Saves after every action so edits reach the working copy before the base class handles
		// the event.
		saveQuietly();
		super.actionPerformed(e);
	}

	public void onClose()
	{
		// Closing only refreshes the working copy; the original profile changes only in doApply.
		saveQuietly();
	}
}
