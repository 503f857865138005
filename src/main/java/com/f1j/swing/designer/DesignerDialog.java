/*
 * Base for designer dialogs built on the tools Dialog. The constructor ties the dialog to the
 * designer's desktop, group and resources, and marks it unmodified. center() packs the dialog and
 * places it in the middle of the desktop pane on screen. Closing the window nulls the designer and
 * desktop, so center() has to run while the dialog is still open.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.Dialog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;

/**
 *  This class is the base class for designer dialogs.
 *
 *
 */
abstract class DesignerDialog extends Dialog {

    //======================================================================
    //              INSTANCE DECLARATIONS
    //======================================================================

    private JDesktopPane desktop;
    Designer designer;

    //======================================================================
    //              PUBLIC METHODS
    //======================================================================

    /**
     * Initialize a DesignerDialog.
     */
    DesignerDialog(Designer designer, boolean modal, int title) {
        // The single-title form passes the title resource again as the validate argument.
        this(designer, modal, title, title);
    }

    DesignerDialog(Designer designer, boolean modal, int title, int validate) {
        super(designer.getDesktop(), null, designer.getGroup(),
                Resources.forBook(designer.getGroup()),
                modal, title, validate);
        this.designer = designer;
        this.desktop = designer.getDesktop();
        designer.updateActiveChild();
        setModified(false);
    }

    public void windowClosed(WindowEvent windowEvent) {
        super.windowClosed(windowEvent);
        desktop = null;
        designer = null;
    }

    /**
     * Center this dialog within the designer desktop pane.
     */
    protected void center() {
        // center the dialog in the frame (designer desktop pane)
        pack();
        Dimension sz = getSize();
        Dimension dtsz = desktop.getSize();

        // getLocationOnScreen needs the desktop to be showing. The result is the desktop's screen
        // position plus half the leftover space: a desktop at (100,50) sized 800x600 and a 400x300
        // dialog give a location of (300,200).
        Point dtloc = desktop.getLocationOnScreen();
        setLocation(dtloc.x + (dtsz.width - sz.width) / 2, dtloc.y + (dtsz.height - sz.height) / 2);
        // With the layout manager removed, the content pane's children keep whatever bounds they
        // already have.
        getContentPane().setLayout(null);
    }
}
