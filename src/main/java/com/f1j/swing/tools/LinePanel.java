package com.f1j.swing.tools;

import com.f1j.paint.Pen;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Format;
import com.calnodor.util.FormatImpl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComponent;

/**
 * The Line panel.
 * Lets the user choose a line style, color and weight.
 */
public class LinePanel extends com.f1j.swing.tools.DialogPanel implements TextListener {

    // Group of radiobuttons
    private javax.swing.JRadioButton noneRadio;
    private javax.swing.JRadioButton copyRadio;
    private javax.swing.JRadioButton hiddenRadio;
    private javax.swing.JRadioButton solidRadio;
    private javax.swing.JRadioButton customRadio;

    private LabelControl weightLabel;
    private PanelControl styleLabel;
    private ColorPalettePanel colorCombo;
    private LinePreview linePreview;
    private AngleDial weightField;

    private int visibilityMask;
    private Pen defaultLine = new Pen();
    private boolean weightUndefined = false;

    private String automaticText;

    private Pen previewLine;


    /**
     * Create the LinePanel.
     */
    public LinePanel(Dialog dialog) {
        super();
        // The 255 mask sets every visibility bit used by applyVisibilityMask, so all radios, the
        // weight controls, the style panel and the preview start visible.
        init(dialog, defaultLine, 255);
    }


    /**
     * The label text is looked up once and cached on first use; it is not fetched during
     * construction.
     */
    private String automaticText() {
        if (automaticText == null)
            automaticText = super.controls.getString(676);

        return automaticText;

    }


    /**
     * A component asked to show stays hidden unless its bit is set in the panel mask, so the mask
     * always overrides a caller's request. Hiding ignores the mask.
     */
    private void setComponentVisible(Component c, int mask, boolean visible) {
        if (c != null) {
            if (visible)
                visible = (visibilityMask & mask) != 0;

            c.setVisible(visible);
        }
    }


    private void init(Dialog dialog, Pen defaultLine, int visibilityMask) {
        this.visibilityMask = visibilityMask;

        // The preview has to exist before initPanel, because initPanel may call
        // createCustomControl, which returns linePreview for slot 624.
        linePreview = new LinePreview(dialog.getAdapter());
        super.initPanel(dialog, 682, 682, "penChanged");

        // Find and initialize UI components
        noneRadio = super.controls.getRadioButton(589);
        copyRadio = super.controls.getRadioButton(139);
        hiddenRadio = super.controls.getRadioButton(76);
        solidRadio = super.controls.getRadioButton(592);
        customRadio = super.controls.getRadioButton(623);

        styleLabel = super.controls.getPanelControl(444);
        weightLabel = super.controls.getLabel(625);
        colorCombo = super.controls.getColorPalette(445);
        weightField = super.controls.getAngleDial(626);

        // Color 0 is the starting default, until setLine replaces it with the default pen's color.
        colorCombo.setNoneIndex(0);
        // Typing in the weight field reaches textValueChanged, which refreshes the preview and
        // fires a change.
        weightField.textField.addListener(this);

        // The mask is applied before setLine, so the first preview is drawn with the components
        // already hidden.
        applyVisibilityMask(visibilityMask);

        setLine(defaultLine);

    }


    /** 
     * Returns a boolean for whether user input is sufficient to create a formatting change.
     * In the case of weight field the field may remain blank if the weight is set to automatic.
     * @return boolean
     */
    private boolean isLineValid() {
        boolean isValid = false;

        // Check if the user opted to set no border(s)
        if ((noneRadio != null && noneRadio.isVisible() && noneRadio.isSelected()) // None button is visible and selected
            || (copyRadio != null && copyRadio.isVisible() && copyRadio.isSelected()) // Copy button is visible and selected
            || (hiddenRadio != null && hiddenRadio.isVisible() && hiddenRadio.isSelected())) // Hidden button is visible and selected
            isValid = true;

        // Check for valid weight
        else if (weightField != null) {
            // A blank weight is accepted only when the loaded weight was -1 (undefined). Otherwise
            // the field must parse.
            if (weightUndefined) { // The previous lineweight was -1
                String strWeight = weightField.getValueText();
                if (strWeight == null || strWeight.length() <= 0) // The weight field is blank
                    isValid = true;
            }

            // This parse runs even after the blank case above. It can only turn a result to true,
            // so a blank undefined weight stays valid. An exception leaves the current result
            // unchanged.
            try {
                weightField.getValue(); // If no errors are thrown after this line then the weight field is valid
                isValid = true;
            } catch (Throwable t) {
            }
        }

        return isValid;
    }


