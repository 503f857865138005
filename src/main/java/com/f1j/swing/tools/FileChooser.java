package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.f1j.swing.MessageBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * Offers Extension/text support for the Java FileChooser.
 */
public class FileChooser extends JFileChooser implements KeyListener {

	private boolean saveMode;
    private boolean textFormat;
	private Resources resources;


/**
 * Create a new dialog of the desired mode.
 */
	public FileChooser(Resources resources, File cwd, int mode)
	  {
		super(cwd);

		this.resources = resources;

		// Modes 1 and 2 are save modes with their own titles. Any other mode is open mode.
		int code = 673;
		saveMode = false;
		switch(mode)
		  {
		case 1:
			code = 671;
			saveMode = true;
			break;
		case 2:
			code = 672;
			saveMode = true;
			break;
		  }

		setDialogTitle(this.resources.getString(code));

		// Only components present now get the listener, so Escape and Backspace handling does not
		// reach components added later.
		addKeyListenerRecursive(this);
	  }

/**
 * Add a FileFilter to the list of possible filters for selection.
 */
	public void addFilter(FileFilter filter)
	  {
		addChoosableFileFilter(filter);
	  }

/**
 * In save mode, ask the user before overwriting an existing file.
 * Otherwise, report a missing file and keep the dialog open.
 */
	public void approveSelection()
	  {
		// The checks use the name after the filter's extension is applied, not the raw selection.
		File f = getFileWithExtension(); // filter can change this

		if (saveMode)
		  {

			if(f != null && f.exists())
			  {
				Toolkit.getDefaultToolkit().beep();
				int i = MessageBox.showConfirmDialog(
				  this,
				  resources.getString(670),
				  resources.getString(671),
				  JOptionPane.YES_NO_OPTION,
				  JOptionPane.QUESTION_MESSAGE);
				// Any answer but Yes, including closing the box, keeps the chooser open.
				if(i != JOptionPane.YES_OPTION)
				  {
					return;
				  }
			  }
		  }
		else
		  {
			if(f == null || !f.exists())
			  {
				Toolkit.getDefaultToolkit().beep();
				MessageBox.showMessageDialog(
				  this,
				  resources.formatString(40, f == null ? "" : f.getAbsolutePath()),
				  resources.getString(673),
				  JOptionPane.INFORMATION_MESSAGE);
				return;
			  }
		  }
		super.approveSelection();
	  }

/**
 * Return the canonical form of the currently selected file if any.
 * In most cases, getCanonicalPath() should not throw an IOException
 * but in case it does, we return an abstract file for this path.
 * @return The selected filename or null if none.
 */
	public File getSelectedFile()
	  {
		File f = super.getSelectedFile();

		// If canonicalizing fails, the path is returned as selected.
		if (f != null)
			try { f = new File(f.getCanonicalPath()); }
		catch (IOException ioe) { }

		return f;
	  }

/**
 * Append the currently selected extension to the selected filename
 * if it has none; a trailing dot is removed instead.
 * @return The selected filename, or null if none.
 */
	public File getFileWithExtension()
	  {
		File f = getSelectedFile();

		if (f != null)
		  {
			String name = f.getName();

			// A trailing dot means "no extension": "report." becomes "report".
			if (!(name.endsWith(".")))
			  {
				boolean haveExtension = false;
				// The current filter must be one of this package's FileFilters and not null, or
				// the lines below fail.
				FileFilter filter = currentFilter();
				int n = filter.getExtensionCount();

				for (int i = 0; i < n; i++)
				  {
					// Matching here is case-sensitive, unlike FileFilter.accept.
					if (name.endsWith(filter.getExtension(i)))
					  {
						haveExtension = true;
						break;
					  }
				  }

				if (!haveExtension)
				  {
					String path = f.getPath();
				    // A name with a different extension is changed only in text format mode.
				    // "book.xls" under a "vts" filter becomes "book.vts". Otherwise the name is
				    // kept.
				    if ((name.lastIndexOf(".")) != -1)
					  {
						if (textFormat)
					      {
								String newPath = path.substring(0,path.lastIndexOf("."));
							path = newPath + getExtension(0);
					      }
				      }
					else
					  {
						// A name without a dot gets the filter's first extension: "book" becomes
						// "book.vts".
						path += getExtension(0);
					  }
					f = new File(path);
				  }
			  }
			else
			  {
				String path = f.getPath();
				f = new File(path.substring(0,path.length() -1));
			  }
		  }

		return f;
	  }

/**
 * @return The selected FileFilter.
 */
	public FileFilter currentFilter()
	  {
		return (FileFilter) getFileFilter();
	  }

/**
 * @return the i'th extension of the current filter.
 */
	public String getExtension(int i)
	  {
		return currentFilter().getExtension(i);
	  }

 	public short getFlags()
	  {
		return currentFilter().getFlags();
	  }

	public void keyPressed(KeyEvent ke)
	  {
		int i = ke.getKeyCode();
		if (i == KeyEvent.VK_ESCAPE)
			cancelSelection();
		else if (i == KeyEvent.VK_BACK_SPACE && !(ke.getSource() instanceof JTextComponent))
			changeToParentDirectory();
	  }

	public void keyTyped(KeyEvent ke)
	  { }

	public void keyReleased(KeyEvent ke)
	  { }

	public void setSelection(File f)
	  {
		if (f != null)
		  {
		    String name = f.getName();
			// The suffix of the preselected file decides whether getFileWithExtension replaces an
			// existing extension. A null file keeps the previous setting.
			textFormat = name.endsWith(".vts") || name.endsWith(".xls")
			  || name.endsWith(".txt") || name.endsWith(".htm") || name.endsWith(".html");
		  }

	setSelectedFile(f);
	  }

/**
 * Select the first file filter that matches the given flags.
 * Default to first filter otherwise.
 */
	public void selectFilterByFlags(short flags)
	  {
		FileFilter filter;

		javax.swing.filechooser.FileFilter[] filters =
		  getChoosableFileFilters();

		for (int i = 0; i < filters.length; i++)
		  {
			if (filters[i] instanceof FileFilter)
			  {
				filter = (FileFilter) filters[i];
				if (filter.getFlags() == flags)
				  {
					setFileFilter(filter);
					break;
				  }
			  }
		  }

		// If nothing matched and no filter is set, the first filter is used. If a filter was
		// already set, it stays.
		if (getFileFilter() == null && filters.length > 0)
			setFileFilter(filters[0]);
	  }

	public javax.swing.filechooser.FileFilter getAcceptAllFileFilter()
	  {
		return null;
	  }

	private void addKeyListenerRecursive(Component o)
	  {
		o.addKeyListener(this);
		if (o instanceof Container)
		  {
			Container c = (Container) o;
			for (int i = 0, n = c.getComponentCount(); i < n; i++)
			  {
				addKeyListenerRecursive(c.getComponent(i));
			  }
		  }
	  }
  }
