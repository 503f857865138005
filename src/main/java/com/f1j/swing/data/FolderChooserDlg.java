package com.f1j.swing.data;

import com.f1j.deploy.ActuateFileService;
import com.f1j.deploy.FileService;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.mvc.Adapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Modal dialog to pick a folder on the report server of a profile. A double-click opens a
 * folder, ".." goes up one level; OK accepts the folder shown in the path field.
 */
class FolderChooserDlg extends JDialog implements ActionListener {
	private static final String UP = "..";

	private final FileService service;
	private final JTextField pathField = new JTextField(30);
	private final DefaultListModel folders = new DefaultListModel();
	private final JList folderList = new JList(folders);
	private final JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
	private final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
	private String selectedFolder = null;

	/**
	 * Connects with the profile's settings and lists the folders under folder, or under the root
	 * when folder is null.
	 */
	FolderChooserDlg(Component owner, Adapter adapter, String folder, ServerProfile profile) throws Exception {
		// The owner is the frame around the component; with no such frame the dialog has no owner.
		super((Frame)SwingUtilities.getAncestorOfClass(Frame.class, owner), profile.getName4(), true);
		service = new ActuateFileService();
		service.applySettings(profile);
		// The connection is made before the controls are built, so a failure throws out of the
		// constructor and no dialog appears.
		service.connect();

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		folderList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Does nothing when the double-click leaves no row selected.
				if (e.getClickCount() > 1 && folderList.getSelectedValue() != null) {
					openFolder((String)folderList.getSelectedValue());
				}
			}
		});
		getContentPane().add(pathField, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(folderList), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);

		// A null or empty folder starts the listing at the root.
		showFolder(folder == null || folder.length() == 0 ? "/" : folder);
		pack();
		setLocationRelativeTo(owner);
	}

	/** The accepted folder, or null when the dialog was cancelled. */
	String getSelectedFolder() {
		return selectedFolder;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			// Any other source leaves selectedFolder null. The path field may have been edited by
			// hand, so OK takes whatever text it holds.
			selectedFolder = pathField.getText();
		}
		dispose();
	}

	private void openFolder(String name) {
		String path = pathField.getText();
		if (UP.equals(name)) {
			// The search starts one character before the end so that a trailing slash is skipped.
			// For "/a/b" and "/a/b/" the parent is "/a"; for "/a" it is "/".
			int slash = path.lastIndexOf('/', path.length() - 2);
			path = slash <= 0 ? "/" : path.substring(0, slash);
		} else {
			// Avoids a double slash at the root: "/" plus "x" gives "/x".
			path = (path.endsWith("/") ? path : path + "/") + name;
		}
		showFolder(path);
	}

	private void showFolder(String path) {
		try {
			// The listing comes first; if it throws, the list and the path field keep showing the
			// previous folder.
			List names = service.listFolderNames(path);
			folders.clear();
			// The root gets no ".." entry.
			if (!"/".equals(path)) {
				folders.addElement(UP);
			}
			// A null result is treated as an empty folder.
			for (int i = 0; names != null && i < names.size(); i++) {
				folders.addElement(String.valueOf(names.get(i)));
			}
			pathField.setText(path);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}
}
