/*
 * Shows a drawing object's numeric ID in a label built from a template, and lets the user edit the
 * object's name, writing it back on store.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.RscBase;

import javax.swing.JComponent;
import javax.swing.JTextField;

// *****************************************************************************
/**
 * Property tab page for the name of a drawing object.
 */
class ObjectNamePage extends FormatTab
{
	private LabelControl idLabel;
	private JTextField nameField;
	private String titleTemplate;
	private GRObject object;
	
	
	ObjectNamePage(SheetDialog dialog, GRObject selectedObject)
	{
		super(dialog, 627);
		object = selectedObject;
	}
	
	protected void initControls()
	{
		super.initControls();
		idLabel = createLabelControl(233);
		nameField = createTextField(218);
		// The label's original text is kept as the template, so each load substitutes the ID into
		// the template and not into an earlier result.
		titleTemplate = idLabel.getText();
	}
	
	protected JComponent getMainComponent()
	{
		return nameField;
	}
	
	protected void load() throws Throwable
	{
		final LabelControl label = idLabel;
		// The page is built before the label text and name are set.
		buildPage();
		label.setText(RscBase.substitutePlaceholders(titleTemplate, Integer
			.toString(object.getID())));
		nameField.setText(object.getName());
	}
	
	protected void store() throws Throwable
	{
		object.setName(nameField.getText());
	}
}
// *** End of class ObjectNamePage **********************************************
