package com.f1j.swing.data;

import javax.swing.JRadioButton;

/**
 * Implements the insert mode page of the
 * {@link com.f1j.swing.data.DataRangeDialog} class.
 */
public class InsertModePanel
	extends DataRangePageBase
{
	private JRadioButton defaultInsertButton;
	private JRadioButton shiftDownInsertButton;
	private JRadioButton shiftRightInsertButton;

	/**
	 * Constructs a new insert mode panel.
	 *
	 * @param dialog  designates the owning data range dialog.
	 */
	public InsertModePanel(DataRangeDialog dialog)
	{
		super(dialog, 838);
	}

	/** Initialize controls */
	protected void initControls()
	{
		super.initControls();
		defaultInsertButton = radioButton(742);
		shiftDownInsertButton = radioButton(743);
		shiftRightInsertButton = radioButton(744);
	}

	/** Load insert mode from data range */
	protected void loadSettings()
		throws Throwable
	{
		super.loadSettings();

		short im = getDataRange().getInsertMode();

		// Any stored value other than 1 or 2 is shown as shift right.
		if (im == 1)
		{
			defaultInsertButton.setSelected(true);
		}
		else
		{
			if (im == 2)
			{
				shiftDownInsertButton.setSelected(true);
			}
			else
			{
				shiftRightInsertButton.setSelected(true);
			}
		}
	}

	/** Write insert mode to data range */
	protected void saveSettings()
		throws Throwable
	{
		super.saveSettings();

		// If no button is selected, the default mode 1 is written.
		if (shiftRightInsertButton.isSelected()==true)
		{
			getDataRange().setInsertMode((short)3);
		}
		else
		{
			if (shiftDownInsertButton.isSelected()==true)
			{
				getDataRange().setInsertMode((short)2);
			}
			else
			{
				getDataRange().setInsertMode((short)1);
			}
		}
	}
}
