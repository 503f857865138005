package com.f1j.mvc;

import com.f1j.paint.Rgn;
import com.f1j.paint.Bounds;
import com.f1j.paint.Palette;
import com.f1j.paint.DrawContext;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.ScrollbarControl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.TextLayoutInfo;
import com.calnodor.util.TextBuffer;

import java.awt.Dimension;

/**
 * Base class for views onto a Model.
 * Use invalidate() to declare a region to be repainted.
 */
public abstract class View extends Obj implements LightWeightComponent
{
   protected Model m_model;
   protected Adapter m_adapter;
   protected Controller2 m_controller;
   protected boolean m_bNeedsLayout;
   private TextLayoutInfo m_TextLayoutInfo; // cache TextBuffer
   private int [] m_iTextLayoutInfo;
   private int m_iContext = 0; // mouse context mode
   public static boolean m_bShowChartTips = false;

   public static boolean m_bShowBookTips = true;

   public static boolean m_bShowWizard = false;
   public static boolean m_bOnScreenPainting = false;
   public boolean m_bInGettingToolTip;
   // avoid repeated registration calls
   public boolean m_bToolTipsRegistered;

   private transient Object m_objData;

   public View(Model model, Adapter adapter)
   {
      init (model, adapter);
   }

   protected View()
   {
      // for subclass
   }

   /**
    * An actionPerformed() from some control
    */
   public void actionPerformed (LightWeightComponent lwc)
   {
   }

   public void add (Object view, boolean visibleConstraint, int zorder)
   {
      m_adapter.add (view, visibleConstraint, zorder);
   }

   public void add (Object view, boolean visibleConstraint)
   {
      add (view, visibleConstraint, -1);
   }

   public void checkLayout ()
   {
      if (m_bNeedsLayout)
      {
         layoutView ();
         m_bNeedsLayout = false;
      }
   }

   public void checkScroll (MouseInteraction i, int x, int y)
   {
      // no default implementation
   }

   public void scrollWheel (int x, int y, int scroll)
   {
   }
   public void destroy ()
   {
      m_adapter.destroy ();
   }

   public Adapter getAdapter ()
   {
      return m_adapter;
   }

   public void getBounds (BoundsRect b)
   {
      m_adapter.getBounds (b);
   }

   /**
    * Returns the client region.  This is not in absolute screen coordinates,
    * but in the coordinate system of this view only.
    */
   public void getClientRect (BoundsRect b)
   {
      b.left = m_adapter.clientLeft;
      b.top = m_adapter.clientTop;
      b.width = m_adapter.clientWidth;
      b.height = m_adapter.clientHeight;
      if (isBorder ())
      {
         // top left corner of client region takes into account the border
         b.left ++;
         b.top ++;
         // client dimension takes into account the borders
         b.width -= 2;
         b.height -= 2;
      }
   }

   public Controller2 getController ()
   {
      return m_controller;
   }

   public DrawContext getDC ()
   {
      return m_adapter.getDC ();
   }

   public void getLock ()
   {
      while (true)
      {
         Model model = m_model;
         model.getLock ();
         if (model == m_model)
         {
            return;
         }
         model.releaseLock ();
      }
   }

   public Model getModel ()
   {
      return m_model;
   }

   /**
    * Get the colour palette used by this view.
    */
   public abstract Palette getPalette();

   public Dimension getPreferredSize ()
   {
      return m_adapter.getPreferredSize ();
   }

   public boolean hasLock ()
   {
      return m_model.hasLock ();
   }

   /**
    * Call when you wish to redraw the view.
    */
   public void invalidate (BoundsRect region)
   {
      m_adapter.invalidate (region.left, region.top, region.width, region.height, true);
   }
   public void invalidate ()
   {
      m_adapter.invalidate ();
   }
   public void invalidate (Bounds bounds)
   {
      m_adapter.invalidate (bounds.left, bounds.top, bounds.getWidth (), bounds.getHeight (), true);
   }
   public void invalidate (int left, int top, int width, int height)
   {
      m_adapter.invalidate (left, top, width, height, true);
   }
   public void invalidate (Rgn region)
   {
      m_adapter.invalidate (region);
   }
   public void invalidate(int left, int top, int width, int height, boolean includeBorder)
   {
      m_adapter.invalidate (left, top, width, height, includeBorder);
   }
   public void invalidateLayout ()
   {
      m_bNeedsLayout = true;
      updateGUILater (); // ensure layoutView () gets visited
   }
   public void updateGUILater ()
   {
      m_adapter.updateGUILater ();
   }

   public boolean isActive ()
   {
      return m_adapter.isActive ();
   }

   public boolean isBorder ()
   {
      return false;
   }

   public boolean isFocus ()
   {
      return m_adapter.isFocus ();
   }

   public boolean isRepaint ()
   {
      return m_adapter.isRepaint ();
   }

   public boolean isShowing ()
   {
      return m_adapter.isShowing ();
   }

   public void layoutView ()
   {
      // nothing to do in this housekeeping step
   }

   /**
    * @param message to show.
    * @param title to show (dialog title or status bar message title).
    * @param flags to determine button settings (ok, yes, no, cancel), as well as icon.
    * @return a button number.
    */
   public int messageBox (String message, String title, short flags)
   {
      return m_adapter.messageBox (message, title, flags);
   }

   public void paint (DrawContext dc, LightWeightComponent lwc)
   {
      // nothing to do in this housekeeping step
   }

