/*
 * Base for the designer's option panels. It takes the Designer and its desktop pane from the
 * owning dialog and passes the resource ids to ComponentBase. saveSettings does nothing by
 * default, and dispose drops both references.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.ComponentBase;

import javax.swing.JDesktopPane;

public abstract class DesignerDialogBase  extends ComponentBase {

   public DesignerDialogBase ( DesignerBaseDialog designer ) {
      super(designer);
    
      this.designer = designer.designer;
      this.desktopPane = this.designer.getDesktop();
      }
   public DesignerDialogBase ( DesignerBaseDialog designer, int levels, int selected ) {
      this(designer);
       setResourceIds( levels,  selected );
      }  

   public DesignerDialogBase ( DesignerBaseDialog designer, int levels) {
      // With one id, that id is passed as both levels and selected.
      this(designer, levels, levels); 
      }  

   protected void saveSettings () throws Throwable {

      }     
  
   protected void dispose () {
     super.dispose();
     // Cleared after super.dispose so the panel no longer refers to the designer once disposed.
     designer = null;
     desktopPane = null;
     }

    /** The Designer that owns this panel.  */
   Designer designer; 
   private JDesktopPane desktopPane;


}
