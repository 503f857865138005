package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.DrawContext;
import com.f1j.paint.GIFData;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Format;
import com.calnodor.util.FormatImpl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * Dialog panel for choosing a pattern or brush.
 */
@SuppressWarnings("serial")
public class PatternPanel extends DialogPanel
{

	// Pattern choosers and preview swatches
	private JRadioButton undefinedButton, // Undefined radio button
						styleButton, // Style radio button
						noneButton, // None radio button
						solidButton, // Solid radio button
						patternButton, // Pattern radio button
						fillColorButton, // Fill color radio button
						paletteButton, // Palette radio button
						urlButton; // URL radio button
	private JCheckBox autoCheckBox; // Auto check box
	private PanelControl fgLabel, // Foreground color swatch label
						bgLabel; // Background color swatch label
	private ColorPalettePanel fgIndexBox, // Foreground palette color index swatch
						bgIndexBox; // Background palette color index swatch
	private PatternChooser patternChooser; // Pattern chooser
	private ColorChooser fillColorChooser; // Gradient chooser
	private PaletteChooser paletteChooser; // Picture chooser
	private JTextField urlField;	// Field to enter URL
	private JButton resetButton; // Reset button (undefine the format).

	/**
	 * A summary of the current pattern or brush. This is saved so it can be restored
	 * later.
	 */
	private ClipHelper currentPattern = new ClipHelper();
	
	/**
	 * The controls that should be shown and hidden, based on the available tabs
	 */
	private int visibilityFlags;
	
	/**
	 * Filled on the first call to getAutoText and reused after that.
	 */
	private String autoText; // cached autoText
	
	/**
	 * Created on the first paint from getSelection, then refilled in place by writeSelection on
	 * later paints.
	 */
	private ClipHelper previewFormat; // used by paintPreview
	
	// Create using the default available choices and controls
	public PatternPanel(Dialog dialog) 
	{
		// The value 65535 sets every flag bit from 1 to 0x8000. Every control is shown and the
		// advanced layout is chosen.
		initialize(dialog, currentPattern, 65535);
	}

	/**
	 * Create an instance with specific visible controls and modes
	 * @param dialog The owning dialog
	 * @param tabs Which controls should be visible in the panel
	 **/
	public PatternPanel(Dialog dialog, int tabs)
	{
		initialize(dialog, currentPattern, tabs);
	}

	/**
	 * Loads the string once, so repeated updateControls calls don't fetch it again.
	 */
	private String getAutoText()
	{
		if (autoText == null)
			autoText = achelper.getString(676);
		return autoText;
	}

	/**
	 * Utility function to control a component with a visibility flag.
	 * @param c Component to show or hide. If null, no action is taken.
	 * @param mask Visibility flag
	 * @param defaultState If false the component is hidden; if true it is shown
	 *   only when the flag is set.
	 */
	private void showIfFlagged(Component c, int mask, boolean defaultState)
	{
		if (c != null)
		{
			boolean state = defaultState;
			// Flags can only narrow a true default; a false default hides the component whatever
			// the flags say.
			if (state)
				state = (visibilityFlags & mask) != 0;
			c.setVisible(state);
		}
	}

