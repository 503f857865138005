/*
 * Holds the label and checked state shared by check-box style controls, keeps that state in step
 * with an optional linked sheet cell, and passes changes on to each on-screen component. Setters
 * change the fields under lock, set a dirty flag and queue an update. refreshObject later copies
 * only the dirty values to each component in viewList and then clears the flags. A nonzero
 * cellType links the box to the cell at cellRow and cellCol: setting the state writes a logical
 * value there, and after a file is read the state is taken from that cell when the cell is not
 * empty. readCheckBoxRecord and the second branch of writeHeader share one layout: length, flags,
 * row and column.
 */
package com.f1j.spreadsheet;

import com.f1j.ui.CheckBox;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

public abstract class CheckBoxBase extends ControlBase
{
    protected String label;
    protected boolean checked;
    /**
     * Dirty flags for refreshObject: setters set them, and each refresh clears them so only
     * changed values are pushed to the components.
     */
    private boolean labelChanged = false;

    private boolean checkedChanged = false;

    public CheckBoxBase(SheetImpl sheet)
    {
        super(sheet);
    }

    public String getText()
    {
        return this.label;
    }

    public void setText(String label)
    {
        setLabel2(label);
    }

    public void setLabel2(String label)
    {
        lock();

        try
        {
            this.label = label;

            this.labelChanged = true;

            queueUpdate();
        }
        finally
        {
            unlock();
        }
    }

    public boolean isChecked() throws F1Exception
    {
        lock();
        try
        {
            // When a cell is linked, the workbook is recalculated first, so pending recalculation
            // runs before the field is returned.
            if (cellType != 0)
            {
                sheet.book.recalc();
            }

            return this.checked;
        }
        finally
        {
            unlock();
        }
    }

    public int getCheckedInt() throws F1Exception
    {
        return isChecked() ? 1 : 0;
    }

    public int getValue() throws F1Exception
    {
        return getCheckedInt();
    }

    public void setChecked(boolean checked) throws F1Exception
    {
        setCheckedInternal(checked, true);
    }

    public void setCheckedFromInt(int isChecked) throws F1Exception
    {
        // Any nonzero value counts as checked: 5 and -1 both give true, and only 0 gives false.
        isChecked = isChecked != 0 ? 1 : 0;

        setChecked(isChecked != 0);
    }

    public void setValue(int checkedInt) throws F1Exception
    {
        setCheckedFromInt(checkedInt);
    }

    protected void refreshObject()
    {
        lock();
        try
        {
            for ( ControlNode node = viewList; node != null; node = node.next)
            {
                if (this.labelChanged)
                {
                    ((CheckBox)node.component).setLabel(this.label);
                }
                if (this.checkedChanged)
                {
                    ((CheckBox)node.component).setSelected(this.checked);
                }
            }
        }
        finally
        {
            // Cleared in finally, so the flags reset even when a component call throws; later
            // refreshes push nothing until a setter marks a change again.
            this.labelChanged = false;
            this.checkedChanged = false;
            unlock();
        }
    }


    void copy(GRObject source, CopyInfo copyInfo) throws F1Exception
    {
        super.copy(source, copyInfo);

        CheckBoxBase copy = (CheckBoxBase)source;

        // Goes through the setters so the dirty flags are set and an update is queued; setChecked
        // also writes the linked cell when this object has one.
        setLabel2(copy.label);

        setChecked(copy.checked);
    }


    void onAttach(ControlNode cn) throws F1Exception
    {
        Controller controller = (Controller)cn.view.view.getController();

        // Any cell edit in progress must be ended first; if endEdit returns false, the component's
        // state is not taken.
        if (!controller.endEdit(true, false))
        {
            return;
        }

        // Takes the state set on the component and, through setChecked, also writes it to the
        // linked cell.
        setChecked(((CheckBox)cn.component).isSelected());
    }

    private boolean isTrue(FormulaCell2 cell)
    {
        if (cell.isLogical())
        {
            return cell.getBoolean();
        }

        if (cell.isNumber())
        {
            return cell.getNumber() != 0.0D;
        }

        // Anything that is neither a logical nor a number counts as checked; a number is false
        // only when it is exactly 0.
        return true;
    }


    void onPostRead() throws F1Exception
    {
        super.onPostRead();

        if (cellType != 0)
        {
            FormulaCell2 fc = sheet.getCell(cellRow, cellCol);

            if ((fc != null) && (!fc.isEmpty()))
            {
                // bindcell is false, so taking the state from the cell after a read does not write
                // it back to that same cell.
                setCheckedInternal(isTrue(fc), false);
            }
        }
    }

