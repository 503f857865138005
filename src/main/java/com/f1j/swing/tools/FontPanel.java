/*
 * Builds a font-choosing panel whose name and size lists, text fields, tri-state style boxes and
 * color palette are fetched from the inherited control set by numeric id, then moves values
 * between those controls and either a Format (loadFormat, writeFormat) or a Font2 (loadFont,
 * writeFont). init must run first: it wires both text fields' documents to this panel, applies the
 * visibility mask, fills the lists and loads the default font. Edits come back through
 * actionPerformed, valueChanged and the document callbacks, which refresh the preview and fire a
 * change; paintPreview rereads the controls through writeFont. The shared updating flag keeps a
 * field edit and the list selection it triggers from echoing into each other.
 */
package com.f1j.swing.tools;

import com.calnodor.util.Format;
import com.calnodor.util.FormatImpl;

import java.awt.event.ActionEvent;

import javax.swing.event.DocumentEvent;

public class FontPanel extends com.f1j.swing.tools.DialogPanel {
    /**
     * A box that is not defined means "leave this attribute undefined" in writeFormat, or "take it
     * from defaultFont" in writeFont.
     */
    private TriStateCheckBox boldBox, italicBox, strikeoutBox, underlineBox;
    /**
     * Each list pane is mirrored by a text field: typing selects the matching item, and picking an
     * item rewrites the field.
     */
    private com.f1j.swing.tools.SortedListPane fontNameCombo, sizeCombo;
    private javax.swing.JTextField fontNameField;
    private com.f1j.swing.tools.SizeField sizeField;
    private ColorPalettePanel colorCombo;
    private javax.swing.JButton resetButton;
    private com.f1j.paint.Bounds previewRect;
    private com.calnodor.util.TextBuffer previewText;
    /**
     * Fallback for every undefined value in writeFont, and the font init loads first; built from
     * the UI locale's font.
     */
    private com.f1j.paint.Font2 defaultFont;
    /**
     * Cached by automaticText() on first use.
     */
    private String automaticText;
    private int visibilityMask;
    /**
     * Name appended to fontNameCombo because it was missing from the list; setFontName removes it
     * when a different name is set, so at most one such extra entry exists.
     */
    private String selectedFontName = null;
    /**
     * Same role as selectedFontName, for a size text appended to sizeCombo.
     */
    private String selectedSizeText = null;
    /**
     * Reused by every paintPreview call instead of allocating a font per paint.
     */
    private com.f1j.paint.Font2 previewFont;
    /**
     * True while onTextChanged runs; the handlers skip their work while it is set so a field edit
     * cannot loop back into the field.
     */
    private boolean updating = false;


    /**
     * Create FontPanel.
     * @param dialog dialog.
     * @param visibilityMask visibility mask.
     */
    public FontPanel(Dialog dialog, int visibilityMask) {

        super();
        init(dialog, visibilityMask);
    }


    /**
     * Fetched from the control set on first call and kept for later calls.
     */
    private String automaticText() {
        if (automaticText == null)
            automaticText = super.controls.getString(676);

        return automaticText;

    }


    void init(Dialog dialog, int visibilityMask) {

        // Must come before any super.controls lookup below; "fontChanged" is also the command of
        // the event that valueChanged builds.
        super.initPanel(dialog, 674, 674, "fontChanged");

        this.visibilityMask = visibilityMask;

        // The UI locale comes from the adapter here, while populateLists uses the context's UI
        // locale.
        defaultFont = new com.f1j.paint.Font2(com.calnodor.util.Locale.getUIFont(getAdapter().getUILocale()), 200, false,
            false);

        // Initialize the UI components
        super.preview.setExtent(100, 80);
        previewText = new com.calnodor.util.TextBuffer(super.controls.getString(675));
        previewRect = new com.f1j.paint.Bounds();

        fontNameCombo = super.controls.getListPane(608);
        fontNameCombo.setSorting(true, true, getContext());
        sizeCombo = super.controls.getListPane(610);

        colorCombo = super.controls.getColorPalette(445);
        fontNameField = super.controls.getTextField(607);
        // Each insert or removal in the field reaches onTextChanged through insertUpdate or
        // removeUpdate.
        fontNameField.getDocument().addDocumentListener(this);

        // The control with this id must be a SizeField, or the cast throws.
        sizeField = (SizeField) super.controls.getControl(609);
        sizeField.getDocument().addDocumentListener(this);
        sizeField.setColumns(6);

        boldBox = super.controls.getCheckBox(611);
        italicBox = super.controls.getCheckBox(612);
        underlineBox = super.controls.getCheckBox(614);
        strikeoutBox = super.controls.getCheckBox(613);

        resetButton = super.controls.getButton(452);

        // Carry out visibility changes for the components before
        // continuing initialisation
        applyVisibilityMask(visibilityMask);

        // Lists are filled before loadFont so the default name and size can be found and selected.
        populateLists();
        loadFont(defaultFont);

    }


