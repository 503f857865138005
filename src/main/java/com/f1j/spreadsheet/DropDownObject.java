/*
 * A drop-down list control on a sheet: it builds a drop-down component filled by fillControl,
 * prints the selected item's text, and hit-tests against the actual size of the first component in
 * viewList. It starts with autoSize on, and setAutoSize and loadFormat update the object under
 * lock.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.DropDownControl;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

public class DropDownObject extends ListItemObject
{
    /**
     * Scratch rectangle that hit reuses to read the component's size without allocating each time.
     */
    BoundsRect bounds;

    public DropDownObject(SheetImpl sheet)
    {
        super(sheet);

        this.bounds = new BoundsRect();

        super.autoSize = true;
    }

    public short getType()
    {
        return 101;
    }

    GRObject createCopy(SheetImpl sheet, CopyInfo copyInfo) throws F1Exception
    {
        GRObject copy = new DropDownObject(sheet);

        copy.copy(this, copyInfo);

        return copy;
    }

    LightWeightComponent createComponent(Adapter adapter)
    {
        DropDownControl cb = adapter.createDropDown();

        fillControl(cb);

        return cb;
    }


    void draw(DrawContext ctx, ControlNode cn, int width, int height, Bounds br)
    {
        String selected = null;

        try
        {
            // Any exception from getItem leaves the text null, and printDropDown is still called
            // with it.
            selected = getItem(this.selectedIndex);
        }
        catch (Exception ex)
        {
        }

        ctx.getAdapter().printDropDown(ctx.graphics, width, height, selected);
    }


    boolean hit(Controller controller, int width, int height, int x, int y,
        boolean checkHandles, MouseInteraction interaction)
    {
        handleType = 8;

        boolean retValue = ((checkHandles) && (hitHandle(controller, width, height, x, y, interaction)));

        if (!retValue)
        {
            // Uses the first view component's size in place of the given width and height, so the
            // hit area follows the component as shown.
            viewList.component.getBounds(this.bounds);

            retValue = super.hit(controller, this.bounds.width, this.bounds.height, x, y, checkHandles, interaction);
        }

        return retValue;
    }


    protected void loadFormat(PropertyStream ps)
    {
        if (!canLoadFormat(ps))
        {
            return;
        }

        lock();

        try
        {
            // Exceptions during loading are discarded; the lock is still released in finally.
            update(true);

            super.loadFormat(ps);

            update(true);
        }
        catch (Throwable e)
        {
        }
        finally
        {
            unlock();
        }
    }


    public void setAutoSize(boolean autoSize) throws F1Exception
    {
        lock();

        try
        {
            // Updates only on a real change.
            if (super.autoSize != autoSize)
            {

                super.autoSize = autoSize;

                update(true);
            }
        }
        finally
        {
            unlock();
        }
    }

    public boolean isAutoSize() throws F1Exception
    {
        return super.autoSize;
    }
}
