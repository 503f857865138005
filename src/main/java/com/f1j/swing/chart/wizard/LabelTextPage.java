/*
 * Runs a chart wizard page that lists one entry per category of the wizard's chart model, using
 * each category's value text, next to a preview chart and a read-only detail field. Changing the
 * selection calls updateChartVisibility, which fills the detail text from a second chart model. It
 * also switches between the preview chart and a placeholder label and enables the dialog's OK
 * button. The add and remove buttons set m_changed, and onFinish resets the chart model when that
 * flag is set. selectedIndex keeps the last selection that was handled, so repeated list events
 * for the same row are ignored.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.chart.ChartModel;
import com.f1j.swing.Dialog;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.DialogBase;
import com.f1j.swing.tools.SortedListPane;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

class LabelTextPage extends WizardPage
{

    LabelTextPage (WizardDialogBase settings)
    {
        super (settings, 188);
        // -1 means no row is handled yet, so the first real selection differs from it in
        // valueChanged; initChart builds chart3 and emptyLabel, which createCustomControl returns
        // for ids 239 and 245.
        selectedIndex = -1;
        initChart();
    }

    protected void initControls ()
    {
        super.initControls();
        list = createListPane (237);
        addButton = createButton (241);
        removeButton = createButton (242);
        detail = createTextControl (244);
        // The field is disabled so it only displays text; updateChartVisibility fills it with the
        // percent text of the selected entry.
        detail.setEnabled (false);
        detail.getTextArea().setWrapStyleWord (true);
    }

    public JComponent createCustomControl (ControlInfo ci)
    {
        switch (ci.id)
        {
        case 239: // preview chart
            return chart3;
        case 245: // shown in place of the chart when nothing is selected
            return emptyLabel;
        default:
            return super.createCustomControl (ci);
        }
    }

    public void actionPerformed (ActionEvent e)
    {
        try
        {
            Object source = e.getSource();
            if (source == addButton)
            {
                LabelTextDialog dlg = new LabelTextDialog (this);
                dlg.setVisible (true);
                // The change flag and the base-class action handling run only when the dialog
                // reports it was not canceled.
                if (!dlg.wasCanceled())
                {
                    m_changed = true;
                    super.actionPerformed (e);
                }
            }
            else
            if (source == removeButton)
            {
                int idx = list.getSelectedIndex();
                chartModel.setActiveSeries (idx);
                m_changed = true;
                // After a removal the selection moves to the previous entry, clamped at 0:
                // removing index 3 selects 2, and removing index 0 (or acting with no selection,
                // -1) selects 0; selectItem rebuilds the list from the model first.
                selectItem (Math.max (0, idx - 1));
                updateButtons();
                super.actionPerformed (e);
            }
        }
        catch (F1Exception _ex) { }
    }

    public void valueChanged (ListSelectionEvent e)
    {
        int newPos = list.getSelectedIndex();
        // Events that leave the index unchanged do no chart work and skip the base handling.
        if (selectedIndex != newPos)
        {
            selectedIndex = newPos;
            updateChartVisibility();
            super.valueChanged (e);
        }
    }

    protected boolean canProceed ()
    {
        if (!super.canProceed())
            return false;
        ((Dialog) settings).okButton.setEnabled (m_changed || list.getSelectedIndex() > -1);
        return true;
    }

    protected JComponent getListComponent ()
    {
        return list.getList();
    }

    protected void updateButtons ()
    {
        boolean firstWizard = chart.isFirstWizard();
        // On the first wizard pass both buttons stay disabled; add also needs a dirty chart model,
        // and remove needs a selection.
        addButton.setEnabled (!firstWizard && chartModel.isDirty());
        removeButton.setEnabled (!firstWizard && list.getSelectedIndex() != -1);
    }

    protected void onEnter() throws Throwable
    {
        selectItem (0);
    }

    protected void onFinish() throws Throwable
    {
        // The selected index is written as the category count only when this page is the current
        // page and a row is selected.
        if (((DialogBase) settings).isCurrentPage (this))
        {
            int idx = list.getSelectedIndex();
            if (idx != -1)
                chartModel.setCategoryCount (idx);
        }
        if (m_changed)
        {
            // The flag is cleared before the reset, so a second finish without new changes does
            // not reset again.
            m_changed = false;
            chartModel.reset();
        }
    }

    void selectItem (int position)
    {
        try
        {
            int count = chartModel.getCategoryCount();
            Vector items = new Vector (count);
            for (int i = 0; i < count; i++)
                items.addElement (chartModel.getValueText (i));
            list.setItemsFromVector (items);
            // With 3 categories, position 2 is selected, but position 5 (or an empty list) sets no
            // selection; the state is then cleared here and the view updated directly.
            if (count > 0 && position < count)
                list.setSelectedIndex (position);
            else
            {
                selectedIndex = -1;
                updateChartVisibility();
            }
        }
        catch (F1Exception _ex) { }
    }

    private void initChart ()
    {
        chart3 = createChart();
        chartModel3 = chart3.getChartModel();
        emptyLabel = createLabel (189, chart3);
    }

    private void updateChartVisibility ()
    {
        try
        {
            int idx = list.getSelectedIndex();
            if (idx >= 0)
            {
                chartModel3.setCategoryCount (idx);
                detail.setText (chartModel3.getPercentText (idx));
                // The chart and the label swap only on a transition: the chart is shown when a row
                // is selected and it is hidden, and it is hidden when no row is selected and it is
                // visible; the detail text is refreshed on every selection.
                if (!chart3.isVisible())
                {
                    emptyLabel.setVisible (false);
                    chart3.setVisible (true);
                    ((Dialog) settings).okButton.setEnabled (true);
                    revalidateIfNeeded();
                }
            } else
            if (chart3.isVisible())
            {
                emptyLabel.setVisible (true);
                chart3.setVisible (false);
                ((Dialog) settings).okButton.setEnabled (m_changed);
                revalidateIfNeeded();
            }
        }
        catch (F1Exception _ex) { }
    }

    private SortedListPane list;
    private TextControl detail;
    private JChart chart3;
    private ChartModel chartModel3;
    private JLabel emptyLabel;
    private JButton addButton;
    private JButton removeButton;
    /**
     * Set by add and remove, cleared in onFinish.
     */
    private boolean m_changed;
    private int selectedIndex;
}
