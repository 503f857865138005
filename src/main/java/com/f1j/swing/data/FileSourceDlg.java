package com.f1j.swing.data;

import com.f1j.data.source.Source;
import com.f1j.swing.JBook;

/**
 * The data source configuration dialog for file sources.
 */
public class FileSourceDlg
	extends DataSourceDialog
{
	/**
	 * Creates new inctance of dialog.
	 * 
	 * @param parentBook	the JBook which dialog belongs to 
	 * @param ds			the source which parameters are viewed and modified
	 */
	public FileSourceDlg(JBook parentBook, Source ds)
	{
		// Ids 820 and 2 select this dialog's resource layout and its settings.
		super(parentBook, ds, 820, 2);
		addTab(new GeneralSourcePanel(this));
		addTab(new FileSourcePanel(this));
	}
}
