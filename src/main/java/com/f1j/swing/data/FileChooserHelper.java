package com.f1j.swing.data;

import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FileFilter;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Builds file filters and runs the file chooser for a data dialog page.
 */
class FileChooserHelper {
	private final DialogPanel owner;

	FileChooserHelper(DialogPanel owner) {
		this.owner = owner;
	}

	/** A filter for the extension, described by string descriptionId. */
	FileFilter createFilter(String extension, int descriptionId, short flags) {
		return new FileFilter(extension, owner.getString(descriptionId), flags);
	}

	/**
	 * Lets the user pick a file, starting at path; mode 0 opens, 1 and 2 save. Null filters are
	 * skipped. Returns the chosen path, or path itself when the user cancels.
	 */
	String chooseFile(String path, FileFilter[] filters, int mode) {
		// A null or empty path means no start folder and no preselected file.
		File current = path == null || path.length() == 0 ? null : new File(path);
		FileChooser chooser = new FileChooser(
			Resources.getResources(owner.getJBook().getBook().getGroup()),
			current == null ? null : current.getAbsoluteFile().getParentFile(),
			mode);
		// filters must not be null itself, but entries in it may be.
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null) {
				chooser.addFilter(filters[i]);
			}
		}
		if (current != null) {
			chooser.setSelection(current);
		}
		// Any mode other than 0 shows the save dialog.
		int result = mode == 0 ? chooser.showOpenDialog(owner) : chooser.showSaveDialog(owner);
		// Cancel, or any result other than approval, returns path unchanged, which may be null.
		return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : path;
	}

	String choosePath(String path, FileFilter[] filters, int mode) {
		return chooseFile(path, filters, mode);
	}
}
