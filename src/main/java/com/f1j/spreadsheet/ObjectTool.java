/*
 * Lets the user hover over, click or drag drawing objects in place. isDragging stores in hitObject
 * the last overlay object under the mouse for which neitherSet holds, given its selection state
 * and Ctrl. activate then starts a drag through startDrag, canStart passes the mouse to
 * updateHover and canEnd passes it to clickAt. Each of these acts only while neitherSet still
 * holds. isEnabled either accepts an object that yields an active component or sends the
 * controller a double-click notice.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;

class ObjectTool extends MouseInteraction
{
    /**
     * Object under the mouse found by isDragging; null when none.
     */
    GRObject hitObject;

    public boolean isEnabled()
    {
        View ssView = (View) getView();

        if (null != hitObject) {
            // With no object, or when neitherSet fails, the method skips to returning true.
            if (hitObject.neitherSet(ssView.getSelection().containsObject(hitObject), isControlPressed())) {
                if (ssView.doObjSelection()) { // object selection enabled?
                    if (null != hitObject.createActiveComponent(((View) getView()).getPainter(63).findNode(hitObject))) {
                        return true;
                    }
                }
        
                // A control ends here with false; any other object gets the double-click notice
                // and the method returns true.
                if (hitObject.isControl())
                    return false;

                ((Controller) getController()).notifyObjectDoubleClicked(hitObject);
            }
        }

        return true;
    }

    //============================================================================
    public boolean activate()
    {
        View ssView = (View) getView();
        // The context is reset before the checks, even when no object was hit.
        ssView.setContext(Constants.eContextNone);

        if (hitObject != null && hitObject.getType() != GRObject.eBandingGuide) {
            ControlNode node = ssView.getPainter(63).findNode(hitObject);
            
            if (node != null) {   // can be null if object not drawn on screen
                if (hitObject.neitherSet(((View) getView()).getSelection().containsObject(hitObject), isControlPressed())) {
                    // The result of startDrag becomes the result of activate.
                    return hitObject.startDrag((Controller) ssView.getController(), node.bounds, getMouseX(), getMouseY());
                }
            }      
        }

        return true;
    }

    //============================================================================
    public boolean isDragging()
    {
        View ssView = (View) getView();
        Controller controller = (Controller) ssView.getController();

        hitObject = null;
        type = 12;   // restore for consistency

        // The walk continues while the tool's type field stays 12; a later match replaces an
        // earlier one, so the last matching node walked wins.
        for (ControlNode node = ssView.getPainter(63).overlays;  
            node != null && type == 12; 
            node = node.previous
            ) {
            GRObject object = node.object;

            int row = node.getLeft();
            int col = node.getTop();
            
            // Lines are tested wherever they are; other objects only when both left and top values
            // are positive.
            if (object.getType() == GRObject.eLine || (row > 0 && col > 0)) {
                if (object.neitherSet(((View) getView()).getSelection().containsObject(object), isControlPressed())) {
                    // Unlike the drag tool, hit always gets false for the selection state here.
                    if (node.getClip().contains(getMouseX(), getMouseY()) && 
                        object.hit(controller, row, col, 
                            getMouseX() - node.bounds.left, getMouseY() - node.bounds.top, 
                            false, this)
                        ) 
                    {
                        hitObject = object;
                    }
                }
            }
        }

        return hitObject != null;
    }

    //============================================================================
    public boolean canStart()
    {
        if (hitObject != null && 
            hitObject.neitherSet(((View) getView()).getSelection().containsObject(hitObject), isControlPressed())
            )
        return hitObject.updateHover((Controller) getController(), getMouseX(), getMouseY());
        
        return true;
    }

    //============================================================================
    public boolean canEnd()
    {
        if (hitObject != null && 
            hitObject.neitherSet(((View) getView()).getSelection().containsObject(hitObject), isControlPressed())
            )
        return hitObject.clickAt((Controller) getController(), getMouseX(), getMouseY());
        
        return true;
    }
    
    //============================================================================
    ObjectTool(Controller controller)
    {
        super(controller, (short) 12, false);
    }
}

// END OF CLASS - ObjectTool
