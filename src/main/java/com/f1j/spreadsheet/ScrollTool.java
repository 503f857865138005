/*
 * Takes the mouse whenever the view's scroll-mode flag is set and declines otherwise. Its
 * activate, canStart and canEnd accept every call without doing any work, so the tool itself
 * changes nothing while scroll mode is on.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;

class ScrollTool extends MouseInteraction implements Constants
{
    //============================================================================
    public boolean activate()
    {
        return true;
    }
    //============================================================================
    public boolean isDragging()
    {
        Controller controller = (Controller) this.controller;

        // The result is exactly the view's m_bInScrollMode flag.
        if (((View) getView()).m_bInScrollMode)
            return true;
        else
                return false;
    }

    //============================================================================
    public boolean canStart()
    {
        return true;
    }

    //============================================================================
    public boolean canEnd()
    {
        return true;
    }

    //============================================================================
    /**
     *  Constructor for the scroll tool.
     */
    //============================================================================
    ScrollTool(Controller controller)
    {
        super(controller, (short) 18, true);
    }
}