	// Perform common construction
	private void initialize(Dialog dialog, ClipHelper algorithm, int tabs)
	{
		// Initialize pattern choosers
		Adapter adapter = dialog.getAdapter();
		// createCustomControl returns these instances for ids 594, 596 and 598, so they must exist
		// before it is asked for them; otherwise it would hand back null.
		fillColorChooser = new ColorChooser(adapter);
		paletteChooser = new PaletteChooser(adapter);
		// Bit 0x100 picks the PatternGrid constructor: set gives the 8x6 grid, clear gives the 6x3
		// one.
		patternChooser = new PatternChooser(adapter, (tabs & 0x100) != 0);

		// Bits 1, 0x10, 0x200, 0x400 and 0x800 are the masks applyVisibility uses for style, fill
		// color, auto, palette and URL. If none is set, those controls are never fetched and stay
		// null, which is why the rest of the class null-checks them.
		boolean bAdvanced = ((tabs & 1) != 0) ||
			((tabs & 0x10) != 0) || 
			((tabs & 0x200) != 0) || 
			((tabs & 0x400) != 0) || 
			((tabs & 0x800) != 0);

		// Now do common work.
		super.createControls(dialog, bAdvanced ? 662 : 663,
				662, "brushChanged");

		noneButton = achelper.getRadioButton(76);
		solidButton = achelper.getRadioButton(592);
		patternButton = achelper.getRadioButton(593);
		undefinedButton = achelper.getRadioButton(589);
		if (bAdvanced)
		{
			styleButton = achelper.getRadioButton(139);
			fillColorButton = achelper.getRadioButton(595);
			paletteButton = achelper.getRadioButton(597);
			urlButton = achelper.getRadioButton(599);
			urlField = achelper.getTextField(600);
			autoCheckBox = achelper.getCheckBox(601);
		}
		fgLabel = achelper.getPanelControl(602);
		bgLabel = achelper.getPanelControl(604);
		fgIndexBox = achelper.getColorPalettePanel(603);
		bgIndexBox = achelper.getColorPalettePanel(605);

		// Starting values only; setPatternFrom below replaces them with the row and column of
		// currentPattern.
		if (fgIndexBox != null)
			fgIndexBox.setTransparentIndex(1);
		if (bgIndexBox != null)
			bgIndexBox.setTransparentIndex(0);

		// Figure out which controls to show.
		applyVisibility(tabs);
		// Runs after applyVisibility, so the palette controls stay hidden even when flag 1024 is
		// set. updateControls can show them again for a format that already uses a picture type.
		if (!hasImageData())
		{// No pictures, so don't even show the pages to pick them
			showIfFlagged(paletteButton, 1024, false);
			showIfFlagged(paletteChooser, 1024, false);
		}

		// Copy the pattern summary in 'algorithm' and update the
		// color index boxes.
		setPatternFrom(algorithm);

		// Get the reset button. It will be invisible unless we're
		// displaying an undefinable format.
		resetButton = achelper.getButton(452);

	}

