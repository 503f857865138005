/*
 * Modal settings dialog that stacks several option pages, plus one extra page when two named files
 * sit in the working directory. getInitialPage reads a static index that storePage writes, so the
 * next dialog opened in the same run starts on the page last stored. On close, the dialog first
 * asks the extra page, if present, and then the language page to confirm their changes. If either
 * answers -1, the dialog stays open.
 */
package com.f1j.swing.designer;

import java.io.File;

/**
 * Settings tabbed page dialog.
 *
 *
 */

class SettingsDialog extends DesignerBaseDialog
{

    //======================================================================
    //              DECLARATIONS
    //======================================================================

    private static int pageIndex = 0;
    /**
     * Kept so tryClose can ask it to confirm a language change.
     */
    private com.f1j.swing.designer.LanguagePanel generalPage = null;
    /**
     * Stays null unless both files exist, and tryClose checks for that before asking it to
     * confirm.
     */
    private com.f1j.swing.designer.JavaVmPage eSpreadsheetPage = null;
    //======================================================================
    //                  PUBLIC METHODS
    //======================================================================

    /** Constructor for page based dialog. */

    public SettingsDialog(Designer designer)
    {
        // Title resource 254; true makes the dialog modal.
        super(designer, true, 254);

        addPage(new com.f1j.swing.designer.CalcOptionsPanel(this));
        addPage(new com.f1j.swing.designer.ViewOptionsPanel(this));
        addPage(new com.f1j.swing.designer.WorkbookOptionsPanel(this));
        generalPage = new com.f1j.swing.designer.LanguagePanel(this);
        addPage(generalPage);
        addPage(new com.f1j.swing.designer.ToggleOptionsPage(this));
        // Any exception from the file checks, such as a SecurityException while reading the
        // property, is swallowed. The dialog then opens without that page.
        try
        {
            // this page is only added when both files are in the working directory
            File eXe = new File(System.getProperty("user.dir"), "eSpreadsheet.exe");
            File dat = new File(System.getProperty("user.dir"), "eSpreadsheet.dat");
            if (eXe.exists() && dat.exists())
            {
                eSpreadsheetPage = new com.f1j.swing.designer.JavaVmPage(this);
                addPage(eSpreadsheetPage);
            }
        }
        catch (Exception e)
        {
        }
        // Added last, so its tab position depends on whether the optional page was added.
        addPage(new com.f1j.swing.designer.UserFieldsPage(this));
    }

    protected void initButtons()
    {
        super.initButtons();
        // The apply button is hidden, and the other buttons from the base class remain.
        getApplyButton().setVisible(false);
    }

    //======================================================================
    //                  PRIVATE METHODS
    //======================================================================

    /** Returns the page shown first. */

    protected int getInitialPage()
    {
        // Static, so the value outlives each dialog instance. It is 0 until storePage first runs.
        return pageIndex;
    }

    /** Remembers the selected page. */
    protected void storePage(int newPageIndex)
    {
        pageIndex = newPageIndex;
    }

    protected void tryClose()
    {
        // The optional page is asked first. A -1 from either page returns before super.tryClose,
        // which leaves the dialog open.
        if (eSpreadsheetPage != null)
        {
            if (eSpreadsheetPage.confirmChange() == -1)
            {
                return;
            }
        }
        if (generalPage != null)
        {
            if (generalPage.confirmLanguageChange() == -1)
            {
                return;
            }
        }
        super.tryClose();
    }
}