    /**
     * Writes the current UI selection to the format object.
     */
    public void writeFormat(Format format) throws Throwable {
        // Font Name
        String fontName = fontNameCombo.getSelectedItem();
        // With no list selection the typed text is used as is, even if it names no listed font.
        if (fontName == null) // Probably a fontname typed in the text field
            fontName = fontNameField.getText();
        // An empty name marks attribute 0 undefined instead of writing a blank name.
        if (fontName == null || fontName.length() < 1) {
            format.setUndefined((short) 0, true);
        } else {
            format.setFontName(fontName);
        }

        // Size
        String strSize = sizeField.getText();
        if (strSize == null || strSize.length() < 1) {
            format.setUndefined((short) 1, true);
        } else {
            // The field value is in points; writeFont turns the same value into twips.
            format.setFontSizeInPoints(sizeField.getValue());
        }

        // Color; 1979 marks the automatic color entry
        int color = colorCombo.getIndex();
        // The automatic entry never reaches the format as a color index; it marks attribute 6
        // undefined.
        if (color == 1979) {
            format.setUndefined((short) 6, true);
        } else {
            format.setFontColorIndex(color);
        }

        // Bold
        if (boldBox.isDefined()) {
            format.setFontBold(boldBox.isSelected());
        } else {
            format.setUndefined((short) 2, true);
        }

        // Italic
        if (italicBox.isDefined()) {
            format.setFontItalic(italicBox.isSelected());
        } else {
            format.setUndefined((short) 3, true);
        }

        // Strikeout
        if (strikeoutBox.isDefined()) {
            format.setFontStrikeout(strikeoutBox.isSelected());
        } else {
            format.setUndefined((short) 5, true);
        }

        // Underline
        if (underlineBox.isDefined()) {
            format.setFontUnderline(underlineBox.isSelected());
        } else {
            format.setUndefined((short) 4, true);
        }
    }


    public void loadFormat(Format format) {
        try {
            // When the format always allows undefined values, the reset button is shown and each
            // style box may take its undefined third state.
            boolean showTrinity = format.isUndefinedAlwaysAllowed();

            resetButton.setVisible(showTrinity);
            boldBox.setUndefinedAllowed(showTrinity);
            italicBox.setUndefinedAllowed(showTrinity);
            strikeoutBox.setUndefinedAllowed(showTrinity);
            underlineBox.setUndefinedAllowed(showTrinity);

            // An undefined name becomes null, which empties the field and removes any earlier
            // extra list entry.
            setFontName(format.isUndefined((short) 0) ? null : format.getFontName());

            // -1 means no size, so the size field is left blank.
            setFontSize(format.isUndefined((short) 1) ? -1 : format.getFontSize());

            if (format.isUndefined((short) 2)) {
                // State 2 is the same state the reset button puts each box in.
                boldBox.setTriState(2);
            } else {
                boldBox.setSelected(format.isFontBold());
            }

            if (format.isUndefined((short) 3)) {
                italicBox.setTriState(2);
            } else {
                italicBox.setSelected(format.isFontItalic());
            }

            if (format.isUndefined((short) 5)) {
                strikeoutBox.setTriState(2);
            } else {
                strikeoutBox.setSelected(format.isFontStrikeout());
            }

            if (format.isUndefined((short) 4)) {
                underlineBox.setTriState(2);
            } else {
                underlineBox.setSelected(format.isFontUnderline());
            }

            // The automatic entry is offered when undefined values are allowed or the color
            // already is undefined; otherwise it is removed so only palette indexes can be picked.
            if (showTrinity || format.isUndefined((short) 6)) {
                colorCombo.setExtraItemText(automaticText());
                colorCombo.setNoneIndex(1979);
            } else {
                colorCombo.setExtraItemText(null);
                colorCombo.setNoneIndex(-1);
            }

            if (format.isUndefined((short) 6)) {
                colorCombo.selectIndex(1979);
            } else {
                colorCombo.selectIndex(format.getFontColorIndex());
            }

            // Determine enabled/disabled state
            FormatImpl formatImpl = (FormatImpl) format;
            boldBox.setEnabled(formatImpl.isUsed((short) 2));
            italicBox.setEnabled(formatImpl.isUsed((short) 3));
            strikeoutBox.setEnabled(formatImpl.isUsed((short) 5));
            underlineBox.setEnabled(formatImpl.isUsed((short) 4));
            fontNameCombo.setEnabled(formatImpl.isUsed((short) 0));
            fontNameField.setEnabled(formatImpl.isUsed((short) 0));
            sizeCombo.setEnabled(formatImpl.isUsed((short) 1));
            sizeField.setEnabled(formatImpl.isUsed((short) 1));
            colorCombo.setEnabled(formatImpl.isUsed((short) 6));

        } catch (Throwable t) {
        }

        // Runs even if loading stopped part way with an exception, so the preview shows whatever
        // was loaded.
        updatePreview();
    }