	// Show controls for one of the possible pattern modes
	private void showUndefinedMode()
	{
		// Undefined keeps both color boxes enabled, so the user can still pick colors while the
		// type stays undefined.
		enableComponent(fgIndexBox,true);
		enableComponent(bgIndexBox,true);
		enableComponent(fgLabel,true);
		enableComponent(bgLabel,true);
		enableComponent(patternChooser,false);
		enableComponent(fillColorChooser,false);
		enableComponent(paletteChooser,false);
		enableComponent(urlField,false);
		selectButton(undefinedButton,true);
	}
	private void showStyleMode()
	{
		enableComponent(fgIndexBox,false);
		enableComponent(bgIndexBox,false);
		enableComponent(fgLabel,false);
		enableComponent(bgLabel,false);
		enableComponent(patternChooser,false);
		enableComponent(fillColorChooser,false);
		enableComponent(paletteChooser,false);
		enableComponent(urlField,false);
		selectButton(styleButton,true);
	}
	private void showNoneMode()
	{
		enableComponent(fgIndexBox,false);
		enableComponent(bgIndexBox,false);
		enableComponent(fgLabel,false);
		enableComponent(bgLabel,false);
		enableComponent(patternChooser,false);
		enableComponent(fillColorChooser,false);
		enableComponent(paletteChooser,false);
		enableComponent(urlField,false);
		selectButton(noneButton,true);
	}
	private void showSolidMode()
	{
		enableComponent(fgIndexBox,true);
		enableComponent(bgIndexBox,false);
		enableComponent(fgLabel,true);
		enableComponent(bgLabel,false);
		enableComponent(patternChooser,false);
		enableComponent(fillColorChooser,false);
		enableComponent(paletteChooser,false);
		enableComponent(urlField,false);
		// Solid uses only the foreground color, so only that box and label are enabled.
		setLabelText(fgLabel,super.labels.getText(664));
		selectButton(solidButton,true);
	}
	private void showPatternMode(int pattern)
	{
		enableComponent(fgIndexBox,true);
		enableComponent(bgIndexBox,true);
		enableComponent(fgLabel,true);
		enableComponent(bgLabel,true);
		enableComponent(patternChooser,true);
		enableComponent(fillColorChooser,false);
		enableComponent(paletteChooser,false);
		enableComponent(urlField,false);
		setLabelText(fgLabel,super.labels.getText(664));
		setLabelText(bgLabel,super.labels.getText(665));
		selectButton(patternButton,true);
		// Maps a pattern type to a chooser index: type 5 selects index 3. A value of -1 keeps the
		// current selection, as when the radio button itself is clicked.
		if (pattern >= 0)
			patternChooser.setSelectedIndex(pattern-2);
	}
	private void showFillColorMode(int pattern)
	{
		enableComponent(fgIndexBox,true);
		enableComponent(bgIndexBox,true);
		enableComponent(fgLabel,true);
		enableComponent(bgLabel,true);
		enableComponent(patternChooser,false);
		enableComponent(fillColorChooser,true);
		enableComponent(paletteChooser,false);
		enableComponent(urlField,false);
		setLabelText(fgLabel,super.labels.getText(666));
		setLabelText(bgLabel,super.labels.getText(667));
		selectButton(fillColorButton,true);
		// Gradient types start at 51: type 53 selects index 2.
		if (pattern >= 0)
			fillColorChooser.setSelectedIndex(pattern-51);
	}
	private void showPaletteMode(int pattern)
	{
		enableComponent(fgIndexBox,false);
		enableComponent(bgIndexBox,false);
		enableComponent(fgLabel,false);
		enableComponent(bgLabel,false);
		enableComponent(patternChooser,false);
		enableComponent(fillColorChooser,false);
		enableComponent(paletteChooser,true);
		enableComponent(urlField,false);
		selectButton(paletteButton,true);
		// Picture types start at 65: type 67 selects index 2.
		if (pattern >= 0)
			paletteChooser.setSelectedIndex(pattern-65);
	}
	private void showUrlMode()
	{
		enableComponent(fgIndexBox,false);
		enableComponent(bgIndexBox,false);
		enableComponent(fgLabel,false);
		enableComponent(bgLabel,false);
		enableComponent(patternChooser,false);
		enableComponent(fillColorChooser,false);
		enableComponent(paletteChooser,false);
		enableComponent(urlField,true);
		selectButton(urlButton,true);
		if (urlField != null)
		{
			// Focus and select the text so the user can type a URL right away.
			urlField.requestFocus();
			urlField.selectAll();
		}
	}

