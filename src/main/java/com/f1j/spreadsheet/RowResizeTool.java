/*
 * Resizes rows by dragging a row's bottom edge. isDragging finds the edge near the mouse and
 * stores the row, the edge position and the row's height. activate and canStart draw and move an
 * inverted guide line. canEnd turns the new height into twips and applies it to that row, to each
 * selected full-row range when the row is inside one, or to the default height for the top-left
 * button. isEnabled uses the same target to auto-fit instead. The fields set by isDragging are
 * read by every later step.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.DrawContext;
import com.calnodor.util.F1Exception;

class RowResizeTool extends MouseInteraction
{
    /**
     * deltaPixels is the mouse's offset from the edge when grabbed; anchorPixels the current guide
     * position; originPixels the edge when grabbed; rowHeightPixels the height before the drag;
     * targetRow the row, or -1 for the top-left button.
     */
    int deltaPixels, anchorPixels, originPixels, rowHeightPixels, targetRow;

    public boolean isEnabled()
    {
        View ssView = (View) getView();
        try
        {
            // An unselected target is auto-fit alone; otherwise every selected full-row range is
            // auto-fit, not just the one holding the target.
            if (isTargetUnselected())
            {
                if (targetRow >= 0)   // -1 marks the top-left header button
                    ssView.setRowHeightAuto(targetRow,0,targetRow,32767,true,true);
            }
            else
            {
                NameExpression nameExp = ssView.getSelection();
                for (int i=0;i<nameExp.size();i++)
                {
                    if(nameExp.rangeAt(i).isFullRows())
                        ssView.setRowHeightAuto(nameExp.rangeAt(i).getLeft(),0,nameExp.rangeAt(i).getRight(),32767,true,true);
                }
            } 
        } catch (F1Exception e) {
            getView().showError(e);
        }

        return true;
    }

    //============================================================================
    public boolean activate()
    {
        // The first guide line is drawn at the edge found by isDragging.
        drawDragLine();
        
        return true;
    }
    
    //============================================================================
    public boolean isDragging()
    {
        View ssView = (View) getView();
        com.f1j.spreadsheet.DrawContext pntr = ssView.getPainter(63);
        ssView.getSelection();

        // mouse x must lie within the column header layout
        int mouse_x = getMouseX();
        AxisLayout vAxis = null,
                   colHeaderLayout = pntr.colLayout,
                   rowHeaderLayout = pntr.rowLayout;

        // The search runs only outside cell editing, with mouse x at least colLayout.beginPixel
        // and below its fixedEnd.
        if (!((Controller) controller).isEditing() && mouse_x >= colHeaderLayout.beginPixel && mouse_x < colHeaderLayout.fixedEnd) {
            vAxis = rowHeaderLayout;

            // Row -1 tries the edge at rowLayout.fixedEnd before any visible row; the first edge
            // within tolerance wins.
            for (int row = -1; row < vAxis.visibleCount; row++) {
                if (row == -1) {
                    targetRow = -1;
                    anchorPixels = originPixels = vAxis.fixedEnd;
                    rowHeightPixels = (vAxis.fixedEnd - vAxis.beginPixel);
                } else {
                    targetRow = vAxis.entries[row].index;
                    anchorPixels = originPixels = vAxis.entries[row].end;
                    rowHeightPixels = vAxis.entries[row].getSize();
                }

                // The mouse must be within -4 to 4 pixels of the edge, narrowed by half a row. For
                // example, a 6-pixel row gives -(3 - 1) = -2, so min_d becomes -2, and a 6-pixel
                // next row gives 3 - 1 = 2, so max_d becomes 2; a 10-pixel row gives -4 and leaves
                // min_d unchanged.
                int min_d = -4;  // make sure can't shrink to 0
                int max_d = 4;
                deltaPixels = getMouseY() - anchorPixels;

                int half_row_d = -(rowHeightPixels / 2 - 1);  
                if (half_row_d > min_d)
                    min_d = half_row_d;

                // make sure can't shrink next row to 0
                half_row_d = row == vAxis.visibleCount - 1 ? max_d : vAxis.entries[row + 1].getSize() / 2 - 1;
                if (half_row_d < max_d)
                    max_d = half_row_d;

                if (deltaPixels >= min_d && deltaPixels <= max_d) {

                    // When the mouse is below an edge that is followed by hidden rows, the target
                    // moves onto the last hidden row of that run with height 0. The drag then
                    // sizes that hidden row instead of the visible one.
                    while (
                        deltaPixels > 0 &&
                        targetRow < vAxis.getExtent() && 
                        targetRow >= vAxis.frozenStart && 
                        !vAxis.isVisible(targetRow + 1)
                        ) {
                        targetRow++;
                        rowHeightPixels = 0;
                    }
                    return true;
                }
            }
        }
        
        return false;
    }

    //============================================================================
    public void drawDragLine()
    {
        // Only with invert-on-drag is a one-pixel band 32000 wide inverted at anchorPixels;
        // inverting the same band twice removes it.
        if (getView().getAdapter().isInvertOnDrag()) {
            DrawContext dc = getView().getDC();

            dc.invertRect(0, anchorPixels, 32000, 1);

            getView().release(dc);
        }
    }

    //============================================================================
    public boolean canStart()
    {
        // Nothing happens on a click or when the guide is already in place; otherwise the old line
        // is erased, the anchor moves and the new line is drawn.
        if (!isClick() && getMouseY() != anchorPixels + deltaPixels) {
            drawDragLine();

            anchorPixels = getMouseY() - deltaPixels;

            drawDragLine();

            // Without invert-on-drag there is no guide, so the height is applied on each move.
            if (!getView().getAdapter().isInvertOnDrag())
                canEnd();
        }
        
        return true;
    }

    //============================================================================
    public boolean canEnd()
    {
        // The guide line is erased before the height is applied.
        drawDragLine();

        // A click (the edge not moved) changes no height, so a double click auto-fits this edge.
        if (anchorPixels == originPixels)
            return true;

        int pixelsPerInch = ((View) getView()).getPainter(63).rowMap.heightScale;

        int pointsPerInch = 72;
        int twipsPerInch = (pointsPerInch * 20);     // 1440

        // Example: a 20-pixel row dragged 10 pixels down at 96 pixels per inch gives (30 * 1440 +
        // 48) / 96 = 450 twips.
        int npixels = (rowHeightPixels + (anchorPixels - originPixels));
        int nTwips = (npixels * twipsPerInch + pixelsPerInch / 2) / pixelsPerInch;  // rounded to the nearest twip

        // The result is clamped to 0 through 28800 twips.
        if (nTwips > 28800)
            nTwips = 28800;

        if (nTwips < 0)
            nTwips = 0;

        Controller controller = (Controller) this.controller;

        NameExpression select = controller.view.getSelection();

        Controller c = controller;
        ActionHandler action = c.getAction();
        
        if (targetRow != -1) {    // not top-left button
        
            boolean  notInSelection = true;

            // Same test as isTargetUnselected: is the target inside a selected full-row range?
            for (int i = 0; i < select.size(); i++) {
                if(select.rangeAt(i).isFullRows())
                {
                    int left = select.rangeAt(i).getLeft();
                    int right  = select.rangeAt(i).getRight();
                    if(left <= targetRow && right >= targetRow)
                    {
                        notInSelection = false;
                        break;
                    }
                }
                
            }

            try {
                if (c.isUndoRecording()) {
                    // The undo record is added before the height changes; a failure in either step
                    // is shown to the user.
                    c.addUndo(new UndoRecord(c, 83886082));
                }

                if (notInSelection) {
                    // An unselected target changes alone; otherwise every selected full-row range
                    // gets the new height.
                    action.setRowHeight(targetRow, targetRow, nTwips, false, false);
                } else {
                    for ( int i = 0; i < select.size(); i++) {
                        if(select.rangeAt(i).isFullRows())
                            action.setRowHeight(select.rangeAt(i).getLeft(), select.rangeAt(i).getRight(), nTwips, false, false);
                        
                    }
                }

            } catch (F1Exception e) {
                getView().showError(e);
            }
        } else {   // top-left button
            // The top-left button changes the default row height instead of any row.
            action.setDefaultRowHeight(nTwips);
        }
        
        return true;
    }

    //============================================================================
    /**
     *  Constructor for a row resize tool.
     */
    //============================================================================
    RowResizeTool(Controller controller)
    {
        super(controller, (short) 10, false);
    }
    /**
     * True when no selected full-row range covers targetRow, including when the selection is
     * empty.
     */
    boolean isTargetUnselected () 
    {
        boolean ret = true;
        
        NameExpression select = ((View) getView()).getSelection();
        for ( int i = 0; i < select.size(); i++) {
            if(select.rangeAt(i).isFullRows())
            {
                int left = select.rangeAt(i).getLeft();
                int right  = select.rangeAt(i).getRight();
                if(left <= targetRow && right >= targetRow)
                {
                    ret = false;
                    break;
                }
            }
        }
        
        return ret;
    }
}
