/*
 * Dialog base class that ties its visible lifetime to the callback stack in DataContext and reads
 * the shared deploy profile.
 */
package com.f1j.swing.data;

import com.f1j.deploy.profile.ProfileList;
import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;
import com.f1j.swing.DeferredComponentTask;
import com.f1j.swing.tools.Dialog;

import java.awt.Component;

/** Dialog that pushes a callback onto the DataContext stack while shown. */
public class DataDialog extends Dialog {

	protected DataDialog(Component pOwner, Adapter pModel, Resources pResources, boolean pModal, int pWidth, int pHeight) {
		super(pOwner, pModel, null, pResources, pModal, pWidth, pHeight);
	}

	public void show() {
		// The pushed task also becomes the store's active callback until dispose pops it, so show
		// and dispose must be called in pairs.
		DataContext.pushState(new DeferredComponentTask(this, getAdapter()));
		super.show();
	}

	public void dispose() {
		DataContext.popState();
		super.dispose();
	}
	
	protected ProfileList getProfile() {
		// If the profile file cannot be read, the error is reported and the default profile is
		// returned instead.
		try {
			return DataContext.loadProfile();
		} catch (Throwable e) {
			reportError(e);
		}
		return DataContext.getDefaultProfile();
	}
	
}