	/**
	 * Called to handle button presses.
	 * @param evt The action event.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		if (source != null)
		{
			if (source == undefinedButton)
				showUndefinedMode();
			else if (source == styleButton)
				showStyleMode();
			else if (source == noneButton)
				showNoneMode();
			else if (source == solidButton)
				showSolidMode();
			else if (source == patternButton)
				showPatternMode(-1);
			else if (source == fillColorButton)
				showFillColorMode(-1);
			else if (source == paletteButton)
				showPaletteMode(-1);
			else if (source == urlButton)
				showUrlMode();
			else if (source == fgIndexBox)
			{
				// A new foreground color recolors the samples in both choosers, so their previews
				// match the boxes.
				if (patternChooser != null)
					patternChooser.setSwatchX(getFgIndex());
				if (fillColorChooser != null)
					fillColorChooser.setSwatchX(getFgIndex());
			}
			else if (source == bgIndexBox)
			{
				if (patternChooser != null)
					patternChooser.setSwatchY(getBgIndex());
				if (fillColorChooser != null)
					fillColorChooser.setSwatchY(getBgIndex());
			}
			else if (source == resetButton)
			{
				// Leaves both boxes on 1979, the index getFgIndex and getBgIndex report as -1.
				showUndefinedMode();
				fgIndexBox.setNoneIndex(1979);
				bgIndexBox.setNoneIndex(1979);
			}
			// Every non-null source reaches this point, even one not listed above, and refreshes
			// the preview and notifies listeners.
			refreshPreview();
			fireChanged();
		}
	}

	/**
	 * Get the users's choice of pattern and/or brush and write it to the specified
	 * location.
	 * @param pattern Receives the user's choice of pattern info.
	 * @return false If the user left something undefined and it cannot be defined by
	 *   instantiating a valid pattern or brush. If the function returns false, we
	 *   cannot actually apply anything to the selected range. If the function returns
	 *   true, we can actually apply what is specified to the selected range.
	 **/
	public boolean writeSelection(ClipHelper pattern)
	{
		boolean success = true;

		if (undefinedButton != null && undefinedButton.isSelected())
		{ // Allow undefining the element
			// Undefined leaves the target untouched and returns false.
			success = false;
		}
		else if (styleButton != null && styleButton.isSelected())
		{ // Keep the current pattern unchanged.
			// Style writes back the pattern saved by setPatternFrom, unchanged.
			pattern.copyFrom(currentPattern);
		}
		else
		{
			// displayFormat reads isDirty() back as "pattern auto". Clearing it makes the result
			// redisplay in its explicit mode rather than in Style mode.
			pattern.setDirty(false); // Flag the algorithm as user defined
			if (noneButton != null && noneButton.isSelected())
			{
				pattern.setType(0);
			}
			else if (solidButton != null && solidButton.isSelected())
			{
				pattern.setType(1);
				// A foreground index of -1 means auto. The type is still written, but the row
				// keeps its old value and the result is false.
				if (getFgIndex() == -1)
					success = false; // Can't define the option with this set
				else
					pattern.setRow(getFgIndex());
			}
			else if (patternButton != null && patternButton.isSelected()
					&& patternChooser != null)
			{
				// Inverse of showPatternMode: chooser index 3 gives type 5.
				pattern.setType(
					2 + patternChooser.getSelectedIndex());
				if (getFgIndex() == -1)
					success = false; // Can't define the option with this set
				else
					pattern.setRow(getFgIndex());
				if (getBgIndex() == -1)
					success = false; // Can't define the option with this set
				else
					pattern.setCol(getBgIndex());
			}
			else if (fillColorButton != null && fillColorButton.isSelected()
					&& fillColorChooser != null)
			{
				pattern.setType(
					51 + fillColorChooser.getSelectedIndex());
				if (getFgIndex() == -1)
					success = false; // Can't define the option with this set
				else
					pattern.setRow(getFgIndex());
				if (getBgIndex() == -1)
					success = false; // Can't define the option with this set
				else
					pattern.setCol(getBgIndex());
			}
			else if (paletteButton != null && paletteButton.isSelected()
					&& paletteChooser != null)
			{
				// Picture types do not use the color indexes, so row and column are left as they
				// were.
				pattern
					.setType(65 + paletteChooser.getSelectedIndex());
			}
			else if (urlButton != null && urlButton.isSelected())
			{
				// The URL branch sets no type, only the text.
				if (urlField != null)
				{
					// Tell java side to put picture into its cache
					getAdapter().refreshCachedBrush(urlField.getText());
					pattern.setText(urlField.getText());
				}
			}
		}
		return success;
	}

	/**
	 * Get the users's choice of pattern and/or brush as an ClipHelper.
	 * @return The users choice.
	 */
	public ClipHelper getSelection()
	{
		// Builds a fresh object on every call. The false result of writeSelection is dropped, so
		// an undefined choice yields an unmodified ClipHelper.
		ClipHelper algText = new ClipHelper();
		writeSelection(algText);
		return algText;
	}

	/** @return true if the user asked that the style be automatically used,
	 * false otherwise.
	 */
	public boolean isAutoSelected()
	{
		return autoCheckBox != null && autoCheckBox.isSelected();
	}

