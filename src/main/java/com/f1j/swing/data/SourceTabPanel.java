package com.f1j.swing.data;

import com.f1j.data.source.Source;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentException;

import javax.swing.JComponent;

/**
 * Base of the tabs of a source dialog that edit the source's own settings. Subclasses fetch
 * their controls in initFields and move values in loadSource and saveSource; a failed save is
 * reported against fieldComponent.
 */
public class SourceTabPanel extends SourceDlg
{
	protected final FileChooserHelper fileHelper = new FileChooserHelper(this);

	public SourceTabPanel(DataSourceDialog dlg, int dialog)
	{
		super(dlg, dialog);
	}

	public SourceTabPanel(DataSourceDialog dlg, int dialog, int title)
	{
		super(dlg, dialog, title);
	}

	protected void initControls()
	{
		super.initControls();
		// Runs after super.initControls, so the controls the superclass builds exist when
		// initFields fetches them.
		initFields();
	}

	/** Fetches the tab's controls. */
	protected void initFields()
	{
	}

	/** The control a failed save is reported against, or null. */
	protected JComponent fieldComponent()
	{
		return null;
	}

	protected void loadData() throws Throwable
	{
		super.loadData();
		// Runs after the superclass load; updateEnabled then sees the loaded values.
		loadSource();
		updateEnabled();
	}

	protected void saveData() throws Throwable
	{
		// If the superclass save throws, saveSource does not run.
		super.saveData();
		try
		{
			saveSource();
		}
		catch (ComponentException e)
		{
			// Passed on unchanged so that it keeps its own component. Other failures are tied to
			// fieldComponent(), which may be null.
			throw e;
		}
		catch (Throwable e)
		{
			throw new ComponentException(fieldComponent(), e);
		}
	}

	protected void loadSource() throws Throwable
	{
	}

	protected void saveSource() throws Throwable
	{
	}

	protected Source getDataSource()
	{
		return getSource();
	}

	protected JBook getParentBook()
	{
		return getJBook();
	}
}