    void setCheckedInternal(boolean checked, boolean bindcell) throws F1Exception
    {
        lock();

        try
        {
            if ((this.cellType != 0) && (bindcell))
            {
                FormulaCell2 fc = this.sheet.getCell(cellRow,
                    cellCol);
                // Writes only when the cell is empty or holds a value of the opposite truth, so an
                // equal value, such as the number 1 when checking, is left as it is and not
                // replaced by a logical.
                if (((fc == null) || (fc.isEmpty())) || (checked != isTrue(fc)))
                {
                    sheet.setLogical(cellRow, cellCol,
                        checked);
                }
            }

            // Views are refreshed and listeners notified only on a real change; setting the same
            // state again does nothing more.
            if (this.checked != checked)
            {
                this.checked = checked;

                this.checkedChanged = true;

                queueUpdate();

                sheet.book.notifyObjectValueChanged(this);
            }
        }
        finally
        {
            unlock();
        }
    }

    int readCheckBoxRecord(BinaryReader br) throws Exception
    {
        int index = super.read(br);

        int labelLength = br.readUShort();

        int flags = br.readUShort();

        // Bit 15 gives cellType 1 and bit 14 gives cellType 2, with bit 15 winning when both are
        // set; for example 0x8001 gives cellType 1 and checked.
        if ((flags & 0x8000) != 0)
        {
            this.cellType = 1;
        }
        else if ((flags & 0x4000) != 0)
        {
            this.cellType = 2;
        }
        else
        {
            this.cellType = 0;
        }

        // Any of the low 14 bits set means checked, while writeHeader only ever sets bit 0.
        this.checked = ((flags & 0x3FFF) != 0);

        if (this.cellType != 0)
        {
            cellRow = br.readUShort();

            cellCol = br.readShort();
        }
        else
        {
            // Unlinked records still carry the 4 row and column bytes, so they are skipped here.
            br.skipBytes(4);
        }

        // Skips as many bytes as super.read returned before the label text.
        br.skipBytes(index);

        if (labelLength != 0)
        {
            this.label = br.readStringOfLength(labelLength);
        }

        readCellData(br, false);

        return index;
    }

    protected boolean writeHeader(DataWriter dw) throws Exception
    {
        if (!super.writeHeader(dw))
        {
            return false;
        }

        // Excel files take the record that CheckBoxObject.read and RadioButton.read take there:
        // reserved bytes, the data block, two empty blocks, the label block and the checked flag.
        if (!usesUnicodeText((BinaryStream)dw))
        {
            // The reserved area is 44 bytes for type 12 and 32 otherwise; CheckBoxObject.read
            // skips 32 to match.
            dw.writeZeros(getType() == 12 ? 44 : 32);
            writeDataBlock(dw);
            dw.writeZeros(4);
            short labelLength = this.label == null ? 0 : (short)dw.encodeString(this.label);
            dw.writeShort(labelLength);
            if (labelLength > 0)
            {
                dw.writeStringData();
            }
            dw.writeShort((short)(this.checked ? 1 : 0));
            return true;
        }

        short len = 0;

        if (this.label != null)
        {
            len = (short)dw.setPendingString(this.label);
        }

        dw.writeShort(len);

        int flags = 0;

        // Mirrors readCheckBoxRecord: bit 15 for cellType 1 and bit 14 for cellType 2; case 2
        // falls into the empty default, which adds nothing.
        switch (this.cellType)
        {
            case 1:
                flags |= 32768;

                break;
            case 2:
                flags |= 16384;
            case 0:
            default:
        }

        // Bit 0 carries the checked state.
        flags |= (this.checked ? 1 : 0);

        dw.writeShort((short)flags);

        // Row and column are written even when unlinked, matching the 4 bytes the reader skips.
        dw.writeShort((short)cellRow);

        dw.writeShort((short)cellCol);

        if (len > 0)
        {
            dw.writePendingString();
        }

        writeCellData(dw, false);

        return true;
    }


    protected void saveFormat(PropertyStream ps)
    {
        super.saveFormat(ps);

        ps.setAltText(this.label);
        // getCheckedInt may recalculate and throw; the order value is then left unset while the
        // label is kept.
        try
        {
            ps.setOrder(getCheckedInt());
        }
        catch (Throwable ignored)
        {
        }
    }

    protected void loadFormat(PropertyStream ps)
    {
        if (!canLoadFormat(ps))
        {
            return;
        }

        lock();
        // Any exception while loading is discarded; fields already set stay set and the lock is
        // still released.
        try
        {
            update(true);

            super.loadFormat(ps);

            // Field 1011 sets the label directly without marking labelChanged; field 1019 goes
            // through setCheckedFromInt, which also writes any linked cell.
            if (hasFormatField(ps, (short)1011))
            {
                this.label = ps.getAltText();
            }

            if (hasFormatField(ps, (short)1019))
            {
                setCheckedFromInt(ps.getOrder());
            }

            update(true);
        }
        catch (Throwable ignored)
        {
        }
        finally
        {
            unlock();
        }
    }

    public String toString()
    {
        return super.toString();
    }
}
