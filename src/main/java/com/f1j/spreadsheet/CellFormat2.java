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
    public Obj clone(CopyInfo copyinfo)
        throws F1Exception
    {
        CellFormat2 cellformat2 = new CellFormat2();
        cellformat2.copy(this, copyinfo);
        return cellformat2;
    }

    public int compare(Obj obj, CopyInfo copyinfo)
    {
        CopyContext copycontext = (CopyContext)copyinfo;
        CellFormat2 cellformat2 = (CellFormat2)obj;
        // Within one book, shared objects are compared by identity and fontIndex is checked.
        // Across books, they are compared with equals and fontIndex is ignored.
        boolean crossBook = copycontext == null ? false : copycontext.isCrossBook();
        boolean sameParent = false;
        if(crossBook)
            sameParent = parent == null && cellformat2.parent == null ? true : parent == null || cellformat2.parent == null ? false : parent.equals(cellformat2.parent);
        boolean same = false;
        if(crossBook)
            same = fill.equals(cellformat2.fill) && sameParent && style.equals(cellformat2.style) && protection.equals(cellformat2.protection);
        else
            same = fill == cellformat2.fill && parent == cellformat2.parent && style == cellformat2.style && protection == cellformat2.protection && fontIndex == cellformat2.fontIndex;
        if(same)
            same = locked == cellformat2.locked && hidden == cellformat2.hidden && justify == cellformat2.justify && rightToLeft == cellformat2.rightToLeft && baseFormat == cellformat2.baseFormat && wrapped == cellformat2.wrapped && fontSize == cellformat2.fontSize && rotation == cellformat2.rotation && indent == cellformat2.indent && verticalAlign == cellformat2.verticalAlign && shrink == cellformat2.shrink && hasFontFlag == cellformat2.hasFontFlag && hasNameFlag == cellformat2.hasNameFlag && hasLayoutFlag == cellformat2.hasLayoutFlag && hasBorderFlag == cellformat2.hasBorderFlag && hasFillFlag == cellformat2.hasFillFlag && hasProtectFlag == cellformat2.hasProtectFlag && alignment == cellformat2.alignment && merged == cellformat2.merged;
        if(same)
            // Across books colors are compared by value, not by palette index.
            if(crossBook)
                same = copycontext.targetBook.getPalette().getColor(fillColor) == copycontext.sourceBook.getPalette().getColor(cellformat2.fillColor) && copycontext.targetBook.getPalette().getColor(patternColor) == copycontext.sourceBook.getPalette().getColor(cellformat2.patternColor);
            else
                same = fillColor == cellformat2.fillColor && patternColor == cellformat2.patternColor;
        if(same)
            same = borders.isSameAs(cellformat2.borders);
        // Returns 0 for equal and 1 otherwise. No ordering is implied.
        return same ? 0 : 1;
    }

    public void copy(Obj obj, CopyInfo copyinfo)
        throws F1Exception
    {
        CellFormat2 cellformat2 = (CellFormat2)obj;
        CopyContext copycontext = (CopyContext)copyinfo;
        fill = cellformat2.fill;
        parent = cellformat2.parent;
        style = cellformat2.style;
        protection = cellformat2.protection;
        fontIndex = cellformat2.fontIndex;
        alignment = cellformat2.alignment;
        fillColor = cellformat2.fillColor;
        patternColor = cellformat2.patternColor;
        fontSize = cellformat2.fontSize;
        rotation = cellformat2.rotation;
        indent = cellformat2.indent;
        verticalAlign = cellformat2.verticalAlign;
        shrink = cellformat2.shrink;
        borders.copyFrom(cellformat2.borders);
        // extra and xfIndex are copied but take no part in compare.
        extra = cellformat2.extra;
        locked = cellformat2.locked;
        hidden = cellformat2.hidden;
        justify = cellformat2.justify;
        rightToLeft = cellformat2.rightToLeft;
        xfIndex = cellformat2.xfIndex;
        baseFormat = cellformat2.baseFormat;
        wrapped = cellformat2.wrapped;
        hasFontFlag = cellformat2.hasFontFlag;
        hasNameFlag = cellformat2.hasNameFlag;
        hasLayoutFlag = cellformat2.hasLayoutFlag;
        hasBorderFlag = cellformat2.hasBorderFlag;
        hasFillFlag = cellformat2.hasFillFlag;
        hasProtectFlag = cellformat2.hasProtectFlag;
        merged = cellformat2.merged;
        // copycontext must not be null here, unlike in FormatRun.copyFrom.
        if(copycontext.isCrossBook())
        {
            fill = (Font2)copycontext.targetBook.fontList.mapFrom(copycontext.sourceBook.fontList, fill, copycontext);
            style = (FormatSpec)copycontext.targetBook.valueFormats.mapFrom(copycontext.sourceBook.valueFormats, style, copycontext);
            protection = (FormulaCell)copycontext.targetBook.styleList.mapFrom(copycontext.sourceBook.styleList, protection, copycontext);
            if(baseFormat != null)
            {
                // A deleted base format is dropped instead of being mapped into the target book.
                if(baseFormat.isNewIndexUnused())
                    baseFormat = null;
                else
                    baseFormat = copycontext.targetBook.formatList.mapFrom(copycontext.sourceBook.formatList, baseFormat, copycontext);
            }
            Palette palette = copycontext.targetBook.getPalette();
            Palette palette1 = copycontext.sourceBook.getPalette();
            int i = palette1.getColor(fillColor);
            // A palette index is kept when both palettes give the same color there. Otherwise the
            // target palette is searched for that color.
            if(palette.getColor(fillColor) != i)
                fillColor = (byte)palette.findColorIndex(i, 1);
            i = palette1.getColor(patternColor);
            if(palette.getColor(patternColor) != i)
                patternColor = (byte)palette.findColorIndex(i, 0);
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

    public void setNewIndexToUsed()
    {
        super.setNewIndexToUsed();
        // The self check stops a format that is its own parent from recursing without end.
        if(parent != null && parent != this)
            parent.setNewIndexToUsed();
    }

    CellFormat2()
    {
        borders = new Borders();
    }

    void init(Font2 font, FormatSpec formatspec, FormulaCell formulacell, boolean flag, boolean flag1, boolean flag2, 
            boolean flag3, int i, CellFormat2 cellformat2, short word0, boolean flag4, short word1, short word2, 
            boolean flag5, short word3, boolean flag6, boolean flag7, boolean flag8, boolean flag9, 
            boolean flag10, boolean flag11, int j, int k, int l)
    {
        fill = font;
        // init always clears parent and fontIndex, whatever was set before.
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

    short resolveKind()
    {
        short word0 = fontSize;
        // fontSize is used as it stands when non-zero. Otherwise a non-zero indent decides: 91
        // gives 2, a negative value gives 3, and any other value gives 1.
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

    boolean isSimpleKind()
    {
        return !wrapped && indent == 0 && (fontSize <= 2 || fontSize == 6);
    }

    boolean isCompositeKind()
    {
        return !wrapped && indent == 0 && (fontSize == 2 || fontSize == 3 || fontSize == 6);
    }

    /**
     * Only the groups whose has-flag is set in the source are copied, and setting a group also
     * sets that flag here.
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
    public CellFormat2 parent;
    public FormatSpec style;
    transient FormulaCell protection;
    short fontIndex;
    public byte alignment;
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
    short xfIndex;
    CellFormat2 baseFormat;
    public boolean wrapped;
    boolean hasFontFlag;
    boolean hasNameFlag;
    boolean hasLayoutFlag;
    public boolean hasBorderFlag;
    public boolean hasFillFlag;
    boolean hasProtectFlag;
    boolean dirty;
    boolean linked;
    /** Cells of this format are merged across their merge area. */
    public boolean merged;

    /** Whether text of this format may run on into empty cells to its right: general, left, center or center-across, unwrapped. */
    boolean spillsRight() {
        return !wrapped && (fontSize == 0 || fontSize == 1 || fontSize == 2 || fontSize == 6);
    }

    /** Whether text may run on into empty cells to its left: right, center or center-across, unwrapped. */
    boolean spillsLeft() {
        return !wrapped && (fontSize == 2 || fontSize == 3 || fontSize == 6);
    }
    /** Cells of this format hold an array formula. */
    public boolean isArray;
    /** The format this one is linked to (its style), or null. */
    public CellFormat2 linkedFormat;
}
