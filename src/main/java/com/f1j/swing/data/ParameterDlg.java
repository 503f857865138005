package com.f1j.swing.data;

import com.f1j.swing.JBook;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

/**
 * Dialog for parameters.
 */
public class ParameterDlg extends  com.f1j.swing.ss.Dialog
{
	private ParameterPanel paramPanel;

	/**
	 * Constructor.
	 * @param parentBook book this dialog belongs to.
	 */
	public ParameterDlg(JBook parentBook)
	{
		// Modal dialog built from the resource definition with id 643.
		super(parentBook, true, 643);
	}

	/** 
	 * Creates custom control metadata drive.
	 * @param cd control description
	 * @return the custom control
	 */
	public JComponent createCustomControl(ControlInfo cd)
	{
		JComponent control = null;
		switch(cd.id)
		{
		case 572:
			paramPanel = new ParameterPanel(this,
					getBookModel(), true, false);
			control = paramPanel;
			break;
		default:
			// Other ids are passed to the base class so its standard custom controls still get
			// created.
			control = super.createCustomControl(cd);
			break;
		}
		return control;
	}

	protected void loadValues()
	{
		try
		{
			// paramPanel exists only if control 572 was created; errors are reported rather than
			// passed up, so the dialog still opens.
			paramPanel.loadParameters();
		}
		catch (Throwable e)
		{
			reportError(e);
		}
	}
	
	protected void doApply() throws Throwable
	{
		paramPanel.applyParameters(getBookModel());
	}
}
