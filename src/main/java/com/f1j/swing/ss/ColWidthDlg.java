/*
 * Dialog that sets the width of every selected column. It reuses the width field, units combo and
 * converter of the default-width dialog it extends. It loads the width of the first selected
 * column, and a check box marks whether that equals the book's default. Checking the box, or
 * returning from the default-width dialog with it checked, reloads the default width. Moving focus
 * to a text field unchecks it.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class ColWidthDlg  extends DefColWidthDlg {


   public ColWidthDlg ( JBook book ) throws F1Exception {
      // 538 is the dialog id; the help id stays the one fixed by DefColWidthDlg.
      super(book, 538);
      // Construction fails when nothing is selected, so loadValues and applyValues can assume at
      // least one selection.
      this.checkSelectionNotEmpty ();
      }      


	public void actionPerformed ( ActionEvent e) {  
		beginUpdate();
		try {
   		Object component = e.getSource();
   		if ( component == isDefaultBox) {
   			if ( isDefaultBox.isSelected()) {
      			// The base loadValues puts the book's default column width into the field.
      			super.loadValues();
      			}
   			}
   		else if ( component == defaultsButton) {
   			// Show default column widths dialog.
   			DefColWidthDlg dlg = new DefColWidthDlg(this.book);    
   			dlg.setVisible(true);
   			
   			// Reload values.
   			if ( isDefaultBox.isSelected()) {
      			// Reloaded after the nested dialog closes, since it can change the default the box
      			// refers to.
      			super.loadValues();
      			}
   			}
   		else {
	   		super.actionPerformed( e ); 
	   		}
   	}
	
   	finally {
   	   endUpdate();
   		}
   	}


   
   
	protected void handleFocusChange () {
	   Component focusOwner = getFocusOwner();
	   if (focusOwner instanceof JTextField) {
	      // Focusing a text field unchecks the box, so the width is treated as a custom value.
	      isDefaultBox.setSelected(false);
			}
		}

   protected void createControls () {
      super.createControls();
      isDefaultBox = getCheckBox(375);
      defaultsButton = getButton(376);
   }

   protected void loadValues () { 
   	try {
   		// Units come from the converter only when the book's column width units are 1; otherwise 0
   		// is used, and the format code is 3 or 4 to match.
   		boolean units20th = ( bookModel.getColWidthUnits() == 1);
   		units = units20th ? widthFormatter.getUnits() : 0;
	    	super.unitsCombo.setSelectedIndex(units);
         
	    	int col1 = bookModel.getSelStartCol();
	    	int col1width = bookModel.getColWidth(col1);
	        	
      	super.widthField.setText ( widthFormatter.format(col1width, units, units20th ? (short)3 : (short)4));
      	// The box is checked only when the first selected column's width equals the book default.
      	isDefaultBox.setSelected ( col1width == bookModel.getDefaultColWidth());
   	}
    	catch ( F1Exception e ) {}
   	}
      
   protected void applyValues () throws Throwable {
   	boolean units20 = (units != 0);
   	// Input is rejected if it does not parse, is negative, or exceeds 65535 once expressed in code
   	// 4 (converted from 3 when units is nonzero).
   	if (!widthFormatter.parse( super.widthField.getText(), units, units20 ? (short)3 : (short)4)
	    || (widthFormatter.value < 0)
	    || (65535 < (units20 ? widthFormatter.convert(widthFormatter.value, (short)3, (short)4) : widthFormatter.value))) {
	    rejectInput ( super.widthField);
	    }
	widthFormatter.setUnits(units);
	bookModel.setColWidthUnits ( units20 ? (short)1 : (short)0);
		 
	// Loop through all selected columns and set the width
	int width = (int)widthFormatter.value;
	
	int sel = bookModel.getSelectionCount();
	// Each selection range sets its whole column span, col1 through col2, to the same width.
	for (int n = 0; n < sel; n++) {
		RangeRef rr = bookModel.getSelection(n);
		bookModel.setColWidth(rr.getCol1(), rr.getCol2(), width, false);
		}
      }

      private JCheckBox isDefaultBox;
      private JButton defaultsButton;
      
}