	/**
	 * Copy the given pattern and update the color index boxes from it.
	 * @param pattern Pattern to preview and make active.
	 */
	public void setPatternFrom(ClipHelper pattern)
	{
		// Skips the copy when given currentPattern itself, as initialize does.
		if (pattern != currentPattern)
			currentPattern.copyFrom(pattern);
		// The saved row and column become the transparent indexes of the color boxes.
		if (fgIndexBox != null)
			fgIndexBox.setTransparentIndex(currentPattern.getRow());
		if (bgIndexBox != null)
			bgIndexBox.setTransparentIndex(currentPattern.getCol());
		refreshPreview();
	}

	
	/**
	 * Set the mode and pattern to a specific ClipHelper.
	 * @param pattern The pattern to display
	 */
	public void displayFormat(ClipHelper pattern)
	{
		// Undefining is not offered here, and Style is allowed. isDirty() drives Style mode.
		updateControls(false, 
				false,
				true,
				pattern.isDirty(), 
				pattern.getType(), 
				pattern.getRow(), 
				pattern.getCol(), 
				pattern.getText());
	}

	/**
	 * This controls what's shown in the dialog box.
	 * @param undefAllowed true Will show the reset button used to undefine the
	 * property. false Will hide it.
	 * @param isUndefined If true, all the properties will be set to undefined.
	 * @param styleAllowed Allow showing the Style button
	 * @param patternAuto If true, the Style mode is shown
	 * @param pattern Format pattern
	 * @param fgi Format foreground palette index
	 * @param bgi Format background palette index
	 * @param url Format URL
	 */
	private void updateControls(boolean undefAllowed,
				boolean isUndefined,
				boolean styleAllowed,
				boolean patternAuto,
				int pattern,
				int fgi,
				int bgi,
				String url)
	{
		// Display the reset button if we're dealing with an undefinable property
		resetButton.setVisible(undefAllowed);

		// Reset all the color index boxes.
		if (fgIndexBox != null)
		{
			// Clears auto text and none index on both boxes. Below, they are set again only for
			// boxes the chosen mode shows.
			fgIndexBox.setNoneIndex(0);
			fgIndexBox.setExtraItemText(null);
			fgIndexBox.setNoneIndex(-1);
		}
		if (bgIndexBox != null)
		{
			bgIndexBox.setNoneIndex(0);
			bgIndexBox.setExtraItemText(null);
			bgIndexBox.setNoneIndex(-1);
		}

		// Reset all the pattern choosers.
		if (patternChooser != null)
		{
			patternChooser.setSelectedIndex(0);
			// With fgi -1 both swatch indexes fall back, and bgi is ignored: (-1, 7) gives (0, 1).
			// With fgi 3 and bgi -1 the result is (3, -1), and PatternGrid then paints with 4 and
			// 5.
			patternChooser.setSwatchOffset((fgi == -1) ?
				0 : fgi, (fgi == -1) ? 1 : bgi);
		}
		if (fillColorChooser != null)
		{
			fillColorChooser.setSelectedIndex(0);
			fillColorChooser.setSwatchOffset((fgi == -1) ?
				0 : fgi, (fgi == -1) ? 1 : bgi);
		}
		if (paletteChooser != null)
			paletteChooser.setSelectedIndex(0);
		if (urlField != null)
			urlField.setText("");

		// Undefined and Style buttons are always there if desired.
		showIfFlagged(undefinedButton,4096,isUndefined || undefAllowed);
		// Style is shown only when both the caller and visibility flag 1 allow it.
		showIfFlagged(styleButton,1,styleAllowed);

		// Set until we are sure it's not.
		boolean showFg = false, showBg = false;

		// If this property is undefined for the overlapping group of cells,
		// select the undefined button.
		if (isUndefined)
		{
			// Checked first: undefined outranks Style, and Style outranks the stored type.
			showUndefinedMode();
			showFg = showBg = true;
		}
		else if (patternAuto)
			showStyleMode();
		else if (pattern == 0)
			showNoneMode();
		else if (pattern == 1)
		{
			showSolidMode();
			showFg = true;
		}
		else if (ClipHelper.isRefType(pattern))
		{
			showPatternMode(pattern);
			showFg = showBg = true;
		}
		else if (ClipHelper.isOperatorType(pattern))
		{
			showFillColorMode(pattern);
			showFg = showBg = true;
		}
		else if (ClipHelper.isFuncType(pattern))
		{
			// Reshows the picture controls for a format that already holds a picture type, but
			// only if flag 1024 is set.
			showIfFlagged(paletteButton,1024,true);
			showIfFlagged(paletteChooser,1024,true);
			showPaletteMode(pattern);
		}
		else if (ClipHelper.isTextType(pattern))
		{
			// A null URL is shown as an empty field.
			if (urlField != null)
				urlField.setText(url != null ? url : "");
			showUrlMode();
		}

		// Now set up the foreground and background palette
		// index boxes and show the auto index if appropriate.
		if (showFg)
		{
			// The auto entry is offered when the index is undefined or the format can be
			// undefined. 1979 is the value getFgIndex maps to -1.
			if (fgi == -1 || undefAllowed)
			{
				fgIndexBox.setExtraItemText(getAutoText());
				fgIndexBox.setNoneIndex(1979);
			}
			if (fgi == -1)
				fgIndexBox.selectIndex(1979);
			else
				fgIndexBox.selectIndex(fgi);
		}
		if (showBg)
		{
			if (bgi == -1 || undefAllowed)
			{
				bgIndexBox.setExtraItemText(getAutoText());
				bgIndexBox.setNoneIndex(1979);
			}
			if (bgi == -1)
				bgIndexBox.selectIndex(1979);
			else
				bgIndexBox.selectIndex(bgi);
		}
	}
	
