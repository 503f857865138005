/*
 * Edits the individual series of the dialog's working chart: the list shows one entry per series,
 * and the fields show the selected series' name, Y values, either X values or the category
 * formula, and sizes when the chart uses them. Moving to another list entry first stores the
 * fields into the previously selected series and, if that fails, puts the selection back.
 * selectedIndex tracks the series whose values are in the fields, and applyOnChange lets one store
 * be skipped after a removal. Formula-backed charts are shown but never stored from here.
 */
package com.f1j.swing.ss;

import com.f1j.chart.ChartModel2;
import com.f1j.chart.ChartSource;
import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

class SeriesTab extends ChartTabBase {

   private JTextField       nameField;
   private JTextField       xValueField;
   private JTextField       yValueField;
   private JTextField       sizeField;
   private JTextField       categoryField;
   private JButton          addButton;
   private JButton          removeButton;
   private SortedListPane   seriesList;
   /**
    * List label for a series whose title is empty, used outside report mode.
    */
   private String           defaultName;
   /**
    * List index whose values are in the fields; -1 means none, which storeSeries treats as nothing
    * to store.
    */
   private int              selectedIndex = -1;
   /**
    * Cleared by removeSelected so the next tryStore skips writing fields that belonged to the
    * removed series, then set again by that tryStore.
    */
   private boolean          applyOnChange = true;

   SeriesTab(SheetDialog dlg) {
      super(dlg, 533);
      defaultName = getString(534);
   }

   protected void initControls() {
      super.initControls();
      nameField     = getTextField(218);
      xValueField   = getTextField(355);
      yValueField   = getTextField(357);
      sizeField     = getTextField(359);
      categoryField = getTextField(361);
      addButton     = getButton(272);
      removeButton  = getButton(242);
      seriesList    = getSortedList(178);

      if (isFromReport()) {
         getControl(352).setVisible(false);
         nameField.setColumns(30);
      } else {
         getLabel(362).setVisible(false);
      }
   }

   // Overrides ---------------------------------------------------------------

   protected JComponent getFocusComponent() {
      return seriesList;
   }

