/*
 * Collects dirty areas as regions per Swing component and paints them later on the event thread.
 * addDirtyRegion walks from the component up its parents, clipping the area to each one and adding
 * it to the first ancestor already holding a region. It queues at most one invokeLater of this
 * object, unless repaints are deferred. paintDirtyRegions validates, swaps the collected table
 * into pendingRegions under the lock, folds each region into its nearest registered ancestor
 * through collectAncestors, and calls paintImmediately per rectangle.
 */
package com.f1j.swing;

import com.f1j.paint.Rgn;
import com.f1j.paint.Bounds;
import com.calnodor.util.Obj;

import java.applet.Applet;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

// Repaint manager that collects dirty areas as regions per component; installed only on JDKs before 1.4

public class RepaintManager extends javax.swing.RepaintManager implements java.lang.Runnable {
  /**
   * New requests land here while a paint pass reads pendingRegions; the two tables are swapped at
   * the start of each pass.
   */
  Hashtable dirtyRegions = new Hashtable(); // of regions, by component
  Hashtable pendingRegions = new Hashtable(); // of regions, by component
  boolean scheduled;   // have we scheduled to paint dirty regions?
  boolean deferred;    // should we wait before scheduling to paint?
  private static boolean initialized;
  java.awt.Rectangle tempBounds = new java.awt.Rectangle();
  private Bounds boxRegion = new Bounds();
  private boolean hasDirty;


  synchronized public void deferRepaints() {
    deferred = true;
  }


  /**
   * Queues a pass even when nothing is dirty, so requests gathered while deferred get painted.
   */
  synchronized public void resumeRepaints() {
    deferred = false;
    if (!scheduled) {
      SwingUtilities.invokeLater(this);
      scheduled = true;
    }
  }


  /**
   * Runs its body once per class; on older JDKs it replaces the Swing manager, and any failure is
   * swallowed.
   */
  public static void install() {
    if (!initialized) {
      initialized = true;
      if (Obj.getJDKVersionNumber() < 1.4) {
        try {
          javax.swing.RepaintManager.setCurrentManager(new RepaintManager());
        } catch (Throwable e) {
          if (isTracing())
            trace("Got exception " + e + " trying to set repaint manager");
        }
      }
    }
  }


  /**
   * A constant false, so every trace branch is skipped.
   */
  static final boolean isTracing() {
    // tracing should be disabled for production code
    return false;
  }


  static void trace(String msg) {
    if (isTracing()) {
      Obj.actrace(msg);
      Obj.dumpStack();
    }
  }


  RepaintManager() {
    super();
  }


