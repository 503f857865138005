/*
 * Panel for XML validation, error messages and data-range XML logging options. Most values are
 * written both to the shared AppSettings and to the designer's book options; the error-messages
 * option goes only to AppSettings. The logging check box enables or disables the two radio buttons
 * and the log path field.
 */
package com.f1j.swing.designer;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class WorkbookOptionsPanel  extends DesignerDialogBase {


   /**
    * Creates a new panel instance for the specified designer dialog.
    *
    * @param designer the owning designer dialog
    */
   WorkbookOptionsPanel (DesignerBaseDialog designer) {
      super (designer, 256);
      }

   protected void createControls () {
      super.createControls ();
      autoSaveBox = getCheckBox (287);
      backupBox   = getCheckBox (288);
      enabledCheckBox = getCheckBox (290);
      nameField = getTextField (294);
      firstRadio = getRadioButton (291);
      secondRadio = getRadioButton (292);        

      }
   protected void loadSettings () {
      autoSaveBox.setSelected (Designer.getSettings ().isValidateXml ());
      backupBox.setSelected (Designer.getSettings ().isDisplayMessagesOnError ());
      enabledCheckBox.setSelected (Designer.getSettings ().isLogDataRangeXml ()); 
      // The on-error-only setting selects firstRadio; otherwise secondRadio is selected.
      if (Designer.getSettings ().isLogDataRangeXmlOnErrorOnly ()) {
         firstRadio.setSelected (true); 
         }
      else {
         secondRadio.setSelected (true);
         }
      nameField.setText (Designer.getSettings ().getXmlLogPath());
      // Runs after the check box is loaded so the radios and the path field match it.
      updateEnabledState ();
      }
	public void actionPerformed ( ActionEvent e ) {  
      if (e.getSource () == enabledCheckBox) {
          updateEnabledState (); 
         }
      super.actionPerformed (e);
		}
   /**
    * The radios and the path keep their values while disabled, and saveSettings still writes them.
    */
   protected void updateEnabledState () {
      
      firstRadio.setEnabled (enabledCheckBox.isSelected ());
      secondRadio.setEnabled (enabledCheckBox.isSelected ());
      nameField.setEnabled (enabledCheckBox.isSelected ());
      }

   
   protected void saveSettings () throws Throwable{
      Designer.getSettings ().setValidateXml (autoSaveBox.isSelected ()); 
      super.designer.getBookOptions ().setValidateXml (autoSaveBox.isSelected ()); 
      // This value is stored only in AppSettings, not in the book options.
      Designer.getSettings ().setDisplayMessagesOnError (backupBox.isSelected ()); 
      Designer.getSettings ().setLogDataRangeXml (enabledCheckBox.isSelected ()); 
      super.designer.getBookOptions ().setLogDataRangeXml (enabledCheckBox.isSelected ());
      
      // The two stores take opposite senses: with firstRadio selected, on-error-only becomes true
      // and the book's log-all flag becomes false.
      Designer.getSettings ().setLogDataRangeXmlOnErrorOnly (firstRadio.isSelected ()); 
      super.designer.getBookOptions ().setLogAll (!firstRadio.isSelected ());   
      
      Designer.getSettings ().setXmlLogPath(nameField.getText ());  
      super.designer.getBookOptions ().setXmlLogPath(nameField.getText ()); 

      }

 
   private JCheckBox autoSaveBox;
   private JCheckBox backupBox;
   private JCheckBox enabledCheckBox;
   private JRadioButton firstRadio;
   private JRadioButton secondRadio;
   private JTextField nameField;    
}
