package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.paint.Bounds;
import com.f1j.ui.CheckBox;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

/**
 * A check box whose check clears the other radio buttons in its group. RadioGroup recognises it by
 * type 12.
 */
public class RadioButton
  extends CheckBoxBase
{
  public RadioButton(SheetImpl paramSheetImpl)
  {
    super(paramSheetImpl);
  }
  
  GRObject createCopy(SheetImpl paramSheetImpl, CopyInfo paramCopyInfo)
    throws F1Exception
  {
    GRObject localGRObject = new RadioButton(paramSheetImpl);
    localGRObject.copy(this, paramCopyInfo);
    return localGRObject;
  }
  
  LightWeightComponent createComponent(Adapter paramAdapter)
  {
    CheckBox localCheckBox = paramAdapter.createRadioButton();
    localCheckBox.setLabel(this.label);
    localCheckBox.setSelected(this.checked);
    return localCheckBox;
  }
  
  public short getType()
  {
    return 12;
  }
  
  void draw(DrawContext paramDrawContext, ControlNode paramControlNode, int paramInt1, int paramInt2, Bounds paramBounds)
  {
    paramDrawContext.getAdapter().printRadioButton(paramDrawContext.graphics, paramInt1, paramInt2, this.label, this.checked);
  }
  
  public void setChecked(boolean paramBoolean)
    throws F1Exception
  {
    lock();
    try
    {
      RadioGroup localRadioGroup = getDataLink();
      GRObject localGRObject;
      // Siblings are unchecked without a push of their own, so the group writes only the new
      // choice to its cell (not the old one, while it is still checked).
      if ((paramBoolean) && (localRadioGroup != null)) {
        for (int i = 0; i < localRadioGroup.getNumObjects(); i++)
        {
          localGRObject = localRadioGroup.getObject(i);
          if ((localGRObject.getType() == 12) && (localGRObject != this)) {
            ((RadioButton)localGRObject).setCheckedInternal(false, true);
          }
        }
      }
      super.setChecked(paramBoolean);
      // Once the state has changed, the group writes the new choice to its linked cell.
      if (localRadioGroup != null) {
        localRadioGroup.pushValueToCell();
      }
    }
    finally
    {
      unlock();
    }
  }
  
  void onAttach(ControlNode paramControlNode)
    throws F1Exception
  {
    // A click on the checked button leaves it checked: its component, toggled off, is checked again.
    if (this.checked) {
      ((CheckBox)paramControlNode.component).setSelected(true);
    }
    super.onAttach(paramControlNode);
  }
  
  int read(BinaryReader paramBinaryReader)
    throws Exception
  {
    int i;
    // Version 11 input yields no record here. Files with Unicode text use the check box record
    // layout instead.
    if ((isVersion11(paramBinaryReader)) && (paramBinaryReader.busy)) {
      return 0;
    }
    if (usesUnicodeText(paramBinaryReader)) {
      return readCheckBoxRecord(paramBinaryReader);
    }
    i = super.read(paramBinaryReader);
    // Legacy layout: 44 skipped bytes, a data block, two ignored blocks, the label, then a 16-bit
    // checked flag where any nonzero value means checked.
    paramBinaryReader.skipBytes(44);
    readDataBlock(paramBinaryReader);
    skipBlock(paramBinaryReader);
    skipBlock(paramBinaryReader);
    this.label = readStringBlock(paramBinaryReader);
    this.checked = (paramBinaryReader.readUShort() != 0);
    return i;
  }
}
