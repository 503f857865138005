package com.f1j.swing.tools;

import java.io.File;

/**
 * A file filter for the Java FileChooser.
 */
public class FileFilter extends javax.swing.filechooser.FileFilter
{
	/** Filter by these file suffixies. */
	private String[] extensions;
	/** Show this type of file. */
	private String description;
	/** Some attributes. */
	private short flags;

	/**
     * Be sure that the pathname represents a directory or file ending in
     * one of the extensions specified at construction.
     */
	public boolean accept(File f)
	  {
		boolean accepted = false;

		if ( f != null) {
			// Directories are always accepted so the chooser can browse into them.
			if (f.isDirectory()) {
				accepted = true;
			} else {
				accepted = matchesExtension(extensionOf(f));
			}
		}
		return accepted;
	  }

/**
 * Create a filter from a single extension string and description text.
 */
	public FileFilter(String extension, String description)
	  {
		this(extension, description, (short) 0);
	  }

/**
 * Create a filter from a single extension string, description text, and flags.
 */
	public FileFilter(String extension, String description, short flags)
	  {
		this(new String[] {extension}, description, flags);
	  }

/**
 * Create a filter from the given extension array and description text.
 */
	public FileFilter(String[] extensions, String description, short flags)
	  {
		this.extensions = extensions;
		int n = this.extensions.length;

		if (n > 0)
		  {
			// For example, ("Text", {"txt", "csv"}) gives "Text (*.txt; *.csv)". An empty array
			// leaves the description as given.
			String desc = description + " (";
			for (int i = 0; i < n; ++i)
			  {
				desc += "*." + this.extensions[i];
				if (i < (n - 1))
					desc += "; ";
			  }

			description = desc + ")";
		  }

		this.description = description;
		this.flags = flags;
	  }

	public String getDescription()
	  {
		return this.description;
	  }

 public String getExtension(int index)
	  {
 		// The stored extensions have no dot, but this adds one, e.g. "txt" gives ".txt".
 		return("." + this.extensions[index]);
	  }

	public int getExtensionCount()
	  {
		return this.extensions.length;
	  }

	public short getFlags()
	  {
		return this.flags;
	  }

/**
 * Return true only if the given extension is found in our list.
 */
	private boolean matchesExtension(String extension)
	  {
		boolean hasExtension = extension != null;

		for (int i = 0; i < this.extensions.length; ++i)
		  {
			String sa = this.extensions[i];

			// A "*" entry accepts every file, even one with no extension.
			if (sa.equals("*"))
				return true;

			// A null extension can match only a "*" entry. Comparison ignores case.
			if (hasExtension)
				if (sa.equalsIgnoreCase(extension))
					return true;
		  }

		return false;
	  }

/**
 * Return the extension of this filename if any,
 * otherwise null.
 */
	private String extensionOf(File f)
	  {
		String ext = null;

		String s = f.getName();
		int i = s.lastIndexOf('.');

		// A leading dot (".profile") or trailing dot ("a.") gives no extension. "a.TXT" gives
		// "txt".
		if (i > 0 && i < s.length() - 1)
			ext = s.substring(i+1).toLowerCase();

		return ext;
	  }
}
