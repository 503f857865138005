/*
 * Collects the properties of a drawing object as a FormatImpl whose attribute ids run past the
 * base set, from 1000 to 1031. Each setter stores a value and marks its id changed, and hasDefined
 * tells which ids carry a value. attributeEquals compares one id against another stream, which
 * lets mergeWith keep only the values shared across a selection. Boolean properties share one
 * flags bitfield. The write and read pairs move three related values at a time to or from a
 * ConnectorShape. Fill and line style are held separately, as saved objects.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.ConnectorShape;
import com.f1j.paint.Palette;
import com.f1j.paint.Point2;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatImpl;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

public class PropertyStream extends FormatImpl implements ObjectFormatSpec {
    /**
     * The ids must stay contiguous and ascending, because getMask checks a range and the index
     * mapping subtracts the first id.
     */
    private static final short[] propertyIds = new short[]{1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1018, 1019, 1020, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1028, 1029, 1030, 1031};
    private int type;
    private String name;
    private AnchorWriter placement;
    /**
     * Bits 1 to 1024 hold locked, printable, selectable, autosize, horizontal flip, vertical flip,
     * collapsed, shadowed, fixed position, move with cells and no fill, in that order.
     */
    private int flags;
    private String altText;
    private int minWidth;
    private int maxWidth;
    private int leftMargin;
    private int rightMargin;
    private int topMargin;
    private int order;
    private String[] items;
    private int[] indices;
    private short kind;
    private String title;
    private short extra;
    private byte[] data;
    private int indent2;
    private int spacing;
    private int padding;
    private int borderTop;
    private int borderLeft;
    private int borderRight;
    /**
     * Kept parallel with colorIndices: setColors fills both from one array, so they have the same
     * length.
     */
    private int[] colorValues;
    private int[] colorIndices;
    private String macro;
    private Group group;
    private Palette palette;

    /**
     * The object's sheet and book must be reachable; group and palette are read from the book
     * once, here.
     */
    public PropertyStream(GRObject object) {
        setUserObject(object);
        group = object.sheet.book.getGroup();
        palette = object.sheet.book.getPalette();
    }

    /** Leaves undefined each attribute whose value differs in other, as for a mixed selection. */
    public void mergeWith(PropertyStream other) {
        for (int i = 0; i < getAttributeCount(); i++) {
            short id = getAttributeId(i);
            if (hasDefined(id) && (!other.hasDefined(id) || !attributeEquals(other, id)))
                markDefined(id, false);
        }
    }

    private com.f1j.paint.ClipHelper brush;
    private com.f1j.paint.PenStyle pen;

    /** Keeps a copy of an object's fill. */
    public void saveBrush(com.f1j.paint.ClipHelper value) {
        // A new holder is made on each call, so an earlier saved fill is replaced, not altered in
        // place.
        brush = new com.f1j.paint.ClipHelper();
        brush.copyFrom(value);
    }

    /** Keeps a copy of an object's line style. */
    public void savePen(com.f1j.paint.PenStyle value) {
        // Like saveBrush, this replaces any earlier saved line style with a new holder.
        pen = new com.f1j.paint.PenStyle();
        pen.copyFrom(value);
    }

    public boolean hasBrush() {
        return brush != null;
    }

    public boolean hasPen() {
        return pen != null;
    }

    /** Copies the kept fill into target; a stream without one leaves target as it is. */
    public void loadBrush(com.f1j.paint.ClipHelper target) {
        if (brush != null)
            target.copyFrom(brush);
    }

    public void loadPen(com.f1j.paint.PenStyle target) {
        // Without a saved line style, target is left as it is.
        if (pen != null)
            target.copyFrom(pen);
    }

    /** Writes only the changed font attributes into font, keeping its others. */
    public void applyTo(com.f1j.paint.Font2 font) {
        storeFont(font, true);
    }

    public Group getGroup() {
        return group;
    }

    public Palette getPalette() {
        return palette;
    }

    protected int getAttributeCount() {
        // Adds one attribute per extra id to the base count, 32 in all.
        return super.getAttributeCount() + propertyIds.length;
    }

    private boolean getMask(short id) {
        // True exactly for ids 1000 through 1031.
        return id >= propertyIds[0] && id <= propertyIds[propertyIds.length - 1];
    }

    protected int toBitIndex(short id) {
        // Extra ids take bit indices after the base ones: with a base count of N, id 1005 maps to
        // N + 5. Other ids are left to the base class.
        return getMask(id) ? super.getAttributeCount() + (id - propertyIds[0]) : super.toBitIndex(id);
    }

    protected short getAttributeId(int index) {
        // Reverse of toBitIndex: index N + 5 gives 1005; indices below N go to the base class.
        return index >= super.getAttributeCount() && index < this.getAttributeCount() ? propertyIds[index - super.getAttributeCount()] : super.getAttributeId(index);
    }

    protected boolean attributeEquals(FormatImpl other, short id) {
        if (getMask(id)) {
            PropertyStream stream = (PropertyStream) other;
            // Flag ids compare through their accessors, and array ids compare element by element.
            // Ids outside the extra range are passed to the base class.
            switch (id) {
                case 1000:
                    return type == stream.type;
                case 1001:
                    return name == stream.name || name.equals(stream.name);
                case 1002:
                    return isLocked() == stream.isLocked();
                case 1003:
                    return isPrintable() == stream.isPrintable();
                case 1004:
                    return isSelectable() == stream.isSelectable();
                case 1005:
                    return isAutoSize() == stream.isAutoSize();
                case 1006:
                    return isHorizontalFlip() == stream.isHorizontalFlip();
                case 1007:
                    return isVerticalFlip() == stream.isVerticalFlip();
                case 1008:
                    return isCollapsed() == stream.isCollapsed();
                case 1009:
                    return isShadowed() == stream.isShadowed();
                case 1010:
                    return placement.equalsRect(stream.placement);
                case 1011:
                    return altText == stream.altText || altText.equals(stream.altText);
                case 1012:
                    return minWidth == stream.minWidth;
                case 1013:
                    return maxWidth == stream.maxWidth;
                case 1014:
                    return isFixedPosition() == stream.isFixedPosition();
                case 1015:
                    return isMoveWithCells() == stream.isMoveWithCells();
                case 1016:
                    return leftMargin == stream.leftMargin;
                case 1017:
                    return rightMargin == stream.rightMargin;
                case 1018:
                    return topMargin == stream.topMargin;
                case 1019:
                    return order == stream.order;
                case 1020:
                    // Equal when both refer to the same array, or when both are non-null with the
                    // same length and equal strings; null against non-null is unequal.
                    if (items == stream.items) {
                        return true;
                    } else if (items != null && stream.items != null && items.length == stream.items.length) {
                        for (int i = 0; i < items.length; ++i) {
                            if (!items[i].equals(stream.items[i])) {
                                return false;
                            }
                        }

                        return true;
                    } else {
                        return false;
                    }
                case 1021:
                    if (indices == stream.indices) {
                        return true;
                    } else if (indices != null && stream.indices != null && indices.length == stream.indices.length) {
                        for (int i = 0; i < indices.length; ++i) {
                            if (indices[i] != stream.indices[i]) {
                                return false;
                            }
                        }

                        return true;
                    } else {
                        return false;
                    }
                case 1022:
                    return isNoFill() == stream.isNoFill();
                case 1023:
                    // Kind, extra, title and data together form one attribute, so a difference in
                    // any of them makes the whole raw-data entry unequal.
                    if (kind == stream.kind && extra == stream.extra) {
                        if (title == stream.title || title != null && title.equals(stream.title)) {
                            if (data == stream.data) {
                                return true;
                            } else if (data != null && stream.data != null && data.length == stream.data.length) {
                                for (int i = 0; i < data.length; ++i) {
                                    if (data[i] != stream.data[i]) {
                                        return false;
                                    }
                                }

                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                case 1024:
                    return indent2 == stream.indent2;
                case 1025:
                    return spacing == stream.spacing;
                case 1026:
                    return padding == stream.padding;
                case 1027:
                    return borderTop == stream.borderTop;
                case 1028:
                    return borderLeft == stream.borderLeft;
                case 1029:
                    return borderRight == stream.borderRight;
                case 1030:
                    if (colorValues == stream.colorValues && colorIndices == stream.colorIndices) {
                        return true;
                    } else if (colorValues != null && stream.colorValues != null && colorIndices != null && stream.colorIndices != null && colorValues.length == stream.colorValues.length) {
                        for (int i = 0; i < colorValues.length; ++i) {
                            if (colorValues[i] != stream.colorValues[i] || colorIndices[i] != stream.colorIndices[i]) {
                                return false;
                            }
                        }

                        return true;
                    } else {
                        return false;
                    }
                case 1031:
                    if (macro == stream.macro) {
                        return true;
                    } else if (macro != null && stream.macro != null) {
                        return macro.equals(stream.macro);
                    } else {
                        return false;
                    }
            }
        }

        return super.attributeEquals(other, id);
    }

    public int getType() {
        return type;
    }

    /** Whether this stream may be loaded into object: its type is unset or is the object's. */
    public boolean accepts(GRObject object) {
        // A stream with no type set can be loaded into any object.
        return !hasDefined((short) 1000) || type == object.getType();
    }

    /** Whether the stream defines field for object. */
    public boolean hasField(short field, GRObject object) {
        return hasDefined(field);
    }

    public void setType(int value) {
        // The used state depends on whether the value differs from the stored one; the id is
        // marked changed even when it does not.
        updateUsed((short) 1000, value != type);
        type = value;
        markChanged((short) 1000, true);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        updateUsed((short) 1001, name == null && value != null || name != null && !name.equals(value));
        // null is stored as an empty string, so getName never returns null after setName.
        name = value == null ? "" : value;
        markChanged((short) 1001, true);
    }

    /**
     * Shared by every boolean setter: it sets or clears the mask bit in flags and marks the
     * matching id changed.
     */
    private void setFlag(boolean on, int mask, short id) {
        updateUsed(id, (flags & mask) != 0 == on);
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }

        markChanged(id, true);
    }

    public boolean isLocked() {
        return (flags & 1) != 0;
    }

    public void setLocked(boolean value) {
        setFlag(value, 1, (short) 1002);
    }

    public boolean isPrintable() {
        return (flags & 2) != 0;
    }

    public void setPrintable(boolean value) {
        setFlag(value, 2, (short) 1003);
    }

    public boolean isSelectable() {
        return (flags & 4) != 0;
    }

    public void setSelectable(boolean value) {
        setFlag(value, 4, (short) 1004);
    }

    public boolean isAutoSize() {
        return (flags & 8) != 0;
    }

    public void setAutoSize(boolean value) {
        setFlag(value, 8, (short) 1005);
    }

    public boolean isHorizontalFlip() {
        return (flags & 16) != 0;
    }

    public void setHorizontalFlip(boolean value) {
        setFlag(value, 16, (short) 1006);
    }

    public boolean isVerticalFlip() {
        return (flags & 32) != 0;
    }

    public void setVerticalFlip(boolean value) {
        setFlag(value, 32, (short) 1007);
    }

    public boolean isCollapsed() {
        return (flags & 64) != 0;
    }

    public void setCollapsed(boolean value) {
        setFlag(value, 64, (short) 1008);
    }

    public boolean isShadowed() {
        return (flags & 128) != 0;
    }

    public void setShadowed(boolean value) {
        setFlag(value, 128, (short) 1009);
    }

    public GRObjectPos getPosition() {
        // setPlacement must run first, because placement stays null until then.
        return placement.toObjectPos();
    }

    public void setPlacement(AnchorWriter value) {
        // The AnchorWriter is created once, and later calls copy into that same instance through
        // copyFrom.
        if (placement == null) {
            placement = new AnchorWriter();
        }

        placement.copyFrom(value);
        markChanged((short) 1010, true);
    }

    public String getAltText() {
        return altText;
    }

    public void setAltText(String value) {
        // As with names, null becomes an empty string.
        altText = value == null ? "" : value;
        markChanged((short) 1011, true);
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int value) throws F1Exception {
        // A rejected value throws a bad-argument F1Exception before anything is stored or marked,
        // so the old value stays. The setters below follow the same pattern with their own checks.
        if (!ButtonObject.getDefaultName(value)) {
            Obj.throwF1BadArgument();
        }

        minWidth = value;
        markChanged((short) 1012, true);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int value) throws F1Exception {
        if (!ButtonObject.isValidVAlign(value)) {
            Obj.throwF1BadArgument();
        }

        maxWidth = value;
        markChanged((short) 1013, true);
    }

    public boolean isFixedPosition() {
        return (flags & 256) != 0;
    }

    public void setFixedPosition(boolean value) {
        setFlag(value, 256, (short) 1014);
    }

    public boolean isMoveWithCells() {
        return (flags & 512) != 0;
    }

    public void setMoveWithCells(boolean value) {
        setFlag(value, 512, (short) 1015);
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(int value) throws F1Exception {
        if (!ControlBase.isValidRow(value)) {
            Obj.throwF1BadArgument();
        }

        leftMargin = value;
        markChanged((short) 1016, true);
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(int value) throws F1Exception {
        if (!ControlBase.isValidCol(value)) {
            Obj.throwF1BadArgument();
        }

        rightMargin = value;
        markChanged((short) 1017, true);
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int value) throws F1Exception {
        if (!ControlBase.isValidCellType(value)) {
            Obj.throwF1BadArgument();
        }

        topMargin = value;
        markChanged((short) 1018, true);
    }

    public void setMacro(String value) throws F1Exception {
        // Unlike name and alt text, null is stored as it is, and attributeEquals treats two nulls
        // as equal.
        macro = value;
        markChanged((short) 1031, true);
    }

    public String getMacro() {
        return macro;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int value) {
        order = value;
        markChanged((short) 1019, true);
    }

    /**
     * Writes the items into list only when id 1020 is defined, clearing the list and then
     * inserting in order. An F1Exception stops partway, leaving the list partly filled.
     */
    public void saveItems(DelimitedList list) {
        if (this.hasDefined((short) 1020)) {
            try {
                list.clear2();

                for (int i = 0; i < items.length; ++i) {
                    list.insertItemAt(i, items[i]);
                }
            } catch (F1Exception ignored) {
                return;
            }
        }

    }

    /**
     * The items are read from list into a new array. If reading fails, id 1020 is not marked and
     * the new array may be only partly filled.
     */
    public void loadItems(DelimitedList list) {
        try {
            items = new String[list.itemCount()];

            for (int i = 0; i < items.length; ++i) {
                items[i] = list.itemAt(i);
            }

            markChanged((short) 1020, true);
        } catch (F1Exception ignored) {
            return;
        }

    }

    public int getIndex() {
        // Yields -1 unless exactly one index is held.
        return indices != null && indices.length == 1 ? indices[0] : -1;
    }

    public void setIndex(int value) {
        // A single-element array is reused when present; otherwise a new one replaces the current
        // array.
        if (indices == null || indices.length != 1) {
            indices = new int[1];
        }

        indices[0] = value;
        markChanged((short) 1021, true);
    }

    public int[] getIndices() {
        return indices;
    }

    public void setIndices(int[] values) {
        // values must not be null; the stored array is reused when the length matches, and its
        // elements are copied one by one.
        if (indices == null || indices.length != values.length) {
            indices = new int[values.length];
        }

        for (int i = 0; i < indices.length; ++i) {
            indices[i] = values[i];
        }

        markChanged((short) 1021, true);
    }

    public boolean isNoFill() {
        return (flags & 1024) != 0;
    }

    public void setNoFill(boolean value) {
        setFlag(value, 1024, (short) 1022);
    }

    public byte[] getData() {
        return data;
    }

    public void setRawData(short kind, String title, short extra, byte[] data) {
        this.kind = kind;
        this.title = title;
        this.extra = extra;
        // The data array reference is kept as given, not copied.
        this.data = data;
        markChanged((short) 1023, true);
    }

    public short getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public short getExtra() {
        return extra;
    }

    public int getIndent2() {
        return indent2;
    }

    public void setIndent(int value) {
        indent2 = value;
        markChanged((short) 1024, true);
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int value) {
        spacing = value;
        markChanged((short) 1025, true);
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int value) {
        padding = value;
        markChanged((short) 1026, true);
    }

    /**
     * Writes only the defined values, each narrowed to short: indent goes to the shape type,
     * spacing to the start head and padding to the end head.
     */
    public void writeSpacingTo(ConnectorShape shape) {
        if (hasDefined((short) 1024)) {
            shape.setType((short) this.getIndent2());
        }

        if (hasDefined((short) 1025)) {
            shape.setStartHead((short) this.getSpacing());
        }

        if (hasDefined((short) 1026)) {
            shape.setEndHead((short) this.getPadding());
        }

    }

    public void readSpacingFrom(ConnectorShape shape) {
        // A null shape clears the three defined bits. Otherwise the three values are read back
        // through the setters, so they are marked changed.
        if (shape == null) {
            markDefined((short) 1024, false);
            markDefined((short) 1025, false);
            markDefined((short) 1026, false);
        } else {
            setIndent(shape.getType());
            setSpacing(shape.getStartHead());
            setPadding(shape.getEndHead());
        }

    }

    public int getBorderTop() {
        return borderTop;
    }

    public void setBorderTop(int value) {
        borderTop = value;
        markChanged((short) 1027, true);
    }

    public int getBorderLeft() {
        return borderLeft;
    }

    public void setBorderLeft(int value) {
        borderLeft = value;
        markChanged((short) 1028, true);
    }

    public int getBorderRight() {
        return borderRight;
    }

    public void setBorderRight(int value) {
        borderRight = value;
        markChanged((short) 1029, true);
    }

    /**
     * Same mapping as writeSpacingTo, for the border values: top to type, left to start head,
     * right to end head.
     */
    public void writeBordersTo(ConnectorShape shape) {
        if (hasDefined((short) 1027)) {
            shape.setType((short) this.getBorderTop());
        }

        if (hasDefined((short) 1028)) {
            shape.setStartHead((short) this.getBorderLeft());
        }

        if (hasDefined((short) 1029)) {
            shape.setEndHead((short) this.getBorderRight());
        }

    }

    public void readBordersFrom(ConnectorShape shape) {
        // A null shape undefines the three border ids; otherwise all three are set from the shape
        // and marked changed.
        if (shape == null) {
            markDefined((short) 1027, false);
            markDefined((short) 1028, false);
            markDefined((short) 1029, false);
        } else {
            setBorderTop(shape.getType());
            setBorderLeft(shape.getStartHead());
            setBorderRight(shape.getEndHead());
        }

    }

    public void setColors(Point2[] points) {
        // Both arrays are reallocated only when the count changes. For each point, x goes into
        // colorValues and y into colorIndices at the same index.
        if (colorValues == null || colorValues.length != points.length) {
            colorValues = new int[points.length];
            colorIndices = new int[points.length];
        }

        for (int i = 0; i < points.length; ++i) {
            colorValues[i] = points[i].x;
            colorIndices[i] = points[i].y;
        }

        markChanged((short) 1030, true);
    }

    public int[] getColorValues() {
        return colorValues;
    }

    public int[] getColorIndices() {
        return colorIndices;
    }
}
