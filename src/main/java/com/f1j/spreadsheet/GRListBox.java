/*
 * A list-box sheet object that keeps either one selected index (the inherited selectedIndex) or,
 * with multiple selections on, its own array of selected item indices. Public setters and getters
 * take the object lock, check indices against countItems, store the state, then notify the book
 * and queue a view update. createComponent, selectIn, onAttach and refreshObject move that state
 * between this object and ListBoxControl widgets. The binary read/writeHeader pair marks
 * multi-selection by storing the item count where the selected index would go, followed by the
 * index list. In locked run mode, dragging is blocked and hits get their own interaction type.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.ListWidget;
import com.f1j.ui.ListBoxControl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class GRListBox extends ListItemObject
{
    /**
     * Chooses which selection model is live; turning it off through setMultipleSelections nulls
     * selections and leaves the choice in selectedIndex.
     */
    private boolean multipleSelections = false;
    /**
     * In multi-select mode, the selected item indices in the order they were set; null when
     * multi-select is off, an empty array when nothing is selected.
     */
    private int[] selections = null;

    public GRListBox(SheetImpl sheet) {
        super(sheet);
    }

    public short getType() {
        return 104;
    }

    GRObject createCopy(SheetImpl sheet, CopyInfo info) throws F1Exception {
        // Builds an empty list box on the target sheet and lets copy fill it, so both list-box and
        // inherited state are transferred.
        GRObject copy = new GRListBox(sheet);
        copy.copy(this, info);
        return copy;
    }

    void copy(GRObject source, CopyInfo info) throws F1Exception {
        GRListBox other = (GRListBox)source;
        this.multipleSelections = other.multipleSelections;
        // The array is copied element by element so the copy never shares it with the source,
        // which matters because setSelections overwrites the array in place when the length
        // matches.
        if (other.selections != null) {
            this.selections = new int[other.selections.length];
            for (int i = 0; i < this.selections.length; ++i) {
                this.selections[i] = other.selections[i];
            }
        } else {
            this.selections = null;
        }
        super.copy(source, info);
    }

    LightWeightComponent createComponent(Adapter adapter)
    {
        // The mode is set before items and selection are pushed, so when selectIn hands over the
        // whole selections array the control is already in multi-select mode.
        ListBoxControl listBox = adapter.createListBox();
        listBox.setMultipleSelections(this.multipleSelections);
        populateControl(listBox);
        selectIn(listBox);
        return listBox;
    }

    void draw(DrawContext context, ControlNode node, int x, int y, Bounds bounds)
    {
        String selected;
        try {
            selected = this.getItem(this.selectedIndex);
        } catch (Exception e) {
            selected = null;
        }
        try {
            // Every item's text is gathered for the adapter's static rendering; the selection
            // passed is null when nothing is selected, and any failure while gathering skips
            // drawing silently.
            String[] items = new String[this.getItemCount()];
            for (int i = 0; i < items.length; ++i) {
                items[i] = this.getItem(i);
            }
            context.getAdapter().printListBox(context.graphics, x, y, this.getSelectionCount() == 0 ? null : this.getSelections(), items);
        } catch (Exception e) {}
    }

    /**
     * Switching on turns the current single selection into a one-element array if it is in range,
     * else an empty array: selectedIndex 2 in a 5-item list gives {2}, selectedIndex -1 gives {}.
     * Switching off discards the array. Nothing is queued when the mode is unchanged.
     */
    public void setMultipleSelections(boolean multiple) throws F1Exception {
        this.lock();
        try {
            if (this.multipleSelections != multiple) {
                this.multipleSelections = multiple;
                if (this.multipleSelections) {
                    if (this.selectedIndex >= 0 && this.selectedIndex < this.countItems()) {
                        (this.selections = new int[1])[0] = this.selectedIndex;
                    } else {
                        this.selections = new int[0];
                    }
                } else {
                    this.selections = null;
                }
                this.queueUpdate();
            }
        } finally {
            this.unlock();
        }
    }

    public boolean allowsMultipleSelections() throws F1Exception {
        this.lock();
        try {
            return this.multipleSelections;
        } finally {
            this.unlock();
        }
    }

    /**
     * Forces multi-select mode first. Then every index must lie in 0..countItems-1 and appear
     * once, or a bad-argument F1Exception is thrown before anything is stored. The comparison with
     * the current selection is by position, so the same indices in another order count as a
     * change.
     */
    public void setSelections(int[] indices) throws F1Exception {
        this.lock();
        try {
            if (!this.multipleSelections) {
                this.setMultipleSelections(true);
            }
            // single ends up as the lone index when exactly one item is selected and -1 otherwise,
            // and is mirrored into selectedIndex so single-index readers stay consistent.
            short single = -1;
            boolean unchanged;
            if (indices != null && indices.length != 0) {
                // unchanged starts true only when the lengths match and turns false at the first
                // differing position, e.g. current {1,3} against new {1,4} flips at i = 1.
                unchanged = this.selections != null && indices.length == this.selections.length;
                for (int i = 0; i < indices.length; ++i) {
                    if (indices[i] < 0 || indices[i] >= this.countItems()) {
                        Obj.throwF1BadArgument();
                    }
                    for (int j = 0; j < i; ++j) {
                        if (indices[i] == indices[j]) {
                            Obj.throwF1BadArgument();
                        }
                    }
                    if (unchanged) {
                        unchanged = indices[i] == this.selections[i];
                    }
                }
                if (!unchanged) {
                    // The existing array is reused when its length already matches.
                    if (this.selections == null || this.selections.length != indices.length) {
                        this.selections = new int[indices.length];
                    }
                    for (int i = 0; i < indices.length; ++i) {
                        this.selections[i] = indices[i];
                    }
                    // indices is non-empty here, so length <= 1 means exactly one entry.
                    single = indices.length <= 1 ? (short)indices[0] : -1;
                }
            } else if (this.selections != null && this.selections.length == 0) {
                unchanged = true;
            } else {
                unchanged = this.selections == null;
                this.selections = new int[0];
                single = (short)-1;
            }
            if (!unchanged) {
                // Only on a real change: selectedIndex is updated both through the setter and
                // directly, the book is told the value changed, and a repaint is queued.
                this.setSelectedIndex(single, false);
                this.selectedIndex = single;
                this.sheet.book.notifyObjectValueChanged(this);
                this.queueUpdate();
            }
        } finally {
            this.unlock();
        }
    }

    /**
     * Multi mode reports the array length (0 if null). Single mode reports 1 only when
     * selectedIndex is inside the current item range, so a stale index past a shrunken list counts
     * as no selection.
     */
    public int getSelectionCount() throws F1Exception {
        this.lock();
        try {
            if (this.multipleSelections) {
                return this.selections == null ? 0 : this.selections.length;
            }
            return this.selectedIndex >= 0 && this.selectedIndex < this.countItems() ? 1 : 0;
        } finally {
            this.unlock();
        }
    }

    /**
     * The result is sized from getSelectionCount and filled by the array overload; an F1Exception
     * while filling yields null instead of propagating.
     */
    public int[] getSelections() throws F1Exception {
        this.lock();
        try {
            try {
                int[] result = new int[this.getSelectionCount()];
                this.getSelections(result);
                return result;
            } catch (F1Exception e) {}
            return null;
        } finally {
            this.unlock();
        }
    }

    /**
     * The caller's array must hold at least getSelectionCount entries or a bad-argument
     * F1Exception is thrown; extra slots stay untouched. In single mode slot 0 receives
     * selectedIndex whenever the array is non-empty, even when the count is 0.
     */
    public void getSelections(int[] result) throws F1Exception {
        this.lock();
        try {
            int count = this.getSelectionCount();
            if (result.length < count) {
                Obj.throwF1BadArgument();
            }
            if (this.multipleSelections) {
                for (int i = 0; i < count; ++i) {
                    result[i] = this.selections[i];
                }
            } else if (result.length > 0) {
                result[0] = this.selectedIndex;
            }
        } finally {
            this.unlock();
        }
    }

    /**
     * A value equal to the current selectedIndex is ignored. In multi mode an in-range value
     * becomes a one-element selection and anything else clears it, e.g. setValue(7) on a 5-item
     * list empties the selection; single mode uses the inherited setter.
     */
    public void setValue(int value) throws F1Exception {
        this.lock();
        try {
            int[] indices;
            if (value != this.selectedIndex) {
                if (this.multipleSelections) {
                    if (value >= 0 && value < this.countItems()) {
                        indices = new int[1];
                        indices[0] = value;
                    } else {
                        indices = new int[0];
                    }
                    this.setSelections(indices);
                } else {
                    super.setValue(value);
                }
            }
        } finally {
            this.unlock();
        }
    }

    /**
     * In multi mode the widget's selected indices are pulled in through setSelections, so the same
     * validation and change notification apply.
     */
    void onAttach(ControlNode controlNode) throws F1Exception {
        if (this.multipleSelections) {
            this.setSelections(((ListBoxControl)controlNode.component).getSelectedIndices());
        } else {
            super.onAttach(controlNode);
        }
    }

    /**
     * Multi mode pushes the whole selections array into the control; the single-index path is
     * inherited.
     */
    void selectIn(ListWidget component) {
        if (this.multipleSelections) {
            ((ListBoxControl)component).setSelectedIndices(this.selections);
        } else {
            super.selectIn(component);
        }
    }

    /**
     * Any index outside 0..countItems-1 maps to -1, e.g. 5 in a 5-item list becomes -1.
     */
    short clampIndex(int selIndex)  {
        return (short)(selIndex >= 0 && selIndex < this.countItems() ? selIndex : -1);
    }

    /**
     * Every attached view in viewList gets the current mode before the inherited refresh runs.
     */
    protected void refreshObject() {
        this.lock();
        try {
            for (ControlNode node = this.viewList; node != null; node = node.next) {
                ((ListBoxControl)node.component).setMultipleSelections(this.multipleSelections);
            }
            super.refreshObject();
        } finally {
            this.unlock();
        }
    }

    int read(BinaryReader reader) throws Exception {
        // Only version-13 records are read; for others this returns 0 at once.
        if (!this.isVersion13(reader)) {
            return 0;
        }
        int result = this.readRecord(reader, false);
        // a selected index equal to the item count marks a multi-selection list
        if (this.selectedIndex == this.countItems()) {
            this.multipleSelections = true;
            // The marker is followed by an unsigned 16-bit count and that many unsigned 16-bit
            // indices. Out-of-range and repeated ones are dropped, and selectedIndex becomes the
            // sole survivor or -1: {1,9,1} on a 5-item list gives selections {1} and selectedIndex
            // 1.
            int[] indices = new int[reader.readUShort()];
            for (int i = 0; i < indices.length; ++i) {
                indices[i] = reader.readUShort();
            }
            this.selections = this.filterValidIndices(indices);
            this.selectedIndex = this.selections.length == 1 ? (short)this.selections[0] : -1;
        } else {
            // Single mode: an out-of-range stored index becomes -1.
            this.selectedIndex = this.clampIndex(this.selectedIndex);
        }
        this.readRangeInfo(reader);
        return result;
    }

    protected boolean writeHeader(DataWriter writer) throws Exception {
        // Mirrors read. In multi mode the item count goes where the selected index would, then the
        // selection count and each index as 16-bit values, then range info. A null array writes a
        // count of 0 and no indices.
        if (this.isVersion13(writer) && this.writeRecord(writer, this.multipleSelections ? this.countItems() : this.selectedIndex)) {
            if (this.multipleSelections) {
                writer.writeShort((short)(this.selections == null ? 0 : this.selections.length));
                for (int i = 0; this.selections != null && i < this.selections.length; ++i) {
                    writer.writeShort((short)this.selections[i]);
                }
            }
            this.writeRangeInfo(writer);
            return true;
        }
        return false;
    }

    protected void saveFormat(PropertyStream p) {
        super.saveFormat(p);
        // The mode travels in the stream's no-fill flag and the indices in its index list;
        // loadFormat reads both back from the same fields.
        p.setNoFill(this.multipleSelections);
        if (this.multipleSelections && this.selections != null) {
            p.setIndices(this.selections);
        }
    }

    /**
     * Two passes with the same test, one to count survivors and one to copy them, so the result is
     * exactly sized and keeps first-occurrence order. An entry is dropped if it repeats an earlier
     * entry, or if it lies outside 0..countItems-1 and is not -1.
     */
    protected int[] filterValidIndices(int[] indices)  {
        int count = 0;
        for (int i = 0; i < indices.length; ++i) {
            if (indices[i] != -1 && (indices[i] < 0 || indices[i] >= this.countItems())) {
                continue;
            }
            int j = 0;
            while (j < i) {
                if (indices[i] == indices[j]) {
                    break;
                }
                ++j;
            }
            if (j >= i) {
                ++count;
            }
        }
        int[] result = new int[count];
        count = 0;
        for (int i = 0; i < indices.length; ++i) {
            if (indices[i] != -1 && (indices[i] < 0 || indices[i] >= this.countItems())) {
                continue;
            }
            int j = 0;
            while (j < i) {
                if (indices[i] == indices[j]) {
                    break;
                }
                ++j;
            }
            if (j >= i) {
                result[count++] = indices[i];
            }
        }
        return result;
    }

    /**
     * Applied only when canLoadFormat accepts the stream, with update(true) before and after.
     * Indices are read only if multi-select is on after the mode field is applied. Any failure is
     * swallowed, leaving whatever was already set.
     */
    public void loadFormat(PropertyStream p) {
        if (!this.canLoadFormat(p)) {
            return;
        }
        this.lock();
        try {
            this.update(true);
            super.loadFormat(p);

            if (hasFormatField(p, (short)1022)) {
                multipleSelections = p.isNoFill();
            }

            if (multipleSelections && hasFormatField(p, (short)1021)) {
                selections = filterValidIndices(p.getIndices());
            }

            this.update(true);
        } catch (Throwable e) {
        } finally {
            this.unlock();
        }
    }

    /**
     * Dragging is blocked only when the controller is both in run mode and locked; moveDrag and
     * finishDrag use the same test, so a drag can't be half applied.
     */
    void beginDrag(Controller controller, Bounds bounds, int x, int y)  {
        if (!controller.isRunMode() || !controller.isLocked()) {
            super.beginDrag(controller, bounds, x, y);
        }
    }

    void moveDrag(Controller controller, int x, int y)  {
        if (!controller.isRunMode() || !controller.isLocked()) {
            super.moveDrag(controller, x, y);
        }
    }

    void finishDrag(Controller controller, int x, int y)  {
        if (!controller.isRunMode() || !controller.isLocked()) {
            super.finishDrag(controller, x, y);
        }
    }

    /**
     * The inherited test still decides the result; in locked run mode only the interaction type is
     * overridden.
     */
    boolean hit(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction) {
        boolean hit = super.hit(controller, width, height, x, y, checkHandles, interaction);
        if (controller.isRunMode() && controller.isLocked()) {
            interaction.setType((short)12);
        }
        return hit;
    }
}
