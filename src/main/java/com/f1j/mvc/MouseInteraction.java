/*
 * Represents one mouse gesture for a Controller2. Position, click state and modifier keys are read
 * live from the controller's adapter rather than stored, so each query returns the adapter's
 * current values. The hooks canStart, canEnd, onMove, isDragging and isModal default to permissive
 * or no-op answers.
 */
package com.f1j.mvc;

import com.calnodor.util.Obj;

public class MouseInteraction extends Obj
{
   protected Controller2 controller;
   protected short type;
   protected boolean armed;
   protected boolean locked;

   public boolean isEnabled()
   {
      return true;
   }

   public boolean activate()
   {
      controller.adapter.requestFocus ();
      // Focus is requested first, and then the view's mouse context is reset to 0, before the
      // interaction reports success.
      getView().setContext( 0 );
      return true;
   }

   public Controller2 getController()
   {
      return controller;
   }

   public short getType()
   {
      return type;
   }

   public String getLabel()
   {
      return null;
   }

   public View getView()
   {
      return controller.getView();
   }

   public int getMouseX()
   {
      return controller.adapter.getMouseX();
   }
   public int getMouseY()
   {
      return controller.adapter.getMouseY();
   }

   public boolean isDragging()
   {
      return false;
   }

   public boolean isClick()
   {
      return controller.adapter.isMouseClick();
   }
   public boolean isControlPressed()
   {
      return controller.adapter.isControlDown();
   }

   public boolean isArmed()
   {
      return armed;
   }
   public boolean isLocked()
   {
      return locked;
   }
   public boolean isShiftPressed()
   {
      return controller.adapter.isShiftDown();
   }

   public MouseInteraction(Controller2 controller, short type, boolean locked)
   {
      this.controller = controller;
      this.type = type;
      this.locked = locked;
      // An interaction created locked is also armed from the start, while an unlocked one starts
      // unarmed.
      this.armed = locked;
   }

   public boolean canEnd()
   {
      return true;
   }

   public void onMove (int dx, int dy)
   {}

   public void setType(short type)
   {
      this.type = type;
   }

   public boolean canStart()
   {
      return true;
   }

   public boolean isModal ()
   {
      return false;
   }
}
