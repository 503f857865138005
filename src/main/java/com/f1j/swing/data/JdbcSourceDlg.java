package com.f1j.swing.data;

import com.f1j.data.source.Source;
import com.f1j.swing.JBook;

/**
 * The data source configuration dialog for JDBC source.
 */
public class JdbcSourceDlg
	extends DataSourceDialog
{
	/**
	 * Creates new inctance of dialog.
	 * 
	 * @param parentBook	the JBook which dialog belongs to 
	 * @param ds			the source which parameters are viewed and modified
	 */
	public JdbcSourceDlg(JBook parentBook, Source ds)
	{
		// Ids 818 and 0 select this dialog's resource layout; the General tab is added first so it
		// comes first.
		super(parentBook, ds, 818, 0);
		addTab(new GeneralSourcePanel(this));
		addTab(new JdbcSourcePanel(this));
	}
}