   public JComponent createCustomControl(ControlInfo ci) {
      if (ci.id == 363) {
         return preview;
      } else {
         return super.createCustomControl(ci);
      }
   }

   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      refreshActive();
      try {
         if (source == addButton) {
            // Stores the current series first; only on success is a series added and selected as
            // the last entry, so with 3 series the new one is at index 3.
            if (tryStore(seriesList.getSelectedIndex())) {
               getCopyChart().addSeries();
               refreshSeriesList(getActiveChart().getSize2()-1);
            }
         } else if (source == removeButton) {
            removeSelected();
         }
         updateState();
      } catch (Throwable th) {
      } finally {
         // Releases the locks refreshActive took even when the store or remove failed.
         checkProtection();
      }
      super.actionPerformed(e);
   }

   public void valueChanged(ListSelectionEvent e) {
      refreshActive();
      try {
         int newIndex = seriesList.getSelectedIndex();
         // Ignores events that reselect the same entry, including the one triggered by the
         // rollback to selectedIndex below.
         if (selectedIndex != newIndex) {
            if (tryStore(selectedIndex)) {
               showSeries(newIndex);
            } else {
               seriesList.setSelectedIndex(selectedIndex);
            }
         }
      } catch (Throwable th) {
      } finally {
         checkProtection();
      }
   }

   protected void updateState() {
      GRChart chart = getCopyChart();
      int cnt = seriesList.getItemCount();
      boolean enabled = cnt > 0;
      // At most 255 series can be added and the last remaining one cannot be removed; with 1
      // series, remove is off.
      addButton.setEnabled(cnt < 255);
      removeButton.setEnabled(cnt > 1);
      ComponentBase.enablePair(super.controls.getControl(233), nameField, enabled);
      ComponentBase.enablePair(super.controls.getControl(356), yValueField, enabled);
      // Category fields and X-value fields are used one at a time, depending on
      // usesXValues.
      ComponentBase.enablePair(super.controls.getControl(360), categoryField, enabled && !chart.usesXValues());
      ComponentBase.enablePair(super.controls.getControl(354), xValueField, enabled && chart.usesXValues());
      ComponentBase.enablePair(super.controls.getControl(358), sizeField, enabled && chart.usesSizes());
   }

   protected boolean activate() {
      if (! super.activate())
         return false;
      makeCurrent();
      return true;
   }

   protected boolean leave() {
      if (tryStore(selectedIndex)) {
         getRangeTab().setPageEnabled(false);
         return true;
      } else {
         return false;
      }
   }

   protected void load() {
      selectedIndex = -1;
      refreshSeriesList(0);
   }

   protected void store()
      throws Throwable
   {
      if (isCurrent()) {
         storeSeries(seriesList.getSelectedIndex());
      }
   }

   // Helpers -----------------------------------------------------------------

   private void removeSelected()
      throws F1Exception
   {
      int index = seriesList.getSelectedIndex();
      // Selects the entry above the removed one, or stays at 0: removing index 2 selects 1,
      // removing index 0 keeps 0.
      int newIndex = Math.max(0, index-1);
      getCopyChart().removeSeries(seriesChartIndex(index));
      applyOnChange = false;
      refreshSeriesList(newIndex);
      // When the first entry was removed the index stays 0, so the fields are reloaded here for
      // the series now in that position.
      if (index == newIndex) {
         showSeries(index);
      }
   }

   private void refreshSeriesList(int selectedIndex) {
      ChartModel2 model = getChartModel();
      // Refreshes so the model reflects series added to or removed from the copy before the count
      // is read.
      model.refresh();
      int cnt = getActiveChart().getSize2();
      Vector names = new Vector(cnt);
      for (int i = 0; i < cnt; i++) {
         String name;
         // Report charts use the model's series labels; others use the series titles, with
         // defaultName for empty ones.
         if (isFromReport()) {
            name = model.getSeriesLabel(i).toString();
         } else {
            name = model.getSource().getSeries(i).getTitle();
            if (name.length() == 0) {
               name = defaultName;
            }
         }
         names.addElement(name);
      }
      seriesList.setItemsFromVector(names);
      // A selection index at or past the end is not applied, leaving the list without that
      // selection.
      if (cnt > 0 && selectedIndex < cnt) {
         seriesList.setSelectedIndex(selectedIndex);
      }
   }

   private void showSeries(int index)
      throws F1Exception
   {
      selectedIndex = index;
      // Converts the list position to the chart's series index; -1 for an out-of-range position
      // leaves the fields as they were.
      int seriesIndex = seriesChartIndex(index);
      if (seriesIndex != -1) {
         GRChart chart = getCopyChart();
         nameField.setText(chart.getSeriesName(seriesIndex));
         yValueField.setText(chart.getYValueText(seriesIndex));
         if (chart.usesXValues()) {
            xValueField.setText(chart.getXValueText(seriesIndex));
         } else {
            categoryField.setText(chart.getCategoryFormulaText());
         }
         if (chart.usesSizes()) {
            sizeField.setText(chart.getSizeValueText(seriesIndex));
         }
      }
   }

   private void storeSeries(int seriesListIndex)
      throws Throwable
   {
      GRChart chart = getCopyChart();
      if (chart.isFormulaBacked()) {
         return;
      }
      int chartIndex = seriesChartIndex(seriesListIndex);
      if (chartIndex == -1) {
         return;
      }
      // setComponent is called before each write, so on failure the exception names the field
      // whose value was rejected.
      ComponentException ce = createException();
      try {
         ce.setComponent(nameField);
         chart.setSeriesName(chartIndex, nameField.getText());
         ce.setComponent(yValueField);
         chart.setSeriesYFormulaRaw(chartIndex, yValueField.getText());
         if (chart.usesXValues()) {
            ce.setComponent(xValueField);
            chart.setSeriesXValueFormulaRaw(chartIndex, xValueField.getText());
         } else {
            ce.setComponent(categoryField);
            // The category formula is set for the whole chart, not for one series.
            chart.setCategoryFormulaRaw(categoryField.getText());
         }
         if (chart.usesSizes()) {
            ce.setComponent(sizeField);
            chart.setSeriesSizeFormulaRaw(chartIndex, sizeField.getText());
         }
      } catch (F1Exception ex) {
         ce.setError(ce.getComponent(), ex);
         throw ce;
      }
   }

   private boolean tryStore(int index) {
      try {
         // With applyOnChange false nothing is stored, yet the call still succeeds and turns
         // storing back on.
         if (applyOnChange) {
            storeSeries(index);
         }
         applyOnChange = true;
         return true;
      } catch (Throwable th) {
         showError(th);
         return false;
      }
   }

   private int seriesChartIndex(int seriesListIndex) {
      ChartSource cs = getChartModel().getSource();
      // List positions run from 0 to getSize2()-1; the chart's own series index comes from the
      // model source and may differ from the position.
      if (0 <= seriesListIndex && seriesListIndex < getActiveChart().getSize2())
         return cs.getSeries(seriesListIndex).getIndex();
      else
         return -1;
   }
}
