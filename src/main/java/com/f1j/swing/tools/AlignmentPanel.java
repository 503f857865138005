/*
 * Dialog panel that edits a format's text orientation, wrap, shrink, horizontal and vertical
 * alignment and reading order, and draws a sample text laid out with the current choices.
 * loadFormat reads the Format into the controls through applyState, and saveFormat writes the
 * controls back, using setUndefined wherever a control shows no definite choice. Combo boxes get a
 * mixed entry at index 0 when the format leaves an attribute undefined, and getSelectedOption
 * subtracts it so indices stay value codes. Radio clicks and angle-field edits keep the dial and
 * buttons in step, then refresh the preview, which paintPreview builds by reading the controls
 * into a reused TextFormat. The setAllow flags must be set before loadFormat, since only
 * loadFormat passes them to the shrink box.
 */
package com.f1j.swing.tools;

import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.TextFormat;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Format;
import com.calnodor.util.Locale;
import com.calnodor.util.TextBuffer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Registered on the angle dial's text field, so typed angles arrive in textValueChanged.
 */
public class AlignmentPanel extends DialogPanel implements TextListener {

    // Orientation
    private JRadioButton undefinedOrientationRadio;
    private JRadioButton stackedRadio;
    private JRadioButton horizontalRadio;
    private JRadioButton rotatedMinusRadio;
    private JRadioButton rotatedPlusRadio;
    private JRadioButton rotatedMinus90Radio;
    private JRadioButton customAngleRadio;
    // Text
    private LabeledLinePanel indentControl;
    private TriStateCheckBox wrapCheck;
    private TriStateCheckBox shrinkCheck;
    // Properties
    private JComboBox horizontalAlignBox;
    private JComboBox verticalAlignBox;
    private JPanel separatorPanel;
    private LabelControl readingOrderPanel;
    private JComboBox readingOrderBox;
    //** Orientation
    private AngleDial angleDial;
    //** Sample
    private Bounds drawBounds;
    private TextBuffer sampleText;
    private Font2 sampleFont;
    /**
     * True when the horizontal list's indices are the stored alignment codes themselves; otherwise
     * indices 0 to 3 stand for codes 1, 2, 3 and 5.
     */
    private boolean legacyAlignment;
    /**
     * Starts with all low 16 bits set and is replaced by the constructor's mask after
     * setAvailableOptions has run; applyVisibility tests each control's bit against it.
     */
    private int visibilityMask = 0xFFFF;
    private boolean dirtyFlag = false;
    /**
     * These three are set only through their setters and read only by loadFormat, which feeds them
     * to the shrink box in place of values from the format.
     */
    private boolean allowWrap = false;
    private boolean allowAlign = false;
    private boolean allowDirection = false;
    /**
     * Stays null until getMixedText first runs, and until then isMixedItem reports that no box
     * holds a mixed entry.
     */
    private String mixedText;
    /**
     * Created on the first paint and reused by every later preview.
     */
    private TextFormat alignmentState;

   /** Constructor.
    *
    *  @param dialog the dialog that holds this panel.
    *  @param all mask of the options to show
    *  @param align horizontal alignment list id
    *  @param vertical vertical alignment list id
    */
    public AlignmentPanel (Dialog dialog, int all, int align, 
        int vertical) {
        super ();
        initComponents (dialog, all, align, vertical);
    }

