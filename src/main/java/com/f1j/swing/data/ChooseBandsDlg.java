/*
 * Opens a modal dialog that lists the band names of the report range at the book's active cell as
 * check boxes, each starting checked if its band is included. Applying requires at least one
 * checked box and may ask for confirmation when a currently included band is unchecked. It then
 * writes every box's state back as the band's inclusion flag inside one undo transaction.
 */
package com.f1j.swing.data;

import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.UndoRecord;
import com.f1j.ss.report.ReportIterator;
import com.f1j.ss.report.ReportRange;
import com.f1j.swing.JBook;
import com.f1j.swing.ss.Dialog;
import com.f1j.swing.tools.CheckBoxList;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.PromptDialog;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

public class ChooseBandsDlg extends Dialog
{

    public ChooseBandsDlg (JBook book)
    {
        super (book, true, 761);
        book.getDataSourceCollection();
        // The data range found at the active row and column is cast to ReportRange; its iterator
        // supplies band names and inclusion flags for the whole dialog.
        ReportRange br =
            (ReportRange)((SheetImpl)book.getSSView().getSheet())
            .getDataRangeCollection()
            .find (book.getSSView().getActiveRow(), book.getSSView().getActiveCol());
        bandSource = br.getIterator();
    }

    public JComponent createCustomControl (ControlInfo ci)
    {
        if (ci.id == 651) // band list
            return bandList = createCheckBoxList (10);
        else
        {
            return super.createCustomControl (ci);
        }
    }

    protected void initControls()
    {
        String[] bands = bandSource.getBandNames();
        for (int j = 0; j < bands.length; j++)
        {
            bandList.addCheckBox (bands[j]);
            // Box j mirrors band j, and applyChanges relies on that by using the same index for
            // the list and the iterator.
            bandList.setSelected2 (j, bandSource.isBandIncluded (j));
        }
        bandList.clear();
    }

    protected void applyChanges () throws Throwable
    {
        UndoRecord record = createTransaction (71303201);
        boolean anyChecked = false;
        boolean anyRemoved = false;
        // One pass finds whether any box is checked and whether any band that is included now
        // would be unchecked.
        for (int i = 0; i < bandList.getCount(); i++)
        {
            if (!anyChecked)
                anyChecked = bandList.isSelected2 (i);
            if (!anyRemoved && !bandList.isSelected2 (i) && bandSource.isBandIncluded (i))
                anyRemoved = true;
        }
        // With every box unchecked a ComponentException tied to the list is thrown, and no
        // inclusion flag is changed.
        if (!anyChecked)
            throw new ComponentException (bandList, 762);
        // removing bands asks for confirmation unless the user turned that off
        if (anyRemoved && DataManagerDlg.getSettings().isShowRemoveBandsWarning())
        {
            int answer = PromptDialog.ask (this, getBook5().getAdapter(), 928, 1);
            // Answer 0 aborts by throwing an exception that holds this dialog, before any flag is
            // written; answer 2 turns the warning off for later and goes on; any other answer goes
            // on.
            if (answer == 0)
                throw new Exception() {

                    private final com.f1j.swing.tools.Dialog dialog;

                    {
                        dialog = ChooseBandsDlg.this;
                    }
                };
            if (answer == 2)
                DataManagerDlg.getSettings().setShowRemoveBandsWarning (false);
        }
        // Every band's inclusion is set from its box, changed or not, between createTransaction
        // and endTransaction.
        for (int i = 0; i < bandList.getCount(); i++)
            bandSource.setBandIncluded (i, bandList.isSelected2 (i));

        endTransaction (record);
    }

    private CheckBoxList bandList;
    private ReportIterator bandSource;
}
