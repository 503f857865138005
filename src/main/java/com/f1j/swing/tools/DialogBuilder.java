/*
 * Builds a Swing dialog's contents from a dialog description fetched from resources. buildDialog
 * reads each control record and creates the matching component, chained in a linked list of
 * ControlEntry objects. It then makes two more passes over the same records: one finds each
 * container's grid extent and growth, and one places every component in its parent through
 * DefaultLayout. Sizes are dialog units scaled against the owner's preferred dimension unless the
 * description uses pixel units. The id lookups, radio helpers and list and combo fillers all walk
 * that list, so they find controls only after buildDialog (usually reached through layout) has
 * run.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.f1j.swing.CompactButton;
import com.f1j.swing.ComponentSizer;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Marker;
import com.calnodor.util.Obj;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class DialogBuilder extends Obj implements Marker {
    /**
     * Assigned only in buildDialog, so getResourceString and the fillers that use it need
     * buildDialog to have run first.
     */
    private Resources resources;
    /**
     * The control description being read. buildDialog resets and walks it three times, and its
     * current record supplies type, style, grid cell, margins and parameters.
     */
    private ControlInfo layout;
    private OptionsDialog owner;
    private int dialogId;
    private Font font;
    /**
     * The owner's preferred dimension, captured once in the constructor; every dialog-unit width,
     * height and inset is scaled against it.
     */
    private Dimension size;
    private int variant;
    private DefaultLayout gridLayout;
    /**
     * Head of the control list, in description order; stays null until buildDialog creates at
     * least one control.
     */
    private DialogBuilder.ControlEntry firstControl;
    /**
     * Compares the version as a double, so 1.4 and later pass, while 1.3 does not.
     */
    private static boolean jdkAtLeast14 = getJDKVersionNumber() > 1.399999999;

    /**
     * Only stores the owner's data. Nothing is read from resources until buildDialog, so the
     * control list is empty until then.
     */
    protected DialogBuilder(OptionsDialog owner, int dialogId, int variant) {
        this.dialogId = dialogId;
        this.variant = variant;
        this.owner = owner;
        this.size = owner.getPreferredDimension();
        this.font = owner.getFont();
        this.firstControl = null;
    }

    /**
     * Returns the first control, in description order, whose component allows focus requests. If
     * none does, it falls back to the first control, or null when the list is empty.
     */
    public JComponent getFocusComponent() {
        for(DialogBuilder.ControlEntry entry = this.firstControl; entry != null; entry = entry.next) {
            if (entry.component.isRequestFocusEnabled()) {
                return entry.component;
            }
        }

        return this.firstControl == null ? null : this.firstControl.component;
    }

    /**
     * Linear walk that returns the first entry with a matching id, so a duplicate id hides later
     * entries. Returns null when nothing matches.
     */
    protected DialogBuilder.ControlEntry findControl(int id) {
        for(DialogBuilder.ControlEntry entry = this.firstControl; entry != null; entry = entry.next) {
            if (entry.index == id) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Same first-match walk as findControl, but yields the component; an unknown id gives null.
     */
    public JComponent getComponent(int id) {
        for(DialogBuilder.ControlEntry entry = this.firstControl; entry != null; entry = entry.next) {
            if (entry.index == id) {
                return entry.component;
            }
        }

        return null;
    }

    /**
     * Finds the entry with the given id, then scans forward through its group. The result counts
     * list positions from that entry, with the entry itself at 0, and non-radio entries also take
     * up positions. Example: three radios with the first at id 30 and the middle one selected
     * returns 1. An unknown id, or a group with no selected radio, gives -1.
     */
    public int getSelectedOption(int id) {
        DialogBuilder.ControlEntry entry;
        for(entry = this.firstControl; entry != null && entry.index != id; entry = entry.next) {
            ;
        }

        int position = 0;

        // A control whose style has bit 2 set starts the next radio group.
        while(entry != null && (position <= 0 || (entry.style & 2) == 0)) {
            if (entry.kind == 8 && ((RadioButtonControl)entry.component).isSelected()) {
                return position;
            }

            entry = entry.next;
            ++position;
        }

        return -1;
    }

    /**
     * On JDK 1.4 or later, passes non-zero insets. buildDialog overwrites them when the
     * description is in dialog units, so they survive only for pixel-unit dialogs, where they pad
     * the root panel.
     */
    public void layout() {
        Insets insets = new Insets(0, 0, 0, 0);
        if (jdkAtLeast14) {
            insets.top = 3;
            insets.left = 2;
            insets.bottom = 3;
            insets.right = 1;
        }

        this.buildDialog(insets);
    }

    /**
     * Stores the spacing the group's children will use for their margins: parameters 0 and 1 with
     * 4 as fallback. Parameter 2, when present, sets a minimum width on the component, which must
     * be a PanelHolder.
     */
    protected void applyPadding(DialogBuilder.ControlEntry entry) {
        entry.padX = this.layout.getParamOrDefault(0, 4);
        entry.padY = this.layout.getParamOrDefault(1, 4);
        if (this.layout.hasParam(2)) {
            ((PanelHolder)entry.component).setMinWidth(this.layout.getParam(2));
        }

    }

    /**
     * Builds the whole dialog and needs the owner's group to name a resource set holding this
     * dialog id and variant. Phase one creates the components and links the entries. Phase two
     * reads every record's grid extent. Phase three places the controls, which is why the list
     * must be complete first, since findControl resolves parents there.
     */
    public void buildDialog(Insets insets) {
        this.resources = Resources.getResources(this.owner.getGroup());
        this.layout = this.resources.getDialogInfo(this.dialogId, this.variant);
        DialogBuilder.ControlEntry previous = null;
        ButtonGroup group = null;
        LabelControl pendingLabel = null;
        verify(this.layout.reset());
        // With dialog units, the border is 4 units for a compact description and 7 otherwise, on
        // all four sides. It is scaled, set on the owner, and leaves the caller's insets holding
        // those unscaled values.
        if (!this.layout.pixelUnits) {
            byte border = (byte)(this.layout.compact ? 4 : 7);
            insets.bottom = border;
            insets.top = border;
            insets.right = border;
            insets.left = border;
            this.owner.setInsets(ComponentSizer.scaleInsets(this.size, insets));
        }

        // The description's own title wins. Otherwise a resource string keyed by the dialog id is
        // used, and an empty result leaves the owner's title unchanged.
        String title = this.layout.title;
        if (title == null || title.length() == 0) {
            title = this.getResourceString(this.dialogId);
        }

        if (title != null && title.length() != 0) {
            this.owner.setTitle(title);
        }

        this.gridLayout = new DefaultLayout();
        Insets groupInsets;
        // These insets reach the layout only for type 7 group panels in pixel-unit descriptions,
        // where they shift the inner panel up by 3 and add 3 below.
        if (this.layout.pixelUnits) {
            groupInsets = new Insets(-3, 0, 3, 0);
        } else {
            groupInsets = new Insets(0, 0, 0, 0);
            ComponentSizer.scaleInsets(this.size, groupInsets);
        }

        // Create the controls in the order the dialog description lists them.
        while(this.layout.next()) {
            // Each record yields exactly one entry, even for an unknown type, so entries and
            // records stay one-to-one for the later findControl lookups.
            DialogBuilder.ControlEntry entry = new DialogBuilder.ControlEntry();
            entry.kind = this.layout.controlType;
            entry.style = this.layout.style;
            entry.index = this.layout.id;
            entry.parentIndex = this.layout.parentId;
            if (previous == null) {
                this.firstControl = entry;
            } else {
                previous.next = entry;
            }

            // pendingLabel carries a label that has a mnemonic to the next control that can take
            // it. Buttons, checkboxes and radios use it only when they lack their own mnemonic,
            // and clear it either way. The standard OK, Cancel and Apply buttons drop it. Panels,
            // images and separators leave it pending for the control after them.
            controlSwitch: switch(this.layout.controlType) {
            case 1:
                CompactButton button = new CompactButton(this.layout.text);
                if (this.layout.hasParam(0)) {
                    button.setWidth(this.layout.getParam(0));
                }

                if (this.layout.mnemonic != 0) {
                    button.setMnemonic(this.layout.mnemonic);
                } else if (pendingLabel != null) {
                    pendingLabel.setLabelFor(button);
                }

                pendingLabel = null;
                entry.component = (JComponent)button;
                break;
            case 2:
                // Reuses the owner's cancel button rather than creating one; non-empty description
                // text replaces its caption.
                entry.component = this.owner.getCancelButton();
                if (this.layout.text != null && this.layout.text.length() > 0) {
                    ((CompactButton)entry.component).setText(this.layout.text);
                }

                pendingLabel = null;
                break;
            case 3:
                TriStateCheckBox checkBox = new TriStateCheckBox(this.layout.text);
                if (this.layout.mnemonic != 0) {
                    checkBox.setMnemonic(this.layout.mnemonic);
                } else if (pendingLabel != null) {
                    pendingLabel.setLabelFor(checkBox);
                }

                pendingLabel = null;
                entry.component = (JComponent)checkBox;
                break;
            case 4:
                // The owner builds this control from the current record, and any pending label is
                // attached to it.
                entry.component = this.owner.createCustomControl(this.layout);
                if (pendingLabel != null) {
                    pendingLabel.setLabelFor(entry.component);
                    pendingLabel = null;
                }
                break;
            case 5:
                JComboBox comboBox = new JComboBox();
                // Style bit 128 makes the combo editable; its item list comes from the resource
                // string named by parameter 0, split on semicolons.
                boolean editable = (this.layout.style & 128) != 0;
                comboBox.setEditable(editable);
                if (editable) {
                    Dialog.getEditorComponent(comboBox).setCursor(Cursor.getPredefinedCursor(/*TEXT_CURSOR*/2));
                }

                if (this.layout.getParamCount() > 0) {
                    this.setComboItemsByText(comboBox, this.getResourceString(this.layout.getParam(0)));
                }

                if (pendingLabel != null) {
                    pendingLabel.setLabelFor(comboBox);
                    pendingLabel = null;
                }

                entry.component = comboBox;
                break;
            case 6:
                entry.component = this.owner.getOkButton();
                if (this.layout.text != null && this.layout.text.length() > 0) {
                    ((CompactButton)entry.component).setText(this.layout.text);
                }

                pendingLabel = null;
                break;
            case 7:
                // Group box: the component is the visible frame and entry.panel is the inner panel
                // that its children are laid out in.
                entry.component = new PanelControl(this.layout.text, this.layout.pixelUnits);
                this.applyPadding(entry);
                entry.panel = new JPanel();
                break;
            case 8:
                RadioButtonControl radioButton = new RadioButtonControl(this.layout.text);
                if (this.layout.mnemonic != 0) {
                    radioButton.setMnemonic(this.layout.mnemonic);
                } else if (pendingLabel != null) {
                    pendingLabel.setLabelFor(radioButton);
                }

                pendingLabel = null;
                entry.component = (JComponent)radioButton;
                // Starts a fresh ButtonGroup at a radio with style bit 2, or at the first radio.
                // The following radios join it until the next bit-2 radio, which is the same
                // boundary getSelectedOption uses. Example: radios styled 2, 0, 0, 2, 0 form
                // groups of three and two.
                if ((this.layout.style & 2) != 0 || group == null) {
                    group = new ButtonGroup();
                }

                group.add(radioButton);
                break;
            case 9:
            case 15:
                // Style bit 256 selects label style 0, otherwise 2. Parameter 0 gives the flags,
                // with 1 as fallback. Only a label with a mnemonic becomes pending, and a label
                // without one leaves an earlier pending label in place.
                int labelStyle = (this.layout.style & 256) != 0 ? 0 : 2;
                LabelControl label = new LabelControl(this.owner.getGroup(), this.layout.text, labelStyle);
                label.setFlags(this.layout.getParamOrDefault(0, 1));
                if (this.layout.mnemonic != 0) {
                    label.setDisplayedMnemonic(this.layout.mnemonic);
                    pendingLabel = label;
                }

                entry.component = label;
                break;
            case 10:
                // Parameter 0, with 1 as fallback, is passed straight to the field's constructor.
                FormatFieldBase formatField = new FormatFieldBase(this.layout.getParamOrDefault(0, 1));
                formatField.setCursor(Cursor.getPredefinedCursor(/*TEXT_CURSOR*/2));
                if (pendingLabel != null) {
                    pendingLabel.setLabelFor(formatField);
                    pendingLabel = null;
                }

                entry.component = formatField;
                break;
            case 11:
                // Parameters 0 and 1, each with 1 as fallback, go to the TextControl constructor
                // in that order.
                TextControl textControl = new TextControl(this.layout.getParamOrDefault(0, 1), this.layout.getParamOrDefault(1, 1));
                textControl.getTextArea().setCursor(Cursor.getPredefinedCursor(/*TEXT_CURSOR*/2));
                if (pendingLabel != null) {
                    pendingLabel.setLabelFor(textControl);
                    pendingLabel = null;
                }

                entry.component = textControl;
                break;
            case 12:
                JSlider slider;
                // The parameter count picks the JSlider constructor: 1 gives orientation; 2 gives
                // min and max; 3 gives min, max and value; 4 or more gives orientation, min, max
                // and value. Parameters past the fourth are ignored.
                switch(this.layout.getParamCount()) {
                case 0:
                    slider = new JSlider();
                    break;
                case 1:
                    slider = new JSlider(this.layout.getParam(0));
                    break;
                case 2:
                    slider = new JSlider(this.layout.getParam(0), this.layout.getParam(1));
                    break;
                case 3:
                    slider = new JSlider(this.layout.getParam(0), this.layout.getParam(1), this.layout.getParam(2));
                    break;
                default:
                    slider = new JSlider(this.layout.getParam(0), this.layout.getParam(1), this.layout.getParam(2), this.layout.getParam(3));
                }

                // A Metal look-and-feel client property that paints the track filled up to the
                // thumb.
                slider.putClientProperty("JSlider.isFilled", Boolean.TRUE);
                if (pendingLabel != null) {
                    pendingLabel.setLabelFor(slider);
                    pendingLabel = null;
                }

                entry.component = slider;
                break;
            case 13:
                SizeField sizeField;
                // Fewer than two parameters use the plain constructor; otherwise the first two
                // parameters are passed through.
                if (this.layout.getParamCount() < 2) {
                    sizeField = new SizeField(this.owner.getGroup());
                } else {
                    sizeField = new SizeField(this.owner.getGroup(), this.layout.getParam(0), this.layout.getParam(1));
                }

                sizeField.setCursor(Cursor.getPredefinedCursor(/*TEXT_CURSOR*/2));
                if (pendingLabel != null) {
                    pendingLabel.setLabelFor(sizeField);
                    pendingLabel = null;
                }

                entry.component = sizeField;
                break;
            case 14:
                SortedListPane listPane = new SortedListPane();
                // Parameters: visible rows, cell width, resource id of the items.
                switch(this.layout.getParamCount()) {
                case 3:
                    String items = this.getResourceString(this.layout.getParam(2));
                    if (items != null && items.length() > 0) {
                        listPane.setItems(splitItems(items));
                    }
                case 2:
                    int cellWidth = this.layout.getParam(1);
                    // The fixed cell width is in dialog units unless the description uses pixels;
                    // example: a width of 50 units becomes scaleWidth(size, 50).
                    if (!this.layout.pixelUnits) {
                        cellWidth = ComponentSizer.scaleWidth(this.size, cellWidth);
                    }

                    listPane.getList().setFixedCellWidth(cellWidth);
                case 1:
                    listPane.getList().setVisibleRowCount(this.layout.getParam(0));
                default:
                    if (pendingLabel != null) {
                        pendingLabel.setLabelFor(listPane);
                        pendingLabel = null;
                    }

                    entry.component = listPane;
                    break controlSwitch;
                }
            case 16:
            case 21:
                // Type 21 makes a LabeledLinePanel with the record's text and type 16 makes a
                // MinWidthPanel. Both get padding and an inner panel like a group box.
                entry.component = this.layout.controlType == 21 ? new LabeledLinePanel(this.layout.text) : new MinWidthPanel();
                this.applyPadding(entry);
                entry.panel = new JPanel();
                break;
            case 17:
                entry.component = this.owner.getApplyButton();
                if (this.layout.text != null && this.layout.text.length() > 0) {
                    ((CompactButton)entry.component).setText(this.layout.text);
                }

                pendingLabel = null;
                break;
            case 18:
                // Parameter 0, when given, sets the palette's transparent index.
                ColorPalettePanel palettePanel = new ColorPalettePanel(this.owner.getAdapter());
                if (this.layout.getParamCount() > 0) {
                    palettePanel.setTransparentIndex(this.layout.getParam(0));
                }

                if (pendingLabel != null) {
                    pendingLabel.setLabelFor(palettePanel);
                    pendingLabel = null;
                }

                entry.component = palettePanel;
                break;
            case 19:
                // Parameter 0 is passed twice, then parameter 1. With four or more parameters, the
                // last argument is parameter 2 times ten to the power of parameter 3, for example
                // 5 and -1 give 0.5; otherwise it is parameter 2, with 1 as fallback.
                AngleDial angleDial = new AngleDial(this.owner.getGroup(), this.layout.getParam(0), this.layout.getParam(0), this.layout.getParam(1), this.layout.getParamCount() >= 4 ? (double)this.layout.getParam(2) * Math.pow(10.0, (double)this.layout.getParam(3)) : this.layout.getParamOrDefault(2, 1));
                if (pendingLabel != null) {
                    pendingLabel.setLabelFor(angleDial);
                    pendingLabel = null;
                }

                entry.component = angleDial;
                break;
            case 20:
                JLabel imageLabel = new JLabel();
                if (this.layout.getParamCount() > 0) {
                    // Parameter 0 is the resource key of the image; with no parameter the label
                    // has no icon.
                    imageLabel.setIcon(new ImageIcon(IconLoader.loadImage(this.resources, this.layout.getParam(0))));
                }

                entry.component = imageLabel;
                break;
            case 22:
                // Style bit 0x20 is passed to the separator; the same bit also requests vertical
                // fill in the placement pass.
                entry.component = new BevelSeparator((this.layout.style & 0x20) != 0);
                break;
            default:
                // An unknown type keeps an entry with no component, so later lookups by its id
                // return null and it gets no font.
                entry.component = null;
            }

            if (entry.component != null) {
                // Every created component, including the owner's standard buttons, takes the
                // owner's font.
                entry.component.setFont(this.font);
            }

            previous = entry;
        }

        // A description that lists no controls (blank in this build) gives an empty dialog.
        if (previous != null)
            previous.next = null;
        // The root panel holds all controls without a parent; it is added to the content pane only
        // after every child is placed.
        Container contentPane = this.owner.getContentPane();
        JPanel panel = new JPanel();
        int maxRight = 0;
        int maxBottom = 0;
        boolean growX = false;
        boolean growY = false;
        // The layout must be reset before each pass, because next() advances through the records.
        this.layout.reset();

        // First pass: record the grid extent and growth of every container's children.
        while(this.layout.next()) {
            // Extents are kept per container: a parent's maxRight is the largest gridX plus
            // gridWidth of its children. Example: children at x 0 width 1 and x 1 width 2 give 3.
            // Any child with positive weight makes its container grow in that direction.
            if (this.layout.parentId >= 0) {
                DialogBuilder.ControlEntry parent = this.findControl(this.layout.parentId);
                parent.maxRight = Math.max(parent.maxRight, this.layout.gridX + this.layout.gridWidth);
                parent.maxBottom = Math.max(parent.maxBottom, this.layout.gridY + this.layout.gridHeight);
                parent.growX |= this.layout.weightX > 0;
                parent.growY |= this.layout.weightY > 0;
            } else {
                maxRight = Math.max(maxRight, this.layout.gridX + this.layout.gridWidth);
                maxBottom = Math.max(maxBottom, this.layout.gridY + this.layout.gridHeight);
                growX |= this.layout.weightX > 0;
                growY |= this.layout.weightY > 0;
            }
        }

        this.layout.reset();

        // Second pass: place every control in its container.
        while(this.layout.next()) {
            // Every record has an entry from phase one, so this lookup finds the control built for
            // it.
            DialogBuilder.ControlEntry entry = this.findControl(this.layout.id);
            JComponent control = entry.component;
            int fill = 0;
            int anchor = 10;
            // Style bit 4 alone gives fill 2, bit 32 alone gives 3, both give 1, and neither keeps
            // 0.
            switch(this.layout.style & 36) {
            case 4:
                fill = 2;
                break;
            case 32:
                fill = 3;
                break;
            case 36:
                fill = 1;
            }

            // Separators keep anchor 10. Other controls take an anchor from their style bits,
            // using different tables for pixel and dialog units.
            if (this.layout.controlType != 22) {
                if (this.layout.pixelUnits) {
                    // Pixel units read bits 1, 8, 16 and 64; a combination not listed, such as
                    // zero, keeps anchor 10.
                    switch(this.layout.style & 89) {
                    case 1:
                        anchor = 13;
                        break;
                    case 8:
                        anchor = 11;
                        break;
                    case 9:
                        anchor = 12;
                        break;
                    case 16:
                        anchor = 15;
                        break;
                    case 17:
                        anchor = 14;
                        break;
                    case 64:
                        anchor = 17;
                        break;
                    case 72:
                        anchor = 18;
                        break;
                    case 80:
                        anchor = 16;
                    }
                } else {
                    // Dialog units also read bit 256. With none of these bits, the default gives
                    // 17 rather than 10. Example: style 8 gives 11 with pixels but 18 here, while
                    // style 264 gives 11.
                    switch(this.layout.style & 345) {
                    case 1:
                        anchor = 13;
                        break;
                    case 8:
                    case 72:
                        anchor = 18;
                        break;
                    case 9:
                        anchor = 12;
                        break;
                    case 16:
                    case 80:
                        anchor = 16;
                        break;
                    case 17:
                        anchor = 14;
                        break;
                    case 256:
                        break;
                    case 264:
                        anchor = 11;
                        break;
                    case 272:
                        anchor = 15;
                        break;
                    default:
                        anchor = 17;
                    }
                }
            }

            JComponent parentComponent;
            int rightEdge;
            if (this.layout.parentId >= 0) {
                DialogBuilder.ControlEntry parent = this.findControl(this.layout.parentId);
                // Children of a group go into its inner panel when it has one, otherwise straight
                // into the group component.
                parentComponent = parent.panel != null ? parent.panel : parent.component;
                if (!this.layout.pixelUnits) {
                    // Margins built from the parent's padding are scaled. A child whose cell
                    // reaches the parent's last column or row then has that margin trimmed by the
                    // padding, kept, or zeroed, as the record's flags choose. Example: a child at
                    // x 2 width 1 in a parent with maxRight 3 touches the right edge.
                    ComponentSizer.scaleInsets(this.size, this.layout.getMargins(parent.padX, parent.padY));
                    if (this.layout.gridX + this.layout.gridWidth == parent.maxRight) {
                        if (this.layout.trimRightMargin) {
                            this.layout.margins.right -= parent.padX;
                        } else if (!this.layout.keepRightMargin) {
                            this.layout.margins.right = 0;
                        }
                    }

                    if (this.layout.gridY + this.layout.gridHeight == parent.maxBottom) {
                        if (this.layout.trimBottomMargin) {
                            this.layout.margins.bottom -= parent.padY;
                        } else if (!this.layout.keepBottomMargin) {
                            this.layout.margins.bottom = 0;
                        }
                    }
                }

                // Kept so a labeled line that stops short of its container's last column can be
                // marked indented below.
                rightEdge = parent.maxRight;
            } else {
                parentComponent = panel;
                if (!this.layout.pixelUnits) {
                    // Top-level controls use a fixed spacing of 7 units instead of a parent's
                    // padding, measured against the root extents from the first pass.
                    ComponentSizer.scaleInsets(this.size, this.layout.getMargins(7, 7));
                    if (this.layout.gridX + this.layout.gridWidth == maxRight) {
                        if (this.layout.trimRightMargin) {
                            this.layout.margins.right -= 7;
                        } else if (!this.layout.keepRightMargin) {
                            this.layout.margins.right = 0;
                        }
                    }

                    if (this.layout.gridY + this.layout.gridHeight == maxBottom) {
                        if (this.layout.trimBottomMargin) {
                            this.layout.margins.bottom -= 7;
                        } else if (!this.layout.keepBottomMargin) {
                            this.layout.margins.bottom = 0;
                        }
                    }
                }

                rightEdge = maxRight;
            }

            if (this.layout.controlType == 21 && this.layout.gridX + this.layout.gridWidth < rightEdge) {
                ((LabeledLinePanel)control).indented = true;
            }

            // In pixel units a group box gets one extra pixel of vertical padding; in dialog units
            // both paddings are scaled to the owner's size.
            if (this.layout.pixelUnits) {
                switch(this.layout.controlType) {
                case 7:
                    this.layout.padY++;
                }
            } else {
                this.layout.padX = ComponentSizer.scaleWidth(this.size, this.layout.padX);
                this.layout.padY = ComponentSizer.scaleHeight(this.size, this.layout.padY);
            }

            if (entry.panel != null) {
                // Attaches a container's inner panel at cell 0,0 with full weight. Its fill comes
                // from the children's growth: horizontal only gives 2, vertical only 3, both 1,
                // neither 0.
                this.gridLayout.addComponent(this.owner.getListener(), entry.component, entry.panel, 0, 0, 1, 1, 100, 100, 0, 0, this.layout.pixelUnits && this.layout.controlType == 7 ? groupInsets : new Insets(0, 0, 0, 0), !entry.growX ? (!entry.growY ? 0 : 3) : (!entry.growY ? 2 : 1), 18);
                if (entry.component instanceof PanelHolder) {
                    ((PanelHolder)entry.component).setTarget(entry.panel);
                }
            }

            // Places the control in its container using the cell, weights, scaled padding,
            // adjusted margins, fill and anchor worked out above.
            this.gridLayout.addComponent(this.owner.getListener(), parentComponent, control, this.layout.gridX, this.layout.gridY, this.layout.gridWidth, this.layout.gridHeight, this.layout.weightX, this.layout.weightY, this.layout.padX, this.layout.padY, this.layout.margins, fill, anchor);
        }

        // The root panel fills the content pane with the same growth-to-fill rule; only pixel-unit
        // descriptions pad it with the insets from layout.
        this.gridLayout.addComponent(this.owner.getListener(), contentPane, panel, 0, 0, 1, 1, 100, 100, 0, 0, this.layout.pixelUnits ? insets : new Insets(0, 0, 0, 0), !growX ? (!growY ? 0 : 3) : (!growY ? 2 : 1), 18);
    }

    /**
     * Steps offset entries forward from the entry with the given id and selects the entry it lands
     * on. Every entry counts as a step, matching getSelectedOption, and an id or offset past the
     * list end does nothing.
     */
    public void selectOption(int id, int offset) {
        DialogBuilder.ControlEntry entry;
        for(entry = this.firstControl; entry != null && entry.index != id; entry = entry.next) {
            ;
        }

        int position;
        for(position = 0; entry != null && position < offset; ++position) {
            entry = entry.next;
        }

        if (entry != null) {
            ((RadioButtonControl)entry.component).setSelected(true);
        }

    }

    /**
     * The control must be a TriStateCheckBox, or the cast throws ClassCastException.
     */
    public boolean isChecked(int id) {
        return ((TriStateCheckBox)this.getComponent(id)).isSelected();
    }

    public void setChecked(int id, boolean selected) {
        ((TriStateCheckBox)this.getComponent(id)).setSelected(selected);
    }

    public void setListItemsByKey(SortedListPane listPane, int key) {
        this.setListItemsByText(listPane, this.getResourceString(key));
    }

    public void setListItemsByText(SortedListPane listPane, String text) {
        this.setListItems(listPane, splitItems(text));
    }

    public void setListItems(SortedListPane listPane, String[] items) {
        listPane.setItems(items);
    }

    /**
     * Fills the combo box with this id from the semicolon-separated resource string for key.
     */
    public void setTextFromKey(int id, int key) {
        this.setText2(id, this.getResourceString(key));
    }

    /**
     * Replaces the combo model of the control with this id with the semicolon-split text.
     */
    public void setText2(int id, String text) {
        this.setComboItemsByText((JComboBox)this.getComponent(id), text);
    }

    public void setComboItemsByKey(JComboBox comboBox, int key) {
        this.setComboItemsByText(comboBox, this.getResourceString(key));
    }

    public void setComboItemsByText(JComboBox comboBox, String text) {
        this.setComboItems(comboBox, splitItems(text));
    }

    public void setComboItems(JComboBox comboBox, String[] items) {
        // A new model is built each time, so any previous items and selection are discarded.
        comboBox.setModel(new DefaultComboBoxModel(items));
    }

    protected String getResourceString(int key) {
        return this.resources.getString(key);
    }

    public void hide(int id) {
        // An unknown id leaves getComponent returning null, so this call would throw
        // NullPointerException.
        this.getComponent(id).setVisible(false);
    }

    /**
     * Each getter below casts the looked-up component. A null from an unknown id passes the cast,
     * but a control of another class throws ClassCastException.
     */
    public CompactButton getButton(int id) {
        return (CompactButton)this.getComponent(id);
    }

    public TriStateCheckBox getCheckBox(int id) {
        return (TriStateCheckBox)this.getComponent(id);
    }

    public TriStateCheckBox getToggleButton(int id) {
        return (TriStateCheckBox)this.getComponent(id);
    }

    public JComboBox getComboBox(int id) {
        return (JComboBox)this.getComponent(id);
    }

    public LabelControl getComboField(int id) {
        return (LabelControl)this.getComponent(id);
    }

    public JPanel getPanel(int id) {
        return (JPanel)this.getComponent(id);
    }

    public PanelHolder getGroupBox(int id) {
        return (PanelHolder)this.getComponent(id);
    }

    public RadioButtonControl getRadioButton(int id) {
        return (RadioButtonControl)this.getComponent(id);
    }

    public JSlider getSlider(int id) {
        return (JSlider)this.getComponent(id);
    }

    public JTextField getTextField(int id) {
        return (JTextField)this.getComponent(id);
    }

    public ColorPalettePanel getEditField(int id) {
        return (ColorPalettePanel)this.getComponent(id);
    }

    public AngleDial getValueField(int id) {
        return (AngleDial)this.getComponent(id);
    }

    public SortedListPane getListBox(int id) {
        return (SortedListPane)this.getComponent(id);
    }

    public TextControl getSpinner(int id) {
        return (TextControl)this.getComponent(id);
    }

    public LabeledLinePanel getTreeView(int id) {
        return (LabeledLinePanel)this.getComponent(id);
    }

    public PanelControl getTabPane(int id) {
        return (PanelControl)this.getComponent(id);
    }

    public BevelSeparator getImageView(int id) {
        return (BevelSeparator)this.getComponent(id);
    }

    // The names below are the ones the format panels use for the same controls.

    public String getString(int key) {
        // Aliases that forward unchanged to the lookups and fillers above.
        return this.getResourceString(key);
    }

    public String getText(int key) {
        return this.getResourceString(key);
    }

    public JComponent getControl(int id) {
        return this.getComponent(id);
    }

    public JComponent getItem(int id) {
        return this.getComponent(id);
    }

    public SortedListPane getListPane(int id) {
        return this.getListBox(id);
    }

    public SortedListPane sortedList(int id) {
        return this.getListBox(id);
    }

    public ColorPalettePanel getColorPalette(int id) {
        return this.getEditField(id);
    }

    public ColorPalettePanel getColorPalettePanel(int id) {
        return this.getEditField(id);
    }

    public LabelControl getLabel(int id) {
        return this.getComboField(id);
    }

    public LabelControl labelControl(int id) {
        return this.getComboField(id);
    }

    public AngleDial getAngleDial(int id) {
        return this.getValueField(id);
    }

    public AngleDial angleDial(int id) {
        return this.getValueField(id);
    }

    public JTextField textField(int id) {
        return this.getTextField(id);
    }

    public TriStateCheckBox checkBox(int id) {
        return this.getCheckBox(id);
    }

    public TriStateCheckBox triStateCheckBox(int id) {
        return this.getCheckBox(id);
    }

    public JPanel panel(int id) {
        return this.getPanel(id);
    }

    public PanelControl getPanelControl(int id) {
        return this.getTabPane(id);
    }

    public RadioButtonControl radioButton(int id) {
        return this.getRadioButton(id);
    }

    public LabeledLinePanel labeledLine(int id) {
        return this.getTreeView(id);
    }

    public JComboBox comboBox(int id) {
        return this.getComboBox(id);
    }

    public void fillComboBox(JComboBox comboBox, int key) {
        this.setComboItemsByKey(comboBox, key);
    }

    /** Makes a combo box as wide as the given number of dialog units. */
    public void setComboWidth(JComboBox comboBox, int width) {
        // Keeps the preferred height and replaces only the width with the scaled value.
        Dimension d = comboBox.getPreferredSize();
        d.width = ComponentSizer.scaleWidth(this.size, width);
        comboBox.setPreferredSize(d);
    }

    public void fillList(SortedListPane listPane, int key) {
        this.setListItemsByKey(listPane, key);
    }

    /**
     * Uses StringTokenizer, which skips empty tokens: "a;;b;" gives ["a","b"]. Null or an empty
     * string gives an empty array, so a missing resource clears a list rather than failing.
     */
    public static String[] splitItems(String text) {
        if (text != null) {
            StringTokenizer tokenizer = new StringTokenizer(text, ";");
            int count = tokenizer.countTokens();
            String[] items = new String[count];

            for(int i = 0; i < count; ++i) {
                items[i] = tokenizer.nextToken();
            }

            return items;
        } else {
            return new String[0];
        }
    }

    /**
     * One record per described control, created in phase one and extended by the first pass with
     * the data the second pass needs to lay out its children.
     */
    private final class ControlEntry implements Marker {
        /**
         * The description's control type; getSelectedOption tests it for radio type 8.
         */
        public short kind;
        public int style;
        /**
         * The control id from the description; lookups match against it and children name it as
         * their parent.
         */
        public int index;
        public int parentIndex;
        public JComponent component;
        /**
         * Inner panel for group-like controls (types 7, 16 and 21) that their children are placed
         * in; null for others.
         */
        public JPanel panel;
        public DialogBuilder.ControlEntry next;
        /**
         * Spacing that children of this container use for their margins; set by applyPadding.
         */
        public int padX;
        public int padY;
        /**
         * Largest right column and bottom row among the container's children, used to spot the
         * children on its edges.
         */
        public int maxRight;
        public int maxBottom;
        /**
         * True when any child has positive horizontal or vertical weight; selects the inner
         * panel's fill.
         */
        public boolean growX;
        public boolean growY;
    }
}