    public void textValueChanged(TextEvent event) {
        updatePreview();
        fireChanged();
    }


    /**
     * Responds to <CODE>Action</CODE> events raised by the buttons, lists and combos
     * and updates the preview.
     */
    public void actionPerformed(ActionEvent event) {

        // Get the source of the current Action Event
        Object eventSource = event.getSource();

        // Did the event come from the None radiobutton, is it selected
        if (eventSource == noneRadio) {
            // None is handled outside the else-if chain below. Because noneRadio is never one of
            // the later sources, the chain still does not run for it.
            selectNone();
        }

        if (eventSource == copyRadio) {
            selectCopy();
        } else if (eventSource == hiddenRadio) {
            selectHidden();
        } else if (eventSource == solidRadio) {
            selectSolid();
        } else if (eventSource == customRadio) {
            selectCustom();
        } else if (eventSource == colorCombo) {
            // A color choice also goes to the style list's sample, so the custom styles are drawn
            // in that color.
            linePreview.setLineStyle(colorCombo.getIndex());
        }

        // For any action, settings could have changed.
        // The preview is updated
        updatePreview();
        fireChanged();
    }


    /**
     * Returns false when the color is the automatic entry or the weight is blank or unparsable.
     * The pen's color and weight are left unchanged in those cases. The style has already been
     * written by the caller.
     */
    private boolean writeWeightAndColor(Pen line) {
        boolean valid = true;

        // 1979 marks the automatic color entry
        if (colorCombo != null && colorCombo.getIndex() != 1979) {
            line.setColor(colorCombo.getIndex());
        } else {
            valid = false;
        }

        // The weight is stored in twentieths, rounded half up. For example, 1.5 gives 1.5*20+0.5 =
        // 30.5, which becomes 30.
        if (isLineValid()) {
            String strWeight = weightField.getValueText();

            if (strWeight == null || strWeight.length() < 1) {
                valid = false;

            } else {
                try {
                    line.setWeight((int) (weightField.getValue() * 20.0 + 0.5));
                } catch (Throwable t) {
                    valid = false;
                }
            }
        }

        return valid;
    }


    /**
     * Returns false without changing the pen when the input is invalid and throwexc is false.
     * Returns false after partial writes when None is selected or the color or weight is automatic
     * or blank. With throwexc true, invalid input throws instead.
     */
    public boolean writeLineChecked(Pen line, boolean throwexc) throws ComponentException {
        // Get the pen state from the UI input controls and write it to the Pen object (the argument line)
        boolean valid = true;

        if (!isLineValid()) {
            if (throwexc)
                throw new ComponentException(weightField.textField, 34);
            else
                return false;
        }

        // None writes nothing to the pen. The false result tells callers there is no line.
        if (noneRadio != null && noneRadio.isSelected()) {
            valid = false;
        } else if (copyRadio != null && copyRadio.isSelected()) {
            // Copy takes the whole stored default pen, including its auto flag.
            line.copyFrom(defaultLine);
        } else {

            line.setAuto(false);

            if (hiddenRadio != null && hiddenRadio.isSelected()) {
                // Style 0xff is the hidden style. loadLine maps it back to the Hidden radio.
                line.setStyle(0xff);

            } else if (solidRadio != null && solidRadio.isSelected()) {
                line.setStyle(1);

                valid = writeWeightAndColor(line);

            } else if (customRadio != null && customRadio.isSelected() && linePreview != null) {
                // Custom list entries map to pen styles starting at 3: index 0 is style 3, index 2
                // is style 5. applyLineState reverses this with penStyle - 3.
                int penStyle = 3 + linePreview.getSelectedIndex();
                line.setStyle(penStyle);

                valid = writeWeightAndColor(line);
            }
        }

        return valid;
    }


    public boolean writeLine(Pen line) throws ComponentException {
        return writeLineChecked(line, true);
    }


    /**
     * Returns the currently selected line style as a Pen.
     */
    public Pen getLine() throws ComponentException {
        // The check runs here as well as in writeLine, so the exception is raised before a Pen is
        // allocated.
        if (!isLineValid()) {
            throw new ComponentException(weightField.textField, 34);
        }
        Pen line = new Pen();
        // The false result is ignored, so a None or automatic selection still returns a partly
        // filled pen.
        writeLine(line);
        return line;
    }


    /**
     * Sets the default line style.
     * The class keeps its own copy of the default.
     */
    public void setLine(Pen line) {
        // The pen is copied into the field, so later changes to the caller's pen do not reach the
        // panel. Passing defaultLine itself skips a self-copy.
        if (line != defaultLine) {
            defaultLine.copyFrom(line);
        }

        colorCombo.setNoneIndex(defaultLine.getColor());
        updatePreview();
    }


