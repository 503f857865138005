/*
 * Hosts bar-style charts by splitting the plot into BarGroup objects, one for each axis group
 * except axis group 1, which shares the first bar group. syncSeries rebuilds the group list from
 * the chart source. layout shares the plot area between the groups in proportion to their
 * configured widths. draw walks groups and series in a fixed sequence of passes. With a null
 * DrawContext the same passes hit-test through the ChartSelector instead of painting, and series
 * and label formats are looked up from the group that a series spec maps to.
 */
package com.f1j.chart;

import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.FillOffset;
import com.calnodor.util.Array;

class BarChartHost extends SeriesHost
{
   /**
    * Bar groups in order, filled by syncSeries: index 0 serves axis groups 0 and 1, and index b
    * above 0 serves axis group b+1.
    */
   private Array groups;

   BarChartHost(ChartRenderer renderer)
   {
      super(renderer);
      this.groups = new Array();
   }

   public void measureInto(BoundsRect into)
   {
      super.measureInto(into);

      // The series have already measured into the same rect through super, and each group then
      // measures into it as well.
      for(int b = this.getGroupCount(); b-- > 0; )
      {
         this.getGroup(b).measureInto(into);
      }

   }

   public boolean supportsType(short type)
   {
      // Types 6 and 7 are always refused, and nothing is accepted while the chart source reports
      // itself empty.
      return type != 6 && type != 7 && !this.isEmptyChart();
   }

   public ChartSeries3 createSeries(short type)
   {
      ChartSeries3 sv = null;
      // Types 0 and 4 share bar series, and 1 and 8 share line series; any type not listed returns
      // null.
      switch(type)
      {
      case 0:
      case 4:
         sv = new BarSeries(super.owner);
         break;
      case 1:
      case 8:
         sv = new LineSeries(super.owner);
         break;
      case 2:
         sv = new AreaSeries(super.owner);
         break;
      case 3:
         sv = new StepAreaSeries(super.owner);
         break;
      case 9:
         sv = new PieSeries(super.owner);
      }

      return sv;
   }

   public void draw(DrawContext gc, ChartSelector picker)
   {
      // Groups bracket the series passes: visit runs before them, visitAfter between the two
      // series rounds and visitLast after all of them, so group output lands under, between and
      // over the series output.
      int i = this.getGroupCount();

      for(int b = 0; b < i; ++b)
      {
         this.getGroup(b).visit(gc, picker);
      }

      this.dispatchGroups(gc, picker);
      this.dispatchEvent(gc, picker);

      for(int b = 0; b < i; ++b)
      {
         this.getGroup(b).visitAfter(gc, picker);
      }

      this.dispatchBars(gc, picker);
      this.dispatchPending(gc, picker);
      this.dispatchTo(gc, picker);
      this.applyEvent(gc, picker);

      for(int b = 0; b < i; ++b)
      {
         this.getGroup(b).visitLast(gc, picker);
      }

   }

   public void syncSeries()
   {
      super.syncSeries();
      ChartSource state = this.getChartData();
      // Example: 3 axis groups give 2 bar groups, and 1 axis group gives 1.
      int ng = state.getAxisGroupCount();
      // Group 1 has no bar group of its own; it is drawn by the first one
      int nb = ng > 1?ng - 1:ng;
      int oldN = this.getGroupCount();
      if(oldN != nb)
      {
         // Groups below the old count are kept and reused; only slots from oldN up to nb get a
         // fresh BarGroup.
         this.groups.setSize(nb, true);

         for(int b = oldN; b < nb; ++b)
         {
            BarGroup bar = new BarGroup(super.owner);
            this.groups.setObject(b, bar);
         }
      }

      BarGroup bar = this.getFirstGroup();
      // The first group is marked split whenever a second axis group exists, because it then
      // stands for axis groups 0 and 1 together.
      bar.setSplit(ng > 1);

      for(int b = 0; b < nb; ++b)
      {
         BarGroup barGroup = this.getGroup(b);
         // Skips axis group 1: with 3 axis groups, bar 0 loads spec 0 and bar 1 loads spec 2.
         int group = b == 0?0:b + 1;
         ChartGroupSpec cbs = state.getGroupSpec(group);
         barGroup.load(cbs);
      }

   }

   public boolean allSeriesReady()
   {
      // Returns true only when every bar group is active; with no groups it returns true.
      int n = this.getGroupCount();

      for(int b = 0; b < n; ++b)
      {
         BarGroup bar = this.getGroup(b);
         if(!bar.isActive())
         {
            return false;
         }
      }

      return true;
   }

   public void layout(DrawContext gc)
   {
      // The group rectangles are always laid out, but series bodies, labels and per-group layout
      // wait until every group is active.
      this.layoutGroups(gc);
      if(this.allSeriesReady())
      {
         this.paintSeriesList(gc);
         this.paintItems(gc);
         int n = this.getGroupCount();

         for(int b = 0; b < n; ++b)
         {
            BarGroup bar = this.getGroup(b);
            bar.layout(gc);
         }

      }
   }

   public void postPaint(DrawContext gc)
   {
      // Refreshes first so the groups match current data; each group paints into the cleared size
      // rect, and the host is then inset by those dimensions.
      this.refreshIfDirty();
      Bounds dimensions = super.owner.clearSizeRect();
      int n = this.getGroupCount();

      for(int b = 0; b < n; ++b)
      {
         BarGroup bar = this.getGroup(b);
         bar.paintGroup(gc, dimensions);
      }

      this.insetBy(dimensions);
   }

