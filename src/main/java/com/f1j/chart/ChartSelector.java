/*
 * Tracks the current chart selection and resolves new selections by hit-testing. A request stores
 * mode, row and col, and a render pass with no DrawContext then lets chart parts offer themselves
 * through tryMatch, which records a match as pending. commit promotes the pending part to target,
 * then either repaints the difference between old and new marker regions or asks the host for an
 * update. Static helpers add the 5x5 handles that parts use to mark a selection into a Rgn.
 */
package com.f1j.chart;

import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.BoxRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PolygonData;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class ChartSelector extends Obj
{
   private ChartHost owner;
   /**
    * The committed selection; null when nothing is selected.
    */
   private ChartPart target;
   /**
    * Candidate found during the latest matching pass; setHit, commit and reset clear it.
    */
   private ChartPart pending;
   /**
    * Object the target referred to when committed, compared in commit so that the same part
    * pointing at a new object counts as a change.
    */
   private Object targetKey;
   public int hitX;
   public int hitY;
   /**
    * Two-slot buffer reused by readCells; arrays returned from it are overwritten by the next
    * call.
    */
   private int[] cell;
   private int row;
   private int col;
   private short mode;
   /**
    * Hit kind set by setHit; 0 means no hit, which isNone reports.
    */
   private short kind;
   /**
    * Marker rectangles of the current target.
    */
   private Rgn region;
   /**
    * Working region used only inside repaintDiff.
    */
   private Rgn scratch;

   ChartSelector(ChartHost owner)
   {
      this.cell = new int[2];
      this.owner = owner;
      this.region = new Rgn();
      this.scratch = new Rgn();
   }

   public short getTargetKind()
   {
      return this.hasTarget()?this.target.getKind():0;
   }

   public void refresh()
   {
      if(this.hasTarget())
      {
         this.target.finish();
      }

   }

   public boolean tryMatch(ChartPart part)
   {
      if(part.getKind() == this.mode)
      {
         // readCells first resets both slots to -1, so a part that writes no indices matches the
         // row -1 and col -1 that select passes.
         this.readCells(part);
         if(this.cell[0] == this.row && this.cell[1] == this.col)
         {
            this.setPending(part);
            return true;
         }
      }

      return false;
   }

   public boolean isNone()
   {
      return this.kind == 0;
   }

   public void select(short mode) throws F1Exception
   {
      this.selectAt(mode, -1, -1, false);
   }

   /** As select, for callers that cannot fail: a refused request leaves the selection as it was. */
   public void setTargetKind(short kind)
   {
      try
      {
         this.select(kind);
      }
      catch(F1Exception e)
      {
      }
   }

   public void selectAt(short mode, int row, int col, boolean applyNow) throws F1Exception
   {
      // -1 re-offers the current target as pending without committing, 0 clears the selection and
      // commits, and any other mode runs a matching pass.
      switch(mode)
      {
      case -1:
         this.setPending(this.target);
         break;
      case 0:
         this.setPending((ChartPart)null);
         this.commit(false);
         break;
      default:
         this.mode = mode;
         this.row = row;
         this.col = col;
         // Resets kind to 0 and drops any old pending part, so only matches from this pass count
         // and parts take their isNone branches.
         this.setHit(0, 0, (short)0);
         this.owner.getChartRenderer().render((DrawContext)null, this);
         // applyNow takes the match as it is, with no redraw or GUI update, and with no match the
         // target becomes null; otherwise a missing match throws and the selection stays as it
         // was.
         if(applyNow)
         {
            this.commitPending();
         }
         else
         {
            if(!this.hasPending())
            {
               Obj.throwF1BadArgument();
            }

            this.commit(false);
         }
      }

   }

   void bind(ChartPart target, boolean all)
   {
      this.target = target;
      this.targetKey = this.getTargetObject();
      // With all, rebuilds the marker region from the new target and passes it to addRegions.
      if(all)
      {
         this.refreshRegion();
         this.addRegions(this.region);
      }

   }

   ChartPart getTarget()
   {
      return this.target;
   }

   Format targetFormat()
   {
      return this.hasTarget()?this.target.getFormat():null;
   }

   Object getTargetObject()
   {
      return this.hasTarget()?this.target.getTarget():null;
   }

   int[] getCellRange()
   {
      return this.readCells(this.target);
   }

   String getTargetName()
   {
      return this.hasTarget()?this.target.getName():null;
   }

   Object getPendingObject()
   {
      return this.hasPending()?this.pending.getTarget():null;
   }

   short getPendingKind()
   {
      return this.hasPending()?this.pending.getKind():0;
   }

   boolean isLinkable()
   {
      short targetKind = this.getTargetKind();
      short pendingKind = this.getPendingKind();
      byte tc = 9;
      byte pc = 11;
      // True only for the kind pairs (target 9, pending 11), (10, 12) and (4, 22).
      boolean isLinkable = tc == targetKind && pc == pendingKind;
      tc = 10;
      pc = 12;
      isLinkable = isLinkable || tc == targetKind && pc == pendingKind;
      tc = 4;
      pc = 22;
      return isLinkable || tc == targetKind && pc == pendingKind;
   }

   boolean isPointOrBar()
   {
      short targetKind = this.getTargetKind();
      return targetKind == 4 || targetKind == 22;
   }

   boolean isPrimaryHit()
   {
      return this.kind == 1;
   }

   void commitPending()
   {
      this.target = this.pending;
      // Reads the key before pending is cleared, since getPendingObject reads pending.
      this.targetKey = this.getPendingObject();
      this.pending = null;
   }

   void repaintDiff()
   {
      // Repaint only the area where old and new selection markers differ
      this.scratch.copy(this.region);
      this.refreshRegion();
      this.scratch.xor(this.region);
      this.addRegions(this.scratch);
      // Leaves scratch empty between calls.
      this.scratch.clear();
   }

   public void setPending(ChartPart pending)
   {
      this.pending = pending;
   }

   void commit(boolean redraw)
   {
      // Identity tests: the same SelectionList given a different series returns a different
      // getTarget object, so it counts as changed.
      boolean changed = this.target != this.pending || this.targetKey != this.getPendingObject();
      if(changed)
      {
         this.commitPending();
         if(redraw)
         {
            this.repaintDiff();
         }
         else
         {
            this.owner.requestUpdate(2);
         }

         this.owner.updateGUI();
      }
      else
      {
         // No change: the candidate is dropped and no update is requested.
         this.pending = null;
      }

   }

   int getRow()
   {
      return this.row;
   }

   int getCol()
   {
      return this.col;
   }

   short getMode()
   {
      return this.mode;
   }

   void reset()
   {
      this.addRegions(this.region);
      this.region.clear();
      this.targetKey = null;
      this.pending = null;
      this.target = null;
   }

   void paint(DrawContext gc, BoundsRect frame)
   {
      if(gc != null && this.hasTarget())
      {
         // A target with no items clears the region, so old markers are not kept.
         if(this.target.hasItems())
         {
            this.refreshRegion();
            gc.clipToRegionRect(this.region, frame.left, frame.top, frame.width, frame.height);
         }
         else
         {
            this.region.clear();
         }
      }

   }

   void saveState()
   {
      // Stores the current target as a request so that restoreState can repeat it; with no target
      // the mode becomes 0, which clears on restore.
      this.mode = this.getTargetKind();
      int[] bounds = this.getCellRange();
      this.row = bounds[0];
      this.col = bounds[1];
   }

   void restoreState()
   {
      try
      {
         // applyNow avoids the bad-argument throw for a missing match, and anything else thrown is
         // swallowed.
         this.selectAt(this.mode, this.row, this.col, true);
      }
      catch (Throwable ignored)
      {
         ;
      }

   }

   void applyFormat(Format style) throws F1Exception
   {
      if(this.hasTarget())
      {
         this.target.applyFormat(style);
      }

   }

   private boolean hasTarget()
   {
      return this.target != null;
   }

   private boolean hasPending()
   {
      return this.pending != null;
   }

   void setHit(int x, int y, short kind)
   {
      this.hitX = x;
      this.hitY = y;
      this.kind = kind;
      this.pending = null;
   }

   short hitTest(int x, int y)
   {
      short found = 0;
      short targetKind = this.getTargetKind();
      byte tc = 3;
      byte pc = 4;
      // Only target kinds 3 and 4 are tested; the index of the first marker rect containing the
      // point is passed to getPatternCode, so the order of rects matters.
      if(tc == targetKind || pc == targetKind)
      {
         int count = this.region.getNrRects();

         for(short i = 0; i < count; ++i)
         {
            BoxRect rgn = this.region.getRect(i);
            if(rgn.contains(x, y))
            {
               found = ChartDefaults.getPatternCode(i);
               break;
            }
         }
      }

      return found;
   }

   private void refreshRegion()
   {
      this.region.clear();
      if(this.hasTarget())
      {
         this.target.addRegions(this.region);
      }

   }

   private int[] readCells(ChartPart item)
   {
      int[] indices = this.cell;
      indices[0] = indices[1] = -1;
      if(item != null)
      {
         item.readBounds(indices);
      }

      return indices;
   }

   private void addRegions(Rgn region)
   {
      // Empty regions are skipped; a region is clipped only while the owner has a pending update,
      // and that flag is then cleared, so a second call before the next update does nothing.
      if(region.getNrRects() != 0)
      {
         if(this.owner.hasPendingUpdate())
         {
            this.owner.graphicsContext.clipToRegion(region);
            this.owner.clearPendingUpdate();
         }

      }
   }

   public static void addCenterMarker(Rgn to, PolygonData pd)
   {
      int n = pd.count;
      // Middle vertex: a count of 5 or 4 both pick index 2.
      int i = n / 2;
      addPointRect(to, pd.xs[i], pd.ys[i]);
   }

   public static void addLineMarkers(Rgn to, PolygonData pd)
   {
      int sx = pd.xs[0];
      int sy = pd.ys[0];
      // Handles for the start point, vertex 1 and their midpoint, then the end point, the midpoint
      // of the start-to-end chord and the middle vertex; at least two points are needed.
      addRectMarkers(to, sx, sy, pd.xs[1], pd.ys[1], true, true);
      int ex = pd.xs[pd.count - 1];
      int ey = pd.ys[pd.count - 1];
      addPointRect(to, ex, ey);
      addPointRect(to, sx + (ex - sx) / 2, sy + (ey - sy) / 2);
      addCenterMarker(to, pd);
   }

   public static void addAllMarkers(Rgn to, PolygonData pd)
   {
      for(int i = pd.count; i-- > 0; addPointRect(to, pd.xs[i], pd.ys[i]))
      {
         ;
      }

   }

   static void addPointRect(Rgn to, int x, int y)
   {
      // 5x5 handle centred on the point
      x -= 2;
      y -= 2;
      // Example: point (10,10) gives the rect from (8,8) to (13,13).
      to.add(x, y, x + 5, y + 5);
   }

   static void addBoxMarkers(Rgn to, Bounds rect, boolean center, boolean corners)
   {
      addRectMarkers(to, rect.left, rect.top, rect.right, rect.bottom, center, corners);
   }

   static void addRectMarkers(Rgn to, int x1, int y1, int x2, int y2, boolean center, boolean corners)
   {
      if(corners)
      {
         addPointRect(to, x1, y1);
         addPointRect(to, x2, y2);
      }

      if(center)
      {
         // Integer halving truncates: (0,0) to (5,5) centres on (2,2).
         addPointRect(to, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
      }

   }

   static void addQuartileMarker(Rgn to, PolygonData pd)
   {
      // Example: a count of 10 gives index 2.
      int q1 = pd.count * 25 / 100;
      addPointRect(to, pd.xs[q1], pd.ys[q1]);
   }

   static void addMedianMarker(Rgn to, PolygonData pd)
   {
      int y0 = pd.ys[0];
      int ym = pd.ys[pd.count / 2];
      // x comes from the first vertex, and y lies halfway between the first and middle vertices.
      addPointRect(to, pd.xs[0], y0 + (ym - y0) / 2);
   }

   static void addBoundsMarkers(Rgn to, BoundsRect bounds)
   {
      addCornerMarkers(to, bounds);
      addEdgeMarkers(to, bounds);
      addSideMarkers(to, bounds);
   }

   static void addCenterOfBounds(Rgn to, BoundsRect frame)
   {
      addPointRect(to, frame.getCenterX(), frame.getCenterY());
   }

   static void addCornerMarkers(Rgn to, BoundsRect bounds)
   {
      int l = bounds.left;
      int t = bounds.top;
      // Minus 1 so the handles sit on the last pixel inside the rect.
      int r = bounds.getRight() - 1;
      int b = bounds.getBottom() - 1;
      addPointRect(to, l, t);
      addPointRect(to, r, t);
      addPointRect(to, l, b);
      addPointRect(to, r, b);
   }

   static void addEdgeMarkers(Rgn to, BoundsRect bounds)
   {
      int cx = bounds.getCenterX();
      addPointRect(to, cx, bounds.top);
      addPointRect(to, cx, bounds.getBottom() - 1);
   }

   static void addInsetMarkers(Rgn to, BoundsRect bounds)
   {
      int by = 3;
      // The caller's rect is moved up-left by 3 and moved back, so it ends unchanged.
      bounds.translate(-by, -by);
      addBoundsMarkers(to, bounds);
      bounds.translate(by, by);
   }

   static void addSideMarkers(Rgn to, BoundsRect bounds)
   {
      int cy = bounds.getCenterY();
      addPointRect(to, bounds.left, cy);
      addPointRect(to, bounds.getRight() - 1, cy);
   }

   static void addAllBounds(Rgn to, Array boxes)
   {
      // One handle at the centre of each box.
      for(int i = boxes.getSize(); i-- > 0; addCenterOfBounds(to, (BoundsRect)boxes.getObject(i)))
      {
         ;
      }

   }
}
