/*
 * Sets the import query's name and, when built with xmlOptions true, three intermediate XML
 * options: floating point encoding, value attribute inclusion and schema version. The two check
 * boxes are enabled only for the first schema choice, and including value attributes also needs
 * floating point encoding; loadSettings and actionPerformed keep this rule on screen, and
 * saveSettings applies the encoding rule. With xmlOptions false the options panel is hidden and
 * only the name is stored.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.ComponentException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class XmlOptionsPage extends WizardPage {
	private JTextField nameField;
	private JCheckBox encodeFloatBox;
	private JCheckBox includeValueBox;
	private JComboBox schemaCombo;

	private JPanel optionsPanel;
	
	private boolean xmlOptions;
	
	public XmlOptionsPage(ImportWizard wizard, boolean xmlOptions) {
		super(wizard, 886);
		
		this.xmlOptions = xmlOptions;
	}

	protected void initControls() {
		super.initControls();
		
		nameField = 
			getTextField(662);
		
		encodeFloatBox = 
				getCheckBox(782);

		includeValueBox = 
			getCheckBox(783);

		schemaCombo = 
			getComboBox(768);

		optionsPanel =
			getPanel(781);
		
	}
	
	protected final static boolean isSameText(String text1, String text2) {
		return BaseDataPanel.sameText(text1, text2);
	}
	
	final static String readText(JTextField field) {
		return BaseDataPanel.textOrNull(field);
	}
	
	protected void loadSettings() throws Throwable {
		nameField.setText(getQuery().getName());

		if (xmlOptions) {
			String value = getQuery().getIntermediateXmlOption("EncodeFloatingPoint");
			
			// A missing option counts as true, so both boxes start selected for a query that never
			// set them.
			encodeFloatBox.setSelected(value!=null?value.equalsIgnoreCase("true"):true);
			
			value = getQuery().getIntermediateXmlOption("IncludeValueAttribute");
			
			includeValueBox.setSelected(value!=null?value.equalsIgnoreCase("true"):true);

			value = getQuery().getIntermediateXmlOption("SchemaVersion");
			
			// Schema 900 maps to index 2, 901 to 1 and anything else, including no value, to 0;
			// saveSettings writes 930 for index 0.
			if (isSameText(value, "900")) {
				schemaCombo.setSelectedIndex(2);
			} else if (isSameText(value, "901")) {
				schemaCombo.setSelectedIndex(1);
			} else {
				schemaCombo.setSelectedIndex(0);
			}
			
			encodeFloatBox.setEnabled(schemaCombo.getSelectedIndex() == 0);
			includeValueBox.setEnabled(schemaCombo.getSelectedIndex() == 0 &&
									   encodeFloatBox.isSelected());
			
		} else {
			optionsPanel.setVisible(false);
		}
	}

	protected void saveSettings() throws Throwable {
		try {
			// A rejected name is rethrown tied to the name field so the error can point at it.
			getQuery().setName(readText(nameField));
		} catch (Exception e) {
			throw new ComponentException(nameField, e);
		}

		if (xmlOptions) {
			getQuery().setIntermediateXmlOption("EncodeFloatingPoint", encodeFloatBox.isSelected()?"true":"false");
			// Saved as false whenever floating point encoding is off, whatever the value box
			// shows.
			getQuery().setIntermediateXmlOption("IncludeValueAttribute", encodeFloatBox.isSelected()
																			&& includeValueBox.isSelected()?"true":"false");
			
			switch (schemaCombo.getSelectedIndex()) {
				case 1:
					getQuery().setIntermediateXmlOption("SchemaVersion",
												  "901");
					break;

				case 2:
					getQuery().setIntermediateXmlOption("SchemaVersion",
												  "900");
					break;
					
				default:
					getQuery().setIntermediateXmlOption("SchemaVersion",
					  			"930");
					break;
			}
			
		}
		
	}
	
	public void actionPerformed(ActionEvent event) {
		if (xmlOptions) {
			if (event.getSource() == encodeFloatBox) {
				// Turning encoding off clears and disables the value attribute box.
				if (!encodeFloatBox.isSelected()) {
					includeValueBox.setSelected(false);
				}
				
				includeValueBox.setEnabled(encodeFloatBox.isSelected());
			} else if (event.getSource() == schemaCombo) {
				encodeFloatBox.setEnabled(schemaCombo.getSelectedIndex() == 0);
				includeValueBox.setEnabled(schemaCombo.getSelectedIndex() == 0 &&
										   encodeFloatBox.isSelected());
			}
		}
		
		super.actionPerformed(event);
	}
	
}