   /** Initialize UI components.
    */
    void initComponents (Dialog dialog, 
            int all, int align, int vertical) {

        super.initPanel (dialog, 0x0000028F, 0x0000028F, "alignmentChanged");

        sampleFont = new Font2 (Locale.getUIFont (getAdapter ().
            getUILocale ()), 180, false, false);
        super.previewCanvas.setPreviewSize (100, 80);
        // Read once from a resource string and laid out again on every paint.
        sampleText = new TextBuffer (super.controls.getString (0x00000294));
        drawBounds = new Bounds ();
        //** Orientation

        undefinedOrientationRadio = super.controls.radioButton (0x0000024D);
        stackedRadio = super.controls.radioButton (0x0000008B);
        horizontalRadio = super.controls.radioButton (0x0000004C);
        rotatedMinusRadio = super.controls.radioButton (0x00000222);
        rotatedPlusRadio = super.controls.radioButton (0x0000024E);
        rotatedMinus90Radio = super.controls.radioButton (0x0000024F);
        customAngleRadio = super.controls.radioButton (0x0000006C);
        indentControl = super.controls.labeledLine (0x00000247);
        wrapCheck = super.controls.triStateCheckBox (0x00000248);

        shrinkCheck = super.controls.triStateCheckBox (0x00000249);
        angleDial = super.controls.angleDial (0x0000004D);
        //** Properties

        horizontalAlignBox = super.controls.comboBox (0x0000022C);
        verticalAlignBox = super.controls.comboBox (0x0000022E);
        separatorPanel = super.controls.panel (0x0000024A);
        readingOrderPanel = super.controls.labelControl (0x0000024B);
        readingOrderBox = super.controls.comboBox (0x0000024C);
        //-------------------------------------------
        // populate horizontal alignment
        super.controls.fillComboBox (horizontalAlignBox, align);
        // populate vertical alignment
        super.controls.fillComboBox (verticalAlignBox, vertical);
        // populate reading order
        super.controls.fillComboBox (readingOrderBox, 0x00000295);
        // add orientation listeners
        angleDial.angleField.addListener (this);

        // set which options to display
        setAvailableOptions (all);
        // the legacy horizontal list uses the raw alignment values

        legacyAlignment = (align == 0x00000290);
        // From here on applyState shows a control only when its bit is set in this mask as well as
        // its own condition holding.
        visibilityMask = all;
    }

    /**
     * Shows primary, and companion with it, only when condition holds and mask shares a bit with
     * visibilityMask, and returns that result so callers fill a control only while it shows. A
     * null primary leaves both untouched and returns false. Example: mask 0x200 against a
     * visibilityMask of 0x28F gives 0x200, so the control shows if condition is true.
     */
    private boolean applyVisibility (Component primary, Component companion,
        int mask, boolean condition) {
        boolean descriptorVisible = false;

        if (primary != null) {
            descriptorVisible = condition && ((visibilityMask & mask) != 0);
            primary.setVisible (descriptorVisible);
            if (companion != null)
                companion.setVisible (descriptorVisible);
        }
        return descriptorVisible;
    }

    /**
     * Same test for a control that has no companion.
     */
    private boolean applySingleVisibility (Component control, int mask, boolean state) {
        return applyVisibility (control, null, mask, state);
    }

    /**
     * Touches only the shrink box; while it is disabled isShrinkChecked and isShrinkSelected
     * report false and isShrinkActive is false.
     */
    public void setWrapEnabled (boolean wrapEnabled) {
        shrinkCheck.setEnabled (wrapEnabled);
    }

   /** Set which components are visible by default.
    *
    *  @param all the mask
    */
    void setAvailableOptions (int all) {

        //** Orientation

        if ((all & 1) == 0)
            stackedRadio.setVisible (false);
        if ((all & 2) == 0)
            horizontalRadio.setVisible (false);
        if ((all & 4) == 0)
            rotatedMinusRadio.setVisible (false);
        if ((all & 8) == 0)
            rotatedPlusRadio.setVisible (false);
        if ((all & 16) == 0)
            rotatedMinus90Radio.setVisible (false);
        if ((all & 32) == 0)
            customAngleRadio.setVisible (false);
        // 0x140 is 64 plus 256, so the indent line hides only when both the wrap bit and the
        // shrink bit are clear; nothing in this method makes a control visible again.
        if ((all & 0x140) == 0)
            indentControl.setVisible (false);
        if ((all & 64) == 0)
            wrapCheck.setVisible (false);
        if ((all & 256) == 0)
            shrinkCheck.setVisible (false);

        // Bit 128 governs the sample canvas, while the separator is hidden whatever the mask
        // holds.
        if ((all & 128) == 0)
            super.previewCanvas.setVisible (false);
        // by default, these properties are not applicable
        separatorPanel.setVisible (false);
    }

