package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.data.XSLTDocument;
import com.f1j.spreadsheet.BookModel;
import com.f1j.swing.JBook;
import com.f1j.swing.ss.Dialog;
import com.f1j.swing.tools.FileFilter;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.RscBase;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Lets the user give a data range's XSLT source either as a file path or as inline text. Paths
 * inside the book's directory are stored relative to it.
 */
class XsltFileDialog
	extends Dialog
{

	private JTextField pathField;
	private JRadioButton fileRadio, textRadio;
	private JButton browseButton;
	private TextControl xsltTextArea;
	private DataRange range;
	
	XsltFileDialog(JBook book, DataRange range)
	{
		super(book, true, 642);
		this.range = range;
	}

	/** The folder the file chooser starts in when the path field is empty. */
	private String defaultFilePath = null;

	void setDefaultFilePath(String path)
	{
		defaultFilePath = path;
	}

	/** A filter for the extensions, described by string descriptionId. */
	private FileFilter createFileFilter(String[] extensions, int descriptionId, short flags)
	{
		return new FileFilter(extensions, getString(descriptionId), flags);
	}

	private FileFilter createFileFilter(String extension, int descriptionId, short flags)
	{
		return new FileFilter(extension, getString(descriptionId), flags);
	}

	/**
	 * Lets the user pick a file; null filters are skipped. Returns the chosen path, or path itself
	 * when the user cancels.
	 */
	private String chooseFile(String path, FileFilter[] filters, int mode)
	{
		File current = path == null || path.length() == 0 ? null : new File(path);
		File folder = current != null ? current.getAbsoluteFile().getParentFile()
			: defaultFilePath == null ? null : new File(defaultFilePath);
		com.f1j.swing.tools.FileChooser chooser = new com.f1j.swing.tools.FileChooser(getResources(), folder, mode);
		for (int i = 0; i < filters.length; i++)
		{
			if (filters[i] != null)
				chooser.addFilter(filters[i]);
		}
		if (current != null)
			chooser.setSelection(current);
		int result = mode == 0 ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this);
		return result == javax.swing.JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : path;
	}
	
	protected void initControls()
	{
		super.initControls();
		
		pathField = getTextField(
			566);
		browseButton = getButton(
			567);
			
		xsltTextArea = getTextControl(
			570);
		
		fileRadio = getRadioButton(
			565);
		textRadio = getRadioButton(
			569);
	}
	
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == this.browseButton)
		{
			FileFilter [] filters = new FileFilter [3];
			filters[0] = createFileFilter(
				new String[] {"xsl", "xslt"}, 
				19, 
				(short) 0);
			filters[2] = createFileFilter(
				"*",
				17,
				(short) 1);

			String path;
			path = chooseFile(pathField.getText(), 
				filters, 
				0);
			
			// A file chosen under the book's directory is shown relative to that directory, the
			// same form that applyValues stores.
			if (isInBookDirectory(this.getBook5(), path))
				path = toBookRelativePath(this.getBook5(), path);

			this.pathField.setText(path);
			this.pathField.requestFocus();
		}
		else
		{
			// Any other action, such as a radio change, switches which input is enabled before the
			// base dialog handles it.
			this.updateControlStates();
			super.actionPerformed(event);
		}
	}
	
	/**
	 * Only one input is active at a time: the path field and browse button in file mode, the text
	 * area otherwise.
	 */
	protected void updateControlStates()
	{
		boolean fileSelected = this.fileRadio.isSelected();

		com.f1j.swing.tools.Dialog.setPathControlsEnabled(this.pathField, this.browseButton, fileSelected);
		this.xsltTextArea.setEnabled(!fileSelected);
	}
	
	protected void loadValues()
	{	
		// With no range there is no stored document, so the dialog opens in file mode with an
		// empty path.
		if (this.range == null)
		{
			this.fileRadio.setSelected(true);
			
		}
		else
		{
			XSLTDocument doc = this.range.getXSLTDocument();
	
			// Type 2 is a path and 1 is inline text, while 0 and 3 fall back to file mode with an
			// empty path. Any other value selects neither radio.
			switch (doc.getSourceType())
			{
				case 2:
					this.pathField.setText(doc.getDocumentPath());
					this.fileRadio.setSelected(true);
					break;
				case 1:
					StringBuffer source;
					source = doc.getDocument();
	
					// A null document leaves the text area empty but still selects text mode.
					if (source != null)
						this.xsltTextArea.setText(source.toString());
	
					this.textRadio.setSelected(true);
					break;
				case 0:
				case 3:
					this.fileRadio.setSelected(true);
					break;
			}
		}
		
		updateControlStates();
	}
	
	protected void applyValues() throws Throwable
	{
		XSLTDocument doc = this.range == null ? null : this.range.getXSLTDocument();

		if (fileRadio.isSelected())
		{
			String value = this.pathField.getText().trim(),
				   absPath;

			// absPath is checked on disk, and value is what gets stored. A relative entry is
			// resolved against the book's directory for the check but stored as typed. An absolute
			// entry inside that directory is stored relative to it. For example, with book
			// /a/b.xls, entry /a/s.xsl checks /a/s.xsl and stores s.xsl.
			absPath = value;
			
			if (isInBookDirectory(this.getBook5(), value))
				value = toBookRelativePath(this.getBook5(), value);
			else if (isRelativePath(value))
				absPath = toBookAbsolutePath(this.getBook5(), value);
							
			File file = new File(absPath);
			
			if (!file.exists())
			{
				// The message shows the stored form of the path, which may be relative.
				throw new ComponentException(this.pathField, new Throwable(RscBase.substitutePlaceholders(
					getString(923), value)));
			}
			else if (doc != null)
			{
				doc.setDocumentPath(value);
			}
		}
		else if (textRadio.isSelected())
		{
			String value = this.xsltTextArea.getText().trim();

			// The text is trimmed first, so whitespace-only input is rejected.
			if (value.length() < 1)
				throw new ComponentException(this.xsltTextArea, new Throwable(getString(924)));
			
			if (doc != null)
				doc.setDocument(value);
		}
	}

	/**
	 * Returns true if the given path is relative to some other unspecified path
	 * 
	 * @param path
	 */
	private static boolean isRelativePath(String path)
	{
		// Null counts as not relative, so no join with the book directory is attempted.
		if (path == null) return false;
		
		return !new File(path.trim()).isAbsolute();
	}

	/**
	 * Returns the directory portion of the given path including the final separator OR
	 * null if the given path cannot be resolved to an absolute path OR the empty string
	 * if no parent is found
	 * 
	 * @param path A relative or absolute path to a file or folder
	 * @return The directory portion of the path or null
	 */
	private static String parentDirectory(String path)
	{
		try
		{
			File f = new File(path);
			// Canonicalising resolves relative parts before the split. It may throw, in which case
			// null is returned. For example, "/a/b.xls" gives "/a/".
			path = f.getCanonicalPath();
			
			int pos = path.lastIndexOf(File.separator);
			
			return (pos < 0) ? "" : path.substring(0, pos + File.separator.length());
		}
		catch (Throwable thr)
		{
			return null;
		}
	}

	/**
	 * Joins the given paths according to these rules:
	 * <ul>
	 *   <li>If neither argument is null, ensure that the first ends with the
	 *   {@link File#separator separator} or the second one begins with it, inserting one if necessary</li>
	 *   <li>If either argument is null, return the other one</li>
	 * </ul>
	 */
	private static String joinPath(String path1, String path2)
	{
		if (path1 == null)
			return (path2 == null) ? null : path2.trim();
		else
			path1 = path1.trim();
		
		if (path2 == null)
			return path1;
		else
			path2 = path2.trim();
		
		// Exactly one separator is left at the join: "/a/" + "/x" and "/a" + "x" both give "/a/x".
		if (path1.endsWith(File.separator))
		{
			if (path2.startsWith(File.separator))
				path2 = path2.substring(File.separator.length());
		}
		else if (!path2.startsWith(File.separator))
		{
			path1 = path1 + File.separator;
		}
		
		return path1 + path2;
	}

	/**
	 * Removes the given base path and a leading File.separator
	 * from the given full path, returning null if this
	 * cannot be done.
	 */
	private static String stripBasePath(String basePath, String path)
	{
		if (path == null)
			return null;
		else if (!startsWithBasePath(basePath, path))
			return null;

		String value = path.trim();

		if (basePath != null)
		{
			basePath = basePath.trim();
			// The base is cut by its length once startsWithBasePath has confirmed the prefix. For
			// example, base "/a/" and path "/a/s.xsl" give "s.xsl".
			value = value.substring(basePath.length()).trim();
		}

		if (value.startsWith(File.separator))
			value = value.substring(File.separator.length());
		
		return value;
	}

	/**
	 * Returns true if the given test path starts with
	 * the given base path.  A null base path 
	 * matches all relative test paths but no absolute paths.
	 */
	private static boolean startsWithBasePath(String base, String test)
	{
		if (test == null) return false;
		else test = test.trim();
		
		if (base == null)
			return isRelativePath(test);
		else
			return test.startsWith(base.trim());
	}

	/**
	 * Returns true if the given path begins with the directory containing the
	 * book.
	 */
	private static boolean isInBookDirectory(
		BookModel book, String path)
	{
		// The book's name is treated as a file path, and its canonical parent is the base for all
		// three helpers below.
		String bookdir = parentDirectory(
			book.getBook().getName());
		
		return startsWithBasePath(bookdir, path);
	}

	/**
	 * Returns null when the path is not under the book's directory.
	 */
	private static String toBookRelativePath(
		BookModel book, String path)
	{
		String bookdir = parentDirectory(
			book.getBook().getName());
		
		return stripBasePath(bookdir, path);
	}
	
	private static String toBookAbsolutePath(
		BookModel book, String path)
	{
		String bookdir = parentDirectory(
			book.getBook().getName());
		
		return joinPath(bookdir, path);
	}
}
