/*
 * Panel that maps three check boxes onto static flags of View. Loading reads the flags and saving
 * assigns them directly, so the new values are seen by all code reading those statics.
 */
package com.f1j.swing.designer;

import com.f1j.mvc.View;

import javax.swing.JCheckBox;

class ViewOptionsPanel  extends DesignerDialogBase {


   /**
    * Creates a new panel instance for the specified designer dialog.
    *
    * @param designer the owning designer dialog
    */
   ViewOptionsPanel (DesignerBaseDialog designer) {
      super (designer, 255);
      }

   protected void createControls () {
      super.createControls ();




      showChartTipsBox = getCheckBox (284);
      showWizardBox = getCheckBox (285);
      onScreenPaintingBox = getCheckBox (286); 
      // The box is hidden but still loaded and saved, so its flag is written back with the value
      // it was loaded with.
      onScreenPaintingBox.setVisible(false);
      }
   protected void loadSettings () {
        showChartTipsBox.setSelected (View.m_bShowChartTips);

        showWizardBox.setSelected (View.m_bShowWizard);

        onScreenPaintingBox.setSelected (View.m_bOnScreenPainting);
      }
   protected void saveSettings () throws Throwable{
        View.m_bShowChartTips = showChartTipsBox.isSelected ();
        View.m_bShowWizard = showWizardBox.isSelected ();
        View.m_bOnScreenPainting = onScreenPaintingBox.isSelected ();
      }

   private JCheckBox showChartTipsBox;
   private JCheckBox showWizardBox;
   private JCheckBox onScreenPaintingBox; 
}