    /**
     * Loads the resource string on first use and caches it for isMixedItem and
     * hasExplicitSelection.
     */
    private String getMixedText () {
        if (null == mixedText)
            mixedText = super.controls.getString (0x000002A4);
        return mixedText;
    }

    /**
     * Index 0 counts as the mixed entry only when it matches the cached text by reference or by
     * equals.
     */
    private boolean isMixedItem (JComboBox currentCombo) {
        if (mixedText != null) {
            String text = (String)currentCombo.getItemAt (0);
            if (mixedText == text || mixedText.equals (text))
                return true;
        }
        return false;
    }

    /**
     * Inserts the entry only if it is not already there, so repeated loads of an undefined value
     * do not stack copies, and selects it in either case.
     */
    private void insertMixedItem (JComboBox currentCombo) {
        if (!isMixedItem (currentCombo))
            currentCombo.insertItemAt (getMixedText (), 0);
        currentCombo.setSelectedIndex (0);
    }

    /**
     * Called before selecting a defined value so that list indices again equal value codes.
     */
    private void removeMixedItem (JComboBox currentCombo) {
        if (isMixedItem (currentCombo))
            currentCombo.removeItemAt (0);
    }

    /**
     * Pushes one format's values into the controls. When same is false every orientation control
     * is hidden and none is selected; otherwise the orientation code picks one button and sets the
     * dial. The Used flags decide which text and alignment controls show, and the Defined flags
     * choose between a definite value and the undetermined or mixed state.
     */
    private void applyState (boolean same, boolean orientationUsed, int orientation,
        boolean wrapUsed, boolean wrapDefined, boolean wordWrap, boolean shrink1,
        boolean shrink2, boolean shrinkUsed, boolean alignUsed, boolean horizontalDefined,
        int horiz, boolean verticalUsed, boolean verticalDefined, int vertical,
        boolean readUsed, boolean readOK, int readseq) {

        // The undefined button shows only when orientation is in use but has no defined value.
        applySingleVisibility (undefinedOrientationRadio, 0x00000800,
            (same && !orientationUsed));
        applySingleVisibility (stackedRadio, 0x00000001, same);

        applySingleVisibility (horizontalRadio, 0x00000002, same);
        applySingleVisibility (rotatedMinusRadio, 0x00000004, same);
        applySingleVisibility (rotatedPlusRadio, 0x00000008, same);
        applySingleVisibility (rotatedMinus90Radio, 0x00000010, same);

        applySingleVisibility (customAngleRadio, 0x00000020, same);
        applySingleVisibility (angleDial, 0x00000020, same);

        if (same) {
            if (orientationUsed) {
                // Codes 91 and 92 pick the rotatedMinus and stacked buttons, as saveFormat writes
                // them, and reset orientation so the dial shows 0; 0, 90 and -90 leave the dial at
                // that angle, and any other code counts as a custom angle, so 45 selects the
                // custom button and sets the dial to 45.
                switch (orientation) {
                    case 0: // horizontal orientation
                        if (horizontalRadio != null)
                            horizontalRadio.setSelected (true);
                        break;
                    case 90: // rotated 90 degrees

                        if (rotatedPlusRadio != null)
                            rotatedPlusRadio.setSelected (true);
                        break;
                    case -90: // rotated -90 degrees

                        if (rotatedMinus90Radio != null)
                            rotatedMinus90Radio.setSelected (true);
                        break;
                    case 91:

                        if (rotatedMinusRadio != null)
                            rotatedMinusRadio.setSelected (true);
                        orientation = 0;
                        break;
                    case 92:
                        if (stackedRadio != null)
                            stackedRadio.setSelected (true);
                        orientation = 0;
                        break;
                    default: // custom angle
                        if (customAngleRadio != null)
                            customAngleRadio.setSelected (true);
                        break;
                }
            } else if (undefinedOrientationRadio != null)
                undefinedOrientationRadio.setSelected (true);

            if (angleDial != null) {

            }
            angleDial.setAngle (orientation);
        }
        //** Text
        applySingleVisibility (indentControl, 0x00000140, (wrapUsed ||
            shrink1));

        // Tri-state 1 or 0 follows the wrap value; 2 is used when the format leaves wrap
        // undefined.
        if (applySingleVisibility (wrapCheck, 0x00000040, wrapUsed)) {
            wrapCheck.setTriState (wrapDefined ? (wordWrap ?
                1 : 0) : 2);
        }
        // loadFormat passes allowDirection, allowWrap and allowAlign here, so the shrink box shows
        // when allowDirection is set, is undetermined when allowWrap is false, and is otherwise
        // checked according to allowAlign.
        if (applySingleVisibility (shrinkCheck, 0x00000100, shrink1)) {
            shrinkCheck.setTriState (shrink2 ? (shrinkUsed ? 1
                : 0) : 2);
        }
        if (applySingleVisibility (horizontalAlignBox, 0x00000200, alignUsed)) {
            if (horizontalDefined) {
                // The mixed entry goes first so the index set below lands on the real item.
                removeMixedItem (horizontalAlignBox);
                int horizontalValue;

                // Non-legacy codes 1, 2, 3 and 5 become indices 0 to 3 and any other code shows
                // index 0; for example code 5 selects index 3, and saveFormat turns index 3 back
                // into 5.
                if (!legacyAlignment) {
                    switch (horiz) {
                        case 1:
                            horizontalValue = 0;

                            break;
                        case 2:
                            horizontalValue = 1;

                            break;
                        case 3:
                            horizontalValue = 2;

                            break;
                        case 5:
                            horizontalValue = 3;

                            break;
                        default:
                            horizontalValue = 0;
                            break;
                    }
                } else
                    horizontalValue = horiz;
                horizontalAlignBox.setSelectedIndex (horizontalValue);
            } else
                insertMixedItem (horizontalAlignBox);
        }
        if (applySingleVisibility (verticalAlignBox, 0x00000400, verticalUsed)) {
            if (verticalDefined) {
                removeMixedItem (verticalAlignBox);
                // Vertical codes are used directly as list indices.
                verticalAlignBox.setSelectedIndex (vertical);
            } else
                insertMixedItem (verticalAlignBox);
        }
        //** Properties

        applySingleVisibility (separatorPanel, 0x00001000, false);
        if (applyVisibility (readingOrderPanel, readingOrderBox, 0x00001000,
            false)) {
            // the reading order controls are always hidden here

            if (readOK) {
                removeMixedItem (readingOrderBox);
                readingOrderBox.setSelectedIndex (readseq);
            } else
                insertMixedItem (readingOrderBox);
        }
    }

