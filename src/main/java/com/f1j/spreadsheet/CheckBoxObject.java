/*
 * A concrete check box: it builds and prints its component from the label and checked state kept
 * by CheckBoxBase, and copies itself into a new object. It reads its record in one of two ways:
 * through readCheckBoxRecord when usesUnicodeText is true, or from the older block layout
 * otherwise.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.paint.Bounds;
import com.f1j.ui.CheckBoxControl;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

public class CheckBoxObject extends CheckBoxBase
{
    public CheckBoxObject(SheetImpl sheet)
    {
        super(sheet);
    }

    GRObject createCopy(SheetImpl sheet, CopyInfo copyInfo) throws F1Exception
    {
        GRObject copy = new CheckBoxObject(sheet);

        copy.copy(this, copyInfo);

        return copy;
    }


    LightWeightComponent createComponent(Adapter adapter)
    {
        CheckBoxControl control = adapter.createCheckBox();

        control.setLabel(super.label);

        control.setSelected(this.checked);

        return control;
    }

    public short getType()
    {
        return 102;
    }

    void draw(DrawContext ctx, ControlNode cn, int width, int height, Bounds br)
    {
        ctx.getAdapter().printCheckBox(ctx.graphics, width, height, super.label,
            this.checked ? 1 : 0);
    }


    int read(BinaryReader br) throws Exception
    {
        // In a busy version 11 stream nothing is read and 0 is returned.
        if ((isVersion11((BinaryStream)br)) && (br.busy))
        {
            return 0;
        }

        if (usesUnicodeText((BinaryStream)br))
        {
            return readCheckBoxRecord(br);
        }

        int index = super.read(br);

        // The 32 skipped bytes match the reserved area that writeHeader writes for this type.
        br.skipBytes(32);

        readDataBlock(br);

        skipBlock(br);

        skipBlock(br);

        super.label = readStringBlock(br);

        this.checked = (br.readUShort() != 0);

        return index;
    }
}
