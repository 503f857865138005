/*
 * Holds a cell's cached value together with a format reference, a 16-bit flag word and two
 * char-sized indexes, on top of the value, type and text inherited from Cell. Bit 0x800 marks text
 * as a StyledKey with fonts of its own: setSharedFormula and setArray raise it, clearValue drops
 * it, and markUsed, copyFormulaFrom and copyValue check it. Copying runs clone, then copy, then
 * copyValue. That path either shares the source's format and fonts or, while the CopyContext is
 * busy, maps them into the destination book's lists. The formula queries here return null, -1 or
 * false.
 */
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
   * The low two bits hold the recalc state; the higher bits are single flags tested by the
   * accessors below, with 0x800 marking styled text.
   */
  public short flags;
  public char xfIndex;
  public char linkIndex;
  
  public FormulaCell2(SheetImpl sheet, CellFormat2 formulaRef)
  {
    this.sheet = sheet;
    this.formulaRef = formulaRef;
    this.linkIndex = 65535;
  }
  
  public void clearValue()
  {
    this.text = null;
    this.type = 0;
    this.value = 0.0D;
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
  
  public final void setRecalcState(int state)
  {
    // state is expected in 0–3: it is ORed in after the low two bits are cleared, so a larger
    // value would also set higher flag bits.
    this.flags = ((short)(this.flags & 0xFFFFFFFC | state));
  }
  
  public final int getXfIndex()
  {
    return this.xfIndex;
  }
  
  public final void setXfIndex(int xfIndex)
  {
    this.xfIndex = ((char)xfIndex);
  }
  
  public final int getLinkIndex()
  {
    return this.linkIndex;
  }
  
  public final void setLinkIndex(int linkIndex)
  {
    this.linkIndex = ((char)linkIndex);
  }
  
  public void markUsed()
  {
    this.formulaRef.setUsed();
    FontSet fonts;
    if ((this.flags & 0x800) != 0)
    {
      fonts = this.text.getFontSet();
      if (fonts != null) {
        for (int i = fonts.size(); i-- > 0;) {
          fonts.get(i).setUsed();
        }
      }
    }
  }
  
  public Obj clone(CopyInfo copyInfo)
    throws F1Exception
  {
    CopyContext context = (CopyContext)copyInfo;
    // The copy lands on the context's target sheet when it has one, else on this cell's sheet;
    // formulaRef stays null until copy fills it in.
    FormulaCell2 cell = new FormulaCell2(context.hasTargetSheet() ? context.targetSheet : this.sheet, null);
    cell.copy(this, copyInfo);
    return cell;
  }
  
  public void copy(Obj obj, CopyInfo copyInfo)
    throws F1Exception
  {
    FormulaCell2 source = (FormulaCell2)obj;
    assignFrom(source);
    // Only bits 0x1000 and 0x2000 come over from the source; copyValue then sets 0x400 to match it
    // and may raise 0x800 through setArray.
    this.flags = ((short)(source.flags & 0x3000));
    copyValue(source, (CopyContext)copyInfo);
  }
  
  private final void copyValue(FormulaCell2 source, CopyContext context)
    throws F1Exception
  {
    // Outside a busy copy the source's format and font set are shared; while busy, each is mapped
    // into the destination book's lists.
    if (!context.isBusy())
    {
      this.formulaRef = source.formulaRef;
      if (((this.flags | source.flags) & 0x800) != 0) {
        setArray(source.getRichText());
      }
    }
    else
    {
      this.formulaRef = context.srcBook.formatList.mapEntry(context.dstBook.formatList, source.getFormulaRef(), context);
      
      FontSet fonts;
      if (((this.flags | source.flags) & 0x800) != 0)
      {
        setArray((FontSet)null);
        fonts = source.getRichText();
        if (fonts != null) {
          setArrayFormula(fonts, context);
        }
      }
    }
    setFlag10((source.flags & 0x400) != 0);
  }
  
  public void setArrayFormula(FontSet fonts, CopyContext context)
    throws F1Exception
  {
    if (context.isBusy())
    {
      FontSet mapped = new FontSet();
      mapped.addAll(fonts);
      for (int i = fonts.size(); i-- > 0;) {
        mapped.set(i, (Font2)context.srcBook.fontList.mapEntry(context.dstBook.fontList, mapped.get(i), context));
      }
      fonts = mapped;
    }
    setArray(fonts);
  }
  
  public void copyFormulaFrom(Cell source)
  {
    assignFrom(source);
    if ((this.flags & 0x800) != 0) {
      this.text.setOwner((FontSet)null);
    }
  }
  
  public int getFormulaIndex()
  {
    return -1;
  }
  
  public void writeValueBytes(byte[] buffer, int offset)
  {
    // A number goes through writeNumber. Otherwise bytes 0–5 are zeroed and bytes 6–7 set to 0xFF,
    // byte 0 tags a logical (1) or error (2), and byte 2 holds its value. Example: logical true
    // gives 01 00 01 00 00 00 FF FF.
    if (isNumber())
    {
      writeNumber(buffer, offset);
    }
    else
    {
      Obj.memset(buffer, offset, 6, (byte)0);
      buffer[(offset + 7)] = -1;
      buffer[(offset + 6)] = -1;
      if (!isText()) {
        if (isLogical())
        {
          buffer[offset] = 1;
          buffer[(offset + 2)] = (this.value != 0.0D ? (byte)1 : 0);
        }
        else if (isError())
        {
          buffer[offset] = 2;
          buffer[(offset + 2)] = ((byte)getErrorCode());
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
    // getFormula returns null in this class, so this is false unless getFormula is overridden.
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
    // flags is a short and sign-extends, so this is true exactly when bit 15 is set, and
    // hasHighBits when bit 15 or bit 14 is set.
    return (this.flags & 0xFFFF8000) != 0;
  }
  
  public final boolean hasHighBits()
  {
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
    // True only when bit 0x2000 is set and bit 0x1000 is clear.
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
    // The 0x3FFF mask clears bit 15 as well as bit 14.
    this.flags = ((short)(this.flags & 0x3FFF));
  }
  
  public final void setHighBits()
  {
    this.flags = (short)(this.flags | 0xFFFF8000);
  }
  
  public final void setFlag14()
  {
    this.flags = ((short)(this.flags | 0x4000));
  }
  
  public void setFormula(CachedRange formula) {}
  
  public void onFormulaChanged() {}
  
  public void recalcCell(CalcEngine calcEngine, NameSource nameSource, int row, int col) {}
  
  public final void setFlag10(boolean on)
  {
    if (on) {
      this.flags = ((short)(this.flags | 0x400));
    } else {
      // & binds tighter than ^, so this is flags ^ (flags & 0x400), which clears the bit whether
      // or not it was set.
      this.flags = ((short)(this.flags ^ 0x400 & this.flags));
    }
  }
  
  public final void setFlag9(boolean on)
  {
    if (on) {
      this.flags = ((short)(this.flags | 0x200));
    } else {
      this.flags = ((short)(this.flags ^ 0x200 & this.flags));
    }
  }
  
  public void recalcDependents(CalcEngine calcEngine, FixupContext fixupContext) {}
  
  public void setPosition(int row, int col) {}
  
  public void setSharedFormula(StyledKey text)
  {
    this.text = text;
    this.type = 2;
    this.flags = ((short)(this.flags | 0x800));
  }
  
  public void setArray(FontSet fonts)
  {
    Object keyOrFont;
    // Two or more fonts go onto the text as a StyledKey. Zero or one font drops any attached set,
    // and a single font instead becomes the fill of this cell's format.
    if ((fonts != null) && (fonts.size() > 1))
    {
      if ((this.flags & 0x800) == 0)
      {
        // The new key reuses the current text's chars and length, so text must be non-null here.
        keyOrFont = new StyledKey();
        ((StyledKey)keyOrFont).chars = this.text.chars;
        ((StyledKey)keyOrFont).length = this.text.length;
        ((StyledKey)keyOrFont).palette = fonts;
        this.text = ((StyledKey)keyOrFont);
        this.flags = ((short)(this.flags | 0x800));
      }
      else
      {
        this.text.setOwner(fonts);
      }
    }
    else
    {
      if (this.text != null) {
        this.text.setOwner((FontSet)null);
      }
      if ((fonts != null) && (fonts.size() == 1))
      {
        keyOrFont = fonts.get(0);
        if (!this.formulaRef.fill.equals(keyOrFont)) {
          setNameRef((Font2)keyOrFont);
        }
      }
    }
  }
  
  public void setNameRef(Font2 font)
  {
    try
    {
      // Clones the format, swaps in the font and interns the result in the book's format list; on
      // any failure formulaRef keeps its old value.
      CellFormat2 format = (CellFormat2)this.formulaRef.clone(BookImpl.sharedState);
      format.fill = font;
      this.formulaRef = this.sheet.book.formatList.intern(format);
    }
    catch (Throwable e) {}
  }
  
  public FontSet getRichText()
  {
    return isText() ? this.text.getFontSet() : null;
  }
  
  final boolean hasNameRef()
  {
    return this.formulaRef.fill.name != null;
  }
  
  final void setFormulaRef(CellFormat2 formulaRef)
  {
    this.formulaRef = formulaRef;
  }
}
