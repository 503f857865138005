/*
 * Lets the user create a drawing object with the mouse. activate creates an object for the
 * controller's current mode and anchors it at the mouse. canStart moves the object when the mouse
 * leaves the last point, and canEnd sizes it from the anchor to the mouse. The object being built
 * stays in createdObject until finishObject or cancelObject takes it. Both clear the field first,
 * so a second call does nothing. finishObject records an undo entry and sets the controller to
 * mode 0, while cancelObject removes the object from the sheet's list.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

class ObjectCreateTool extends MouseInteraction
{
    /**
     * Mouse position where creation began; offsets and the final width and height are measured
     * from it.
     */
    Point2 anchor = new Point2();
    /**
     * Last mouse position applied to the object, so canStart moves the object only when the mouse
     * has moved, and onMove shifts it in step with the object.
     */
    Point2 lastPoint = new Point2();
    /**
     * Object being created; null when no creation is in progress.
     */
    GRObject createdObject;

    public boolean isEnabled()
    {
        // Any pending creation is completed, with selection notification, before the method
        // reports true.
        finishCreate();
        
        return true;
    }

    //============================================================================
    public boolean activate()
    {
        View ssView = (View) getView();
        Controller controller = (Controller) ssView.getController();

        anchor.setLocation(getMouseX(), getMouseY());      

        lastPoint.setLocation(getMouseX(), getMouseY());

        Book book = (Book) getView().getModel();
        
        // Creation goes ahead only when the view's painter allows compact layout; otherwise the
        // tool just beeps and still returns true.
        if (ssView.getPainter(63).canUseCompactLayout()) {
            // An object left over from an earlier press is reused rather than creating a second
            // one.
            if (null == createdObject) {
                try {
                    // A failure is shown to the user and leaves createdObject null, so the steps
                    // below are skipped.
                    createdObject = ((SheetImpl) ssView.getSheet()).createObject(controller.getMode());
                } catch (F1Exception e) {
                    ssView.showError(e);
                }
            }

            if (null != createdObject) {
                // The editing flag marks the object as under construction; finishObject and
                // cancelObject clear it again.
                createdObject.editing = true;
            
                // When selectForEdit returns true the object is complete with this press, so it is
                // finished at once without a selection-change notification.
                if (createdObject.selectForEdit(controller, getMouseX(), getMouseY())) {
                    finishObject(false);   // don't notify selection change here
                }
            }
        } else {
            Obj.beep();
        }
        
        return true;
    }

    //============================================================================
    /**
     *  Checks for create mode and a mouse position inside the painter's cell area.
     */
    //============================================================================
    public boolean isDragging()
    {
        View ssView = (View) getView();
        Controller controller = (Controller) this.controller;
        com.f1j.spreadsheet.DrawContext pntr = ssView.getPainter(63);
        
        boolean result = false;

        // The bounds are strict at endPixel and inclusive at lastPixel; for example, with endPixel
        // 40 and lastPixel 800 an x of 40 fails and 41 through 800 pass, and the same holds for y
        // against rowLayout.
        if (controller.isCreateMode(controller.getMode()) && 
            getMouseX() > pntr.colLayout.endPixel && 
            getMouseX() <= pntr.colLayout.lastPixel && 
            getMouseY() > pntr.rowLayout.endPixel &&
            getMouseY() <= pntr.rowLayout.lastPixel) 
        {
           result = true; 
        }
        
        return result;
    }

    //============================================================================
    public boolean canStart()
    {
        // beginMove gets the total offset from the anchor, for example anchor (100,50) and mouse
        // (130,70) give (30,20). lastPoint is then updated, so a repeated call at the same
        // position does nothing.
        if (createdObject != null && (lastPoint.x != getMouseX() || lastPoint.y != getMouseY())) {   // check if created yet

            createdObject.beginMove((Controller) getController(), getMouseX() - anchor.x, getMouseY() - anchor.y);
            lastPoint.setLocation(getMouseX(), getMouseY());      
        }
        
        return true;
    }

    //============================================================================
    public boolean canEnd()
    {
        if (createdObject != null) {   // check if created yet
            // Width and height are negative when the mouse ends above or left of the anchor; they
            // are passed on unchanged.
            int width = getMouseX() - anchor.x;
            int height = getMouseY() - anchor.y;

            if (isClick())
                height = width = 0;   // a click creates the default size

            
            // When finishSelect returns false the object stays in createdObject, so later presses
            // keep building it.
            if (createdObject.finishSelect((Controller) getController(), width, height)) {
                finishObject(false);   // don't notify selection change here
            }
        }
        
        return true;
    }

    //============================================================================
    public boolean isModal()
    {
        // Only a polygon under construction makes the tool report modal.
        return createdObject != null && createdObject.getType() == GRObject.ePolygon;
    }

    //============================================================================
    ObjectCreateTool(Controller controller)
    {
        super(controller, (short) 9, true);
    }

    //============================================================================
    public void onMove(int dX, int dY)
    {
        if (createdObject != null) {
            // lastPoint moves with the object, so canStart compares the mouse against the shifted
            // position.
            lastPoint.x += dX;
            lastPoint.y +=dY;

            createdObject.moveBy(dX, dY);
        } 
    }

    //============================================================================
    void paintObject(Controller controller, DrawContext dc)
    {
        if (createdObject != null) { 
            // Nothing is drawn when no creation is in progress.
            createdObject.drawDragOutline(controller, dc);
        }
    }

    //============================================================================
    boolean hasObject()
    {
        return createdObject != null;
    }

    //============================================================================
    void finishCreate()
    {
        // This path notifies the selection change, unlike the calls from activate and canEnd.
        finishObject(true);
    }

    //============================================================================
    void finishObject(boolean notifySelection)
    {
        GRObject object = createdObject;

        if (object != null)
        {
            // The field is cleared before any other work, so a nested call finds no object and
            // returns at once.
            createdObject = null;

            Controller controller = (Controller) getController();
            Sheet sheet = controller.sheet();

            if (notifySelection)
                object.onSelectChange(controller);

            // skip objects no longer in the sheet's list
            if (((SheetImpl) sheet).objects.indexOf(object) != null) {
                object.editing = false;
                // update runs only after editing is cleared, so the object is refreshed as a
                // finished object.
                object.update(true);

                if (controller.isUndoRecording())
                {
                    try
                    {
                        // A failure to build or add the undo record is shown to the user and does
                        // not stop the mode reset below.
                        controller.addUndo(new UndoRecord(controller, 
                            33554456, 
                            object
                            ));
                    }
                    catch (Exception e)
                    {
                        getView().showError(e);
                    }
                }
            }

            // The mode is reset whether or not the object was still attached.
            controller.setMode((short) 0);
        }
    }

    //============================================================================
    void cancelObject()
    {
        GRObject object = createdObject;

        if (object != null)
        {
            createdObject = null;

            Controller controller = (Controller) getController();
            // The selection change and the outline redraw happen even for an object that was never
            // attached to the sheet.
            object.onSelectChange(controller);
            object.redrawDrag(controller);

            SheetImpl sheet = (SheetImpl) controller.sheet();

            if (sheet.objects.indexOf(object) != null)
            {
                object.editing = false;
                sheet.objects.remove(object);   // only remove if attached
            }
        }
    }
}

// END OF CLASS - ObjectCreateTool
