/*
 * Dialog for the book's default row height, either automatic or fixed. Here units is the combo
 * index plus 1, and heights are formatted and parsed with code 3. The automatic radio empties the
 * field. The fixed radio, or moving focus into a text field, shows the current default in the
 * selected units.
 */
package com.f1j.swing.ss;

import com.f1j.stdgui.ss.ColumnWidthConverter;
import com.f1j.swing.JBook;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DefRowHeightDlg extends Dialog {
   
   public DefRowHeightDlg ( JBook book) {
      this(book, 570);
      }

   protected DefRowHeightDlg ( JBook book, int dialogId) {
      // The help id is always 571, whatever dialog id a subclass passes.
      super(book, true, dialogId, 571);
      heightFormatter = new ColumnWidthConverter  ( book );
      }
      
	public void actionPerformed ( ActionEvent e ) {  
	   beginUpdate();
	   try {
   	   Object component = e.getSource();
   	   if ( component == unitsCombo) {
   			// Combo indexes start at 0 and units at 1, so index 0 gives units 1.
   			short currentUnits = (short)(unitsCombo.getSelectedIndex() + 1);
   			// Text is converted only in fixed mode, because the field is empty in automatic mode.
   			if (! automaticRadio.isSelected()) {	
      			heightField.setText ( heightFormatter.convertText(heightField.getText(), units, currentUnits));
      			}
   			units = currentUnits;
         	}
   		else if ( component == fixedRadio) {
      		// Get the default row height formatted and update the display.
      		heightField.setText ( heightFormatter.format(super.bookModel.getDefaultRowHeight(), units, (short)3));
      		}
   		else if ( component == automaticRadio) {
			   heightField.setText ( "");
      		}
   	   else {
	   		super.actionPerformed( e ); 
	   		}
            }
            
         finally {
         	endUpdate();
         	}
      }


   
	protected void createControls () {
	   super.createControls();
	   automaticRadio = getRadioButton(107);
	   fixedRadio = getRadioButton(108);
	   heightField = getTextField(392);
	   unitsCombo =  getComboBox(106);

	   }
   
	protected void handleFocusChange () {
		Component focusOwner = getFocusOwner ();
		if (focusOwner instanceof JTextField) {
			// Typing into a text field switches to a fixed height.
			fixedRadio.setSelected ( true );
			}
		}

 	protected JComponent getInitialFocus () {
		return heightField;
		}
		
	protected void loadValues () {
		// Set the units.
		units = heightFormatter.getUnits();
		if ( super.bookModel.isDefaultRowHeightAutomatic()) {
      		automaticRadio.setSelected ( true );
			heightField.setText ( "");
			
			}
		else {
			fixedRadio.setSelected ( true );
			// Get the default row height formatted and update the display.
			heightField.setText ( heightFormatter.format(super.bookModel.getDefaultRowHeight(), units, (short)3));
			}
		// Shifted back by 1 to turn units into a combo index.
		unitsCombo. setSelectedIndex(units - 1);
      }
         
	protected void applyValues () throws Throwable {
		if ( automaticRadio.isSelected()) {
			// Automatic mode only sets the flag; the field text is ignored.
			bookModel.setDefaultRowHeightAutomatic(true);
			}
	   else {
			// A fixed height must parse and lie in 0..8180; the truncated value is then stored.
			if (!heightFormatter.parse( heightField.getText(), units, (short)3)
				|| (heightFormatter.value < 0) || (heightFormatter.value > 8180)) {
				rejectInput (heightField);
				}
			bookModel.setDefaultRowHeight ( (int)heightFormatter.value);
			}
		// Runs in both modes, so the chosen units are kept even when automatic is selected.
		heightFormatter.setUnits(units);
      }        

	JRadioButton automaticRadio;
	JRadioButton fixedRadio;
	JComboBox unitsCombo;
	JTextField heightField;
	ColumnWidthConverter heightFormatter;
	
   short units;
}
