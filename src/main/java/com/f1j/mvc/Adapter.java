package com.f1j.mvc;

import com.f1j.paint.Rgn;
import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.f1j.paint.TextContext;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.Book2;
import com.f1j.paint.PagedView;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.ButtonControl;
import com.f1j.ui.ChartControl;
import com.f1j.ui.PanelControl;
import com.f1j.ui.MultiFontTextAreaControl;
import com.f1j.ui.TextAreaControl;
import com.f1j.ui.RadioButtonControl;
import com.f1j.ui.DropDownControl;
import com.f1j.ui.CheckBoxControl;
import com.f1j.ui.ImageControl;
import com.f1j.ui.ListBoxControl;
import com.f1j.ui.ScrollbarControl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

import java.awt.Component;
import java.awt.Dialog;

/**
 * Implementation of various widget attributes for a View.
 */
public abstract class Adapter extends Obj {

   public static final short OK = 0x1;
   public static final short CANCEL = 0x2;
   public static final short YES = 0x4;
   public static final short NO = 0x8;

   public static final short INFOICON = 0x100;
   public static final short ERRORICON = 0x200;
   public static final short QUESTIONICON = 0x300;
   public static final short WARNINGICON = 0x400;

   // see View.init()
   protected transient View view;
   protected transient Controller2 controller;
   protected transient boolean repaintEnabled;
   protected transient boolean destroyed;
   protected transient int clientLeft;
   protected transient int clientTop;
   protected transient int clientWidth;
   protected transient int clientHeight;

   protected transient boolean ready = true;

   public void destroy ()
   {
      if (!destroyed)
      {
         destroyed = true;
         view.destroy ();
      }
   }

   public boolean isDestroyed ()
   {
      return destroyed;
   }

   public void init (View view, Controller2 controller)
   {
      this.view = view;
      this.controller = controller;
      this.repaintEnabled = true;
   }

   public boolean isRepaint ()
   {
      return repaintEnabled;
   }

   public void setRepaint (boolean repaint)
   {
      repaintEnabled = repaint;
   }

   public void invalidate (int left, int top, int width, int height,
                           boolean includeBorder)
   {
      repaint (left, top, width, height);
   }

   public void invalidateLayout ()
   {
      view.invalidateLayout ();
   }

   public void invalidate (Rgn region)
   {
      int count = region.getNrRects ();
      for (int i = 0; i < count; ++i)
      {
         Bounds b = region.getRect (i);
         repaint (b.left, b.top, b.getWidth (), b.getHeight ());
      }
   }

   public void invalidate ()
   {
      repaint (clientLeft, clientTop, clientWidth, clientHeight);
   }

   public Group getGroup()
   {
      return view.getModel ().getGroup ();
   }

   public void paint (DrawContext dc, int left, int top, int width,
                      int height)
   {
      view.paint (dc, left, top, width, height);
   }

   public void getLock ()
   {
      view.getLock ();
   }
   public void releaseLock ()
   {
      getGroup ().releaseLock ();
   }
   public void rewindLock (int wind)
   {
      view.rewindLock (wind);
   }

   public void updateView ()
   {
   }

   public Controller2 getController ()
   {
      return controller;
   }
   public View getView ()
   {
      return view;
   }

   //-------- Control Construction Factory Methods --------

   /**
    * Create a Button ui control.
    */
   public ButtonControl createButton ()
   {
      return null;
   }

   /**
    * Create an Image ui control.
    */
   public ImageControl createImage ()
   {
      return null;
   }

   /**
    * Create a CheckBox ui control.
    * @return null if the UI does not support this control.
    */
   public CheckBoxControl createCheckBox ()
   {
      return null;
   }

   /**
    * Create a DropDown ui control.
    * @return null if the UI does not support this control.
    */
   public DropDownControl createDropDown ()
   {
      return null;
   }
   /**
    * Create a ListBox ui control.
    * @return null if the UI does not support this control.
    */
   public ListBoxControl createListBox ()
   {
      return null;
   }
   /**
    * Create a RadioButton ui control.
    * @return null if the UI does not support this control.
    */
   public RadioButtonControl createRadioButton ()
   {
      return null;
   }