   BarGroup getGroup(int n)
   {
      return (BarGroup)this.groups.getObject(n);
   }

   int getGroupCount()
   {
      return this.groups.getSize();
   }

   int indexOfGroup(BarGroup bar)
   {
      return this.groups.find(bar);
   }

   BarGroup groupFor(ChartSeriesSpec cs)
   {
      int si = cs.getIndex();
      // Matches the mapping in syncSeries: indexes 0 and 1 give the first group, and index 3 gives
      // group 2, which loaded axis group spec 3.
      return si <= 1?this.getFirstGroup():this.getGroup(si - 1);
   }

   BarItem getItem(int n)
   {
      return (BarItem)this.series.getObject(n);
   }

   BarSeriesFormat getSeriesFor(ChartSeriesSpec cs)
   {
      return (BarSeriesFormat)this.getSeriesPaint(cs);
   }

   BarGroup getFirstGroup()
   {
      return this.getGroup(0);
   }

   BoundsRect getContentBounds()
   {
      // With exactly one group its bounds are the content; otherwise the host rect itself is.
      return this.getGroupCount() == 1?this.getFirstGroup().bounds:this;
   }

   BoundsRect boundsFor(ChartSeriesSpec cs)
   {
      // A null spec, as prepareAndPaint passes, falls back to the first group.
      BarGroup bar = cs == null?this.getFirstGroup():this.groupFor(cs);
      return bar.bounds;
   }

   BarFormat getSeriesPaint(ChartSeriesSpec cs)
   {
      BarGroup bar = this.groupFor(cs);
      return bar.format;
   }

   BarFormat getLabelPaint(ChartSeriesSpec cs)
   {
      BarGroup bar = this.groupFor(cs);
      int si = cs.getIndex();
      // Index 1 gets the group's altFormat, and every other index gets its layout object.
      return si == 1?bar.altFormat:bar.layout;
   }

   private void dispatchBars(DrawContext gc, ChartSelector picker)
   {
      // With a context, enabled items paint; without one, they receive the selector only when it
      // holds a hit kind; otherwise nothing happens.
      if(gc != null)
      {
         int n = this.getSeriesCount();

         for(int i = 0; i < n; ++i)
         {
            BarItem item = this.getItem(i);
            if(item.isEnabled())
            {
               item.paintItem(gc);
            }
         }

      }
      else if(!picker.isNone())
      {
         int n = this.getSeriesCount();

         for(int i = 0; i < n; ++i)
         {
            BarItem item = this.getItem(i);
            if(item.isEnabled())
            {
               item.handleItemSelect(picker);
            }
         }

      }
   }

   private void dispatchGroups(DrawContext gc, ChartSelector picker)
   {
      int n = this.getSeriesCount();

      for(int i = 0; i < n; ++i)
      {
         this.getItem(i).visit(gc, picker);
      }

   }

   private void dispatchPending(DrawContext gc, ChartSelector picker)
   {
      int n = this.getSeriesCount();

      for(int i = 0; i < n; ++i)
      {
         this.getItem(i).visitAfter(gc, picker);
      }

   }

   private void layoutGroups(DrawContext gc)
   {
      int total = this.totalBarWidth();
      int n = this.getGroupCount();
      FillOffset cursor = new FillOffset();
      // When visible, groups stack downward from top across the height and the cursor spans left
      // to right; otherwise they run leftward from the right edge and the cursor spans top to
      // bottom.
      cursor.start = this.visible?this.left:this.top;
      cursor.end = this.visible?this.getRight():this.getBottom();
      int pos = this.visible?this.top:this.getRight();

      // Share the plot area between the groups in proportion to their widths
      for(int b = 0; b < n; ++b)
      {
         BarGroup bar = this.getGroup(b);
         BarLayout layout = (BarLayout)bar.layout;
         int groupWidth = layout.settings.getWidth();
         if(this.visible)
         {
            // Rounds to nearest: widths 1 and 2 (total 3) on a height of 100 give 101/3=33 and
            // 201/3=67.
            int height = (groupWidth * this.height + total / 2) / total;
            bar.layoutAt(this.left, pos, this.width, height);
            pos += height;
         }
         else
         {
            int width = (groupWidth * this.width + total / 2) / total;
            // pos moves left before placing, so each group ends where the previous one began.
            pos -= width;
            bar.layoutAt(pos, this.top, width, this.height);
         }

         // Each group advances the shared cursor in turn.
         bar.placeGroup(gc, cursor);
      }

      // Offsets are applied only after every group has placed itself, so all of them see the final
      // cursor.
      for(int b = 0; b < n; ++b)
      {
         BarGroup group = this.getGroup(b);
         group.applyOffset(cursor);
      }

   }

   private void paintItems(DrawContext gc)
   {
      int n = this.getSeriesCount();

      for(int i = 0; i < n; ++i)
      {
         this.getItem(i).paintLabels(gc);
      }

   }

   private int totalBarWidth()
   {
      ChartSource state = this.getChartData();
      int ng = state.getAxisGroupCount();
      int sum = 0;

      for(int b = ng; b-- > 0; )
      {
         // Axis group 1 has no bar group of its own, so its width is left out of the total that
         // layoutGroups divides by.
         if(b != 1)
         {
            ChartGroupSpec cbs = state.getGroupSpec(b);
            sum += cbs.getWidth();
         }
      }

      return sum;
   }
}
