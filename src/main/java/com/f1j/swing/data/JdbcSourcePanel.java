package com.f1j.swing.data;

import com.f1j.data.source.JDBC;
import com.calnodor.util.ControlInfo;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/**
 * The JDBC source parameters tab for {@link JdbcSourceDlg JdbcSourceDlg} 
 * dialog.
 */
public class JdbcSourcePanel
	extends SourceTabPanel
{
	/**
	 * Built when the field is initialised, before the constructor body runs, so it exists in time
	 * for createCustomControl.
	 */
	private JdbcFieldsHelper fieldsHelper = new JdbcFieldsHelper(this);
	
	/**
	 * Creates new inctance of panel.
	 * 
	 * @param dlg	the dialog which panel belongs to 
	 */
	public JdbcSourcePanel(JdbcSourceDlg dlg)
	{
		super(dlg, 771, 819);
	}

	protected void initFields()
	{
		super.initFields();
		fieldsHelper.init();
	}
	
	public JComponent createCustomControl(ControlInfo cd)
	{
		// The helper is asked first, and the base class handles only the ids it does not create.
		JComponent ret = fieldsHelper.createControl(cd);
		if (ret == null)
		{
			ret = super.createCustomControl(cd);
		}
		return ret;
	}
	
	protected void loadSource() throws Throwable
	{
		super.loadSource();
		fieldsHelper.load((JDBC)getDataSource());
	}

	protected void saveSource() throws Throwable
	{
		// The base saveSource is not called here.
		fieldsHelper.save((JDBC)getDataSource());
	}

	public void actionPerformed(ActionEvent e)
	{
		// The helper resets the dependent fields before the base class handles the event.
		fieldsHelper.handleAction(e);
		super.actionPerformed(e);
	}
}
