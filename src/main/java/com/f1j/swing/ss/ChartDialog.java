/*
 * Edits a chart through a working copy: init copies the source chart onto its own sheet without
 * links, and every tab reads and writes that copy, whose model also feeds each tab's preview. The
 * series range tab is added only when the chart does not come from a report, and the series tab is
 * enabled only when the copy is not formula-backed. getLock and releaseLock bracket edits by
 * taking the dialog's update state and both chart models' locks together, and reset copies the
 * source back over the copy to discard edits. The selected page index is kept in a static field,
 * so the next dialog opens on the page last left.
 */
package com.f1j.swing.ss;

import com.f1j.mvc.Edit;
import com.f1j.spreadsheet.ChartReportInfo;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.JBook;
import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

import java.awt.Dimension;

public class ChartDialog extends SheetDialog {

   /**
    * Shared by every instance: storePage writes it and getInitialPage reads it, so it holds the
    * page chosen in whichever chart dialog stored last.
    */
   private static int      savedValue = 0;
   private ChartTabBase    currentTab;
   private GRChart         sourceChart;
   private GRChart         copyChart;
   private SeriesRangeTab  rangeTab;
   private SeriesTab       seriesTab;
   private OptionsTab      optionsTab;
   private boolean         fromReport;

   public ChartDialog(JBook book, GRChart chart) {
      super(book, true, 531);
      init(chart, false);
   }

   public ChartDialog(JBook book, ChartReportInfo reportInfo) {
      super(book, true, 531);
      init((GRChart) reportInfo.getChart(), reportInfo.isFromReport());
   }

   /**
    * Takes the update state first, then the source model's lock before the copy's; releaseLock
    * undoes the same three, so each call must be paired with one releaseLock.
    */
   public void getLock() {
      beginUpdate();
      if (sourceChart != null) {
         sourceChart.getModel().getLock();
         copyChart.getModel().getLock();
      }
   }

   public void releaseLock() {
      endUpdate();
      if (sourceChart != null) {
         sourceChart.getModel().releaseLock();
         copyChart.getModel().releaseLock();
      }
   }

   protected void reset() {
      beginUpdate();
      try {
         // Uses the same link-free context as init, so the copy returns to the state it had when
         // the dialog opened.
         sourceChart.copy(copyChart, newCopyContext());
      } catch (Throwable th) {
      } finally {
         endUpdate();
      }
   }

   protected Edit buildModel()
      throws F1Exception
   {
      return createAction(35651602);
   }

   protected int getInitialPage() {
      return savedValue;
   }

   protected void storePage(int selectedPageIdx) {
      savedValue = selectedPageIdx;
   }

   // API ---------------------------------------------------------------------

   void setSeriesUpdate(boolean enabled) {
      setTabEnabled(seriesTab, enabled);
   }

   JChart createPreview() {
      JChart preview = null;
      beginUpdate();
      try {
         // The preview is built on the copy's model, so edits made to the copy appear in it.
         preview = new JChart(copyChart.getModel());
         int dpi = getToolkit().getScreenResolution();
         // Four by one and a half inches at screen resolution: at 96 dpi this gives 96*400/100 =
         // 384 by 96*150/100 = 144 pixels.
         Dimension size = new Dimension(dpi * 400 / 100, dpi * 150 / 100);
         preview.setPreferredSize(size);
         preview.setSize(size);
         preview.setViewScale(50);
         preview.setAllowSelections(false);
      } catch (Throwable th) {
         preview = null;
      } finally {
         endUpdate();
      }
      return preview;
   }

   // Package access ----------------------------------------------------------

   GRChart getCopyChart() {
      return copyChart;
   }

   GRChart getActiveChart() {
      return copyChart;
   }

   SeriesRangeTab getRangeTab() {
      return rangeTab;
   }

   SeriesTab getSeriesTab() {
      return seriesTab;
   }

   boolean isCurrentTab(ChartTabBase tab) {
      return currentTab == tab;
   }

   boolean isFromReport() {
      return fromReport;
   }

   void setCurrentTab(ChartTabBase tab) {
      currentTab = tab;
   }

   // Helpers -----------------------------------------------------------------

   private CopyContext newCopyContext() {
      CopyContext cctx = new CopyContext();
      // Copies made with this context leave links out; init and reset both use it, so the copy
      // never differs from the source in how links are handled.
      cctx.setCopyLinks(false);
      return cctx;
   }

   private void init(GRChart chart, boolean fromReport) {
      sourceChart = chart;
      this.fromReport = fromReport;
      try {
         copyChart = (GRChart)sourceChart.copyTo(sourceChart.getSheet(),
            newCopyContext());
      } catch (F1Exception x) {
      }
      // The tabs must be built after copyChart is set, since each tab's constructor creates its
      // preview from the copy's model.
      rangeTab   = new SeriesRangeTab(this);
      seriesTab  = new SeriesTab(this);
      optionsTab = new OptionsTab(this);
      // Report charts get no range tab; for the others the series tab is enabled only when the
      // copy is not formula-backed, because SeriesTab stores nothing into a formula-backed chart.
      if( !fromReport ) {
         addTab(rangeTab);
         setSeriesUpdate( !getActiveChart().isFormulaBacked() );
      }
      addTab(seriesTab );
      addTab(optionsTab);
   }
}
