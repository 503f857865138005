/*
 * Edits the chart's link range and whether series run in rows or columns, writing into the
 * dialog's working copy. load shows the link formula, making the range label visible only when
 * there is none, and sets the orientation and auto-update box from the chart. Switching rows or
 * columns applies at once between the lock calls so the preview follows; leaving the tab applies
 * too and, on success, disables the series tab. The auto-update box enables the series tab only
 * when unchecked.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class SeriesRangeTab extends ChartTabBase {

   private JRadioButton rowsRadio;
   private JRadioButton columnsRadio;
   private JCheckBox    autoUpdateBox;
   private JTextField   rangeField;
   private LabelControl rangeLabel;

   SeriesRangeTab(SheetDialog dlg) {
      super(dlg, 532);
   }

   protected void initControls() {
      super.initControls();
      rangeField    = getTextField(346);
      rangeLabel    = getLabel(351);
      rowsRadio     = getRadioButton(348);
      columnsRadio  = getRadioButton(349);
      autoUpdateBox = getCheckBox(350);
   }

   // Overrides ---------------------------------------------------------------

   protected void updateState() {
      // A checked box means a formula-backed chart, whose series SeriesTab does not store, so the
      // series tab is disabled.
      getDialog().setSeriesUpdate( !autoUpdateBox.isSelected() );
   }

   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == rowsRadio || source == columnsRadio) {
         refreshActive();
         try {
            // tryApply already shows any error; checkProtection runs in all cases to release the
            // locks refreshActive took.
            tryApply();
         } catch (Throwable th) {
         } finally {
            checkProtection();
         }
      }
      updateState();
      super.actionPerformed(e);
   }

   public JComponent createCustomControl(ControlInfo ci) {
      if (ci.id == 353) {
         return preview;
      } else {
         return super.createCustomControl(ci);
      }
   }

   protected JComponent getFocusComponent() {
      return rangeField;
   }

   protected boolean activate() {
      if (!super.activate()) {
         return false;
      }
      makeCurrent();
      return true;
   }

   protected boolean leave() {
      // A failed apply returns false and keeps the user on this tab.
      if (tryApply()) {
         getSeriesTab().setPageEnabled(false);
         return true;
      } else {
         return false;
      }
   }

   protected void load() {
      GRChart chart = getActiveChart();
      String formula = chart.getLinkFormula();
      rangeField.setText(formula);
      rangeLabel.setVisible(formula == null);
      if (chart.isSeriesInRows()) {
         rowsRadio.setSelected(true);
      } else {
         columnsRadio.setSelected(true);
      }
      autoUpdateBox.setSelected(chart.isFormulaBacked());
   }

   protected void store()
      throws Throwable
   {
      // Applies only when this tab is the current one, the one last activated.
      if (isCurrent()) {
         apply();
      }
   }

   // Helpers -----------------------------------------------------------------

   private void apply()
      throws Throwable
   {
      try {
         String rangeText = rangeField.getText();
         // Null or empty range text leaves the chart unchanged.
         if (rangeText != null && rangeText.length() > 0) {
            getActiveChart().setLinkRangeText(
               rangeText, rowsRadio.isSelected(), autoUpdateBox.isSelected());
         }
      } catch (F1Exception ex) {
         // Ties the error to rangeField so it is reported against that field.
         ComponentException ce = createException();
         ce.setError(rangeField, ex);
         throw ce;
      }
   }

   private boolean tryApply() {
      try {
         apply();
         return true;
      } catch (Throwable th) {
         showError(th);
         return false;
      }
   }
}
