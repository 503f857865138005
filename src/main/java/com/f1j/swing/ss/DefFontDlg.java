/*
 * Dialog for the book's default font. Control 75 becomes a FontPanel that is loaded with the
 * default name and size, and the font selected in it is written back to the book on apply.
 */
package com.f1j.swing.ss;

import com.f1j.paint.Font2;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.FontPanel;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

public class DefFontDlg extends Dialog {

   public DefFontDlg ( JBook book) {
      super(book, true, 566);
      }
      
   public JComponent createCustomControl (  ControlInfo info ) {
      JComponent comp;
      switch ( info.controlId ){
         case 75:
            // The panel is kept in fontChooser, which loadValues and applyValues both use.
            fontChooser = (FontPanel)(comp = createFontPanel(65532));
            break;
         default:
            comp = super.createCustomControl(info);
         break;
         }
         return comp;
      }


   protected void loadValues () { 
      Font2 f = new Font2();
      
      f.setName(bookModel.getDefaultFontName());
      // The default size is narrowed to short for Font2.
      f.setSize((short)bookModel.getDefaultFontSize());
		fontChooser.loadFont(f);
   	}
      
   protected void applyValues () throws Throwable {
   	Font2 f = fontChooser.getSelectedFont();
		bookModel.setDefaultFont ( f.getName(), f.getSize() );
    }

   private FontPanel fontChooser;
}
