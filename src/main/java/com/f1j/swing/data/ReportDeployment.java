package com.f1j.swing.data;

import com.f1j.deploy.profile.ServerProfile;
import com.calnodor.util.Group;

import java.io.File;

/**
 * State of one report deployment: begin and end bracket the deploy dialogs of a book, which set
 * the report file and the server profile to deploy to.
 */
public class ReportDeployment {
	/**
	 * Static, so only one deployment can be in progress at a time. Only end resets these values.
	 */
	private static File report = null;
	private static ServerProfile target = null;

	/** Connects the shared file store to the book's group. */
	public static void begin(Group group) {
		// Does not clear report or target; values from an earlier deployment stay until end is
		// called.
		DataContext.setGroup(group);
	}

	/** Disconnects the store and forgets the report and profile. */
	public static void end() {
		DataContext.clearGroup();
		report = null;
		target = null;
	}

	public static void setReport(File file) {
		report = file;
	}

	public static File getReport() {
		return report;
	}

	/** The profile becomes the deployment target and configures the shared store. */
	public static void setProfile(ServerProfile profile) {
		target = profile;
		// target is already replaced if applyProfile throws.
		DataContext.applyProfile(profile);
	}

	public static ServerProfile getTarget() {
		return target;
	}
}
