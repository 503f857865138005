/*
 * Runs a chart wizard page that lists category names from the wizard's chart model, with a preview
 * chart and a read-only detail field that shows the series label of the selected entry. onEnter
 * fills the list and selects the first entry, and valueChanged refreshes the preview when the
 * index really changes. onFinish writes the chosen index back with setChartIndex, but only when
 * this page is current.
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

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;

class SeriesOptionsPage extends WizardPage
{

    SeriesOptionsPage (WizardDialogBase settings)
    {
        super (settings, 190);
        // -1 stands for no handled selection, so the first selection in valueChanged counts as a
        // change.
        selectedIndex = -1;
        initChart();
    }

    protected void initControls ()
    {
        super.initControls();
        list = createListPane (237);
        detail = createTextControl (247);
        detail.setEnabled (false);
        detail.getTextArea().setWrapStyleWord (true);
    }

    public JComponent createCustomControl (ControlInfo ci)
    {
        switch (ci.id)
        {
        case 239: // preview chart
            return chart2;
        default:
            return super.createCustomControl (ci);
        }
    }

    public void valueChanged (ListSelectionEvent e)
    {
        int newPos = list.getSelectedIndex();
        // Repeated events for the same index do not refresh the chart or reach the base handler.
        if (selectedIndex != newPos)
        {
            selectedIndex = newPos;
            refreshChart();
            super.valueChanged (e);
        }
    }

    protected boolean canProceed ()
    {
        if (!super.canProceed())
            return false;
        ((Dialog) settings).okButton.setEnabled (true);
        return true;
    }

    protected JComponent getListComponent ()
    {
        return list.getList();
    }

    protected void onEnter() throws Throwable
    {
        loadItems();
    }

    protected void onFinish() throws Throwable
    {
        if (((DialogBase) settings).isCurrentPage (this))
            chartModel.setChartIndex (list.getSelectedIndex());
    }

    private void loadItems ()
    {
        try
        {
            // The number of list entries comes from getLayoutVersion, and each entry i is the
            // model's category name at i.
            int count = chartModel.getLayoutVersion();
            Vector items = new Vector (count);
            for (int i = 0; i < count; i++)
                items.addElement (chartModel.getCategoryName (i));
            list.setItemsFromVector (items);
            list.setSelectedIndex (0);
        }
        catch (F1Exception _ex) { }
    }

    private void initChart ()
    {
        chart2 = createChart();
        chartModel2 = chart2.getChartModel();
    }

    private void refreshChart ()
    {
        try
        {
            int idx = list.getSelectedIndex();
            // With no selection the preview render is invalidated instead of being moved; the
            // detail field keeps its last text.
            if (idx >= 0)
            {
                chartModel2.setChartIndex (idx);
                detail.setText (chartModel2.getSeriesLabel (idx));
            }
            else
                chartModel2.invalidateRender();
        }
        catch (F1Exception _ex) { }
    }

    private SortedListPane list;
    private TextControl detail;
    private JChart chart2;
    private ChartModel chartModel2;
    private int selectedIndex;
}
