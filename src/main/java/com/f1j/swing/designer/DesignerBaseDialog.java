/*
 * Base for designer dialogs made of pages. The constructor hands the designer's desktop pane,
 * group and that group's resources to DialogBase, keeps the designer and desktop, and marks the
 * dialog unmodified. Closing the window drops both references.
 */
package com.f1j.swing.designer;

import com.f1j.mvc.Edit;
import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.DialogBase;
import com.calnodor.util.F1Exception;

import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;

/**
 * Base class for designer dialogs made of pages.
 *
 */


public abstract class DesignerBaseDialog extends DialogBase
{

    //======================================================================
    //              INSTANCE DECLARATIONS
    //======================================================================

    private JDesktopPane desktop;
    Designer designer;

    //======================================================================
    //              PUBLIC METHODS
    //======================================================================

    public DesignerBaseDialog(Designer designer, boolean modal, int title)
    {
        super(designer.getDesktop(), null, designer.getGroup(), Resources.forBook(designer.getGroup()), modal, title);
        this.designer = designer;
        this.desktop = designer.getDesktop();
        // Updates the designer's active child as the dialog opens, before any page uses the
        // designer.
        designer.updateActiveChild();
        setModified(false);
    }

    public void windowClosed(WindowEvent e)
    {
        super.windowClosed(e);
        // Both references are cleared after the superclass handles the close, so a closed dialog
        // keeps no hold on the designer or its desktop.
        desktop = null;
        designer = null;
    }

    protected Edit buildModel() throws F1Exception
    {
        // No edit model is built at this level.
        return null;
    }
}
