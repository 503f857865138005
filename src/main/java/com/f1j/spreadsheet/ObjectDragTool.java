/*
 * Moves an existing drawing object with the mouse. isDragging searches the painter's overlay nodes
 * for an object under the mouse and stores it in dragObject. activate starts the drag from that
 * node's bounds and may prepare an undo record. canStart and onMove move the object, and canEnd
 * finishes the drag and clears the state. activate clears dragObject first and restores it only
 * when a drag can begin, so the later steps do nothing otherwise.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.Point2;
import com.calnodor.util.F1Exception;

//******************************************************************************
//
//  CLASS: ObjectDragTool
//
//******************************************************************************
class ObjectDragTool extends MouseInteraction
{
     // Anchor point of drag.
    Point2 anchor = new Point2();
    /**
     * Object found by isDragging and being dragged; null when no drag is active.
     */
    GRObject dragObject;
    /**
     * Undo record created in activate; canEnd hands it to the controller only after a real drag.
     */
    UndoRecord undoState;

    //**************************************************************************
    //
    //  Public Methods
    //
    //**************************************************************************

    public boolean isEnabled()
    {
        // True only when there is an object under the mouse, Ctrl is not pressed and the object
        // yields an active component for its node; every other path returns false.
        if (dragObject != null) {
            if (!isControlPressed()) {
                if (null != dragObject.createActiveComponent(((View) getView()).getPainter(63).findNode(dragObject))) {
                    return true;
                }
        
                if (dragObject.isControl())
                    return false;
            }
        }

        return false;
    }

    //============================================================================
    public boolean activate()
    {
        View ssView = (View) getView();
        Controller controller = (Controller) ssView.getController();
        
        ssView.getSheetViewInfo();

        GRObject oldObject = dragObject;
        dragObject = null;

        // A drag begins only when object selection is enabled and the object is not a banding
        // guide.
        if (oldObject != null &&
            ssView.doObjSelection() && 
            oldObject.getType() != GRObject.eBandingGuide
            ) {
            anchor.setLocation(getMouseX(), getMouseY());

            ControlNode node = ssView.getPainter(63).findNode(oldObject);
            if (node != null) {   // can be null if object not drawn on screen

                try {
                    // dragObject is set before beginDrag, so it stays set if beginDrag throws.
                    dragObject = oldObject;
                    dragObject.beginDrag(controller, node.bounds, getMouseX(), getMouseY());

                    ssView.setContext(Constants.eContextObject);

                    if (controller.isUndoRecording()) {
                        // The record is built before the object moves, so it holds the pre-drag
                        // state.
                        undoState = new UndoRecord(controller, null, null, 35651602);
                    }
                } catch (F1Exception e) {
                    getView().showError(e);
                }
            }      
        }

        return true;
    }

    //============================================================================
    public boolean isDragging()
    {
        // Each search starts with no object.
        dragObject = null;

        type = 13;   // restore for consistency

        View ssView = (View) getView();

        // The walk follows previous links while the tool's type field stays 13; hit receives this
        // tool. A later match replaces an earlier one, so the last matching node walked wins.
        for (ControlNode node = ssView.getPainter(63).overlays;  
            node != null && type == 13; 
            node = node.previous
            ) {
            int row = node.getLeft();
            int col = node.getTop();

            short type = node.object.getType();

            // Objects of type 1 are tested wherever they are; any other object only when both its
            // left and top values are positive.
            if (type == 1 || (row > 0 && col > 0)) {
                // hit gets the mouse position relative to the node's bounds and whether the object
                // is currently selected.
                if (node.getClip().contains(getMouseX(), getMouseY()) && 
                    node.object.hit((Controller) getController(), row, col, 
                        getMouseX() - node.bounds.left, getMouseY() - node.bounds.top, 
                        ssView.getSelection().containsObject(node.object), this)
                    ) {
                    dragObject = node.object;
                }
            }
        }

        return dragObject != null;
    }

    //============================================================================
    public boolean canStart()
    {
        if (dragObject != null) {
            // The offset is the total movement from the anchor, not the step since the last call.
            dragObject.moveDrag((Controller) getController(), getMouseX() - anchor.x, getMouseY() - anchor.y);
        }
        
        return true;
    }

    //============================================================================
    public boolean canEnd()
    {
        UndoRecord undo = undoState;

        // The record is taken and cleared up front, so it is used at most once per drag.
        undoState = null;

        if (dragObject != null)
        {
            Controller controller = (Controller) getController();

            int deltaX = getMouseX() - anchor.x;
            int deltaY = getMouseY() - anchor.y;

            // A click finishes with a zero offset and drops the undo record.
            if (isClick()) {
                deltaX = deltaY = 0;
            } else {
                if (undo != null)
                    controller.addUndo(undo);
            }
           
            dragObject.finishDrag(controller, deltaX, deltaY);

            dragObject = null;
        }

        return true;
    }

    //============================================================================
    /**
     *  Constructor for the drag tool.
     */
    //============================================================================
    ObjectDragTool(Controller controller)
    {
        super(controller, (short) 13, true);
    }

    public void onMove(int deltaX, int deltaY)
    {
        // These are step offsets, applied on top of the object's current position.
        if (dragObject != null)
            dragObject.moveBy(deltaX, deltaY);
    }
}