    private void setColorAndWeight(int color, int width) {

        // A color of -1 means undefined. It is shown as the automatic extra entry, with the
        // sentinel 1979 as its value.
        if (color == -1) {
            colorCombo.setExtraItemText(automaticText());
            colorCombo.setNoneIndex(1979);
            colorCombo.selectIndex(1979);
        } else {
            colorCombo.selectIndex(color);
        }

        // This flag lets isLineValid accept a blank weight field.
        weightUndefined = (width == -1);

        if (width == -1) {
            weightField.textField.setText("");
        } else {
            // The weight is in twentieths and is shown in whole units. For example, 30 displays as
            // 1.5.
            weightField.setValue(width / 20.0);
        }
    }


    private void applyLineState(boolean hasNone, boolean hasUndefDefault, boolean isUndefDefault, int penStyle, int color, int width) {
        // The radios are shown only when the load asks for them and the mask allows them.
        setComponentVisible(noneRadio, 0x80, hasNone);
        setComponentVisible(copyRadio, 1, hasUndefDefault);

        // The extra color item and the style index are reset first, so no automatic entry or style
        // from a previous load remains.
        colorCombo.setPaletteIndex(0);
        colorCombo.setExtraItemText(null);
        colorCombo.setNoneIndex(-1);
        linePreview.setSelectedIndex(0);

        if (hasNone) {
            selectNone();
        } else if (isUndefDefault) {
            selectCopy();
        } else if (penStyle == 0xff) {
            selectHidden();
        } else if (penStyle == 1) {
            selectSolid();
            setColorAndWeight(color, width);
        } else {
            selectCustom();
            setColorAndWeight(color, width);

            // Style 2 keeps index 0. Any other style selects list entry penStyle - 3. A style
            // below 2 would give a negative index.
            if (penStyle != 2)
                linePreview.setSelectedIndex(penStyle - 3);
        }

        updatePreview();
    }


    /**
     * Loads the line Pen into the UI.
     */
    public void loadLine(Pen line) {
        // A pen is never "none". The Copy radio is offered, and it is selected when the pen is
        // automatic.
        applyLineState(false, true, line.isAuto(), line.getStyle(), line.getColor(), line.getWeight());
    }


    /**
     * Loads the line settings of the format into the UI.
     */
    public void loadFormat(Format format) {
        try {
            // Attribute 34 undefined means None. Attributes 35 and 36 undefined pass -1 for the
            // color and weight. Any exception, including the FormatImpl cast, leaves the UI as it
            // was before the call.
            applyLineState(format.isUndefined((short) 34), ((FormatImpl) format).isUsed((short) 37), format.isLineAuto(), format.getLineStyle(), format
                .isUndefined((short) 35) ? -1 : format.getLineColorIndex(), format.isUndefined((short) 36) ? -1 : format.getLineWeight());
        } catch (Throwable t) {
        }
    }


    /**
     * This is the Format counterpart of writeWeightAndColor. An automatic color marks attribute 35
     * undefined, and a blank weight marks attribute 36 undefined.
     */
    private void writeWeightAndColorFormat(Format format) throws Throwable {
        if (colorCombo != null && colorCombo.getIndex() != 1979) {
            format.setLineColorIndex(colorCombo.getIndex());
        } else {
            format.setUndefined((short) 35, true);
        }

        if (isLineValid()) {
            String strWeight = weightField.getValueText();

            if (strWeight == null || strWeight.length() < 1) {
                format.setUndefined((short) 36, true);
            } else {
                // The weight uses the same rounding to twentieths as writeWeightAndColor.
                format.setLineWeight((int) (weightField.getValue() * 20.0 + 0.5));
            }

        }
    }


    /**
     * Writes the current UI selection to the format object.
     * Throws an exception if the input is invalid.
     */
    public void writeFormat(Format format) throws ComponentException {
        // Invalid input throws against the weight text field with code 34, so the caller can
        // direct focus to the weight field.
        if (!isLineValid()) {
            throw new ComponentException(weightField.textField, 34);
        }

        // Any failure in the format setters is swallowed, so the format may be left partly
        // written.
        try {
            if (noneRadio != null && noneRadio.isSelected()) {
                format.setUndefined((short) 34, true);
            } else if (copyRadio != null && copyRadio.isSelected()) {
                // Copy writes the default pen's values and marks the line automatic.
                format.setLineStyle((short) defaultLine.getStyle());
                format.setLineColorIndex(defaultLine.getColor());
                format.setLineWeight(defaultLine.getWeight());
                format.setLineAuto(true);
            } else {
                format.setLineAuto(false);

                if (hiddenRadio != null && hiddenRadio.isSelected()) {
                    format.setLineStyle((short) 0xff);
                } else if (solidRadio != null && solidRadio.isSelected()) {
                    format.setLineStyle((short) 1);

                    writeWeightAndColorFormat(format);
                } else if (customRadio != null && customRadio.isSelected() && linePreview != null) {
                    int penStyle = 3 + linePreview.getSelectedIndex();
                    format.setLineStyle((short) penStyle);

                    writeWeightAndColorFormat(format);
                }
            }
        } catch (Throwable t) {
        }
    }


