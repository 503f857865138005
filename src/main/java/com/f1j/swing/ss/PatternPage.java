/*
 * Handles cell fill patterns on a format tab by handing the format to an embedded PatternPanel for
 * reading and writing.
 */
package com.f1j.swing.ss;

import com.f1j.paint.Palette;
import com.f1j.swing.tools.PatternPanel;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

// *****************************************************************************
/**
 * Property tab page for cell patterns.<br>
 * All the work is done by an embedded PatternPanel
 */
class PatternPage extends FormatTab
{
	// variables -----------------------------------------------------------
	private PatternPanel patternPanel;
	private Palette palette;
	
	
	PatternPage(SheetDialog dialog)
	{
		super(dialog, 104);
		palette = dialog.getAdapter().getView().getPalette();
	}
	
	public JComponent createCustomControl(ControlInfo ci)
	{
		// Only control 74 becomes the pattern panel; load and store use that panel, so the layout
		// must contain this control.
		if (ci.controlId != 74)
		{
			return super.createCustomControl(ci);
		}
		patternPanel = createPatternPanel(4334);
		return patternPanel;
	}
	
	protected void load() throws Throwable
	{
		patternPanel.readFormat(getFormat());
	}
	
	protected void store() throws Throwable
	{
		patternPanel.writeFormat(getFormat());
	}
}
// *** End of class PatternPage *************************************************