	/**
	 * This controls what's shown in the dialog box.
	 * @param fmtobj Format containing all the pattern settings.
	 */
	public void readFormat(Format fmtobj)
	{
		try
		{
			// An index whose property is undefined arrives as -1, the auto convention. Any
			// Throwable, including a failed cast to FormatImpl, is swallowed, leaving the controls
			// as far as updateControls got.
			updateControls(
					fmtobj.isUndefinedAlwaysAllowed(), 
					fmtobj.isUndefined((short) 13), // is undefined
					((FormatImpl)fmtobj).isUsed((short) 38), // we can Style
					fmtobj.isPatternAuto(),
					fmtobj.getPattern(),
					fmtobj.isUndefined((short) 14)? -1 : fmtobj.getPatternFGIndex(), // fg index
					(fmtobj.isUndefined((short) 15) ? -1 : 
						fmtobj.getPatternBGIndex()), // bg index
					(fmtobj.isUndefined((short) 18)? "" : fmtobj.getPatternURL()) );
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Gets the current foreground color index. If it's "auto" then return the
	 * undefined index (-1).
	 * @return A palette color index or -1 if "auto".
	 */
	private int getFgIndex()
	{
		// A missing box also reads as -1.
		return fgIndexBox != null && fgIndexBox.getIndex() != 1979 ? fgIndexBox.getIndex() : -1;
	}

	/**
	 * Gets the current background color index. If it's "auto" then return the
	 * undefined index (-1).
	 * @return A palette color index or -1 if "auto".
	 */
	private int getBgIndex()
	{
		return bgIndexBox != null && bgIndexBox.getIndex() != 1979 ? bgIndexBox.getIndex() : -1;
	}

	/**
	 * Writes the panel's choice into the format. The color indexes are written after the pattern,
	 * and only for modes that use them.
	 */
	public void writeFormat(Format fmtobj)
	{
		try
		{
			// Store the changes they made in the panel.
			// Track which color indexes must be written after the pattern.
			boolean FgIndexDefined = false, BgIndexDefined = false;
			if (undefinedButton != null && undefinedButton.isSelected())
			{
				// Undefined also sets both index flags, so the indexes are written as well, as
				// undefined when set to auto.
				fmtobj.setUndefined((short) 13, true);
				FgIndexDefined = BgIndexDefined = true;
			}
			else if (styleButton != null && styleButton.isSelected())
			{ // Write the original pattern back unchanged.
				// Style writes back the saved pattern, or its URL for a text pattern, and then
				// marks it auto.
				if (currentPattern.isText())
					fmtobj.setPatternURL(currentPattern.getText());
				else
				{	// pattern
					fmtobj.setPattern((short)currentPattern.getType());
					fmtobj.setPatternFGIndex(currentPattern.getRow());
					fmtobj.setPatternBGIndex(currentPattern.getCol());
				}
				fmtobj.setPatternAuto(true);
			}
			else
			{
				fmtobj.setPatternAuto(false);
				if (noneButton != null && noneButton.isSelected())
				{
					fmtobj.setPattern((short) 0);
				}
				else if (solidButton != null && solidButton.isSelected())
				{
					fmtobj.setPattern((short) 1);
					FgIndexDefined = true;
				}
				else if (patternButton != null && patternButton.isSelected()
						&& patternChooser != null)
				{
					int r = patternChooser.getSelectedIndex();
					// Chooser index 3 is written as pattern type 5.
					fmtobj.setPattern((short)(2 + r));
					FgIndexDefined = BgIndexDefined = true;
				}
				else if (fillColorButton != null && fillColorButton.isSelected()
						&& fillColorChooser != null)
				{
					int r = fillColorChooser.getSelectedIndex();
					fmtobj.setPattern((short)(51 + r));
					FgIndexDefined = BgIndexDefined = true;
				}
				else if (paletteButton != null && paletteButton.isSelected()
						&& paletteChooser != null)
				{
					int r = paletteChooser.getSelectedIndex();
					fmtobj.setPattern((short)(65 + r));
				}
				else if (urlButton != null && urlButton.isSelected()&& urlField != null)
				{
					fmtobj.setPatternURL(urlField.getText());
				}
			}
			if (FgIndexDefined)
			{
				// An auto index is written as undefined rather than as -1.
				if (getFgIndex() == -1)
					fmtobj.setUndefined((short) 14, true);
				else
					fmtobj.setPatternFGIndex(getFgIndex());
			}
			if (BgIndexDefined)
			{
				if (getBgIndex() == -1)
					fmtobj.setUndefined((short) 15, true);
				else
					fmtobj.setPatternBGIndex(getBgIndex());
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Select or clear the Auto check box.
	 * @param selected true to select it
	 */
	public void setAutoSelected(boolean selected)
	{
		if (autoCheckBox != null)
			autoCheckBox.setSelected(selected);
	}

	/**
	 * Create a control from an information table.
	 * @param ic The control's information.
	 * @return A component, probably a chooser.
	 */
	public JComponent createCustomControl(ControlInfo ic)
	{
		JComponent cc;
		switch (ic.id)
		{
			// These ids refer to the choosers built in initialize, not new components.
			case 594:
				cc = patternChooser;
				break;
			case 596:
				cc = fillColorChooser;
				break;
			case 598:
				cc = paletteChooser;
				break;
			default:
				cc = super.createCustomControl(ic);
		}
		return cc;
	}

	/**
	 * Utility function to show or hide a control given what tab it belongs with.
	 * @param flags Visibility flags
	 * @param c The component to show or hide
	 * @param mask Desired visiblity. If mask & flags != 0 then the control is shown.
	 */
	private void showIfMask(int flags, Component c, int mask)
	{
		if (c != null)
			c.setVisible((mask&flags) != 0);
	}

	/** set visibility of tab panel controls based on their mask and flags
		@param flags describes the tabs that should be visible */
	void applyVisibility(int flags)
	{
		// Kept so showIfFlagged can consult it later, when updateControls runs.
		visibilityFlags = flags;
		
		showIfMask(flags,styleButton,1);
		showIfMask(flags,noneButton,2);
		showIfMask(flags,solidButton,4);
		showIfMask(flags,patternButton,8);
		showIfMask(flags,patternChooser,8);
		showIfMask(flags,fillColorButton,16);
		showIfMask(flags,fillColorChooser,16);
		showIfMask(flags,paletteButton,1024);
		showIfMask(flags,paletteChooser,1024);
		showIfMask(flags,urlButton,2048);
		showIfMask(flags,urlField,2048);
		showIfMask(flags,autoCheckBox,512);
		showIfMask(flags,fgLabel,32);
		showIfMask(flags,bgLabel,64);
		// Flag 128 controls the preview area; flags 32 and 64 control the swatch labels.
		showIfMask(flags,super.preview,128);				
	}

    /** Call setEnabled to maybe carry out action
        @param c component to operate on
        @param enable operation taken if true
      */
    private void enableComponent(Component c, boolean enable)
    {
    	if (c != null)
    		c.setEnabled(enable);
    }
    
    /** Call setSelected to maybe carry out action
        @param b button to operate on
        @param select operation taken if true
      */
    private void selectButton(AbstractButton b, boolean select)
    {
    	if (b != null)
    		b.setSelected(select);
    }

    /** Call setTitle to carry out action
        @param pc pc to operate on
        @param s operation text taken
      */
    private void setLabelText(PanelControl pc, String s)
    {
    	if (pc != null)
    		pc.setTitle(s);
    }

	protected void paintPreview(Graphics g)
	{
		// The context is released at the end of this method.
		DrawContext dc = getAdapter().getDC(super.preview, g, getAdapter(), false);

		dc.reset();
			// Set the draw context clipstate based on the current or selected pattern.
			if (previewFormat == null)
				previewFormat = getSelection();
			else
				writeSelection(previewFormat);
			dc.setClipState(previewFormat);
			
			// Change the perimeter of the pattern and fill color previews depending on whether
			// AUTO is applied.
			boolean bAuto = autoCheckBox != null && autoCheckBox.isSelected();
			final int BORDERMARGIN = 10;
			final int BORDERWIDTH = 2;
			
			// First set up the coordinates of the perimeter
			Dimension r = super.preview.getSize();
			// The margins leave 10 px on the left, right and bottom and 17 px at the top. A 120x60
			// preview gives a rect at (10, 17) of size 100x33.
			int x = BORDERMARGIN;
			int y = 17;
			int cx = r.width - 20;
			int cy = r.height - 27;
			
			// If AUTO is in effect, shrink the drawing area for the pattern
			// swatch and draw a border to the right and bottom.
			if (bAuto)
			{
				// Shrink the width and height to make room for the border
				cx -= BORDERWIDTH;
				// With auto on, that example becomes 98x31, with 2 px lines at x 108 and y 48,
				// offset 2 px from the corner like a shadow.
				cy -= BORDERWIDTH;
				
				// Draw the lines to the bottom and the right of the rect
				dc.fillSolid(x + cx, y + BORDERWIDTH, BORDERWIDTH, cy);
				dc.fillSolid(x + BORDERWIDTH, y + cy, cx, BORDERWIDTH);
				dc.fillRect(x, y, cx, cy);
			}
			else
				dc.fillRect(x, y, cx, cy);

		getAdapter().release(dc);
	}

	/**
	 * Tests whether the picture resources are available. The return tells whether
	 * or not the app can handle pictures.
	 * @return true If pictures are supported
	 * @return false If pictures are not supported
	 */
	private boolean hasImageData()
	{
		try
		{
			// Loaded by name so that a missing picture resource class just yields false. Any
			// failure, or empty GIF data, means no pictures.
			GIFData gif = (GIFData)Class.forName("com.f1j.paint.images.NewsPrint").newInstance();
			if (gif != null)
			{
				String data = gif.getGifData();
				if (data != null && data.length() > 0)
					return true;
			}
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	/** document listener callback */
	public void insertUpdate (DocumentEvent de)
	{
		// Text edits only fire a change; the preview is refreshed when focus leaves.
		fireChanged(); // notify listeners
	}

	/** document listener callback */
	public void removeUpdate (DocumentEvent de)
	{
		fireChanged();
	}

	/** focus listener callback */
	public void focusLost(FocusEvent fe)
	{
		// Refreshes the preview before the base handling runs.
		refreshPreview();
		super.focusLost(fe);
	}

}
