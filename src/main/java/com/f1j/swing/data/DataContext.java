package com.f1j.swing.data;

import com.f1j.deploy.AbstractTask;
import com.f1j.deploy.FileService;
import com.f1j.deploy.RemoteDeployClient;
import com.f1j.deploy.ResilientUploader;
import com.f1j.deploy.Uploader;
import com.f1j.deploy.profile.ProfileFile;
import com.f1j.deploy.profile.ProfileList;
import com.f1j.deploy.profile.ServerProfile;
import com.calnodor.util.Callback;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Holds the shared file store, uploader, profile and callback stack.
 */
public class DataContext {

	/**
	 * Shared static state with no synchronization.
	 */
	private static FileService store = null;

	private static Uploader pageSettings = null;

	private static Stack groupStack = new Stack();

	private static ProfileList activeProfile = null;

	private static boolean profileIsDefault = false;

	/** Loads the profile, once. */
	public static ProfileList loadProfile() throws IOException,
			F1Exception {
		// Read only once. If getDefaultProfile ran first, the file is read again in place of the
		// default profile.
		if (activeProfile == null || profileIsDefault) {
			activeProfile = ProfileFile.loadProfile();
			profileIsDefault = false;
		}
		return activeProfile;
	}

	public static ProfileList getDefaultProfile() {
		if (activeProfile == null) {
			activeProfile = ProfileFile.createDefaultProfile();
			profileIsDefault = true;
		}
		return activeProfile;
	}

	/** Saves the active profile. */
	public static void saveProfile() throws IOException, F1Exception {
		// Saves whichever profile is active; it is null if neither load method has run.
		ProfileFile.saveProfile(activeProfile);
	}

	/**
	 * Gets default file store connection.
	 * 
	 * @return The default store connection.
	 */
	public static FileService getStore() {
		if (store == null) {
			store = new RemoteDeployClient();
		}
		return store;
	}

	/**
	 * Gets resumable upload for page settings.
	 * 
	 * @return The resumable upload connector.
	 */
	public static Uploader getPageSettings() {
		if (pageSettings == null) {
			ResilientUploader uploader = new ResilientUploader();
			// The uploader shares the client's underlying store; getStore must return a
			// RemoteDeployClient or the cast fails.
			uploader
					.setStore(((RemoteDeployClient) getStore()).getStore());
			pageSettings = uploader;
		}
		return pageSettings;
	}

	/** Empties the group stack. */
	public static void clearGroup() {
		((RemoteDeployClient) getStore()).connect((Group) null);
		groupStack.clear();
	}

	/** Sets the new active group on the store and the uploader. */
	public static void setGroup(Group group) {
		AbstractTask client = (RemoteDeployClient) getStore();
		AbstractTask uploader = (ResilientUploader) getPageSettings();
		client.connect(group);
		// Re-pointed after connecting, so the uploader follows the client's new store.
		uploader.setStore(client.getStore());
	}

	/** Pops an entry from the group stack. */
	public static void popState() {
		Callback callback = null;
		try {
			// On an empty stack the exception is swallowed, and null is sent in place of a
			// callback.
			groupStack.pop(); // discards top response listener
			callback = (Callback) groupStack.peek(); // activates the next one
		} catch (EmptyStackException e) {
			// this is intentionally left empty.
		}
		((RemoteDeployClient) getStore()).send(callback);
	}

	/** Pushes callback onto the group stack. */
	public static void pushState(Callback callback) {
		groupStack.push(callback);
		((RemoteDeployClient) getStore()).send(callback);
	}

	/** Applies settings from external profile. */
	public static void applyProfile(ServerProfile profile) {
		getStore().applySettings(profile);
		getPageSettings().setRequest(profile);
	}

}