    /**
     * Writes the current UI selection to the font; returns false if some value
     * is undefined and was taken from the default font.
     */
    public boolean writeFont(com.f1j.paint.Font2 font) throws Throwable {
        // Cleared by any value taken from defaultFont; the font is still fully written either way.
        boolean valid = true;
        String strFontNameCombo = fontNameCombo.getSelectedItem();
        if (strFontNameCombo == null)
            strFontNameCombo = fontNameField.getText();
        if (strFontNameCombo == null || strFontNameCombo.length() < 1) {
            valid = false;
            strFontNameCombo = defaultFont.getName();
        }

        String strSize = sizeField.getText();
        int size = defaultFont.getSize();
        if (strSize == null || strSize.length() <= 0) {
            valid = false;
        } else {
            // Points to twips, rounded: 10.5 gives (int)(210.0 + 0.5) = 210, and 10.53 gives
            // (int)(211.1) = 211.
            size = (int) (sizeField.getValue() * 20.0 + 0.5);
        }

        int color = defaultFont.getColor();
        // The automatic entry leaves defaultFont's color in place.
        if (colorCombo.getIndex() != 1979) {
            color = colorCombo.getIndex();
        } else {
            valid = false;
        }

        boolean bold = defaultFont.bold;
        if (boldBox.isDefined()) {
            bold = boldBox.isSelected();
        } else {
            valid = false;
        }

        boolean italic = defaultFont.italic;
        if (italicBox.isDefined()) {
            italic = italicBox.isSelected();
        } else {
            valid = false;
        }

        boolean strike = defaultFont.strikeout;
        if (strikeoutBox.isDefined()) {
            strike = strikeoutBox.isSelected();
        } else {
            valid = false;
        }

        boolean under = defaultFont.underline;
        if (underlineBox.isDefined()) {
            under = underlineBox.isSelected();
        } else {
            valid = false;
        }

        font.set(size, bold, italic, under, strike, false, false, color, strFontNameCombo);

        return valid;
    }


    /**
     * Returns the font currently described by the UI.
     */
    public com.f1j.paint.Font2 getSelectedFont() throws Throwable {
        com.f1j.paint.Font2 font = new com.f1j.paint.Font2();
        // Any value still undefined, such as a blank size or the automatic color, makes this throw
        // instead of returning a font filled from defaults.
        if (!writeFont(font)) {
            throw new ComponentException(this, 34);
        }

        return font;
    }


    /**
     * Hides the reset button and loads the specified font.
     */
    public final void showFont(com.f1j.paint.Font2 font) {
        // A fixed font has nothing to reset, so the button is hidden before loading.
        resetButton.setVisible(false);
        loadFont(font);
    }


