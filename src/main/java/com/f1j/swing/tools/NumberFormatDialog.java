/*
 * Panel for choosing a number format code, with a category list, a list of sample codes per
 * category, a code field and a preview. Picking a category fills the format list from the matching
 * String array in formatSamples; picking a sample copies it into the code field and commits it,
 * and typing in the field commits as well. commitFormat parses the code under the adapter lock
 * and, on success, formats the sample number into previewBuffer, which paintPreview draws.
 * saveFormat stores the last committed code text in the Format.
 */
package com.f1j.swing.tools;

import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Format;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.StringParser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;

public class NumberFormatDialog extends DialogPanel {

    private JCheckBox showDefaultCheck;
    private JTextField formatCodeField;
    private SortedListPane categoryList;
    private SortedListPane formatList;
    private JPanel detailPanel;
    private Object[] formatSamples;
    private Bounds previewBounds;
    private FormatBuffer previewBuffer;
    private Cell sampleNumber;
    private Font2 previewFont;
    private FormatSpec numberFormatter;
    private String currentFormat;
    /**
     * -1 until the first category selection, so the first category event always fills the format
     * list.
     */
    int lastCategoryIndex = -1;

    public NumberFormatDialog (Dialog dialog, int hideMask,
        Object[] sources) {
        super ();
        initComponents (dialog, hideMask, sources);
    }

    void initComponents (Dialog dialog, int hideMask,
            Object[] format) {

        super.initPanel (dialog, 0x000002A7, 0x000002A7, "numberFormatChanged");

        previewFont = new Font2 (Locale.getUIFont (getAdapter ().
            getUILocale ()), 240, false, false);

        formatSamples = format;
        previewBounds = new Bounds ();
        previewBuffer = new FormatBuffer ();
        sampleNumber = new Cell ();
        // Preview value used unless loadFormat receives a format that brings its own sample.
        sampleNumber.setValue (1.23456789E06);

        numberFormatter = new FormatSpec (0, false);
        // get the custom text edit

        formatCodeField = super.controls.textField (0x0000026C);
        categoryList = super.controls.sortedList (0x00000269);
        formatList = super.controls.sortedList (0x0000026D);
        showDefaultCheck = super.controls.checkBox (0x0000026E);

        detailPanel = super.controls.panel (0x00000267);
        super.controls.fillList (categoryList, 0x000002A8);

        setOptionsVisible (hideMask);
    }

    void setOptionsVisible (int hideMask) {
        // A clear bit hides its control: bit 1 the default check, bit 2 the preview canvas.
        if ((hideMask & 1) == 0)

            showDefaultCheck.setVisible (false);
        if ((hideMask & 2) == 0)
            super.previewCanvas.setVisible (false);
    }

    void updateDetailState () {
        // The detail controls stay enabled only while the default check is not selected.
        boolean detailEnabled = !showDefaultCheck.isSelected ();
        ComponentBase.enableComponent (detailPanel, detailEnabled);
    }

    public void loadFormat (Format format) {
        Cell sample = format.getValueFormatSampleValue ();

        // use the format's own sample value when it has one

        if (sample != null)
            sampleNumber = sample;

        short transFormatType = format.getValueFormatType ();

        String use = format.getValueFormatLocal ();
        currentFormat = use;
        formatCodeField.setText (use);
        // The format type is used directly as the category index, so the category order must
        // follow the type codes.
        categoryList.setSelectedIndex (transFormatType);
        updatePreview ();
    }

    public void saveFormat (Format format) throws ComponentException {

        try {
            // currentFormat is whatever commitFormat last read, even if it failed to parse; the
            // format's rejection becomes a ComponentException on the code field.
            format.setValueFormatLocal (currentFormat);
        } catch (F1Exception e) {

            throw new ComponentException (formatCodeField,
            0x000002A9);
        }
    }

    public boolean isShowDefaultSelected () {
        return showDefaultCheck.isSelected ();
    }

    public void setShowDefaultSelected (boolean selected) {
        showDefaultCheck.setSelected (selected);
        updateDetailState ();
    }

    void showCategoryFormats (int where) {
        // Each element of formatSamples must be a String array; the first entry equal to the field
        // text is selected, otherwise the selection is left alone.
        formatList.setItems ( (String[])formatSamples[where]);

        int formatCount = formatList.getItemCount ();
        String custom = formatCodeField.getText ();
        for (int index = 0; index < formatCount; ++index) {
            if (custom.equals (formatList.getItem (index))) {
                formatList.setSelectedIndex (index);
                break;
            }
        }
    }

   /** Handle action events.

    Re-parse the format code and refresh the sample.

    @param e the event

     */
    public void actionPerformed (ActionEvent e) {
        updateDetailState ();
        // The preview updates only when the code parsed, so an invalid code keeps showing the last
        // good sample; the change is announced either way.
        if (commitFormat ())
            updatePreview ();
        fireChanged ();

    }

   /* (non-Javadoc)
    * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
    */
    public void valueChanged (ListSelectionEvent e) {

        Object source = e.getSource ();

        if (source == categoryList.getList ()) {

            int index = categoryList.getSelectedIndex ();

            // only react when the category changes
            if (index != lastCategoryIndex) {
                // Repeated selection events for the same category do not reload the format list.
                lastCategoryIndex = index;
                showCategoryFormats (index);
            }
        } else if (source == formatList.getList ()) {
            String format = formatList.getSelectedItem ();
            // Skips when the field already holds this code, avoiding a second commit of the same
            // text.
            if (format != null && 
                    !formatCodeField.getText ().equals (format)) {
                formatCodeField.setText (format);
                actionPerformed (new ActionEvent (e.getSource (),
                    ActionEvent.ACTION_PERFORMED,
                    "numberFormatChanged"
                ));
            }
        }

    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    public void insertUpdate (DocumentEvent e) {

        // Every insertion into the code field recommits at once.
        actionPerformed (new ActionEvent (formatCodeField,
            ActionEvent.ACTION_PERFORMED, "numberFormatChanged"));
    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    public void removeUpdate (DocumentEvent e) {

        // Every removal from the code field recommits at once.
        actionPerformed (new ActionEvent (formatCodeField,
            ActionEvent.ACTION_PERFORMED, "numberFormatChanged"));

    }

   /** Paint the sample box.

    @param g the graphics to paint into

     */
    protected void paintPreview (Graphics g) {
        DrawContext dc = getAdapter ().getDC (super.previewCanvas,
            g, getAdapter (), false);

        dc.setFont (previewFont);
        dc.setColor (previewFont.getColor ());
        Dimension size = super.previewCanvas.getSize ();
        previewBounds.setBounds (5, 15, size.width - 10, size.height - 20);
        // These are layout flags passed through to drawText as they are.
        dc.drawText (previewBuffer, previewBounds, 2 | 0x20 | 0x400 | 0x80);
        getAdapter ().release (dc);
    }

    private boolean commitFormat () {
        boolean success = false;

        getAdapter ().getLock ();

        try {
            currentFormat = formatCodeField.getText ();
            // An empty code falls back to the first sample of the first category, and that
            // fallback is also what saveFormat stores.
            if (0 == currentFormat.length ())
                currentFormat = ( (String[])formatSamples[0])[0];
            Group group = getGroup ();
            StringParser parser = group.getStringParser (currentFormat);

            // previewBuffer and the returned flag change only when the code parses.
            if (numberFormatter.parse (group, parser, null,
                group.getBasicLocaleInfo ())) {
                numberFormatter.formatValue (group, sampleNumber, previewBuffer);
                success = true;
            }
        } finally {
            getAdapter ().releaseLock ();
        }
        return success;
    }
}
