/*
 * Holds a format's font, border-line, fill-pattern, alignment and number-format values, and tracks
 * each of 26 attribute ids in three bit masks: used, defined and changed. Each setter first calls
 * updateChanged against the old value, then stores the new value, then calls markDefined, which
 * also marks the attribute used. The merge methods leave an attribute used but undefined when two
 * sources disagree, which records a mixed value. The load methods read values from Font2, FontSet,
 * ClipHelper, Pen and TextFormat objects. The store and write methods copy back only defined
 * attributes, and optionally only changed ones. Value-format text is parsed and rendered under the
 * lock of the subclass's Group, and colours move between RGB and palette-index form through the
 * subclass's Palette.
 */
package com.calnodor.util;

import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.f1j.paint.FontSet;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.PenStyle;
import com.f1j.paint.Pen;
import com.f1j.paint.TextFormat;

public abstract class FormatImpl
        extends Obj
        implements Format {
    /**
     * Lists the 26 attribute ids in bit order, so an id's position here is the bit that toBitIndex
     * returns and getAttributeId(toBitIndex(id)) == id. For example, id 19 sits at position 9 and
     * maps to bit 9. The loops in mergeFrom, copyDefinedFrom and compare visit the ids in this
     * order.
     */
    private static short[] attributeIds = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 19, 13, 18, 38, 14, 15, 37, 34, 35, 36, 16, 17, 9, 10, 11, 12, 39};
    // Bit masks over the attributes, one bit per attribute as given by toBitIndex
    private long definedMask;
    /**
     * An attribute whose bit is set here takes part in the format. markDefined sets this bit as
     * well, and clearing it through updateUsed also clears the attribute's defined and changed
     * bits.
     */
    private long usedMask;
    /**
     * Set only by updateChanged, markChanged and setAllChanged. updateChanged clears the bit for
     * any attribute that is not used.
     */
    private long changedMask;
    private boolean undefinedAllowed;
    /**
     * Font size in twentieths of a point, so 240 means 12 points; getFontSizeInPoints and
     * setFontSizeInPoints convert.
     */
    private int fontSize;
    private String fontName;
    private boolean fontBold;
    private boolean fontItalic;
    private boolean fontOutline;
    private boolean fontShadow;
    private boolean fontStrikeout;
    private boolean fontUnderline;
    private int fontColor;
    /**
     * Records whether fontColor (RGB) or fontColorIndex (palette) was set last. attributeEquals
     * and copyAttribute read only the active one, and values2Indexes converts only when this is
     * true. The line, pattern background and pattern foreground colours below use the same
     * pairing.
     */
    private boolean fontColorIsRgb;
    private int fontColorIndex;
    private int indent;
    private boolean lineAuto;
    private int lineColor;
    private boolean lineColorIsRgb;
    private int lineColorIndex;
    private short lineStyle;
    private int lineWeight;
    private boolean patternAuto;
    private short pattern;
    private int patternBG;
    private boolean patternBGIsRgb;
    private int patternBGIndex;
    private int patternFG;
    private boolean patternFGIsRgb;
    private int patternFGIndex;
    private String patternURL;
    private short horizontalAlignment;
    private short verticalAlignment;
    private short orientation;
    private boolean wordWrap;
    private short readingOrder;
    /**
     * Backs both attribute 16 and attribute 17, which setValueFormatObject updates together.
     * copyFrom shares this spec by reference instead of cloning it.
     */
    private FormatSpec valueFormat;
    private Cell valueFormatSample;
    /**
     * Compared by identity, never by equals, in isSameAttribute and isSameObject.
     */
    private Object userObject = null;

    /**
     * Upper bound for the loops that call getAttributeId; it is 26 for the ids listed in
     * attributeIds.
     */
    protected int getAttributeCount() {
        return attributeIds.length;
    }

    /**
     * Returns the id's position in attributeIds, or -1 for any id not listed there, such as 20.
     * getMask turns -1 into a zero mask, and every bit helper treats a zero mask as an invalid
     * attribute.
     */
    protected int toBitIndex(short attribute) {
        switch (attribute) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 19:
                return 9;
            case 13:
                return 10;
            case 18:
                return 11;
            case 38:
                return 12;
            case 14:
                return 13;
            case 15:
                return 14;
            case 37:
                return 15;
            case 34:
                return 16;
            case 35:
                return 17;
            case 36:
                return 18;
            case 16:
                return 19;
            case 17:
                return 20;
            case 9:
                return 21;
            case 10:
                return 22;
            case 11:
                return 23;
            case 12:
                return 24;
            case 39:
                return 25;
        }
        return -1;
    }

    /**
     * Inverse of toBitIndex. The index must lie between 0 and getAttributeCount() - 1, otherwise
     * the array access throws.
     */
    protected short getAttributeId(int index) {
        return attributeIds[index];
    }

    /**
     * Compares only this attribute's stored value with the same attribute of other and ignores the
     * masks. Strings compare false when either side is null, so two null font names count as
     * different. A colour compares false when one side holds RGB and the other holds an index,
     * even if both stand for the same colour.
     */
    protected boolean attributeEquals(FormatImpl other, short attribute) {
        switch (attribute) {
            case 0:
                return ((this.fontName == null) || (other.fontName == null)) ? false : this.fontName.equals(other.fontName);
            case 1:
                return this.fontSize == other.fontSize;
            case 2:
                return this.fontBold == other.fontBold;
            case 3:
                return this.fontItalic == other.fontItalic;
            case 4:
                return this.fontUnderline == other.fontUnderline;
            case 5:
                return this.fontStrikeout == other.fontStrikeout;
            case 6:
                if (this.fontColorIsRgb != other.fontColorIsRgb) {
                    return false;
                }
                return this.fontColorIsRgb ? this.fontColor == other.fontColor : this.fontColorIndex == other.fontColorIndex;
            case 7:
                return this.fontOutline == other.fontOutline;
            case 8:
                return this.fontShadow == other.fontShadow;
            case 19:
                return this.indent == other.indent;
            case 37:
                return this.lineAuto == other.lineAuto;
            case 35:
                if (this.lineColorIsRgb != other.lineColorIsRgb) {
                    return false;
                }
                return this.lineColorIsRgb ? this.lineColor == other.lineColor : this.lineColorIndex == other.lineColorIndex;
            case 34:
                return this.lineStyle == other.lineStyle;
            case 36:
                return this.lineWeight == other.lineWeight;
            case 38:
                return this.patternAuto == other.patternAuto;
            case 15:
                if (this.patternBGIsRgb != other.patternBGIsRgb) {
                    return false;
                }
                return this.patternBGIsRgb ? this.patternBG == other.patternBG : this.patternBGIndex == other.patternBGIndex;
            case 14:
                if (this.patternFGIsRgb != other.patternFGIsRgb) {
                    return false;
                }
                return this.patternFGIsRgb ? this.patternFG == other.patternFG : this.patternFGIndex == other.patternFGIndex;
            case 13:
                return this.pattern == other.pattern;
            case 18:
                return ((this.patternURL == null) || (other.patternURL == null)) ? false : this.patternURL.equals(other.patternURL);
            case 9:
                return this.horizontalAlignment == other.horizontalAlignment;
            case 10:
                return this.verticalAlignment == other.verticalAlignment;
            case 11:
                return this.wordWrap == other.wordWrap;
            case 12:
                return this.orientation == other.orientation;
            case 39:
                return this.readingOrder == other.readingOrder;
            case 16:
            case 17:
                // Ids 16 and 17 both compare the shared value-format spec, first by reference and
                // then by compare.
                return (this.valueFormat == other.valueFormat) || (this.valueFormat.compare(other.valueFormat) == 0);
        }
        // Any id not handled above, whether or not it is in attributeIds, reads as different.
        return false;
    }

    /**
     * Copies one value through its public setter, so this format's change and defined bits update
     * exactly as they would on a direct set. The setters that validate their input are wrapped, so
     * an out-of-range source value is dropped silently and the old value stays.
     */
    protected void copyAttribute(FormatImpl source, short attribute) {
        switch (attribute) {
            case 0:
                setFontName(source.fontName);
                break;
            case 1:
                try {
                    setFontSize(source.fontSize);
                } catch (Throwable ignored) {
                }
                break;
            case 2:
                setFontBold(source.fontBold);
                break;
            case 3:
                setFontItalic(source.fontItalic);
                break;
            case 4:
                setFontUnderline(source.fontUnderline);
                break;
            case 5:
                setFontStrikeout(source.fontStrikeout);
                break;
            case 6:
                // Uses the setter for whichever form the source last set, so the RGB-or-index
                // choice travels with the value.
                if (source.fontColorIsRgb) {
                    setFontColor(source.fontColor);
                } else {
                    setFontColorIndex(source.fontColorIndex);
                }
                break;
            case 7:
                setFontOutline(source.fontOutline);
                break;
            case 8:
                setFontShadow(source.fontShadow);
                break;
            case 19:
                setIndent(source.indent);
                break;
            case 37:
                setLineAuto(source.lineAuto);
                break;
            case 35:
                if (source.lineColorIsRgb) {
                    setLineColor(source.lineColor);
                } else {
                    setLineColorIndex(source.lineColorIndex);
                }
                break;
            case 34:
                try {
                    setLineStyle(source.lineStyle);
                } catch (Throwable ignored) {
                }
                break;
            case 36:
                try {
                    setLineWeight(source.lineWeight);
                } catch (Throwable ignored) {
                }
                break;
            case 38:
                setPatternAuto(source.patternAuto);
                break;
            case 15:
                if (source.patternBGIsRgb) {
                    setPatternBG(source.patternBG);
                } else {
                    setPatternBGIndex(source.patternBGIndex);
                }
                break;
            case 14:
                if (source.patternFGIsRgb) {
                    setPatternFG(source.patternFG);
                } else {
                    setPatternFGIndex(source.patternFGIndex);
                }
                break;
            case 13:
                setPattern(source.pattern);
                break;
            case 18:
                setPatternURL(source.patternURL);
                break;
            case 9:
                try {
                    setHorizontalAlignment(source.horizontalAlignment);
                } catch (Throwable ignored) {
                }
                break;
            case 10:
                try {
                    setVerticalAlignment(source.verticalAlignment);
                } catch (Throwable ignored) {
                }
                break;
            case 11:
                setWordWrap(source.wordWrap);
                break;
            case 12:
                try {
                    setOrientation(source.orientation);
                } catch (Throwable ignored) {
                }
                break;
            case 39:
                try {
                    setReadingOrder(source.readingOrder);
                } catch (Throwable ignored) {
                }
                break;
            // Id 17 has no case of its own, because setValueFormatObject updates both value-format
            // bits at once.
            case 16:
                setValueFormatObject(source.valueFormat);
        }
    }

    /**
     * Tests the whole mask, so it also sees bits above 25, which only the setAll methods set;
     * hasAnyDefined and isAnythingChanged work the same way.
     */
    public boolean hasAnyUsed() {
        return this.usedMask != 0L;
    }

    public boolean hasAnyDefined() {
        return this.definedMask != 0L;
    }

    public boolean isAnythingChanged() {
        return this.changedMask != 0L;
    }

    /**
     * Builds a single-bit mask: id 13 maps to bit 10, giving 1024. An unknown id gives 0, which
     * callers detect with mask < 1.
     */
    private long getMask(short attribute) {
        int bit = toBitIndex(attribute);
        return bit == -1 ? 0L : 1L << bit;
    }

    /**
     * Returns false and changes nothing for an unknown id. Clearing used also clears defined and
     * changed, which keeps the rule that a defined or changed attribute is also used.
     */
    protected boolean updateUsed(short attribute, boolean used) {
        long mask = getMask(attribute);
        if (mask < 1L) {
            return false;
        }
        if (used) {
            this.usedMask |= mask;
        } else {
            long cleared = ~mask;
            this.usedMask &= cleared;
            this.definedMask &= cleared;
            this.changedMask &= cleared;
        }
        return true;
    }

    /**
     * Throwing form of updateUsed for outside callers; an unknown id raises a bad-argument
     * F1Exception.
     */
    public void setUsed(short attribute, boolean used)
            throws F1Exception {
        if (!updateUsed(attribute, used)) {
            throwF1BadArgument();
        }
    }

    /**
     * Lenient check: an unknown id reads as unused instead of throwing as isUsed does. Internal
     * code uses this form so that unlisted ids pass through quietly.
     */
    public boolean hasUsed(short attribute) {
        long mask = getMask(attribute);
        return mask < 1L ? false : (this.usedMask & mask) != 0L;
    }

    public boolean isUsed(short attribute)
            throws F1Exception {
        long mask = getMask(attribute);
        if (mask < 1L) {
            throwF1BadArgument();
        }
        return (this.usedMask & mask) != 0L;
    }

    /**
     * Defining an attribute also marks it used. Undefining it keeps it used, which is how a merge
     * records a used attribute whose sources disagree. An unknown id returns false.
     */
    public boolean markDefined(short attribute, boolean defined) {
        long mask = getMask(attribute);
        if (mask < 1L) {
            return false;
        }
        if (defined) {
            this.usedMask |= mask;
            this.definedMask |= mask;
        } else {
            this.definedMask &= ~mask;
        }
        return true;
    }

    public void setDefined(short attribute, boolean defined)
            throws F1Exception {
        if (!markDefined(attribute, defined)) {
            throwF1BadArgument();
        }
    }

    public void setUndefined(short attribute, boolean undefined)
            throws F1Exception {
        setDefined(attribute, !undefined);
    }

    public boolean hasDefined(short attribute) {
        long mask = getMask(attribute);
        return mask < 1L ? false : (this.definedMask & mask) != 0L;
    }

    /**
     * Strict form of hasDefined: an unknown id throws instead of reading as undefined.
     */
    public boolean isDefined(short attribute)
            throws F1Exception {
        long mask = getMask(attribute);
        if (mask < 1L) {
            throwF1BadArgument();
        }
        return (this.definedMask & mask) != 0L;
    }

    public boolean isUndefined(short attribute)
            throws F1Exception {
        return !isDefined(attribute);
    }

    public void setUndefinedAllowed(boolean allowed) {
        this.undefinedAllowed = allowed;
    }

    public boolean isUndefinedAlwaysAllowed() {
        return this.undefinedAllowed;
    }

    /**
     * Sets or clears one change bit without looking at used or defined. updateChanged is the
     * caller that applies those rules.
     */
    protected boolean markChanged(short attribute, boolean changed) {
        long mask = getMask(attribute);
        if (mask < 1L) {
            return false;
        }
        if (changed) {
            this.changedMask |= mask;
        } else {
            this.changedMask &= ~mask;
        }
        return true;
    }

    public void setChanged(short attribute, boolean changed)
            throws F1Exception {
        if (!markChanged(attribute, changed)) {
            throwF1BadArgument();
        }
    }

    public boolean hasChanged(short attribute) {
        long mask = getMask(attribute);
        return mask < 1L ? false : (this.changedMask & mask) != 0L;
    }

    /**
     * Strict form of hasChanged: an unknown id throws instead of reading as unchanged.
     */
    public boolean isChanged(short attribute)
            throws F1Exception {
        long mask = getMask(attribute);
        if (mask < 1L) {
            throwF1BadArgument();
        }
        return (this.changedMask & mask) != 0L;
    }

    /**
     * Long.MAX_VALUE sets every bit except the sign bit, well past the 26 attribute bits. compare
     * checks the raw masks, so it sees this mask as different from one built bit by bit. Passing
     * false clears only the defined mask and leaves used as it is.
     */
    public void setAllDefined(boolean defined) {
        if (defined) {
            this.usedMask = 9223372036854775807L;
            this.definedMask = 9223372036854775807L;
        } else {
            this.definedMask = 0L;
        }
    }

    /**
     * Clearing used here also clears defined, unlike setAllDefined(false), but it leaves the
     * changed mask as it is.
     */
    public void setAllUsed(boolean used) {
        if (used) {
            this.usedMask = 9223372036854775807L;
        } else {
            this.usedMask = (this.definedMask = 0L);
        }
    }

    public void setAllChanged(boolean changed) {
        if (changed) {
            this.changedMask = 9223372036854775807L;
        } else {
            this.changedMask = 0L;
        }
    }

    public void clearChanged() {
        this.changedMask = 0L;
    }

    /**
     * Delegates to the subclass palette. values2Indexes passes mode 1 for the pattern foreground
     * and mode 0 for the other colours.
     */
    public int convertPaletteIndex(int color, int mode) {
        return getPalette().getNearestIndex(color, mode);
    }

    public int getFontColor() {
        return this.fontColor;
    }

    public int getFontColorIndex() {
        return this.fontColorIndex;
    }

    public String getFontName() {
        return this.fontName;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    /**
     * Divides twentieths by 20, so a stored 210 returns 10.5.
     */
    public double getFontSizeInPoints() {
        return this.fontSize / 20.0D;
    }

    public int getIndent() {
        return this.indent;
    }

    /**
     * Supplied by the subclass. It provides the lock, the locale info and the string parser that
     * the value-format methods use.
     */
    public abstract Group getGroup();

    public int getLineColor() {
        return this.lineColor;
    }

    public int getLineColorIndex() {
        return this.lineColorIndex;
    }

    public short getLineStyle() {
        return this.lineStyle;
    }

    public int getLineWeight() {
        return this.lineWeight;
    }

    public abstract Palette getPalette();

    public short getPattern() {
        return this.pattern;
    }

    public String getPatternURL() {
        return this.patternURL;
    }

    public int getPatternBG() {
        return this.patternBG;
    }

    public int getPatternBGIndex() {
        return this.patternBGIndex;
    }

    public int getPatternFG() {
        return this.patternFG;
    }

    public int getPatternFGIndex() {
        return this.patternFGIndex;
    }

    /**
     * Renders the value format while holding the group lock, with locale info fetched through a
     * fixed argument. The finally block releases the lock even if rendering throws.
     * getValueFormatLocal differs only in calling the no-argument getBasicLocaleInfo.
     */
    public String getValueFormat() {
        Group group = getGroup();
        group.getLock();
        try {
            return formatValue(group.getBasicLocaleInfo(536870912));
        } finally {
            group.releaseLock();
        }
    }

    /**
     * Renders into a fresh TextBuffer. It takes no lock itself, whereas getValueFormat and
     * getValueFormatLocal call it while holding the group lock.
     */
    public String formatValue(BasicLocaleInfo localeInfo) {
        TextBuffer buffer = new TextBuffer();
        this.valueFormat.renderInto(getGroup(), localeInfo, buffer);
        return buffer.toString();
    }

    public String getValueFormatLocal() {
        Group group = getGroup();
        group.getLock();
        try {
            return formatValue(group.getBasicLocaleInfo());
        } finally {
            group.releaseLock();
        }
    }

    public short getValueFormatType() {
        return this.valueFormat.getKind();
    }

    public int getPaletteColor(int index) {
        return getPalette().getColor(index);
    }

    /**
     * Overwrites the four RGB fields with the palette colours at their stored indexes. It changes
     * neither the RGB flags nor any mask bit, so change tracking never sees this update.
     */
    public void indexes2Values() {
        this.fontColor = getPaletteColor(this.fontColorIndex);
        this.patternFG = getPaletteColor(this.patternFGIndex);
        this.patternBG = getPaletteColor(this.patternBGIndex);
        this.lineColor = getPaletteColor(this.lineColorIndex);
    }

    /**
     * Clears the used, changed and defined masks, while the attribute values keep whatever they
     * held.
     */
    public void init() {
        setAllUsed(false);
        setAllChanged(false);
        setAllDefined(false);
    }

    public boolean isFontBold() {
        return this.fontBold;
    }

    public boolean isFontItalic() {
        return this.fontItalic;
    }

    public boolean isFontOutline() {
        return this.fontOutline;
    }

    public boolean isFontShadow() {
        return this.fontShadow;
    }

    public boolean isFontStrikeout() {
        return this.fontStrikeout;
    }

    public boolean isFontUnderline() {
        return this.fontUnderline;
    }

    public boolean isLineAuto() {
        return this.lineAuto;
    }

    public boolean isPatternAuto() {
        return this.patternAuto;
    }

    // Once an attribute is marked changed it stays changed until cleared
    protected void updateChanged(short attribute, boolean differs) {
        // A used attribute that is not yet changed becomes changed if it was undefined before or
        // if the value differs. For example, with bold used and undefined, setFontBold(false) over
        // a stored false still marks it changed. An unused attribute has its change bit cleared,
        // and the setter's later markDefined then makes it used without marking it changed.
        if (hasUsed(attribute)) {
            if (!hasChanged(attribute)) {
                markChanged(attribute, !hasDefined(attribute) || differs);
            }
        } else {
            markChanged(attribute, false);
        }
    }

    /**
     * The setters follow this order: updateChanged against the old value, then the store, then
     * markDefined. updateChanged must see the defined bit as it was before this set.
     */
    public void setFontBold(boolean value) {
        updateChanged((short) 2, this.fontBold != value);
        this.fontBold = value;
        markDefined((short) 2, true);
    }

    /**
     * Detects a change only against the previous RGB value. The flag switches to RGB, so equality
     * and copying use fontColor from here on, and fontColorIndex stays stale until values2Indexes
     * runs.
     */
    public void setFontColor(int value) {
        updateChanged((short) 6, this.fontColor != value);
        this.fontColor = value;
        this.fontColorIsRgb = true;
        markDefined((short) 6, true);
    }

    public void setFontColorIndex(int value) {
        updateChanged((short) 6, this.fontColorIndex != value);
        this.fontColorIndex = value;
        this.fontColorIsRgb = false;
        markDefined((short) 6, true);
    }

    public void setFontItalic(boolean value) {
        updateChanged((short) 3, this.fontItalic != value);
        this.fontItalic = value;
        markDefined((short) 3, true);
    }

    /**
     * The change test is null-safe, so null to a name counts as a change and null to null does
     * not. A null name leaves the attribute used but undefined.
     */
    public void setFontName(String name) {
        updateChanged((short) 0, (this.fontName == null) ? (name != null) : (!this.fontName.equals(name)));
        this.fontName = name;
        markDefined((short) 0, name != null);
    }

    public void setFontOutline(boolean value) {
        updateChanged((short) 7, this.fontOutline != value);
        this.fontOutline = value;
        markDefined((short) 7, true);
    }

    public void setFontShadow(boolean value) {
        updateChanged((short) 8, this.fontShadow != value);
        this.fontShadow = value;
        markDefined((short) 8, true);
    }

    /**
     * A negative size throws before any state changes, while zero is accepted.
     */
    public void setFontSize(int value)
            throws F1Exception {
        if (value < 0) {
            throwF1BadArgument();
        }
        updateChanged((short) 1, this.fontSize != value);
        this.fontSize = value;
        markDefined((short) 1, true);
    }

    /**
     * Rounds to the nearest twentieth by adding 0.5 before truncating: 10.53 points gives 210.6 +
     * 0.5 = 211.1, stored as 211. Minus 1 point gives -19.5, truncated to -19, so setFontSize
     * throws.
     */
    public void setFontSizeInPoints(double points)
            throws F1Exception {
        setFontSize((int) (points * 20.0D + 0.5D));
    }

    public void setFontStrikeout(boolean value) {
        updateChanged((short) 5, this.fontStrikeout != value);
        this.fontStrikeout = value;
        markDefined((short) 5, true);
    }

    public void setFontUnderline(boolean value) {
        updateChanged((short) 4, this.fontUnderline != value);
        this.fontUnderline = value;
        markDefined((short) 4, true);
    }

    public void setIndent(int value) {
        updateChanged((short) 19, this.indent != value);
        this.indent = value;
        markDefined((short) 19, true);
    }

    public void setLineAuto(boolean value) {
        updateChanged((short) 37, this.lineAuto != value);
        this.lineAuto = value;
        markDefined((short) 37, true);
    }

    public void setLineColor(int value) {
        updateChanged((short) 35, this.lineColor != value);
        this.lineColor = value;
        this.lineColorIsRgb = true;
        markDefined((short) 35, true);
    }

    public void setLineColorIndex(int value) {
        updateChanged((short) 35, this.lineColorIndex != value);
        this.lineColorIndex = value;
        this.lineColorIsRgb = false;
        markDefined((short) 35, true);
    }

    public void setLineStyle(short value)
            throws F1Exception {
        PenStyle.checkStyle(value);
        updateChanged((short) 34, this.lineStyle != value);
        this.lineStyle = value;
        markDefined((short) 34, true);
    }

    /**
     * A negative weight throws before any state changes, while zero is accepted.
     */
    public void setLineWeight(int value)
            throws F1Exception {
        if (value < 0) {
            throwF1BadArgument();
        }
        updateChanged((short) 36, this.lineWeight != value);
        this.lineWeight = value;
        markDefined((short) 36, true);
    }

    /**
     * Any pattern other than 89 drops the URL attribute, id 18, from used, defined and changed.
     * Only pattern 89 therefore carries a URL.
     */
    public void setPattern(short value) {
        updateChanged((short) 13, this.pattern != value);
        this.pattern = value;
        markDefined((short) 13, true);
        if (value != 89) {
            updateUsed((short) 18, false);
        }
    }

    /**
     * The URL's change bit is computed first. A null URL then sets pattern 0, which clears all of
     * attribute 18's bits. A non-null URL sets pattern 89 and only afterwards marks the URL
     * defined, so setPattern does not wipe it.
     */
    public void setPatternURL(String url) {
        updateChanged((short) 18, (this.patternURL == null) ? (url != null) : (!this.patternURL.equals(url)));
        this.patternURL = url;
        if (url == null) {
            setPattern((short) 0);
        } else {
            setPattern((short) 89);
            markDefined((short) 18, true);
        }
    }

    public void setPatternAuto(boolean value) {
        updateChanged((short) 38, this.patternAuto != value);
        this.patternAuto = value;
        markDefined((short) 38, true);
    }

    public void setPatternBG(int value) {
        updateChanged((short) 15, this.patternBG != value);
        this.patternBG = value;
        this.patternBGIsRgb = true;
        markDefined((short) 15, true);
    }

    /**
     * Detects a change against the previous index only and switches the flag, so later equality
     * and copying use the index form. The RGB setters beside it mirror this for the RGB field.
     */
    public void setPatternBGIndex(int value) {
        updateChanged((short) 15, this.patternBGIndex != value);
        this.patternBGIndex = value;
        this.patternBGIsRgb = false;
        markDefined((short) 15, true);
    }

    public void setPatternFG(int value) {
        updateChanged((short) 14, this.patternFG != value);
        this.patternFG = value;
        this.patternFGIsRgb = true;
        markDefined((short) 14, true);
    }

    public void setPatternFGIndex(int value) {
        updateChanged((short) 14, this.patternFGIndex != value);
        this.patternFGIndex = value;
        this.patternFGIsRgb = false;
        markDefined((short) 14, true);
    }

    /**
     * Parses under the group lock, with the same fixed locale-info argument that getValueFormat
     * renders with; the finally block releases the lock when parsing throws.
     */
    public void setValueFormat(String format)
            throws F1Exception {
        Group group = getGroup();
        group.getLock();
        try {
            parseValueFormat(format, group.getBasicLocaleInfo(536870912));
        } finally {
            group.releaseLock();
        }
    }

    /**
     * Counterpart of getValueFormatLocal, using the no-argument locale info under the same lock.
     */
    public void setValueFormatLocal(String format)
            throws F1Exception {
        Group group = getGroup();
        group.getLock();
        try {
            parseValueFormat(format, group.getBasicLocaleInfo());
        } finally {
            group.releaseLock();
        }
    }

    /**
     * Parses into a fresh FormatSpec. If parseFormat fails, an F1Exception is thrown before
     * anything is stored, so the old spec and its bits stay. On success the parser is returned to
     * the group and the spec goes through setValueFormatObject for tracking.
     */
    public void parseValueFormat(String format, BasicLocaleInfo localeInfo)
            throws F1Exception {
        FormatSpec spec = new FormatSpec(0, false);
        Group group = getGroup();
        StringParser parser = group.getStringParser(format);
        if (!spec.parseFormat(group, parser, null, localeInfo)) {
            throwF1Exception((short) 16);
        }
        group.release(parser);
        setValueFormatObject(spec);
    }

    /**
     * Applies the same difference test to ids 16 and 17 so that the two value-format attributes
     * move together. A null spec leaves both used but undefined.
     */
    public void setValueFormatObject(FormatSpec spec) {
        updateChanged((short) 16, ((this.valueFormat == null) && (spec != null)) || ((this.valueFormat != spec) && (!this.valueFormat.equals(spec))));
        updateChanged((short) 17, ((this.valueFormat == null) && (spec != null)) || ((this.valueFormat != spec) && (!this.valueFormat.equals(spec))));
        this.valueFormat = spec;
        markDefined((short) 16, spec != null);
        markDefined((short) 17, spec != null);
    }

    public FormatSpec getValueFormatObject() {
        return this.valueFormat;
    }

    /**
     * Replaces the spec without touching any mask, unlike setValueFormatObject, so the change is
     * invisible to storeFont, compare and the merge methods' defined checks.
     */
    public void setValueFormatRaw(FormatSpec spec) {
        this.valueFormat = spec;
    }

    public Cell getValueFormatSampleValue() {
        return this.valueFormatSample;
    }

    public void setValueFormatSample(Cell sample) {
        this.valueFormatSample = sample;
    }

    public void useAllFormats() {
        setAllUsed(true);
    }

    /**
     * Only colours last set as RGB get a new nearest palette index. The RGB flags stay set and no
     * mask bit changes, so storeFont, storeLine and storePattern, which write indexes, see the
     * converted colours afterwards.
     */
    public void values2Indexes()
            throws F1Exception {
        if (this.fontColorIsRgb) {
            this.fontColorIndex = convertPaletteIndex(this.fontColor, 0);
        }
        if (this.patternFGIsRgb) {
            this.patternFGIndex = convertPaletteIndex(this.patternFG, 1);
        }
        if (this.patternBGIsRgb) {
            this.patternBGIndex = convertPaletteIndex(this.patternBG, 0);
        }
        if (this.lineColorIsRgb) {
            this.lineColorIndex = convertPaletteIndex(this.lineColor, 0);
        }
    }

    /**
     * The font group is ids 0 to 8 plus indent, id 19. hasChangedFont, isFontFullyDefined,
     * storeFont and mergeFont use this same set.
     */
    public boolean hasUsedFont() {
        return (hasUsed((short) 0)) || (hasUsed((short) 1)) || (hasUsed((short) 2)) || (hasUsed((short) 3)) || (hasUsed((short) 4)) || (hasUsed((short) 5)) || (hasUsed((short) 6)) || (hasUsed((short) 7)) || (hasUsed((short) 8)) || (hasUsed((short) 19));
    }

    public boolean hasChangedFont() {
        return (hasChanged((short) 0)) || (hasChanged((short) 1)) || (hasChanged((short) 2)) || (hasChanged((short) 3)) || (hasChanged((short) 4)) || (hasChanged((short) 5)) || (hasChanged((short) 6)) || (hasChanged((short) 7)) || (hasChanged((short) 8)) || (hasChanged((short) 19));
    }

    private boolean isUnusedOrDefined(short attribute) {
        return (!hasUsed(attribute)) || (hasDefined(attribute));
    }

    /**
     * True when at least one font attribute is used and every used one is defined. An attribute
     * left used but undefined by a disagreeing merge makes it false.
     */
    public boolean isFontFullyDefined() {
        return hasUsedFont() &&
                isUnusedOrDefined((short) 0) &&
                isUnusedOrDefined((short) 1) &&
                isUnusedOrDefined((short) 2) &&
                isUnusedOrDefined((short) 3) &&
                isUnusedOrDefined((short) 4) &&
                isUnusedOrDefined((short) 5) &&
                isUnusedOrDefined((short) 6) &&
                isUnusedOrDefined((short) 7) &&
                isUnusedOrDefined((short) 8) &&
                isUnusedOrDefined((short) 19);
    }

    /**
     * The pattern group is pattern, URL, auto, foreground and background; hasChangedPattern and
     * storePattern check the same ids.
     */
    public boolean hasUsedPattern() {
        return (hasUsed((short) 13)) || (hasUsed((short) 18)) || (hasUsed((short) 38)) || (hasUsed((short) 14)) || (hasUsed((short) 15));
    }

    public boolean hasChangedPattern() {
        return (hasChanged((short) 13)) || (hasChanged((short) 18)) || (hasChanged((short) 38)) || (hasChanged((short) 14)) || (hasChanged((short) 15));
    }

    /**
     * The line group is auto, style, colour and weight, which storeLine writes.
     */
    public boolean hasUsedLine() {
        return (hasUsed((short) 37)) || (hasUsed((short) 34)) || (hasUsed((short) 35)) || (hasUsed((short) 36));
    }

    public boolean hasChangedLine() {
        return (hasChanged((short) 37)) || (hasChanged((short) 34)) || (hasChanged((short) 35)) || (hasChanged((short) 36));
    }

    public boolean hasUsedValueFormat() {
        return (hasUsed((short) 16)) || (hasUsed((short) 17));
    }

    /**
     * Folds another format's attribute into this one. When both use it, it stays defined only if
     * both define it and attributeEquals holds. Example: bold true here and false in other leaves
     * bold used but undefined. When only other uses it, it becomes used here and its value is
     * copied if other defines it. When other does not use it, nothing changes.
     */
    private void mergeAttribute(FormatImpl other, short attribute) {
        if (other.hasUsed(attribute)) {
            if (hasUsed(attribute)) {
                markDefined(attribute, (hasDefined(attribute)) && (other.hasDefined(attribute)) && (attributeEquals(other, attribute)));
            } else {
                updateUsed(attribute, true);
                if (other.hasDefined(attribute)) {
                    copyAttribute(other, attribute);
                }
            }
        }
    }

    /**
     * Merges every attribute id in bit order, so each attribute is decided on its own.
     */
    public void mergeFrom(FormatImpl other) {
        for (int i = 0; i < getAttributeCount(); i++) {
            mergeAttribute(other, getAttributeId(i));
        }
    }

    /**
     * Sets each font attribute through its setter, in this order. If the size is negative,
     * setFontSize throws and the exception is swallowed, so the attributes after it keep their old
     * values. The colour arrives as a palette index and switches the colour to index form.
     */
    public void loadFont(Font2 font) {
        try {
            setFontName(font.name);
            setFontSize(font.size);
            setFontColorIndex(font.colorIndex);
            setFontBold(font.bold);
            setFontItalic(font.italic);
            setFontUnderline(font.underline);
            setFontStrikeout(font.strikeout);
            setFontOutline(font.outline);
            setFontShadow(font.shadow);
            setIndent(font.indent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Loads the first run's font over this format's values and merges each later run, so
     * attributes that differ across runs end up used but undefined. With no runs, the single font
     * is loaded, and with neither nothing happens.
     */
    public void loadFontRuns(Font2 font, FontSet fontSet) {
        if ((fontSet == null) || (fontSet.getCount() < 1)) {
            if (font != null) {
                loadFont(font);
            }
            return;
        }
        loadFont(fontSet.getFont(0));
        for (int i = 1; i < fontSet.getCount(); i++) {
            mergeFont(fontSet.getFont(i));
        }
    }

    /**
     * Maps positions start to end inclusive to fonts through getFontIndexAt. The font at start is
     * loaded and each later position is merged, so if end is below start only the start font
     * counts. A set with exactly one font ignores the range.
     */
    public void loadFontRange(Font2 font, FontSet fontSet, int start, int end) {
        if ((fontSet == null) || (fontSet.getCount() < 1)) {
            if (font != null) {
                loadFont(font);
            }
            return;
        }
        if (fontSet.getCount() == 1) {
            loadFont(fontSet.getFont(0));
            return;
        }
        loadFont(fontSet.getFont(fontSet.getFontIndexAt(start)));
        for (int i = start + 1; i <= end; i++) {
            mergeFont(fontSet.getFont(fontSet.getFontIndexAt(i)));
        }
    }

    /**
     * For each font attribute: if it is used, it stays defined only if it was defined already and
     * equals the font's value. Otherwise it is set from the font, which makes it used and defined.
     * The colour is compared and set as a palette index. A throwing setter, such as a negative
     * size, stops the remaining attributes.
     */
    public void mergeFont(Font2 font) {
        try {
            if (hasUsed((short) 0)) {
                markDefined((short) 0, (hasDefined((short) 0)) && (font.name != null) && (this.fontName.equals(font.name)));
            } else {
                setFontName(font.name);
            }
            if (hasUsed((short) 1)) {
                markDefined((short) 1, (hasDefined((short) 1)) && (this.fontSize == font.size));
            } else {
                setFontSize(font.size);
            }
            if (hasUsed((short) 6)) {
                markDefined((short) 6, (hasDefined((short) 6)) && (this.fontColorIndex == font.colorIndex));
            } else {
                setFontColorIndex(font.colorIndex);
            }
            if (hasUsed((short) 2)) {
                markDefined((short) 2, (hasDefined((short) 2)) && (this.fontBold == font.bold));
            } else {
                setFontBold(font.bold);
            }
            if (hasUsed((short) 3)) {
                markDefined((short) 3, (hasDefined((short) 3)) && (this.fontItalic == font.italic));
            } else {
                setFontItalic(font.italic);
            }
            if (hasUsed((short) 4)) {
                markDefined((short) 4, (hasDefined((short) 4)) && (this.fontUnderline == font.underline));
            } else {
                setFontUnderline(font.underline);
            }
            if (hasUsed((short) 5)) {
                markDefined((short) 5, (hasDefined((short) 5)) && (this.fontStrikeout == font.strikeout));
            } else {
                setFontStrikeout(font.strikeout);
            }
            if (hasUsed((short) 7)) {
                markDefined((short) 7, (hasDefined((short) 7)) && (this.fontOutline == font.outline));
            } else {
                setFontOutline(font.outline);
            }
            if (hasUsed((short) 8)) {
                markDefined((short) 8, (hasDefined((short) 8)) && (this.fontShadow == font.shadow));
            } else {
                setFontShadow(font.shadow);
            }
            if (hasUsed((short) 19)) {
                markDefined((short) 19, (hasDefined((short) 19)) && (this.indent == font.indent));
            } else {
                setIndent(font.indent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike loadFontRuns, this merges the first run too, so the result also reflects this
     * format's prior values.
     */
    public void mergeFontRuns(Font2 font, FontSet fontSet) {
        if ((fontSet == null) || (fontSet.getCount() < 1)) {
            if (font != null) {
                mergeFont(font);
            }
            return;
        }
        for (int i = 0; i < fontSet.getCount(); i++) {
            mergeFont(fontSet.getFont(i));
        }
    }

    /**
     * An attribute is written when it is defined, and in changed-only mode only if it is also
     * changed.
     */
    private boolean isEffective(short attribute, boolean changedOnly) {
        return (hasDefined(attribute)) && ((!changedOnly) || (hasChanged(attribute)));
    }

    /**
     * Writes only effective font attributes into font, and the fields for the others keep their
     * values. Nothing is written when no font attribute is used, or when changedOnly is set and
     * none has changed. The colour goes out as fontColorIndex, which setFontColor does not update
     * but values2Indexes does.
     */
    protected void storeFont(Font2 font, boolean changedOnly) {
        if ((hasUsedFont()) && ((!changedOnly) || (hasChangedFont()))) {
            if (isEffective((short) 0, changedOnly)) {
                font.name = this.fontName;
            }
            if (isEffective((short) 1, changedOnly)) {
                font.size = this.fontSize;
            }
            if (isEffective((short) 6, changedOnly)) {
                font.colorIndex = this.fontColorIndex;
            }
            if (isEffective((short) 2, changedOnly)) {
                font.bold = this.fontBold;
            }
            if (isEffective((short) 3, changedOnly)) {
                font.italic = this.fontItalic;
            }
            if (isEffective((short) 4, changedOnly)) {
                font.underline = this.fontUnderline;
            }
            if (isEffective((short) 5, changedOnly)) {
                font.strikeout = this.fontStrikeout;
            }
            if (isEffective((short) 7, changedOnly)) {
                font.outline = this.fontOutline;
            }
            if (isEffective((short) 8, changedOnly)) {
                font.shadow = this.fontShadow;
            }
            if (isEffective((short) 19, changedOnly)) {
                font.indent = this.indent;
            }
        }
    }

    public void writeFont(Font2 font) {
        storeFont(font, false);
    }

    /**
     * setPattern runs first, so a type other than 89 clears the URL attribute before the colours
     * are set.
     */
    public void setPatternIndexes(short patternType, int fgIndex, int bgIndex) {
        setPattern(patternType);
        setPatternFGIndex(fgIndex);
        setPatternBGIndex(bgIndex);
    }

    /**
     * Compares the colours by palette index only, so a colour held as RGB is checked against a
     * possibly stale index field.
     */
    public void mergePattern(short patternType, int fgIndex, int bgIndex) {
        if (hasUsed((short) 13)) {
            markDefined((short) 13, (hasDefined((short) 13)) && (this.pattern == patternType));
        } else {
            setPattern(patternType);
        }
        if (hasUsed((short) 14)) {
            markDefined((short) 14, (hasDefined((short) 14)) && (this.patternFGIndex == fgIndex));
        } else {
            setPatternFGIndex(fgIndex);
        }
        if (hasUsed((short) 15)) {
            markDefined((short) 15, (hasDefined((short) 15)) && (this.patternBGIndex == bgIndex));
        } else {
            setPatternBGIndex(bgIndex);
        }
    }

    /**
     * Maps pattern to setType, foreground index to setRow, background index to setCol, auto to
     * setDirty and the URL to setText, each only when defined. Nothing is written when no pattern
     * attribute is used.
     */
    public void storePattern(ClipHelper target) {
        if (hasUsedPattern()) {
            if (hasDefined((short) 13)) {
                target.setType(this.pattern);
            }
            if (hasDefined((short) 14)) {
                target.setRow(this.patternFGIndex);
            }
            if (hasDefined((short) 15)) {
                target.setCol(this.patternBGIndex);
            }
            if (hasDefined((short) 38)) {
                target.setDirty(this.patternAuto);
            }
            if (hasDefined((short) 18)) {
                target.setText(this.patternURL);
            }
        }
    }

    /**
     * A text source goes through setPatternURL, which also sets pattern 89. Otherwise setPattern
     * stores the type and drops the URL attribute unless the type is 89. The row, column and dirty
     * flag then become the foreground index, background index and auto flag.
     */
    public void loadPattern(ClipHelper source) {
        if (source.isText()) {
            setPatternURL(source.getText());
        } else {
            setPattern((short) source.getType());
        }
        setPatternFGIndex(source.getRow());
        setPatternBGIndex(source.getCol());
        setPatternAuto(source.isDirty());
    }

    /**
     * Writes the defined line attributes into pen, with the colour as a palette index. Nothing is
     * written when no line attribute is used.
     */
    public void storeLine(Pen pen) {
        if (hasUsedLine()) {
            if (hasDefined((short) 34)) {
                pen.setStyle(this.lineStyle);
            }
            if (hasDefined((short) 35)) {
                pen.setColorIndex(this.lineColorIndex);
            }
            if (hasDefined((short) 36)) {
                pen.setWeight(this.lineWeight);
            }
            if (hasDefined((short) 37)) {
                pen.setAuto(this.lineAuto);
            }
        }
    }

    /**
     * If the pen's style is rejected or its weight is negative, the exception is swallowed and the
     * later line attributes are not loaded.
     */
    public void loadLine(Pen pen) {
        try {
            setLineStyle((short) pen.getStyle());
            setLineColorIndex(pen.getColorIndex());
            setLineWeight(pen.getWeight());
            setLineAuto(pen.isAuto());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Compares specs by reference, not with compare as attributeEquals does, so an equal but
     * separate spec still undefines the value format. Only id 16's defined bit is adjusted on this
     * path.
     */
    public void mergeValueFormat(FormatSpec spec) {
        if (hasUsed((short) 16)) {
            markDefined((short) 16, (hasDefined((short) 16)) && (this.valueFormat == spec));
        } else {
            setValueFormatObject(spec);
        }
    }

    /**
     * Validation runs before updateChanged, so a rejected value leaves both the value and every
     * bit untouched. setReadingOrder, setVerticalAlignment and setOrientation follow the same
     * pattern.
     */
    public void setHorizontalAlignment(short value)
            throws F1Exception {
        if (!isValidHorizontalAlignment(value)) {
            throwF1BadArgument();
        }
        updateChanged((short) 9, this.horizontalAlignment != value);
        this.horizontalAlignment = value;
        markDefined((short) 9, true);
    }

    public void setReadingOrder(short value)
            throws F1Exception {
        if (!isValidReadingOrder(value)) {
            throwF1BadArgument();
        }
        updateChanged((short) 39, this.readingOrder != value);
        this.readingOrder = value;
        markDefined((short) 39, true);
    }

    public void setVerticalAlignment(short value)
            throws F1Exception {
        if (!isValidVerticalAlignment(value)) {
            throwF1BadArgument();
        }
        updateChanged((short) 10, this.verticalAlignment != value);
        this.verticalAlignment = value;
        markDefined((short) 10, true);
    }

    public short getHorizontalAlignment() {
        return this.horizontalAlignment;
    }

    public short getReadingOrder() {
        return this.readingOrder;
    }

    public short getVerticalAlignment() {
        return this.verticalAlignment;
    }

    /**
     * Applies the five values in order, and the first rejected one stops the rest silently. For
     * example, vertical 5 leaves orientation, wrap and reading order unchanged.
     */
    public void setAlignment(short horizontal, short vertical, short rotation, boolean wrap, short order) {
        try {
            setHorizontalAlignment(horizontal);
            setVerticalAlignment(vertical);
            setOrientation(rotation);
            setWordWrap(wrap);
            setReadingOrder(order);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Follows the same per-attribute rule as mergeFont. A rejected value on the set branch stops
     * the remaining alignment attributes.
     */
    public void mergeAlignment(short horizontal, short vertical, short rotation, boolean wrap, short order) {
        try {
            if (hasUsed((short) 9)) {
                markDefined((short) 9, (hasDefined((short) 9)) && (this.horizontalAlignment == horizontal));
            } else {
                setHorizontalAlignment(horizontal);
            }
            if (hasUsed((short) 10)) {
                markDefined((short) 10, (hasDefined((short) 10)) && (this.verticalAlignment == vertical));
            } else {
                setVerticalAlignment(vertical);
            }
            if (hasUsed((short) 12)) {
                markDefined((short) 12, (hasDefined((short) 12)) && (this.orientation == rotation));
            } else {
                setOrientation(rotation);
            }
            if (hasUsed((short) 11)) {
                markDefined((short) 11, (hasDefined((short) 11)) && (this.wordWrap == wrap));
            } else {
                setWordWrap(wrap);
            }
            if (hasUsed((short) 39)) {
                markDefined((short) 39, (hasDefined((short) 39)) && (this.readingOrder == order));
            } else {
                setReadingOrder(order);
            }
        } catch (Throwable ignored) {
        }
    }

    public boolean hasUsedAlignment() {
        return (hasUsed((short) 9)) || (hasUsed((short) 10)) || (hasUsed((short) 12)) || (hasUsed((short) 11)) || (hasUsed((short) 39));
    }

    public void setOrientation(short value)
            throws F1Exception {
        if (!isValidOrientation(value)) {
            throwF1BadArgument();
        }
        updateChanged((short) 12, this.orientation != value);
        this.orientation = value;
        markDefined((short) 12, true);
    }

    public short getOrientation() {
        return this.orientation;
    }

    public void setWordWrap(boolean value) {
        updateChanged((short) 11, this.wordWrap != value);
        this.wordWrap = value;
        markDefined((short) 11, true);
    }

    public boolean isWordWrap() {
        return this.wordWrap;
    }

    public void loadAlignment(TextFormat textFormat) {
        try {
            // Casts the text format's values to short before validation, so a value outside the
            // short range wraps before it is checked.
            setHorizontalAlignment((short) textFormat.getHorizontalAlignment());
            setVerticalAlignment((short) textFormat.getVerticalAlignment());
            // Stacked text is kept as the orientation value 92
            setOrientation(textFormat.isStacked() ? (short) 92 : (short) textFormat.getRotation());
            setWordWrap(textFormat.isWordWrap());
            setReadingOrder((short) textFormat.getReadingOrder());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Orientation 92 turns stacked on and leaves the rotation untouched. Any other orientation
     * turns stacked off and is written as the rotation. Nothing is written when no alignment
     * attribute is used or textFormat is null.
     */
    public void storeAlignment(TextFormat textFormat) {
        if ((hasUsedAlignment()) && (textFormat != null)) {
            if (hasDefined((short) 12)) {
                if (this.orientation == 92) {
                    textFormat.setStacked(true);
                } else {
                    textFormat.setStacked(false);
                    textFormat.setRotation(this.orientation);
                }
            }
            if (hasDefined((short) 9)) {
                textFormat.setHorizontalAlignment(this.horizontalAlignment);
            }
            if (hasDefined((short) 10)) {
                textFormat.setVerticalAlignment(this.verticalAlignment);
            }
            if (hasDefined((short) 11)) {
                textFormat.setWordWrap(this.wordWrap);
            }
            if (hasDefined((short) 39)) {
                textFormat.setReadingOrder(this.readingOrder);
            }
        }
    }

    /**
     * Passing false also clears defined and changed for the five alignment attributes, through
     * updateUsed.
     */
    public void setAlignmentUsed(boolean used) {
        updateUsed((short) 9, used);
        updateUsed((short) 10, used);
        updateUsed((short) 12, used);
        updateUsed((short) 11, used);
        updateUsed((short) 39, used);
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Copies the three masks and every attribute value, sharing the value-format spec by
     * reference. undefinedAllowed, the sample cell, the user object and source are not copied.
     */
    public void copyFrom(FormatImpl source) {
        this.definedMask = source.definedMask;
        this.usedMask = source.usedMask;
        this.changedMask = source.changedMask;
        this.fontSize = source.fontSize;
        this.fontName = source.fontName;
        this.fontBold = source.fontBold;
        this.fontItalic = source.fontItalic;
        this.fontOutline = source.fontOutline;
        this.fontShadow = source.fontShadow;
        this.fontStrikeout = source.fontStrikeout;
        this.fontUnderline = source.fontUnderline;
        this.fontColor = source.fontColor;
        this.fontColorIsRgb = source.fontColorIsRgb;
        this.fontColorIndex = source.fontColorIndex;
        this.indent = source.indent;
        this.lineAuto = source.lineAuto;
        this.lineColor = source.lineColor;
        this.lineColorIsRgb = source.lineColorIsRgb;
        this.lineColorIndex = source.lineColorIndex;
        this.lineStyle = source.lineStyle;
        this.lineWeight = source.lineWeight;
        this.patternAuto = source.patternAuto;
        this.pattern = source.pattern;
        this.patternBG = source.patternBG;
        this.patternBGIsRgb = source.patternBGIsRgb;
        this.patternBGIndex = source.patternBGIndex;
        this.patternFG = source.patternFG;
        this.patternFGIsRgb = source.patternFGIsRgb;
        this.patternFGIndex = source.patternFGIndex;
        this.patternURL = source.patternURL;
        this.horizontalAlignment = source.horizontalAlignment;
        this.verticalAlignment = source.verticalAlignment;
        this.orientation = source.orientation;
        this.wordWrap = source.wordWrap;
        this.readingOrder = source.readingOrder;
        this.valueFormat = source.valueFormat;
    }

    public void copy(Obj obj, CopyInfo info)
            throws F1Exception {
        // Casts without checking, so any Obj that is not a FormatImpl throws ClassCastException
        // before copyFrom runs.
        FormatImpl source = (FormatImpl) obj;
        copyFrom(source);
    }

    /**
     * Copies only attributes that the source defines, through the setters. This format's values
     * for the other attributes are left alone, so an undefined source attribute never clears
     * anything here.
     */
    private void copyDefinedAttribute(FormatImpl source, short attribute) {
        if (source.hasDefined(attribute)) {
            copyAttribute(source, attribute);
            markDefined(attribute, true);
            if (source.hasUsed(attribute)) {
                updateUsed(attribute, true);
            }
        }
    }

    public void copyDefinedFrom(FormatImpl source) {
        for (int i = 0; i < getAttributeCount(); i++) {
            copyDefinedAttribute(source, getAttributeId(i));
        }
    }

    /**
     * Returns only 0 or 1: it returns 1 when the used or defined masks differ at all, or when any
     * used and defined attribute has a different value. Used but undefined attributes are not
     * compared, and change bits play no part.
     */
    public int compare(Obj obj, CopyInfo info) {
        FormatImpl other = (FormatImpl) obj;
        if ((this.usedMask != other.usedMask) || (this.definedMask != other.definedMask)) {
            return 1;
        }
        for (int i = 0; i < getAttributeCount(); i++) {
            short attribute = getAttributeId(i);
            if ((hasUsed(attribute)) && (hasDefined(attribute)) && (!attributeEquals(other, attribute))) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Protected, so a subclass may override it to change the range that setHorizontalAlignment
     * accepts.
     */
    protected boolean isValidHorizontalAlignment(short value) {
        return (value >= 0) && (value <= 6);
    }

    protected boolean isValidVerticalAlignment(short value) {
        return (value >= 0) && (value <= 3);
    }

    /**
     * Accepts -90 to 91 inclusive, plus 92 for stacked text. The other checks accept 0 to 6 for horizontal, 0 to 3 for
     * vertical and 0 to 2 for reading order.
     */
    protected boolean isValidOrientation(short value) {
        return (value >= -90) && (value <= 92);
    }

    protected boolean isValidReadingOrder(short value) {
        return (value >= 0) && (value <= 2);
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /**
     * True when the attribute is used and defined, and either owner is not this format's user
     * object (by identity) or the attribute has changed.
     */
    public boolean isSameAttribute(short attribute, Object owner) {
        return (hasUsed(attribute)) && (hasDefined(attribute)) && ((owner != this.userObject) || (hasChanged(attribute)));
    }

    /**
     * Whole-format form of isSameAttribute: it requires any used bit and any defined bit, and the
     * change test looks at the whole changed mask.
     */
    public boolean isSameObject(Object owner) {
        return (hasAnyUsed()) && (hasAnyDefined()) && ((owner != this.userObject) || (isAnythingChanged()));
    }

    /**
     * Compared by identity in isSource; it is separate from userObject and is not copied by
     * copyFrom.
     */
    private Object source;

    /** Remembers which control the format was read from. */
    public void setSource(Object source) {
        this.source = source;
    }

    public boolean isSource(Object o) {
        return source == o;
    }

    public void initFont(Font2 font) {
        loadFont(font);
    }

    public boolean isFontModified() {
        return hasChangedFont();
    }

    public boolean isAttrDefined(short attribute) {
        return hasDefined(attribute);
    }

    /** Whether the attribute was changed in a format read from source. */
    public boolean isAttrChanged(short attribute, Object source) {
        // False for any other source object, even when the attribute's change bit is set.
        return isSource(source) && hasChanged(attribute);
    }

    public void fillFont(Font2 font) {
        // Writes every defined font attribute and ignores the change bits, because writeFont calls
        // storeFont with changedOnly false.
        writeFont(font);
    }
}
