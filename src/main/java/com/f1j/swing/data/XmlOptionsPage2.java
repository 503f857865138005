/*
 * Edits a query's XML output options: the name, plus EncodeFloatingPoint, IncludeValueAttribute
 * and SchemaVersion, all stored as intermediate string options. Combo index 1 maps to "901", index
 * 2 to "900", and index 0 to "930". The two check boxes are enabled only at index 0, and
 * include-value also needs encode-float. loadSettings and actionPerformed keep that rule, and
 * saveSettings stores include-value as "true" only when both boxes are selected.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.ComponentException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class XmlOptionsPage2 extends QueryPanelBase
{
	private JTextField nameField;
	private JCheckBox encodeFloatCheck, includeValueCheck;
	private JComboBox schemaVersionBox;
	
	XmlOptionsPage2(DataQueryDlg dialog)
	{
		super(dialog, 886);
	}
	
	protected void initComponents()
	{
		super.initComponents();
		
		nameField = getTextField(662);
		encodeFloatCheck = getCheckBox(782);
		includeValueCheck = getCheckBox(783);
		schemaVersionBox = getComboBox(768);
	}
	
	protected void loadSettings() throws Throwable
	{
		nameField.setText(getXmlOptions().getName());
		
		String encFP = 
			getXmlOptions().getIntermediateXmlOption("EncodeFloatingPoint");

		// An absent option counts as selected.
		encodeFloatCheck.setSelected
		(encFP != null ? encFP.equalsIgnoreCase("true") : true);
		
		String incVal = 
			getXmlOptions().getIntermediateXmlOption("IncludeValueAttribute");
		
		includeValueCheck.setSelected
		(incVal != null ? incVal.equalsIgnoreCase("true") : true);
		
		String sVers =
			getXmlOptions().getIntermediateXmlOption("SchemaVersion");
		
		// Any value other than "900" or "901", including a missing one, selects index 0.
		if (sameText(sVers, "900"))
		{
			schemaVersionBox.setSelectedIndex(2);
		}
		else if (sameText(sVers, "901"))
		{
			schemaVersionBox.setSelectedIndex(1);
		}
		else
		{
			schemaVersionBox.setSelectedIndex(0);
		}
		
		// Same enabling rule as in actionPerformed: both boxes need index 0, and include-value
		// also needs encode-float selected.
		encodeFloatCheck.setEnabled(schemaVersionBox.getSelectedIndex() == 0);
		includeValueCheck.setEnabled
		(schemaVersionBox.getSelectedIndex() == 0 && encodeFloatCheck.isSelected());
	}
	
	protected void saveSettings() throws Throwable
	{
		try
		{
			getXmlOptions().setName(textOrNull(nameField));
		}
		catch (Exception e)
		{
			// The failure is rethrown carrying nameField, so the error is tied to that field.
			throw new ComponentException(nameField, e);
		}

		getXmlOptions().setIntermediateXmlOption
		("EncodeFloatingPoint", encodeFloatCheck.isSelected() ? "true" : "false");

		// Include-value is saved as "true" only when both boxes are selected, whether or not they
		// are enabled.
		getXmlOptions().setIntermediateXmlOption
		("IncludeValueAttribute", encodeFloatCheck.isSelected() && includeValueCheck.isSelected() ? "true" : "false");
		
		switch (schemaVersionBox.getSelectedIndex())
		{
		case 1:
			getXmlOptions().setIntermediateXmlOption("SchemaVersion", "901");
			break;
		case 2:
			getXmlOptions().setIntermediateXmlOption("SchemaVersion", "900");
			break;
		default:
			getXmlOptions().setIntermediateXmlOption("SchemaVersion", "930");
		}
	}

	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == encodeFloatCheck)
		{
			// Clearing encode-float also clears include-value, which matches what saveSettings
			// would store anyway.
			if (!encodeFloatCheck.isSelected())
			{
				includeValueCheck.setSelected(false);
			}
			
			includeValueCheck.setEnabled(encodeFloatCheck.isSelected());
		}
		else if (event.getSource() == schemaVersionBox)
		{
			encodeFloatCheck.setEnabled(schemaVersionBox.getSelectedIndex() == 0);
			includeValueCheck.setEnabled
			(schemaVersionBox.getSelectedIndex() == 0 && encodeFloatCheck.isSelected());
		}
		
		super.actionPerformed(event);
	}
}