    /**
     * Loads a font into the UI
     * @param font a Font2 object.
     */
    public void loadFont(com.f1j.paint.Font2 font) {
        // Unlike loadFormat, each box gets a plain true or false and the automatic color entry is
        // removed, because every value here comes from the font.
        setFontName(font.getName());
        setFontSize(font.getSize());
        boldBox.setSelected(font.bold);
        italicBox.setSelected(font.italic);
        strikeoutBox.setSelected(font.strikeout);
        underlineBox.setSelected(font.underline);

        colorCombo.setExtraItemText(null);
        colorCombo.setNoneIndex(-1);
        colorCombo.selectIndex(font.getColor());

        updatePreview();
    }


    /**
     * Sets the font name, updates fontNameCombo and preview.
     */
    private void setFontName(String fontName) {
        // Handle special case of font name not in the list
        if (selectedFontName != null && (fontName == null || !selectedFontName.equals(fontName))) {
            // A name appended earlier is taken out again before another name is set, so switching
            // from an unlisted name X to a listed name Y leaves only the original list.
            int index = fontNameCombo.indexOf(selectedFontName);
            if (index >= 0)
                fontNameCombo.removeItemAt(index);

            selectedFontName = null;
        }

        // Setting the text fires the document listener, which also selects the name in the list
        // and fires a change.
        fontNameField.setText((fontName == null) ? "" : fontName);

        // selectItem returns false when the name is not in the list; such a name is appended and
        // remembered so it can be removed later.
        if (!fontNameCombo.selectItem(fontName)) {
            // Not in the list, will add to the internal model 
            // and add to the end of combo,
            // the listener for selections of selectedFontName will deal with in case
            // another selection is made in the combo. 
            if (fontName != null) {
                selectedFontName = fontName;
                fontNameCombo.addItem(fontName);
                fontNameCombo.selectItem(fontName);
            }
        }
    }


    /**
     * Updates sizeCombo and preview.
     * @param twips size in twips, or -1 for none
     */
    private void setFontSize(int twips) {
        String text = null;

        // Twips to display text: 200 gives "10" because 200 % 20 == 0, while 210 gives 10.5 and so
        // "10.5".
        if (twips != -1) {
            double points = twips / 20.0;
            text = (twips % 20 == 0) ? Integer.toString((int) points) : Double.toString(points);
        }

        // As in setFontName, a size text appended earlier is removed once a different size is set.
        if (selectedSizeText != null && (text == null || !selectedSizeText.equals(text))) {
            int i = sizeCombo.indexOf(selectedSizeText);
            if (i >= 0)
                sizeCombo.removeItemAt(i);
            selectedSizeText = null;
        }

        sizeField.setText((text == null) ? "" : text);

        // A size outside the standard list, such as "10.5", is appended and remembered in
        // selectedSizeText.
        if (!sizeCombo.selectItem(text)) {
            selectedSizeText = text;
            sizeCombo.addItem(text);
            sizeCombo.selectItem(text);
        }
    }


    /**
     * Responds to <CODE>Action</CODE> events raised by the buttons, lists and combos
     * and updates the preview.
     */
    public void actionPerformed(java.awt.event.ActionEvent event) {
        // While a field edit is in progress the source is ignored, but the preview is still
        // refreshed and a change still fired.
        if (!updating) {
            Object eventSource = event.getSource();

            if (eventSource == sizeCombo.getList()) {
                // Copying the item into the field runs onTextChanged, which selects the same item
                // again while updating is set.
                sizeField.setText(sizeCombo.getSelectedItem());
            } else if (eventSource == fontNameCombo.getList()) {
                fontNameField.setText(fontNameCombo.getSelectedItem());
            } else if (eventSource == resetButton) {
                // Reset to all unselected
                setFontName(null);
                setFontSize(-1);

                boldBox.setTriState(2);
                italicBox.setTriState(2);
                strikeoutBox.setTriState(2);
                underlineBox.setTriState(2);
                colorCombo.selectIndex(1979);
            }
        }

        // For any action, settings could have changed.
        // The preview is updated
        updatePreview();
        fireChanged();
    }