   /**
    * Create a Chart ui control.
    * @return null if the UI does not support this control.
    */
   public ChartControl createChart (Model model)
   {
      return null;
   }

   /**
    * Create a Scrollbar.
    * @return null if the UI does not support this control.
    */
   public ScrollbarControl createScrollbar (boolean vertical)
   {
      return null;
   }

   /**
    * Create a Panel.
    * @return null if the UI does not support this control.
    */
   public PanelControl createPanel (View parent, Controller2 controller)
   {
      return null;
   }

   public TextAreaControl createTextArea ()
   {
      return null;
   }

   public MultiFontTextAreaControl createMultiFontTextArea (int flags)
   {
      return null;
   }

   public LightWeightComponent createLightWeightComponent ()
   {
      return null;
   }

   /**
    * Create a text layout.
    */
   public TextContext createTextLayout ()
   {
      return null;
   }

   /**
    * Create the preview engine for the given Book2.
    */
   public PagedView createPreviewJob (Book2 book)
   {
      return null;
   }

   /**
    * Create the print engine for the given Book2.
    */
   public PagedView createPrintJob (Book2 book, Object job)
   {
      return null;
   }

   /**
    * Display a dialog for editing text.
    * @return the edited text, or null if the user cancelled the dialog.
    */
   public String editText (String prompt, String title, int left, int top,
                           int width, int height)
   {
      return null;
   }

   public int messageBox (String text, String title, short typeFlags)
   {
      return 0;
   }

   public abstract void getBounds (BoundsRect b);
   public abstract java.awt.Dimension getPreferredSize ();

   public abstract boolean isShowing ();

   public abstract short setCursor(short cursor);

   public abstract boolean isActive ();

   public abstract boolean isInvertOnDrag ();
   public abstract boolean isFocus ();

   public abstract boolean isMouseDown ();
   public abstract boolean isMouseClick ();
   public abstract int getMouseButton ();
   public abstract int getMouseX ();
   public abstract int getMouseY ();
   public abstract LightWeightComponent getMouseComponent ();

   public abstract boolean isShiftDown ();
   public abstract boolean isControlDown ();
   public abstract boolean isAltDown ();

   public abstract DrawContext getDC ();
   public abstract void release (DrawContext dc);
   public abstract PanelControl getPanel ();
   public abstract void updateGUILater ();

   public abstract void requestFocus ();

   public abstract void repaint (int left, int top, int width,
                                 int height);
   public abstract void childIsActive();

   public abstract void setBounds (int left, int top, int width,
                                   int height);

   public abstract void addListeners (Object childView);
   public abstract void removeListeners (Object childView);

   public abstract void add (Object view, boolean visibleConstraint, int zorder);
   public abstract void remove (Object view, boolean releaseStorage);

   public abstract void setVisible (boolean visible);

   public abstract void doModal (Dialog currentDialog);

   public void setAllowChangeSelection (boolean b)
   {
   }

   public abstract int getUILocale();
   public abstract BasicLocaleInfo getBasicLocaleInfo();

   public void setAnchor (int x, int y, short type)
   {
      // no default implementation
   }

   public void drawScrollAnchor (int x, int y)
   {
      // no default implementation
   }

   public void printButton (DrawContext dc, int left, int top, String text)
   {
   }
   public void printCheckBox (DrawContext dc, int left, int top,
                              String text, int selectState)
   {
   }
   public void printDropDown (DrawContext dc, int left, int top, String text)
   {
   }
   public void printListBox (DrawContext dc, int left, int top,
                             int [] indices, String [] items)
   {
   }
   public void printRadioButton (DrawContext dc, int left, int top,
                                 String text, boolean selected)
   {
   }

   public abstract boolean isPopupTrigger ();

   public void setTimer () { }
   public void killTimer () { }
   public void registerToolTips (boolean enabled) { }
   public void setFocusable (Component component, boolean focusable) { }
}
// class Adapter
