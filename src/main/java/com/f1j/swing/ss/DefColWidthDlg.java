/*
 * Dialog that edits the book's default column width. units holds the units combo index, and 0
 * selects book width units 0. Changing the combo converts the typed text from the old units to the
 * new. applyValues validates the text, stores the units in the converter and the book, then sets
 * the default width.
 */
package com.f1j.swing.ss;

import com.f1j.stdgui.ss.ColumnWidthConverter;
import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DefColWidthDlg extends Dialog {
   
   public DefColWidthDlg ( JBook book) {
      this(book, 539);
      }

   /**
    * The help id is always 539, whatever dialog id a subclass passes.
    */
   protected DefColWidthDlg ( JBook book, int dialogId) {
      super(book, true, dialogId, 539);
      widthFormatter = new ColumnWidthConverter ( book );
      }
      
	public void actionPerformed ( ActionEvent e ) {  
	   beginUpdate();
	   try {
   	   Object component = e.getSource();
   		if ( component == unitsCombo) {
   			short currentUnits = (short)unitsCombo.getSelectedIndex();
   			// Converts before units is updated, so the text goes from the old units to the
   			// selected ones.
   			widthField.setText ( widthFormatter.convertText(widthField.getText(), units, currentUnits));
   			units = currentUnits;
   			}
   		else {
	   		super.actionPerformed( e ); 
	   		}
   	}
   	finally {
   		endUpdate();
   		}
   	}

   
   protected JComponent getInitialFocus () {
      return widthField;
     }
     
   protected void createControls () {
      super.createControls();
      widthField = getTextField(374);
      unitsCombo =  getComboBox(106);
   }

   protected void loadValues () { 
   	boolean units20th = (super.bookModel.getColWidthUnits() == 1);
   	// The converter's units are used only when the book's column width units are 1; otherwise
   	// index 0 is shown.
   	units = units20th ? widthFormatter.getUnits() : 0;
    	unitsCombo.setSelectedIndex(units);
         
      widthField.setText ( widthFormatter.format(super.bookModel.getDefaultColWidth(), units, units20th ? (short)3 : (short)4));
   	}
      
   protected void applyValues () throws Throwable {
   	boolean units20 = (units != 0);
   	// Same limits as the column dialog: parse must succeed, and the value must lie in 0..65535
   	// after conversion from code 3 to 4 when units is nonzero.
   	if (!widthFormatter.parse( widthField.getText(), units, units20 ? (short)3 : (short)4)
	    || (widthFormatter.value < 0 || ((units20 ? widthFormatter.convert(widthFormatter.value, (short)3, (short)4) : widthFormatter.value) > 65535))) {
	    rejectInput (widthField);
	    }
	widthFormatter.setUnits(units);
	super.bookModel.setColWidthUnits ( units20 ? (short)1 : (short)0);
		 
	// The parsed value is truncated to int.
	super.bookModel.setDefaultColWidth((int)widthFormatter.value);
      }

         
         
    /** User interface components.  */
	JComboBox unitsCombo;
	JTextField widthField;
	ColumnWidthConverter widthFormatter;
	
   /**
    * Combo index of the units the field text is currently written in; it is shared with
    * ColWidthDlg.
    */
   short units;
}
