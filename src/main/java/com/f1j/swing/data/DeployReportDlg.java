package com.f1j.swing.data;

import com.f1j.deploy.profile.ProfileList;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.swing.JBook;

import java.io.File;
import java.util.Iterator;

/**
 * The Designer's Deploy Report dialog: the book's file is the report to deploy, and the details of
 * the first saved server profile (a new one when none is saved) say where to.
 */
public class DeployReportDlg extends DeployReportDetailsDlg {
	public DeployReportDlg(JBook book) {
		// firstProfile is static because it has to run before the superclass constructor.
		super(book, book.getAdapter(), firstProfile());
		// Without a file name the report in ReportDeployment is left as it was.
		if (book.getFileName() != null) {
			ReportDeployment.setReport(new File(book.getFileName()));
		}
	}

	private static ServerProfile firstProfile() {
		ProfileList profiles;
		try {
			// Any failure while loading, errors included, falls back to the default profile list.
			profiles = DataContext.loadProfile();
		} catch (Throwable e) {
			profiles = DataContext.getDefaultProfile();
		}
		Iterator it = profiles.iterator();
		// An empty list gives a new profile rather than null.
		return it.hasNext() ? (ServerProfile) it.next() : new ServerProfile();
	}
}
