/*
 * Radio-button control whose checked state is coordinated by the RadioGroup it is linked to.
 * Checking one button unchecks its sibling buttons, and then the group writes the choice to its
 * linked cell. It also builds its UI component, draws itself through the adapter's
 * printRadioButton, and reads its record from a binary stream.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.paint.Bounds;
import com.f1j.ui.CheckBox;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

public class RadioButton
  extends CheckBoxBase
{
  public RadioButton(SheetImpl sheet)
  {
    super(sheet);
  }
  
  GRObject createCopy(SheetImpl sheet, CopyInfo copyInfo)
    throws F1Exception
  {
    GRObject button = new RadioButton(sheet);
    button.copy(this, copyInfo);
    return button;
  }
  
  LightWeightComponent createComponent(Adapter adapter)
  {
    CheckBox checkBox = adapter.createRadioButton();
    checkBox.setLabel(this.label);
    checkBox.setSelected(this.checked);
    return checkBox;
  }
  
  public short getType()
  {
    return 12;
  }
  
  void draw(DrawContext dc, ControlNode node, int width, int height, Bounds bounds)
  {
    dc.getAdapter().printRadioButton(dc.graphics, width, height, this.label, this.checked);
  }
  
  public void setChecked(boolean checked)
    throws F1Exception
  {
    // The lock spans the sibling updates, the state change and the group's cell write; finally
    // releases it even when one of them throws.
    lock();
    try
    {
      RadioGroup group = getDataLink();
      GRObject sibling;
      // Siblings are unchecked without a push of their own, so the group writes only the new
      // choice to its cell (not the old one, while it is still checked).
      if ((checked) && (group != null)) {
        for (int i = 0; i < group.getNumObjects(); i++)
        {
          sibling = group.getObject(i);
          if ((sibling.getType() == eRadioButton) && (sibling != this)) {
            ((RadioButton)sibling).setCheckedInternal(false, true);
          }
        }
      }
      super.setChecked(checked);
      if (group != null) {
        group.pushValueToCell();
      }
    }
    finally
    {
      unlock();
    }
  }
  
  void onAttach(ControlNode node)
    throws F1Exception
  {
    // A click on the checked button leaves it checked: its component, toggled off, is checked again.
    if (this.checked) {
      ((CheckBox)node.component).setSelected(true);
    }
    super.onAttach(node);
  }
  
  int read(BinaryReader reader)
    throws Exception
  {
    int formulaSize;
    // A version-11 record read while the reader is busy yields 0 with no fields read; a record
    // with Unicode text is read through readCheckBoxRecord.
    if ((isVersion11(reader)) && (reader.busy)) {
      return 0;
    }
    if (usesUnicodeText(reader)) {
      return readCheckBoxRecord(reader);
    }
    formulaSize = super.read(reader);
    // Fixed layout: 44 skipped bytes, a data block, two skipped blocks, the label, then a ushort
    // whose nonzero value means checked.
    reader.skipBytes(44);
    readDataBlock(reader);
    skipBlock(reader);
    skipBlock(reader);
    this.label = readStringBlock(reader);
    this.checked = (reader.readUShort() != 0);
    return formulaSize;
  }
}