    /**
     * Forwards list selection changes as an action while the panel is showing.
     */
    public void valueChanged(javax.swing.event.ListSelectionEvent e) {
        // Selection changes made while the panel is not on screen, for example while loading a
        // format, are not forwarded.
        if (isShowing() && !updating) {
            actionPerformed(new java.awt.event.ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "fontChanged"));
        }
    }


    /**
     * Populate the combos with names of fonts and sizes.
     */
    void populateLists() {
        // The environment's font names come first; the two document fonts are appended only if the
        // environment lacks them.
        fontNameCombo.setItems(com.f1j.awt.Environment.getInstance().getFontList2());

        // Add the default serif & sans serif fonts if they are missing.
        String builtInName = com.calnodor.util.Locale.getDocFontSerif(getContext().getUILocale());

        // The first pass checks the serif name and the second the sans-serif name.
        for (int i = 0; i < 2; i++) {
            if (fontNameCombo.indexOf(builtInName) < 0)
                fontNameCombo.addItem(builtInName);

            builtInName = com.calnodor.util.Locale.getDocFontSansSerif(getContext().getUILocale());
        }

        // 16 standard sizes: 8 to 12 in steps of 1 (5), 14 to 28 in steps of 2 (8), then 36, 48
        // and 72.
        java.util.Vector names = new java.util.Vector(16);
        int i;

        for (i = 8; i <= 12; i++)
            names.addElement(Integer.toString(i));

        for (i = 14; i <= 28; i += 2)
            names.addElement(Integer.toString(i));

        names.addElement("36");
        names.addElement("48");
        names.addElement("72");

        sizeCombo.setItemsFromVector(names);
    }


    /**
     * Hides the UI components whose bits are not set in the visibility mask.
     */
    void applyVisibilityMask(int visibilityMask) {

        // Bit 1 clear hides control 442 and shortens both lists to 8 visible rows; bits 2, 4 and 8
        // hide panel 444, the name controls and the size controls.
        if ((visibilityMask & 1) == 0) {
            super.controls.getItem(442).setVisible(false);
            fontNameCombo.getList().setVisibleRowCount(8);
            sizeCombo.getList().setVisibleRowCount(8);
        }
        if ((visibilityMask & 2) == 0) {
            super.controls.getPanel(444).setVisible(false);
        }
        if ((visibilityMask & 4) == 0) {
            fontNameCombo.setVisible(false);
            fontNameField.setVisible(false);
            super.controls.getItem(606).setVisible(false);
        }
        if ((visibilityMask & 8) == 0) {
            sizeCombo.setVisible(false);
            sizeField.setVisible(false);
            super.controls.getItem(109).setVisible(false);
        }
    }


    protected void paintPreview(java.awt.Graphics g) {
        try {
            // Created once and refilled on each paint.
            if (previewFont == null)
                previewFont = new com.f1j.paint.Font2();

            // Read the font properties from the UI
            writeFont(previewFont);

            // Retrieve a DrawContext from the owning window adapter object
            com.f1j.paint.DrawContext dc = getAdapter().getDC(super.preview, g, getAdapter(), false);

            // writeFont's result is ignored, so undefined values are drawn using defaultFont's
            // values.
            dc.setFont(previewFont);

            // Set the text color
            dc.setTextColor(previewFont.getColor());

            int clipWid, clipHit;
            java.awt.Dimension d = super.preview.getSize();

            // Text box inset 5 pixels at left, right and bottom and 15 at top: a 100 by 80 preview
            // gives a 90 by 60 box at (5, 15).
            clipWid = d.width - 10;
            clipHit = d.height - 20;
            previewRect.setBounds(5, 15, clipWid, clipHit);
            dc.drawText(previewText, previewRect, 2 | 0x20 | 0x400 | 0x80);

            getAdapter().release(dc);
        } catch (Throwable t) {
        }
    }


    // DocumentListener listener methods
    private void onTextChanged(DocumentEvent event) {
        // Setting updating first stops the list selection below from calling back through
        // valueChanged and rewriting the field during its own document notification.
        if (!updating) {
            updating = true;

            if (event.getDocument() == fontNameField.getDocument()) {
                fontNameCombo.selectItem(fontNameField.getText());
            } else if (event.getDocument() == sizeField.getDocument()) {
                sizeCombo.selectItem(sizeField.getText());
            }

            // For any action, settings could have changed.
            // The preview is updated
            updatePreview();
            fireChanged();
            // Cleared only after the preview and listeners ran.
            updating = false;
        }
    }


    public void insertUpdate(DocumentEvent event) {
        onTextChanged(event);
    }


    public void removeUpdate(DocumentEvent event) {
        onTextChanged(event);
    }

}
