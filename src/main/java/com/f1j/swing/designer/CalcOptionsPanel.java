/*
 * Settings panel that copies values between its controls and the designer's undo limit and the
 * shared AppSettings. loadSettings fills the controls, and saveSettings writes them back in the
 * same order. Before each write, the panel names a control on a ComponentException, so any failure
 * is rethrown as that exception pointing at the control named most recently. The check box
 * switches the units label and combo on or off, both after loading and on every toggle.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.LabelControl;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

class CalcOptionsPanel  extends DesignerDialogBase {


   /**
    * Creates a new panel instance for the specified designer dialog.
    *
    * @param designer the owning designer dialog
    */
   CalcOptionsPanel (DesignerBaseDialog designer) {
      // The single resource id reaches DesignerDialogBase, which uses it as both the levels and
      // the selected id.
      super (designer, 258);
      }

   protected void createControls () {
      super.createControls ();
      maxIterationsField = getTextField (296);
      maxChangeField = getTextField (298);
      titleField = getTextField (300);
      enabledCheckBox = getCheckBox (302);
      unitsCombo = getComboBox (304);
      unitsLabel = getLabel (303);  
      }
   protected void loadSettings () {
      maxIterationsField.setText(Integer.toString (super.designer.getUndoLimit ()));  
      AppSettings as = Designer.getSettings ();
      maxChangeField.setText (Integer.toString (as.getRecentFileMaxCount ()));
      titleField.setText (as.getDefaultFileLocation());
      enabledCheckBox.setSelected (as.isCreateVtf ()); 
      // Clamps the stored index into the combo's range before selecting it: with three items, 5
      // becomes 2 and -1 becomes 0.
      int version = as.getVtfParameterVersion ();
      if (version < 0) {
         version = 0;
         }
      else if (version >= unitsCombo.getItemCount()) {
         version = unitsCombo.getItemCount() - 1;
         }
      unitsCombo.setSelectedIndex (version); 
      // Runs after the check box is loaded so the units controls match its state.
      updateEnabledState (); 
      
      }
	public void actionPerformed ( ActionEvent e ) {  
      // Toggling the check box updates the units controls, then the event still goes to the base
      // class.
      if (e.getSource () == enabledCheckBox) {
          updateEnabledState (); 
         }
      super.actionPerformed (e);
		}
   protected void updateEnabledState () {
      unitsLabel.setEnabled (enabledCheckBox.isSelected ());
      unitsCombo.setEnabled (enabledCheckBox.isSelected ());
      }
   protected void saveSettings () throws Throwable{
      ComponentException ce  = createException ();

      try {
           ce.setError (maxIterationsField, 259);
           super.designer.setUndoLimit(getIntValue(maxIterationsField)); 
         
          
            // Each setError replaces the previous one, so a failure in the next write reports this
            // field.
            ce.setError(maxChangeField, 260);
            Designer.getSettings ().setRecentFileMaxCount (getIntValue (maxChangeField)); 


            ce.setError (titleField, 261);
            super.designer.setCurrentDir (titleField.getText ()); 

           // No setError precedes this write or the next, so a failure here is still reported
           // against titleField.
           Designer.getSettings ().setCreateVtf(enabledCheckBox.isSelected ()); 

           Designer.getSettings ().setVtfParameterVersion (unitsCombo.getSelectedIndex ()); 
        
         }
      catch (Throwable th) {
         // Report the field that failed last.
         throw ce;
         }
      }


   private JTextField maxIterationsField;
   private JTextField maxChangeField;
   private JTextField titleField;
   private JCheckBox enabledCheckBox;
   private JComboBox unitsCombo;
   private LabelControl unitsLabel;
}