   /** Load this panel from the given format.

    *
    *  @param from the format to load.
    */
    public void loadFormat (Format from) {
        try {
            // Attribute ids 12, 11, 9, 10 and 39 cover orientation, wrap, horizontal, vertical and
            // reading order, matching the ids saveFormat marks undefined; isUsed decides whether a
            // control shows and !isUndefined whether it gets a definite value.
            applyState (from.isUsed ( (short) 12),

                !from.isUndefined ( (short) 12),
                from.getOrientation (),
                from.isUsed ( (short) 11), // wrap text

                !from.isUndefined ( (short) 11),
                from.isWordWrap (),
                allowDirection, // shrink
                allowWrap, allowAlign,
                from.isUsed ( (short) 9), // horizontal alignment
                !from.isUndefined ( (short) 9),
                from.getHorizontalAlignment (),
                from.isUsed ( (short) 10), // vertical alignment
                !from.isUndefined ( (short) 10),
                from.getVerticalAlignment (),

                from.isUsed ( (short) 39), // reading order
                !from.isUndefined ( (short) 39),
                from.getReadingOrder ()
            );

        } catch (Throwable any) {
            // keep the controls as they are

        }

        // Runs even after a failure, so the sample matches whatever the controls now show.
        updatePreview ();
    }

   /** See if non-mixed choice selected.
    */
    private boolean hasExplicitSelection (JComboBox source) {
        // False only when the mixed entry is present and is the selected item, compared by
        // reference and then by equals.
        if (isMixedItem (source)) {
            String a = getMixedText ();
            String b = (String)source.getSelectedItem ();
            return (a != b && !a.equals (b));
        }
        return true;
    }