    /**
     * Creates custom component for the slot.
     * Returns the line preview for its slot and the generic custom component otherwise.
     * @param ci control info.
     * @return JComponent with the component.
     */
    public JComponent createCustomControl(ControlInfo ci) {
        JComponent value;

        // Slot 624 has to receive the preview built in init. Every other slot uses the generic
        // control.
        switch (ci.id) {
          
        case 624:
            value = linePreview;
            break;
            
        default:
            value = super.createCustomControl(ci);
            break;
        }

        return value;
    }


    /**
     * Apply the visibilityMask to the visible state of all the UI components.
     */
    void applyVisibilityMask(int visibilityMask) {
        // Hide the components whose bits are not set in the mask
        if ((visibilityMask & 0x80) == 0) {
            noneRadio.setVisible(false);
        }
        if ((visibilityMask & 1) == 0) {
            copyRadio.setVisible(false);
        }
        if ((visibilityMask & 2) == 0) {
            hiddenRadio.setVisible(false);
        }
        if ((visibilityMask & 4) == 0) {
            solidRadio.setVisible(false);
        }
        if ((visibilityMask & 8) == 0) {
            customRadio.setVisible(false);
            linePreview.setVisible(false);
        }
        if ((visibilityMask & 0x20) == 0) {
            weightLabel.setVisible(false);
            weightField.setVisible(false);
        }
        if ((visibilityMask & 0x10) == 0) {
            styleLabel.setVisible(false);
        }

        if ((visibilityMask & 0x40) == 0) {
            super.preview.setVisible(false);
        }
    }


    /**
     * None, Copy and Hidden disable all line settings. Solid enables the color and weight but not
     * the style list. Custom enables everything.
     */
    private void selectNone() {
        styleLabel.setEnabled(false);
        colorCombo.setEnabled(false);
        weightLabel.setEnabled(false);
        weightField.setEnabled(false);
        linePreview.setEnabled(false);
        noneRadio.setSelected(true);
    }


    private void selectCopy() {
        styleLabel.setEnabled(false);
        colorCombo.setEnabled(false);
        weightLabel.setEnabled(false);
        weightField.setEnabled(false);
        linePreview.setEnabled(false);
        copyRadio.setSelected(true);
    }


    private void selectHidden() {
        styleLabel.setEnabled(false);
        colorCombo.setEnabled(false);
        weightLabel.setEnabled(false);
        weightField.setEnabled(false);
        hiddenRadio.setSelected(true);
        linePreview.setEnabled(false);
    }


    private void selectSolid() {
        styleLabel.setEnabled(true);
        colorCombo.setEnabled(true);
        weightLabel.setEnabled(true);
        weightField.setEnabled(true);
        linePreview.setEnabled(false);
        solidRadio.setSelected(true);
    }


    private void selectCustom() {
        styleLabel.setEnabled(true);
        colorCombo.setEnabled(true);
        weightLabel.setEnabled(true);
        weightField.setEnabled(true);
        customRadio.setSelected(true);
        linePreview.setEnabled(true);
    }


    protected void paintPreview(java.awt.Graphics g) {
        // The draw context is released after the try block, so it is returned even when drawing
        // throws.
        com.f1j.paint.DrawContext dc = getAdapter().getDC(super.preview, g, getAdapter(), false);

        try {
            if (previewLine == null)
                previewLine = new Pen();

            // The pen is reused between paints. Nothing is drawn when the selection gives no
            // complete line, such as None or an automatic color or weight.
            if (writeLineChecked(previewLine, false)) {
                dc.setPen(previewLine);

                java.awt.Dimension sz = super.preview.getSize();
                // The line is drawn across the preview width, with a 10 pixel margin on each side,
                // 4 pixels below the vertical center.
                int y = sz.height / 2 + 4;
                dc.moveTo(10, y);
                dc.lineTo(sz.width - 10, y);
            }
        } catch (Throwable t) {
        }

        getAdapter().release(dc);
    }

}