   /**
    * Paints the border around the client region when isBorder() is true.
    */
   public void paint (DrawContext dc, int left, int top, int width, int height)
   {
      if (isBorder ())
      {
         dc.resetAttributes ();
         dc.setFrameStyle (4);
         dc.drawFrame(m_adapter.clientLeft,
              m_adapter.clientTop,
              m_adapter.clientWidth,
              m_adapter.clientHeight);
      }
   }

   public void paintSelections (DrawContext dc, int screenX, int screenY, int width, int height)
   {
      // default implementation is empty
   }

   /**
    * Pass in a draw context that was last returned to you by getDC ().
    */
   public void release (DrawContext dc)
   {
      m_adapter.release (dc);
   }

   /**
    * Call to release any lock to the model we may have obtained.
    */
   public void releaseLock ()
   {
      m_model.releaseLock ();
   }

   public void remove (Object view, boolean destroyView)
   {
      m_adapter.remove (view, destroyView);
   }

   public void requestFocus ()
   {
      m_adapter.requestFocus ();
   }

   public void rewindLock (int wind)
   {
      while (true)
      {
         Model model = m_model;
         model.rewindLock (wind);
         if (model == m_model)
         {
            return;
         }
         model.unwindLock ();
      }
   }

   public void scrollbarChanged (ScrollbarControl sb, int newpos)
   {
      // nothing to do in this housekeeping step
   }

   public void setBounds (int left, int top, int width, int height)
   {
      m_adapter.setBounds (left, top, width, height);
   }

   public void setBoundsWithClip (int left, int top, int width, int height,
                                  int bpLeft, int bpTop, int bpRight, int bpBot)
   {
      setBounds (left, top, width, height);
   }

   /**
    * Set the controller of this view.
    */
   public void setController (Controller2 controller)
   {
      m_controller = controller;
   }

   /**
     * Set the model of this view, carrying the lock depth over from the old model.
     */
   public void setModel (Model model)
   {
      Model oldModel = m_model;
      model.getLock ();
      m_model = model;
      model.rewindLock (oldModel.unwindLock ());
      model.releaseLock ();
   }

   public void setRepaint (boolean repaint)
   {
      m_adapter.setRepaint (repaint);
   }

   /**
    * Show or hide the view.
    */
   public void setVisible (boolean visible)
   {
      m_adapter.setVisible (visible);
   }

   /**
    * A serious error occurred, and a message box will be shown with the throwable.
    */
   public void showError (Throwable t)
   {
      showError (t.getLocalizedMessage ());
   }

   /**
    * A serious error occurred, and a message box will be shown with the message
    */
   public void showError (String message)
   {
      messageBox (message, getGroup().getApplicationName (),
                  (short) (Adapter.ERRORICON + Adapter.OK));
   }

   public void showError (short errorCode)
   {
      if (errorCode != 0 && errorCode != 23)
      {
         showError (F1Exception.getMessage (errorCode, getGroup (), getAdapter ().getUILocale ()));
      }
   }

   public int unwindLock ()
   {
      return m_model.unwindLock ();
   }

   /**
    * @return the view's group
    */
   public Group getGroup()
   {
      return m_model.getGroup();
   }

   public void checkToolTips ()
   {
      // default implementation does nothing
   }

   /**
    * Returns the tool tip at the given point; re-entrant calls return null.
    */
   public String getToolTipText (int x, int y)
   {
      String text = null;
      if (!m_bInGettingToolTip)
      {
         m_bInGettingToolTip = true;
         getLock ();
         try
         {
            text = getToolTip (x, y);
         }
         finally
         {
            m_bInGettingToolTip = false;
            releaseLock ();
         }
      }
      return text;
   }

   public String getToolTip (int x, int y)
   {
      return null; // no default implementation
   }

   public void updateView ()
   {
      m_adapter.updateView ();
   }

   protected void init (Model model, Adapter adapter)
   {
      m_model = model;
      if (adapter == null)
      {
         adapter = new DefaultAdapter ();
      }
      m_adapter = adapter;
      adapter.view = this;
   }

   public void updateGUI ()
   {
   }

   public int [] getTextLayoutInfo (TextBuffer text)
   {
      if (text == null || text.length < 1)
      {
         return null;
      }
      if (m_TextLayoutInfo == null)
      {
         m_TextLayoutInfo = new TextLayoutInfo ();
      }
      m_iTextLayoutInfo = m_TextLayoutInfo.compute (m_iTextLayoutInfo, text);
      return m_iTextLayoutInfo;
   }

   /**
    * Stores data related to this View.
    *
    * @param objData
    *        the object data (cache) to be stored.
    */
   public void setViewData (Object objData)
   {
      m_objData = objData;
   }

   /**
    * Returns the data previously stored with setViewData(),
    * or null if none has been stored yet.
    *
    * @return the stored data (cache) or null if none.
    */
   public Object getViewData ()
   {
      return m_objData;
   }

   /**
    * Sets the "scroll mode".
    */
   public void setScrollMode (int keepScrollBars, int andButton)
   {
      // empty base implementation to be overridden
   }

   /**
    * A new drag operation performed during variable scroll mode.
    */
   public void variableScroll (int col, int row)
   {
      // empty base implementation to be overridden
   }

   /**
    * Ends whatever "scroll mode" may have been activated
    */
   public void endScrollMode ()
   {
      // empty base implementation to be overridden
   }

   /**
    * Return true if current scroll mode is on
    */
   public boolean getInScrollMode ()
   {
      // empty base implementation to be overridden
      return false;
   }

   public void setContext (int iContext)
   {
      m_iContext = iContext;
   }

   public int getContext ()
   {
      return m_iContext;
   }
}
// class View
