/*
 * Stores one cell format record: a Font2 in fill, a FormatSpec in style, a FormulaCell in
 * protection, alignment, palette colors, borders, layout values and six has-flags that mark which
 * groups the record defines. An instance starts with only its borders allocated, and init or copy
 * fills the rest. compare tests two records for equality only. For a cross-book CopyContext it
 * compares references with equals and colors by palette value. For a cross-book copy, copy remaps
 * fill, style, protection, baseFormat and both colors into the target book. mergeFrom overlays
 * only the groups whose flag is set in the other record.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Borders;
import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

import java.io.Serializable;

public class CellFormat2 extends IndexObj implements Serializable
{
    /**
     * The new instance has only borders allocated, and copy fills every other field. copy casts
     * info to CopyContext and calls isCrossBook on it, so info must be a CopyContext.
     */
    public Obj clone(CopyInfo info)
        throws F1Exception
    {
        CellFormat2 copy = new CellFormat2();
        copy.copy(this, info);
        return copy;
    }

    /**
     * Returns 0 when the formats match and 1 otherwise, so it gives equality, not an ordering.
     * extra, xfIndex, dirty, linked, isArray and linkedFormat never take part in the comparison.
     */
    public int compare(Obj other, CopyInfo info)
    {
        CopyContext context = (CopyContext)info;
        CellFormat2 otherFormat = (CellFormat2)other;
        // A null info is compared as within one book.
        boolean crossBook = context == null ? false : context.isCrossBook();
        boolean sameParent = false;
        // Two null parents match, a single null parent does not, and otherwise equals decides.
        if(crossBook)
            sameParent = parent == null && otherFormat.parent == null ? true : parent == null || otherFormat.parent == null ? false : parent.equals(otherFormat.parent);
        boolean same = false;
        // Across books fontIndex is left out, and fill, style and protection are compared with
        // equals. Within a book all five must be the same objects or values.
        if(crossBook)
            same = fill.equals(otherFormat.fill) && sameParent && style.equals(otherFormat.style) && protection.equals(otherFormat.protection);
        else
            same = fill == otherFormat.fill && parent == otherFormat.parent && style == otherFormat.style && protection == otherFormat.protection && fontIndex == otherFormat.fontIndex;
        // The scalar fields and baseFormat are compared by value or identity in both modes.
        if(same)
            same = locked == otherFormat.locked && hidden == otherFormat.hidden && justify == otherFormat.justify && rightToLeft == otherFormat.rightToLeft && baseFormat == otherFormat.baseFormat && wrapped == otherFormat.wrapped && fontSize == otherFormat.fontSize && rotation == otherFormat.rotation && indent == otherFormat.indent && verticalAlign == otherFormat.verticalAlign && shrink == otherFormat.shrink && hasFontFlag == otherFormat.hasFontFlag && hasNameFlag == otherFormat.hasNameFlag && hasLayoutFlag == otherFormat.hasLayoutFlag && hasBorderFlag == otherFormat.hasBorderFlag && hasFillFlag == otherFormat.hasFillFlag && hasProtectFlag == otherFormat.hasProtectFlag && alignment == otherFormat.alignment && merged == otherFormat.merged;
        if(same)
            // Across books colors are compared by value, not by palette index.
            if(crossBook)
                same = context.targetBook.getPalette().getColor(fillColor) == context.sourceBook.getPalette().getColor(otherFormat.fillColor) && context.targetBook.getPalette().getColor(patternColor) == context.sourceBook.getPalette().getColor(otherFormat.patternColor);
            else
                same = fillColor == otherFormat.fillColor && patternColor == otherFormat.patternColor;
        // Borders are checked last, only after every cheaper test has passed.
        if(same)
            same = borders.isSameAs(otherFormat.borders);
        return same ? 0 : 1;
    }

    /**
     * Copies every compared field plus extra and xfIndex. dirty, linked, isArray and linkedFormat
     * are not copied. Borders are copied into this instance's own Borders object, not shared.
     */
    public void copy(Obj obj, CopyInfo info)
        throws F1Exception
    {
        CellFormat2 source = (CellFormat2)obj;
        CopyContext context = (CopyContext)info;
        fill = source.fill;
        parent = source.parent;
        style = source.style;
        protection = source.protection;
        fontIndex = source.fontIndex;
        alignment = source.alignment;
        fillColor = source.fillColor;
        patternColor = source.patternColor;
        fontSize = source.fontSize;
        rotation = source.rotation;
        indent = source.indent;
        verticalAlign = source.verticalAlign;
        shrink = source.shrink;
        borders.copyFrom(source.borders);
        extra = source.extra;
        locked = source.locked;
        hidden = source.hidden;
        justify = source.justify;
        rightToLeft = source.rightToLeft;
        xfIndex = source.xfIndex;
        baseFormat = source.baseFormat;
        wrapped = source.wrapped;
        hasFontFlag = source.hasFontFlag;
        hasNameFlag = source.hasNameFlag;
        hasLayoutFlag = source.hasLayoutFlag;
        hasBorderFlag = source.hasBorderFlag;
        hasFillFlag = source.hasFillFlag;
        hasProtectFlag = source.hasProtectFlag;
        merged = source.merged;
        // context must not be null here, unlike in FormatRun.copyFrom.
        if(context.isCrossBook())
        {
            // fill, style and protection are swapped for their counterparts that mapFrom finds in
            // the target book's lists.
            fill = (Font2)context.targetBook.fontList.mapFrom(context.sourceBook.fontList, fill, context);
            style = (FormatSpec)context.targetBook.valueFormats.mapFrom(context.sourceBook.valueFormats, style, context);
            protection = (FormulaCell)context.targetBook.styleList.mapFrom(context.sourceBook.styleList, protection, context);
            if(baseFormat != null)
            {
                // A base format whose new index is unused is dropped rather than mapped.
                if(baseFormat.isNewIndexUnused())
                    baseFormat = null;
                else
                    baseFormat = context.targetBook.formatList.mapFrom(context.sourceBook.formatList, baseFormat, context);
            }
            Palette targetPalette = context.targetBook.getPalette();
            Palette sourcePalette = context.sourceBook.getPalette();
            // A color is remapped only when the same index holds a different value in each
            // palette. Example: if index 10 is red in the source but blue in the target, fillColor
            // becomes the index that findColorIndex returns for red in the target palette.
            int color = sourcePalette.getColor(fillColor);
            if(targetPalette.getColor(fillColor) != color)
                fillColor = (byte)targetPalette.findColorIndex(color, 1);
            color = sourcePalette.getColor(patternColor);
            if(targetPalette.getColor(patternColor) != color)
                patternColor = (byte)targetPalette.findColorIndex(color, 0);
        }
    }

    public boolean hasFontFlag()
    {
        return hasFontFlag;
    }

    public boolean hasNameFlag()
    {
        return hasNameFlag;
    }

    public boolean hasLayoutFlag()
    {
        return hasLayoutFlag;
    }

    public boolean hasBorderFlag()
    {
        return hasBorderFlag;
    }

    public boolean hasFillFlag()
    {
        return hasFillFlag;
    }

    public boolean hasProtectFlag()
    {
        return hasProtectFlag;
    }

    public FormatSpec getStyle()
    {
        return style;
    }

    public short getAlignment()
    {
        return (short)alignment;
    }

    /**
     * The byte is sign-extended, so a stored index above 127 is returned as a negative int.
     */
    public int getFillColor()
    {
        return fillColor;
    }

    public int getPatternColor()
    {
        return patternColor;
    }

    public Font2 getFillPattern()
    {
        return fill;
    }

    public Borders getBorders()
    {
        return borders;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean isWrapped()
    {
        return wrapped;
    }

    public boolean isShrink()
    {
        return shrink;
    }

    public short getIndent()
    {
        return indent;
    }

    public short getFontSize()
    {
        return fontSize;
    }

    public short getRotation()
    {
        return rotation;
    }

    /**
     * Marks this format and, through recursion, its parent chain as used. The check against this
     * stops a format that is its own parent from recursing without end.
     */
    public void setNewIndexToUsed()
    {
        super.setNewIndexToUsed();
        if(parent != null && parent != this)
            parent.setNewIndexToUsed();
    }

    /**
     * Only borders is allocated. Every other reference stays null until init or copy sets it.
     */
    CellFormat2()
    {
        borders = new Borders();
    }

    /**
     * Assigns the arguments to the fields in order. parent is always cleared, fontIndex is reset
     * to 0, j, k and l are narrowed to bytes, i is narrowed to the short xfIndex, and borders are
     * reset to all zeros.
     */
    void init(Font2 font, FormatSpec formatspec, FormulaCell formulacell, boolean flag, boolean flag1, boolean flag2, 
            boolean flag3, int i, CellFormat2 cellformat2, short word0, boolean flag4, short word1, short word2, 
            boolean flag5, short word3, boolean flag6, boolean flag7, boolean flag8, boolean flag9, 
            boolean flag10, boolean flag11, int j, int k, int l)
    {
        fill = font;
        parent = null;
        style = formatspec;
        protection = formulacell;
        fontIndex = 0;
        locked = flag;
        hidden = flag1;
        justify = flag2;
        rightToLeft = flag3;
        xfIndex = (short)i;
        baseFormat = cellformat2;
        fontSize = word0;
        wrapped = flag4;
        rotation = word1;
        indent = word2;
        shrink = flag5;
        verticalAlign = word3;
        hasFontFlag = flag6;
        hasNameFlag = flag7;
        hasLayoutFlag = flag8;
        hasBorderFlag = flag9;
        hasFillFlag = flag10;
        hasProtectFlag = flag11;
        alignment = (byte)j;
        fillColor = (byte)k;
        patternColor = (byte)l;
        borders.set(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
    }

    /**
     * Returns fontSize when it is nonzero. Otherwise a nonzero indent decides the result: 91 gives
     * 2, a negative value gives 3 and any other value gives 1. Example: fontSize 0 with indent -4
     * returns 3, and fontSize 0 with indent 0 returns 0.
     */
    short resolveKind()
    {
        short word0 = fontSize;
        if(word0 == 0 && indent != 0)
        {
            if(indent == 91)
                word0 = 2;
            else
            if(indent < 0)
                word0 = 3;
            else
                word0 = 1;
        }
        return word0;
    }

    /**
     * True only for an unwrapped format with indent 0 whose fontSize is 6 or at most 2, which
     * includes negative values.
     */
    boolean isSimpleKind()
    {
        return !wrapped && indent == 0 && (fontSize <= 2 || fontSize == 6);
    }

    /**
     * Has the same preconditions as isSimpleKind, so a fontSize of 2 or 6 satisfies both checks.
     */
    boolean isCompositeKind()
    {
        return !wrapped && indent == 0 && (fontSize == 2 || fontSize == 3 || fontSize == 6);
    }

    /**
     * Each group whose flag is set in the other format overwrites this format's fields and sets
     * the same flag here. Groups whose flag is clear keep their values. The flags are only raised
     * here, never cleared.
     */
    void mergeFrom(CellFormat2 cellformat2)
    {
        if(cellformat2.hasFontFlag)
        {
            hasFontFlag = true;
            style = cellformat2.style;
            protection = cellformat2.protection;
            fontIndex = cellformat2.fontIndex;
        }
        // fill moves with hasNameFlag, not with hasFontFlag.
        if(cellformat2.hasNameFlag)
        {
            hasNameFlag = true;
            fill = cellformat2.fill;
        }
        if(cellformat2.hasLayoutFlag)
        {
            hasLayoutFlag = true;
            wrapped = cellformat2.wrapped;
            fontSize = cellformat2.fontSize;
            rotation = cellformat2.rotation;
            indent = cellformat2.indent;
            shrink = cellformat2.shrink;
            verticalAlign = cellformat2.verticalAlign;
        }
        if(cellformat2.hasBorderFlag)
        {
            hasBorderFlag = true;
            borders.copyFrom(cellformat2.borders);
        }
        // hasFillFlag also carries alignment along with both colors.
        if(cellformat2.hasFillFlag)
        {
            hasFillFlag = true;
            alignment = cellformat2.alignment;
            fillColor = cellformat2.fillColor;
            patternColor = cellformat2.patternColor;
        }
        if(cellformat2.hasProtectFlag)
        {
            hasProtectFlag = true;
            locked = cellformat2.locked;
            hidden = cellformat2.hidden;
        }
    }

    void setFill(Font2 font)
    {
        fill = font;
    }

    /** Keeps the format record's extra flag word, which is carried along but not compared. */
    void setExtraFlags(int flags)
    {
        extra = (short)flags;
    }

    void setProtection(FormulaCell formulacell)
    {
        protection = formulacell;
    }

    void setFontIndex(int i)
    {
        fontIndex = (short)i;
    }

    void setStyle(FormatSpec formatspec)
    {
        style = formatspec;
    }

    FormulaCell getProtection()
    {
        return protection;
    }

    void clearDirty()
    {
        dirty = false;
    }

    final boolean isDirty()
    {
        return dirty;
    }

    void markDirty()
    {
        dirty = true;
    }

    void clearLinked()
    {
        linked = false;
    }

    final boolean isLinked()
    {
        return linked;
    }

    void markLinked()
    {
        linked = true;
    }

    public Font2 fill;
    /**
     * setNewIndexToUsed follows this reference. compare matches it with equals across books and by
     * identity otherwise, and copy does not remap it.
     */
    public CellFormat2 parent;
    public FormatSpec style;
    /**
     * Being transient, it is not written by Java serialization.
     */
    transient FormulaCell protection;
    short fontIndex;
    public byte alignment;
    /**
     * fillColor and patternColor are palette indexes, read through each book's Palette in compare
     * and copy.
     */
    public byte fillColor;
    public byte patternColor;
    public short fontSize;
    public short rotation;
    public short indent;
    public short verticalAlign;
    boolean shrink;
    public Borders borders;
    short extra;
    boolean locked;
    boolean hidden;
    boolean justify;
    public boolean rightToLeft;
    /**
     * Set by init and copy, but never compared.
     */
    short xfIndex;
    /**
     * compare matches it by identity even across books, and a cross-book copy maps it into the
     * target formatList or drops it.
     */
    CellFormat2 baseFormat;
    public boolean wrapped;
    boolean hasFontFlag;
    boolean hasNameFlag;
    boolean hasLayoutFlag;
    public boolean hasBorderFlag;
    public boolean hasFillFlag;
    boolean hasProtectFlag;
    /**
     * Neither copied nor compared.
     */
    boolean dirty;
    boolean linked;
    /** Cells of this format are merged across their merge area. */
    public boolean merged;

    /** Whether text of this format may run on into empty cells to its right: general, left, center or center-across, unwrapped. */
    boolean spillsRight() {
        // Unlike isSimpleKind, this check ignores indent.
        return !wrapped && (fontSize == 0 || fontSize == 1 || fontSize == 2 || fontSize == 6);
    }

    /** Whether text may run on into empty cells to its left: right, center or center-across, unwrapped. */
    boolean spillsLeft() {
        // Uses the same fontSize values as isCompositeKind, without its indent check.
        return !wrapped && (fontSize == 2 || fontSize == 3 || fontSize == 6);
    }
    /** Cells of this format hold an array formula. */
    public boolean isArray;
    /** The format this one is linked to (its style), or null. */
    public CellFormat2 linkedFormat;
}
