/*
 * Wizard page for choosing a chart type. It shows a list of categories, a stack of
 * SubtypeButtonPanel objects (one per category, all in the same grid cell, only the current one
 * visible) and a small preview chart. Picking a category swaps the visible panel and resyncs its
 * button. Picking a button calls refreshPreview, which applies that style to the preview's own
 * model. storeValues copies the style to the real chart model only when the preview accepted it.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.chart.ChartModel;
import com.f1j.swing.Dialog;
import com.f1j.swing.GridBagHelper;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.DialogBase;
import com.f1j.swing.tools.PanelHolder;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

class ChartTypePage extends WizardPage {

    private SortedListPane typeList;
    private JChart previewChart;
    private ChartModel model;
    private JLabel placeholderLabel;
    private PanelHolder panelLayout;
    private SubtypeButtonPanel[] subtypePanels;
    private SubtypeButtonPanel currentPanel;

    ChartTypePage(WizardDialogBase newDlg) {

	super(newDlg, 129);
	buildPreview();
    }

    /**
     * The list index is used directly as an index into subtypePanels, which buildSubtypePanels
     * filled in list order.
     */
    public void valueChanged(ListSelectionEvent e) {
	int category = typeList.getSelectedIndex();
	if (currentPanel.getCategory() != category) {
	    currentPanel.setVisible(false);
	    currentPanel= subtypePanels[category];
	    currentPanel.setVisible(true);
	    currentPanel.syncSelection();
	    refreshPreview();
	    revalidateIfNeeded();
	}
    }

    protected void createControls() {
	super.createControls();
	typeList = getListPane(237);
	panelLayout = getPanelHolder(238);
	controls.fillList(typeList, 130);
	buildSubtypePanels();
    }

    /**
     * Hands out the preview chart and placeholder label made in buildPreview, so that method must
     * have run before these ids are laid out.
     */
    public JComponent createCustomControl(ControlInfo controlInfo) {
	switch (controlInfo.id) {
	    case 239:
		return previewChart;

	    case 240:
		return placeholderLabel;

	    default:
		return super.createCustomControl(controlInfo);
	}
    }

    protected boolean isPageValid() {
        if (!super.isPageValid())
            return false;
	((Dialog)dialog).okButton.setEnabled(true);
	return true;
    }

    protected JComponent getMainComponent() {
	return typeList.getList();
    }

    protected void loadValues() throws Throwable {
	typeList.setSelectedIndex(0);
	currentPanel.syncSelection();
	refreshPreview();
    }

    protected void storeValues() throws Throwable {
	if (((DialogBase)dialog).isCurrentPage(this)) {
	    if (previewChart.isVisible()) {
		// A hidden preview means the last style failed on the preview model, so nothing is stored
		// in that case.
		super.chartModel.setLayoutVersion(currentPanel.getStyleCode());
	    }
	}
    }

    void refreshPreview() {
        try {
            model.setLayoutVersion(currentPanel.getStyleCode());
            
            if (!previewChart.isVisible()) {
                placeholderLabel.setVisible(false);
                previewChart.setVisible(true);
                revalidateIfNeeded();
            }
        }
        
        catch (F1Exception ex) {
            // On failure the placeholder label takes the preview's place at the same preferred
            // size.
            if (previewChart.isVisible()) {
                placeholderLabel.setVisible(true);
                previewChart.setVisible(false);
                revalidateIfNeeded();
            }
        }
    }

    private void buildPreview() {
        previewChart = createChart();
        model = previewChart.getChartModel();
        placeholderLabel = createLabel(131, previewChart);
    }

    private void buildSubtypePanels() {
	int numCategories = typeList.getItemCount();
	GridBagHelper g = new com.f1j.swing.tools.DefaultLayout();
	subtypePanels = new SubtypeButtonPanel[numCategories];
	for (int i = 0; i < numCategories; ++i) {
	    SubtypeButtonPanel panel = new SubtypeButtonPanel(this, i);
	    if (i == 0) {
		currentPanel = panel;
	    }
	    // Only the first panel is shown, and showing it builds its buttons; the others build
	    // theirs the first time they are shown.
	    panel.setVisible(i == 0);
	    subtypePanels[i] = panel;
	    g.addToGrid(this, panelLayout.getTarget(), panel, 0, 0);
	}
    }
}