   /** Compensate for virtual mixed item.
    *
    *  @return selected index
    */
    private int getSelectedOption (JComboBox source) {
        // Example: with the mixed entry at index 0, selecting index 3 returns 2; without it index
        // 3 returns 3. The mixed entry itself would give -1, which callers avoid by testing
        // hasExplicitSelection first.
        int index = source.getSelectedIndex ();
        if (isMixedItem (source))
            --index;
        return index;
    }

   /** Store content to the given format.

    *
    *  @param into the format to store into.
    */
    public void saveFormat (Format into) throws ComponentException {
        // Only the first selected orientation button in this order is written, and if none is
        // selected orientation in into is left as it was. An F1Exception ends the save, keeping
        // the attributes already written.
        try {
            //** Orientation
            // Is there an Undefined button

            if (undefinedOrientationRadio != null &&
                undefinedOrientationRadio.isSelected ())
                into.setUndefined ( (short) 12, true);
            // Are there stacked buttons
            else if (stackedRadio != null && stackedRadio.isSelected ())
                into.setOrientation ( (short) 92);

            // Is there a horizontal radio button
            else if (horizontalRadio != null &&
                horizontalRadio.isSelected ())
                into.setOrientation ( (short) 0);
            // Is there a rotated minus radio button
            else if (rotatedMinusRadio != null &&
                rotatedMinusRadio.isSelected ())
                into.setOrientation ( (short) 91);
            // Is there a rotated plus radio button
            else if (rotatedPlusRadio != null &&

                rotatedPlusRadio.isSelected ())
                into.setOrientation ( (short) 90);
            // Is there a rotated minus 90 button
            else if (rotatedMinus90Radio != null &&
                rotatedMinus90Radio.isSelected ())
                into.setOrientation ( (short) -90);
            // Are there other angles
            else if (customAngleRadio != null &&
                customAngleRadio.isSelected ())
                into.setOrientation ( (short)
                    (int) angleDial.getAngle ());

            //** Text
            if (wrapCheck != null) {
                // The third, undetermined state is stored as an undefined attribute rather than as
                // false.
                if (wrapCheck.isDetermined ())
                    into.setWordWrap (wrapCheck.isSelected ());
                else
                    into.setUndefined ( (short) 11, true);
            }

            //** Properties
            if (horizontalAlignBox != null) {
                if (hasExplicitSelection (horizontalAlignBox)) {
                    int alignValue = getSelectedOption (horizontalAlignBox);

                    // Reverses applyState: indices 0 to 3 become codes 1, 2, 3 and 5 and any other
                    // index becomes 1; a legacy list stores the index itself.
                    if (!legacyAlignment) {
                        switch (alignValue) {
                            case 0:
                                alignValue = 1;

                                break;
                            case 1:
                                alignValue = 2;

                                break;
                            case 2:
                                alignValue = 3;

                                break;
                            case 3:
                                alignValue = 5;

                                break;
                            default:
                                alignValue = 1;
                                break;
                        }
                    }
                    into.setHorizontalAlignment ( (short) alignValue);
                } else
                    into.setUndefined ( (short) 9, true);
            }
            // Vertical alignment and reading order store the option index directly as their code.
            if (verticalAlignBox != null) {
                if (hasExplicitSelection (verticalAlignBox))
                    into.setVerticalAlignment ( (short)
                        getSelectedOption (verticalAlignBox));
                else

                    into.setUndefined ( (short) 10, true);
            }
            if (readingOrderBox != null) {
                if (hasExplicitSelection (readingOrderBox))
                    into.setReadingOrder ( (short)
                        getSelectedOption (readingOrderBox));
                else
                    into.setUndefined ( (short) 39, true);
            }
        } catch (F1Exception e) {}
    }

