package com.f1j.swing.data;

import com.f1j.deploy.profile.ProfileList;
import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;

import java.awt.Component;

/**
 * Dialog that edits the server profiles of the deployment settings.
 */
class ProfileDialog extends DataDialog {
	/**
	 * Size, modality and resources go unchanged to DataDialog.
	 */
	ProfileDialog(Component owner, Adapter adapter, Resources resources, boolean modal, int width, int height) {
		super(owner, adapter, resources, modal, width, height);
	}

	/** The saved profiles, or the default ones when they cannot be read. */
	protected ProfileList getProfileList() {
		// Subclasses can override this to supply another profile list.
		return getProfile();
	}
}