  public void run() {
    paintDirtyRegions();
  }

  
  /**
   * x, y, w and h are in the current component's coordinates. Each step up clips them to that
   * component's size, so an area fully outside any ancestor is dropped.
   */
  synchronized public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
    if (c == null)
      return;  
    int xoff = 0;  // offset of the current component relative to c
    int yoff = 0;
    java.awt.Component cptr = c;
    while (true) {
      if (!cptr.isDisplayable() || !(cptr.isVisible() || cptr instanceof Window))
        return;  // not displayable, nothing to paint
      Rectangle b;
      int dx, dy, ww, hh;
      // JComponent.getBounds(Rectangle) fills the reused tempBounds instead of allocating a new
      // rectangle.
      boolean jc = cptr instanceof JComponent;
      if (jc) {
        ((JComponent)cptr).getBounds(tempBounds);
        dx = tempBounds.x;
        dy = tempBounds.y;
        ww = tempBounds.width;
        hh = tempBounds.height;
      } else {
        b = cptr.getBounds();
        dx = b.x;
        dy = b.y;
        ww = b.width;
        hh = b.height;
      }
      // Example: width 100, x=-10, w=30 gives x=0, w=20; x+w=20 is within 100, so no further cut.
      if (x < 0) {
        w += x;
        x = 0;
      }
      if (x + w > ww)
        w = ww - x;
      if (y < 0) {
        h += y;
        y = 0;
      }
      if (y + h > hh)
        h = hh - y;
      if (w <= 0 || h <= 0)
        return;
      // An ancestor that already has a region takes the area directly in its own coordinates,
      // which x and y have been translated into.
      if (jc) {
        Rgn r = (Rgn)dirtyRegions.get(cptr);
        if (r != null) {// component registered before
          if (isTracing()) {
            for (int i = 0; i < r.getNrRects(); i++)
              if (r.getRect(i).contains(x, y, x+w, y+h))  // total coverage, no need to update
                return;
            trace("cumulative addDirtyRegion(" + c.getClass() + "," + x + "," + y + "," + w + "," + h + ") dispatch=" + SwingUtilities.isEventDispatchThread());
          }
          hasDirty = true;
          r.add(x, y, x+w, y+h);
          if (!scheduled && !deferred) {
            SwingUtilities.invokeLater(this);
            scheduled = true;
          }
          return;
        }
      }
      else if (cptr instanceof Window || cptr instanceof Applet) {
        // A top-level container ends the walk; the area is then recorded on c.
        break;
      }
      // A toolbar becomes the new owner of the area, and the offsets restart from it.
      if (cptr instanceof JToolBar) {
        c = (JComponent)cptr;
        xoff = 0;
        yoff = 0;
      }
      // The loop stops at a null parent before translating, so x and y stay in the topmost
      // component's coordinates.
      cptr = cptr.getParent();
      if (cptr == null)
        break;
      x += dx;
      xoff += dx;
      y += dy;
      yoff += dy;
    }
    // Converts back to c's coordinates. Example: c at (5,7) in a parentless panel, x=2: the loop
    // gives x=7, xoff=5, and 7-5=2.
    x -= xoff;
    y -= yoff;
    hasDirty = true;
    if (isTracing())
      trace("new addDirtyRegion(" + c.getClass() + "," + x + "," + y + "," + w + "," + h + ") dispatch=" + SwingUtilities.isEventDispatchThread());
    Rgn r = (Rgn)dirtyRegions.get(c);
    if (r == null) {
      r = new Rgn();
      r.add(x, y, x + w, y + h);
      dirtyRegions.put(c, r);
    }
    else
      // Add the dirty region to the hashtable
      r.add(x, y, x + w, y + h);
    if (!scheduled && !deferred) {
      SwingUtilities.invokeLater(this);
      scheduled = true;
    }
  }


  synchronized public Rectangle getDirtyRegion(JComponent c) {
    if (isTracing())
      trace("getDirtyRegion("  + c.getClass() + ")");
    // Returns an empty 0,0,0,0 rectangle when c has no region; otherwise the bounding box of all
    // its rectangles.
    Rectangle rg = new Rectangle(0,0,0,0);
    Rgn r = (Rgn)dirtyRegions.get(c);
    if (r != null) {
      r.getRgnBox(boxRegion);
      rg.x = boxRegion.left;
      rg.y = boxRegion.top;
      rg.width = boxRegion.getWidth();
      rg.height = boxRegion.getHeight();
    }
    return rg;
  }


  synchronized public void markCompletelyClean(JComponent c) {
    if (isTracing())
      trace("markCompletelyDirty("  + c.getClass() + ")");
    dirtyRegions.remove(c);
  }


  public boolean isCompletelyDirty(JComponent c) {
    return super.isCompletelyDirty(c);
  }


  public void paintDirtyRegions() {
    // Validation can add new dirty areas, so it repeats until a round ends with hasDirty still
    // false.
    while (hasDirty) { // validate all invalid components first
      hasDirty = false;
      validateInvalidComponents();
    }
    synchronized(this) {
      Hashtable tmp = pendingRegions;
      pendingRegions = dirtyRegions;
      dirtyRegions = tmp;
      dirtyRegions.clear();
      // Clearing scheduled lets requests made during painting queue the next pass.
      scheduled = false;
    }
    int nComp = pendingRegions.size();
    if (isTracing())
      trace("paintDirtyRegions() count=" + nComp);
    if (nComp == 0)
      return;
    // Only the targets chosen by collectAncestors are painted; components whose areas were merged
    // into an ancestor are not.
    Vector comps = new Vector(nComp);
    for (Enumeration e = pendingRegions.keys() ; e.hasMoreElements() ;) {  // remove unwanted components
      JComponent cc = (JComponent)e.nextElement();
      collectAncestors(pendingRegions, cc, comps);
    }
    nComp = comps.size();
    if (isTracing())
      trace("paintDirtyRegions() count after collecting=" + nComp);
    for (int i = 0; i < nComp; i++) {
      javax.swing.JComponent compo = (javax.swing.JComponent)comps.elementAt(i);
      Rgn r = (Rgn)pendingRegions.get(compo);
      r.intersect(0, 0, compo.getWidth(), compo.getHeight());  // clip to component bounds
      int nrects = r.getNrRects();
      if (nrects > 1) {
        r.getRgnBox(boxRegion);
        // Example: two 10x10 rectangles with a 100x10 box cover 200 < 500, so each is painted
        // alone. With a 20x10 box, 200 >= 100, so the box is painted once.
        int fullSize = boxRegion.getWidth() * boxRegion.getHeight();
        int regionSize = 0;
        for (int j = 0; j < nrects; j++) {
          Bounds b = r.getRect(j);
          regionSize += b.getWidth() * b.getHeight();
        }
        if (regionSize >= fullSize/2) {
          r.setRectRgn(boxRegion);
          nrects = 1;     // if less than half of the full region is actually dirty, divide it up
        }
      }
      for (int j = 0; j < nrects; j++) {
        Bounds r2 = r.getRect(j);
        if (isTracing())
          System.out.println("[" + compo.getClass() + "]" + ".paintImmediately(" + r2.left + "," + r2.top + "," + r2.getWidth() + "," + r2.getHeight() + ")");
        compo.paintImmediately(r2.left, r2.top, r2.getWidth(), r2.getHeight());
      }
    }
    pendingRegions.clear();
  }


  // merge the region of a component into its nearest registered ancestor and collect that ancestor
  private void collectAncestors(Hashtable rgnList, JComponent c, Vector comps) {
    // xoff and yoff track the offset from c to the current ancestor; dx and dy record it at the
    // chosen target.
    int xoff = 0, yoff = 0;
    int dx = 0, dy = 0;
    java.awt.Component ptr = c;  // ptr is the current component to check
    JComponent target = c;  // nearest ancestor that has a dirty region of its own
    JComponent jcc;  // jcc is the current ancestor to check
    Rectangle b;
    b = c.getBounds();
    Rgn ra = new Rgn();
    // A copy is used, so clipping here leaves c's stored region unchanged.
    ra.copy((Rgn)(rgnList.get(c)));
    ra.intersect(0, 0, b.width, b.height);
    if (ra.isEmpty())
      return;
    boolean opaque = c.isOpaque();
    // The walk stops at the first parent that is not a JComponent.
    for (java.awt.Component cptr = ptr.getParent() ; cptr != null && cptr instanceof javax.swing.JComponent ; cptr = ptr.getParent()) {
      ptr = cptr;
      jcc = (javax.swing.JComponent)cptr;
      if (jcc.isOpaque())
        opaque = true;
      xoff += b.x;
      yoff += b.y;
      // Translates the region into the parent's coordinates before clipping it to the parent's
      // size.
      ra.offset(b.x, b.y);
      b = jcc.getBounds();
      ra.intersect(0, 0, b.width, b.height);
      if (ra.isEmpty())
        return;
      if (rgnList.get(jcc) != null) {
        target = jcc;
        dx = xoff;
        dy = yoff;
      }
    }
    if (c != target) {
      // Example: c at (3,4) in A at (10,0) in B, with A registered: dx=3 and xoff=13, so the shift
      // by -10 returns the region from B's coordinates to A's.
      ra.offset(dx - xoff, dy - yoff);
      Rgn r = (Rgn)rgnList.get(target);
      r.add(ra);
    }
    // All painting happens after collecting, so merges into a target finish before it is painted;
    // contains keeps it listed once.
    if (!comps.contains(target))
      comps.addElement(target);
  }
}