   /** Answer whether the shrink box has a definite state.
    */
    public boolean isShrinkChecked () {
        // A missing or disabled shrink box counts as not determined.
        return (shrinkCheck != null && shrinkCheck.isEnabled ()) ?
            shrinkCheck.isDetermined () : false;
    }

    /**
     * A missing or disabled shrink box counts as not selected.
     */
    public boolean isShrinkSelected () {
        return (shrinkCheck != null && shrinkCheck.isEnabled ()) ?
            shrinkCheck.isSelected () : false;
    }

    /**
     * True only when allowDirection is set and the shrink box is enabled.
     */
    public boolean isShrinkActive () {
        return allowDirection && shrinkCheck.isEnabled ();
    }

    /**
     * These flags reach the shrink box only at the next loadFormat.
     */
    public void setAllowWrap (boolean v) {
        allowWrap = v;
    }

    public void setAllowAlign (boolean v) {
        allowAlign = v;
    }

    public void setAllowDirection (boolean v) {
        allowDirection = v;
    }

    /** Handle custom angle change.
     *
     *  @param e the event
     */

    public void textValueChanged (TextEvent e) {
        // Typing in the angle field selects the custom button; every text change repaints the
        // sample and fires a change.
        if (e.getSource () == angleDial.angleField)
            customAngleRadio.setSelected (true);
        updatePreview ();
        fireChanged ();
    }

   /** Handle action events.
    *
    *  Keep the angle and the orientation buttons in step.
    *
    *  @param e the event
    */
    public void actionPerformed (ActionEvent e) {
        Object source = e.getSource ();

        // Stacked, horizontal and rotatedMinus all put the dial at 0, rotatedPlus at 90 and
        // rotatedMinus90 at -90, while an action from the dial selects the custom button. The
        // repaint and change notice follow for any source.
        if (source == stackedRadio)
            angleDial.setAngle (0.0);
        else if (source == horizontalRadio)
            angleDial.setAngle (0.0);
        else if (source == rotatedMinusRadio)
            angleDial.setAngle (0.0);
        else if (source == rotatedPlusRadio)
            angleDial.setAngle (90.0);
        else if (source == rotatedMinus90Radio)
            angleDial.setAngle (-90.0);
        else if (source == angleDial)
            customAngleRadio.setSelected (true);
        updatePreview ();
        fireChanged ();
    }

