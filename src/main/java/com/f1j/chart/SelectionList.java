/*
 * A list of a series' visible items that is itself a ChartPart, so that a whole series can be
 * selected as one; its markers come from those items, and its target and format come from the
 * series' model source.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

class SelectionList extends Array implements ChartPart
{
   ChartSeries3 series;

   BoundsRect getHit(int n)
   {
      return (BoundsRect)this.getObject(n);
   }

   void setSeries(ChartSeries3 sv)
   {
      this.series = sv;
   }

   void rebuild()
   {
      // Sized to the point count, then trimmed to the visible items once they are placed.
      this.setSize(this.series.getPointCount(), true);
      int n = 0;
      int cellCount = this.series.getSize();

      for(int i = 0; i < cellCount; ++i)
      {
         SeriesItem item = this.series.getItem(i);
         if(item.isVisible())
         {
            // Visible items are packed in series order without gaps.
            this.setObject(n++, item);
         }
      }

      this.setSize(n, true);

   }

   public ChartDragTracker createDragTracker(ChartInteractionHandler handler)
   {
      return null;
   }

   public void finish()
   {
   }

   public void readBounds(int[] indices)
   {
      // Cell indices come from the series, which ChartSelector compares with the requested row and
      // col.
      this.series.applyIndices(indices);
   }

   public void addRegions(Rgn region)
   {
      int i = this.size;

      while(i-- > 0)
      {
         BoundsRect b = this.getHit(i);
         // Each visible item gets handles on its left and right sides.
         ChartSelector.addSideMarkers(region, b);
      }

   }

   public Format getFormat()
   {
      return this.series.model.getSource().getFormat();
   }

   public Object getTarget()
   {
      return this.series.model.getSource();
   }

   public String getName()
   {
      return null;
   }

   public short getKind()
   {
      // Kind 10 matches mode 10 in SeriesHost.handleSelect.
      return 10;
   }

   public boolean isSelectable()
   {
      return false;
   }

   public boolean hasItems()
   {
      // False when the series has no points, which makes ChartSelector.paint clear the markers.
      return this.series.getPointCount() > 0;
   }

   public void applyFormat(Format format) throws F1Exception
   {
      this.series.model.getSource().applyFormat(format);
   }
}
