/*
 * Base for the chart dialog's tabs: each tab builds its own preview from the dialog's working copy
 * when constructed, and reaches the copy chart and its sibling tabs through the owning
 * ChartDialog. refreshActive takes the dialog's chart locks and checkProtection releases them, so
 * subclasses bracket every edit between these two calls.
 */
package com.f1j.swing.ss;

import com.f1j.chart.ChartModel2;
import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.JChart;

class ChartTabBase extends FormatTab {

   JChart   preview;

   ChartTabBase(SheetDialog dlg, int helpID) {
      super(dlg, helpID);
      preview = getDialog().createPreview();
   }

   // Overrides ---------------------------------------------------------------

   public void refreshActive() {
      super.refreshActive();
      // Hold the chart locks until checkProtection() releases them
      getDialog().getLock();
   }

   public void checkProtection() {
      super.checkProtection();
      getDialog().releaseLock();
   }

   protected void cleanup() {
      // Removes the preview from this tab and destroys it before the base cleanup; preview is null
      // afterwards, so the tab cannot be used again.
      remove(preview);
      preview.destroy();
      preview = null;
      super.cleanup();
   }

   // API ---------------------------------------------------------------------

   ChartDialog getDialog() {
      return (ChartDialog)dialog;
   }

   ChartModel2 getChartModel() {
      return getCopyChart().getModel();
   }

   GRChart getCopyChart() {
      return getDialog().getCopyChart();
   }

   GRChart getActiveChart() {
      return getDialog().getActiveChart();
   }

   SeriesRangeTab getRangeTab() {
      return getDialog().getRangeTab();
   }

   SeriesTab getSeriesTab() {
      return getDialog().getSeriesTab();
   }

   boolean isCurrent() {
      return getDialog().isCurrentTab(this);
   }

   boolean isFromReport() {
      return getDialog().isFromReport();
   }

   void makeCurrent() {
      getDialog().setCurrentTab(this);
   }
}