   /** Read controls into given format. Return true when every control
    *  has a definite value.
    */
    private boolean readControls (TextFormat into,
            boolean failIfAngleInvalid)
        throws ComponentException {

        // Despite its name this ends false whenever any control lacks a definite value, not only
        // the angle; each such control writes a default (rotation 0, wrap on, horizontal 1,
        // vertical 2, reading order 0) so the format can still be drawn.
        boolean angleValid = true;

        //** Orientation
        if (undefinedOrientationRadio != null &&
            undefinedOrientationRadio.isSelected ()) {
            angleValid = false;
            into.setRotation (0);

        } else if (stackedRadio != null && stackedRadio.isSelected ()) {

            // Stacked sets rotation 0 plus the stacked flag, while the rotated buttons below use
            // orientation codes 1, 2 and 3 rather than angles.
            into.setRotation (0);
            into.setStacked (true);
        } else if (horizontalRadio != null &&

            horizontalRadio.isSelected ())
            into.setRotation (0);
        else if (rotatedMinusRadio != null &&
            rotatedMinusRadio.isSelected ())
            into.setOrientation (1);
        else if (rotatedPlusRadio != null &&
            rotatedPlusRadio.isSelected ())
            into.setOrientation (2);
        else if (rotatedMinus90Radio != null &&
            rotatedMinus90Radio.isSelected ())
            into.setOrientation (3);
        else if (customAngleRadio != null &&
            customAngleRadio.isSelected ()) {
            // With failIfAngleInvalid set, an exception from setAngle reaches the caller;
            // otherwise a rejected angle falls back to rotation 0 and marks the result as not
            // definite.
            if (failIfAngleInvalid)
                into.setAngle ( (int) angleDial.getAngle ());
            else {
                try {
                    into.setAngle ( (int) angleDial.getAngle ());
                } catch (Throwable any) {
                    angleValid = false;

                    into.setRotation (0);
                }
            }
        }
        //** Text

        if (wrapCheck != null) {
            if (wrapCheck.isDetermined ())
                into.setWordWrap (wrapCheck.isSelected ());
            else {
                // Undetermined wrap is previewed as wrapped.
                into.setWordWrap (true);
                angleValid = false;
            }
        }
        //** Properties

        if (horizontalAlignBox != null) {
            if (hasExplicitSelection (horizontalAlignBox)) {
                int alignValue = getSelectedOption (horizontalAlignBox);

                // Must stay in step with the mappings in applyState and saveFormat.
                if (!legacyAlignment) {
                    switch (alignValue) {
                        case 0:
                            alignValue = 1;

                            break;
                        case 1:
                            alignValue = 2;

                            break;
                        case 2:
                            alignValue = 3;

                            break;
                        case 3:
                            alignValue = 5;

                            break;
                        default:
                            alignValue = 1;
                            break;
                    }
                }
                into.setHorizontalAlignment (alignValue);
            } else {

                // A mixed horizontal value previews as code 1.
                into.setHorizontalAlignment (1);
                angleValid = false;
            }
        }
        if (verticalAlignBox != null) {
            if (hasExplicitSelection (verticalAlignBox))
                into.setVerticalAlignment (getSelectedOption (verticalAlignBox));
            else {
                into.setVerticalAlignment (2);
                angleValid = false;
            }
        }
        if (readingOrderBox != null) {
            if (hasExplicitSelection (readingOrderBox))
                into.setReadingOrder (getSelectedOption (readingOrderBox));
            else {
                into.setReadingOrder (0);
                angleValid = false;
            }
        }

        return angleValid;
    }

   /** Paint the sample box.
    *
    *  @param g the graphics to paint into
    */
    protected void paintPreview (Graphics g) {
        // Every paint reads the controls into this one reused object.
        if (null == alignmentState)
            alignmentState = new TextFormat ();

        // access state from panel
        try {
            // Passing false makes a bad angle fall back to rotation 0; any other exception is
            // swallowed and the sample is drawn from what was read so far.
            readControls (alignmentState, false);
        } catch (Throwable any) {}
        // draw alignments 0, 4 and 6 as 1, 2 and 2
        if (0 == alignmentState.getHorizontalAlignment ())
            alignmentState.setHorizontalAlignment (1);

        else if (4 == alignmentState.getHorizontalAlignment ())
            alignmentState.setHorizontalAlignment (2);
        else if (6 ==

            alignmentState.getHorizontalAlignment ())
            alignmentState.setHorizontalAlignment (2);

        // Each paint takes a draw context from the adapter and hands it back after layout.
        DrawContext dc = getAdapter ().getDC (super.previewCanvas,
            g, getAdapter (), false);

        dc.setFont (sampleFont);
        dc.setColor (sampleFont.getColor ());
        Dimension size = super.previewCanvas.getSize ();
        // Insets the text within the canvas; for a 100 by 80 canvas the arguments are 5, 10, 90
        // and 65.
        drawBounds.setBounds (5, 10, size.width - 10, size.height - 15);

        dc.layoutWithFormat (sampleText, drawBounds, alignmentState);
        getAdapter ().release (dc);
    }
}
