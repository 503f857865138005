package com.f1j.spreadsheet;

import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Obj;
import com.calnodor.util.StyledKey;

import java.io.Serializable;

public class FormulaCell2
  extends Cell
  implements Serializable
{
  public final transient SheetImpl sheet;
  public CellFormat2 formulaRef;
  /**
   * Bits 0-1 hold the recalc state, 0x800 is the hasSharedFormula bit, bits 12-13 survive copy,
   * and 0x8000 is the sign bit of the short.
   */
  public short flags;
  public char xfIndex;
  public char linkIndex;
  
  public FormulaCell2(SheetImpl paramSheetImpl, CellFormat2 paramCellFormat2)
  {
    this.sheet = paramSheetImpl;
    this.formulaRef = paramCellFormat2;
    // 65535 is the largest char value. Both char fields hold unsigned 16-bit values, so their
    // setters keep only the low 16 bits; for example, 65536 becomes 0.
    this.linkIndex = 65535;
  }
  
  public void clearValue()
  {
    this.text = null;
    this.type = 0;
    this.value = 0.0D;
    // Bit 0x800 is cleared together with the text it described.
    this.flags = ((short)(this.flags & 0xFFFFF7FF));
  }
  
  public final boolean hasSharedFormula()
  {
    return (this.flags & 0x800) != 0;
  }
  
  public final int getRecalcState()
  {
    return this.flags & 0x3;
  }
  
  public final void setRecalcState(int paramInt)
  {
    this.flags = ((short)(this.flags & 0xFFFFFFFC | paramInt));
  }
  
  public final int getXfIndex()
  {
    return this.xfIndex;
  }
  
  public final void setXfIndex(int paramInt)
  {
    this.xfIndex = ((char)paramInt);
  }
  
  public final int getLinkIndex()
  {
    return this.linkIndex;
  }
  
  public final void setLinkIndex(int paramInt)
  {
    this.linkIndex = ((char)paramInt);
  }
  
  public void markUsed()
  {
    this.formulaRef.setUsed();
    FontSet localFontSet;
    // With bit 0x800 set, the text's fonts are marked used along with the format.
    if ((this.flags & 0x800) != 0)
    {
      localFontSet = this.text.getFontSet();
      if (localFontSet != null) {
        for (int i = localFontSet.size(); i-- > 0;) {
          localFontSet.get(i).setUsed();
        }
      }
    }
  }
  
  public Obj clone(CopyInfo paramCopyInfo)
    throws F1Exception
  {
    CopyContext localCopyContext = (CopyContext)paramCopyInfo;
    // The copy starts with no format; copy fills it in.
    FormulaCell2 localFormulaCell2 = new FormulaCell2(localCopyContext.hasTargetSheet() ? localCopyContext.targetSheet : this.sheet, null);
    localFormulaCell2.copy(this, paramCopyInfo);
    return localFormulaCell2;
  }
  
  public void copy(Obj paramObj, CopyInfo paramCopyInfo)
    throws F1Exception
  {
    FormulaCell2 localFormulaCell2 = (FormulaCell2)paramObj;
    assignFrom(localFormulaCell2);
    // Only bits 12-13 carry over. The recalc state and other flags start clear, and bit 10 is
    // restored in copyValue.
    this.flags = ((short)(localFormulaCell2.flags & 0x3000));
    copyValue(localFormulaCell2, (CopyContext)paramCopyInfo);
  }
  
  private final void copyValue(FormulaCell2 paramFormulaCell2, CopyContext paramCopyContext)
    throws F1Exception
  {
    // When the context is not busy, the source format and font set are reused as they are.
    // Otherwise both are mapped into the destination book's lists.
    if (!paramCopyContext.isBusy())
    {
      this.formulaRef = paramFormulaCell2.formulaRef;
      if (((this.flags | paramFormulaCell2.flags) & 0x800) != 0) {
        setArray(paramFormulaCell2.getRichText());
      }
    }
    else
    {
      this.formulaRef = paramCopyContext.srcBook.formatList.mapEntry(paramCopyContext.dstBook.formatList, paramFormulaCell2.getFormulaRef(), paramCopyContext);
      
      FontSet localFontSet2;
      if (((this.flags | paramFormulaCell2.flags) & 0x800) != 0)
      {
        setArray((FontSet)null);
        localFontSet2 = paramFormulaCell2.getRichText();
        if (localFontSet2 != null) {
          setArrayFormula(localFontSet2, paramCopyContext);
        }
      }
    }
    setFlag10((paramFormulaCell2.flags & 0x400) != 0);
  }
  
  public void setArrayFormula(FontSet paramFontSet, CopyContext paramCopyContext)
    throws F1Exception
  {
    if (paramCopyContext.isBusy())
    {
      // A new set receives the mapped fonts, so the source set is left untouched.
      FontSet localFontSet = new FontSet();
      localFontSet.addAll(paramFontSet);
      for (int i = paramFontSet.size(); i-- > 0;) {
        localFontSet.set(i, (Font2)paramCopyContext.srcBook.fontList.mapEntry(paramCopyContext.dstBook.fontList, localFontSet.get(i), paramCopyContext));
      }
      paramFontSet = localFontSet;
    }
    setArray(paramFontSet);
  }
  
  public void copyFormulaFrom(Cell paramCell)
  {
    assignFrom(paramCell);
    if ((this.flags & 0x800) != 0) {
      this.text.setOwner((FontSet)null);
    }
  }
  
  public int getFormulaIndex()
  {
    return -1;
  }
  
  public void writeValueBytes(byte[] paramArrayOfByte, int paramInt)
  {
    if (isNumber())
    {
      writeNumber(paramArrayOfByte, paramInt);
    }
    else
    {
      // Non-number results: bytes 0-5 are zero and bytes 6-7 are 0xFF. Byte 0 then gives the kind
      // (0 text, 1 logical, 2 error), and byte 2 holds the logical 0 or 1 or the error code.
      Obj.memset(paramArrayOfByte, paramInt, 6, (byte)0);
      paramArrayOfByte[(paramInt + 7)] = -1;
      paramArrayOfByte[(paramInt + 6)] = -1;
      if (!isText()) {
        if (isLogical())
        {
          paramArrayOfByte[paramInt] = 1;
          paramArrayOfByte[(paramInt + 2)] = (this.value != 0.0D ? (byte)1 : 0);
        }
        else if (isError())
        {
          paramArrayOfByte[paramInt] = 2;
          paramArrayOfByte[(paramInt + 2)] = ((byte)getErrorCode());
        }
      }
    }
  }
  
  public final CellFormat2 getFormulaRef()
  {
    return this.formulaRef;
  }
  
  public CachedRange getFormula()
  {
    return null;
  }
  
  public int getFormulaSize()
  {
    return -1;
  }

  /** True when the cell holds a formula. */
  public boolean isFormula()
  {
    return getFormula() != null;
  }
  
  public final FormatSpec getFormat()
  {
    return this.formulaRef.style;
  }
  
  public final boolean isCalcEnabled()
  {
    return this.sheet.calcEnabled;
  }
  
  public boolean isArrayFormula()
  {
    return false;
  }
  
  public boolean isSharedFormula()
  {
    return false;
  }
  
  public boolean isVolatile()
  {
    return false;
  }
  
  public final boolean hasAnyHighBits()
  {
    // flags is a short, so bit 15 sign-extends in int arithmetic; this is true exactly when bit 15
    // is set.
    return (this.flags & 0xFFFF8000) != 0;
  }
  
  public final boolean hasHighBits()
  {
    // True when bit 14 or bit 15 is set.
    return (this.flags & 0xFFFFC000) != 0;
  }
  
  public final boolean isFlag14()
  {
    return (this.flags & 0x4000) != 0;
  }
  
  public final boolean isFlag13()
  {
    return (this.flags & 0x2000) != 0;
  }
  
  public final boolean isFlag10()
  {
    return (this.flags & 0x400) != 0;
  }
  
  public final boolean isFlag12Set()
  {
    // True only when bit 13 is set and bit 12 is clear.
    return (this.flags & 0x3000) == 8192;
  }
  
  public final boolean isFlag9()
  {
    return (this.flags & 0x200) != 0;
  }
  
  public final void clearFlag15()
  {
    this.flags = ((short)(this.flags & 0x7FFF));
  }
  
  public final void clearFlag14()
  {
    // The mask clears bit 15 as well as bit 14.
    this.flags = ((short)(this.flags & 0x3FFF));
  }
  
  public final void setHighBits()
  {
    // After the cast back to short, only bit 15 stays set.
    this.flags = (short)(this.flags | 0xFFFF8000);
  }
  
  public final void setFlag14()
  {
    this.flags = ((short)(this.flags | 0x4000));
  }
  
  public void setFormula(CachedRange paramCachedRange) {}
  
  public void onFormulaChanged() {}
  
  public void recalcCell(CalcEngine paramCalcEngine, NameSource paramNameSource, int paramInt1, int paramInt2) {}
  
  public final void setFlag10(boolean paramBoolean)
  {
    if (paramBoolean) {
      this.flags = ((short)(this.flags | 0x400));
    } else {
      // & binds tighter than ^, so only the bit itself is XORed away if set; it ends up clear
      // either way. Example: 0x0601 becomes 0x0201.
      this.flags = ((short)(this.flags ^ 0x400 & this.flags));
    }
  }
  
  public final void setFlag9(boolean paramBoolean)
  {
    if (paramBoolean) {
      this.flags = ((short)(this.flags | 0x200));
    } else {
      this.flags = ((short)(this.flags ^ 0x200 & this.flags));
    }
  }
  
  public void recalcDependents(CalcEngine paramCalcEngine, FixupContext paramFixupContext) {}
  
  public void setPosition(int paramInt1, int paramInt2) {}
  
  public void setSharedFormula(StyledKey paramStyledKey)
  {
    this.text = paramStyledKey;
    this.type = 2;
    this.flags = ((short)(this.flags | 0x800));
  }
  
  public void setArray(FontSet paramFontSet)
  {
    Object localObject;
    // With more than one font, the text becomes a StyledKey carrying the set, or an existing one
    // takes the new set. Otherwise the text drops its set, and a single differing font replaces
    // the format's font.
    if ((paramFontSet != null) && (paramFontSet.size() > 1))
    {
      if ((this.flags & 0x800) == 0)
      {
        localObject = new StyledKey();
        ((StyledKey)localObject).chars = this.text.chars;
        ((StyledKey)localObject).length = this.text.length;
        ((StyledKey)localObject).palette = paramFontSet;
        this.text = ((StyledKey)localObject);
        this.flags = ((short)(this.flags | 0x800));
      }
      else
      {
        this.text.setOwner(paramFontSet);
      }
    }
    else
    {
      if (this.text != null) {
        this.text.setOwner((FontSet)null);
      }
      if ((paramFontSet != null) && (paramFontSet.size() == 1))
      {
        localObject = paramFontSet.get(0);
        if (!this.formulaRef.fill.equals(localObject)) {
          setNameRef((Font2)localObject);
        }
      }
    }
  }
  
  public void setNameRef(Font2 paramFont2)
  {
    try
    {
      // The format is cloned, given the font and interned in the book's format list, so equal
      // formats are shared. On any error formulaRef stays as it was.
      CellFormat2 localCellFormat2 = (CellFormat2)this.formulaRef.clone(BookImpl.sharedState);
      localCellFormat2.fill = paramFont2;
      this.formulaRef = this.sheet.book.formatList.intern(localCellFormat2);
    }
    catch (Throwable localThrowable) {}
  }
  
  public FontSet getRichText()
  {
    // Only text values have rich text; all others give null.
    return isText() ? this.text.getFontSet() : null;
  }
  
  final boolean hasNameRef()
  {
    return this.formulaRef.fill.name != null;
  }
  
  final void setFormulaRef(CellFormat2 paramCellFormat2)
  {
    this.formulaRef = paramCellFormat2;
  }
}
