/*
 * Lays out and draws a group of SeriesItem children built from the renderer's legend model. When
 * the renderer's legendDirty flag is set, the next drawing dispatch rebinds the children to the
 * model's entries and measures them. It then fits the group to the plot, shrinking fonts if
 * allowed, and places it on a side while cutting that space from the plot area. Finally the
 * children are arranged in one row or a grid. Placements centred on the plot are finished after
 * the plot area settles, by applyPendingAlignment. The same dispatch method serves painting
 * (non-null context) and hit testing (null context).
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;
import com.f1j.paint.MapArea;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

class ItemGroup extends ChartItem2 {
   Array children = new Array();
   /**
    * True after a centred placement whose final alignment must wait until the plot area has been
    * reduced by every other item.
    */
   private boolean pendingLayout;
   /**
    * Font scale in percent applied to all children; reset to 100 on each rebuild and lowered by
    * shrinkScale.
    */
   private int scalePercent;

   ItemGroup(ChartRenderer owner) {
      super(owner);
   }

   public boolean isVisible() {
      return this.getGroupData().isShown();
   }

   /**
    * Auto-sized groups keep their measured size. Otherwise a non-empty manual size from the model
    * wins, converted to device units, and an empty one falls back to the stored 1/4000 fractions.
    */
   public void computeSize(ChartLayout layoutInfo, int plotWidth, int plotHeight) {
      if(!layoutInfo.isAutoSize()) {
         BoundsRect bounds = this.getGroupData().getManualBounds();
         if(bounds.isEmpty()) {
            super.computeSize(layoutInfo, plotWidth, plotHeight);
         } else {
            super.width = super.owner.toDeviceX(bounds.width);
            super.height = super.owner.toDeviceY(bounds.height);
         }
      }

   }

   void paintBody(DrawContext context) {
      // A single map area covers the whole group. Each child is told whether it lies within the
      // group's bounds.
      MapArea area = context.getMapFactory().createArea((short)102);
      area.setArea(this);
      context.beginArea(area);
      int count = this.getChildCount();

      for(int i = 0; i < count; ++i) {
         SeriesItem item = this.getChild(i);
         item.paintEntry(context, i, this.intersects(item));
      }

      context.endArea();
   }

   void updateLayout(DrawContext context) {
      // Rebuild and layout happen once per dirty flag; clearing it afterwards makes later paints
      // reuse the child rectangles.
      if(super.owner.legendDirty) {
         this.resetChildren();
         this.layoutChildren(context);
         super.owner.legendDirty = false;
      }

   }

   void dispatchHit(DrawContext context, ChartSelector selector) {
      if(context == null) {
         // With no selection yet, a failed match on the group itself passes the test on to every
         // child, visible or not, after rebinding them.
         if(selector.isNone()) {
            if(!selector.tryMatch(this)) {
               this.resetChildren();
               this.dispatchChildren(context, selector, false);
            }
         } else if(this.isVisible() && super.owner.intersectsClip(this)) {
            this.handleHit(selector);
            this.dispatchChildren(context, selector, true);
         }
      } else if(this.isVisible()) {
         // Layout must run before the pending alignment, which moves the children that layout just
         // placed.
         this.updateLayout(context);
         this.applyPendingAlignment();
         if(super.owner.intersectsClip(this)) {
            this.paint(context);
            this.dispatchChildren(context, selector, true);
         }
      }

   }

   void dispatchChildren(DrawContext context, ChartSelector selector, boolean visibleOnly) {
      if(context != null) {
         context.save();
         // The clip is the group's bounds shrunk by the owner's inset; inflating back restores the
         // bounds. save and restore keep the caller's clip intact.
         this.inflate(-super.owner.insetX, -super.owner.insetY);
         context.setBoundsRect(this);
         this.inflate(super.owner.insetX, super.owner.insetY);
      }

      int count = this.getChildCount();

      for(int i = 0; i < count; ++i) {
         SeriesItem item = this.getChild(i);
         if(!visibleOnly || this.intersects(item)) {
            item.hitTest(context, selector);
         }
      }

      if(context != null) {
         context.restore();
      }

   }

   ChartOptions getFrame() {
      return this.getGroupData();
   }

   ChartElement getRenderState() {
      return this.getGroupData();
   }

   SeriesView getGroupData() {
      return super.owner.getLegendModel();
   }

   ChartLayout getLayoutInfo() {
      return this.getGroupData().getLayout();
   }

   boolean isFixedLayout() {
      return this.getLayoutInfo().isAutoSize();
   }

   boolean isAutoScale() {
      return this.getGroupData().isScaleToFit();
   }

   void setMovable(boolean movable) {
      super.setMovable(movable);
      if(!movable) {
         this.getGroupData().resetPosition();
      }

   }

   /**
    * Centres horizontally for types 0 and 2 or vertically for 3 and 4, using the plot's content
    * bounds. refresh records the new position, and the children are shifted by the same delta so
    * they stay inside the group.
    */
   private void applyPendingAlignment() {
      if(this.pendingLayout) {
         BoundsRect plotBounds = this.getPlotArea().getContentBounds();
         int oldLeft = super.left;
         int oldTop = super.top;
         switch(this.getGroupData().getType()) {
         case 0:
         case 2:
            super.left = plotBounds.left + (plotBounds.width - super.width) / 2;
            break;
         case 3:
         case 4:
            super.top = plotBounds.top + (plotBounds.height - super.height) / 2;
         }

         this.refresh();
         int dx = super.left - oldLeft;
         int dy = super.top - oldTop;
         if(dx != 0 || dy != 0) {
            this.shiftChildren(dx, dy);
         }

         this.pendingLayout = false;
      }

   }

   private SeriesItem getChild(int index) {
      return (SeriesItem)this.children.getObject(index);
   }

   private int getChildCount() {
      return this.children.getSize();
   }

   /**
    * Returns the largest indent width among the children, or 0 with none; measureChildren uses it
    * so all entries share one indent.
    */
   private int maxChildHeight() {
      int max = 0;
      int count = this.getChildCount();

      for(int i = 0; i < count; ++i) {
         max = Math.max(max, this.getChild(i).getIndentWidth());
      }

      return max;
   }

   private SeriesHost getPlotArea() {
      return super.owner.getPlotView();
   }

   /**
    * Existing SeriesItem objects are reused; only indices beyond the old count get new ones. Every
    * child is then bound to the model entry with the same index.
    */
   private void resetChildren() {
      this.scalePercent = 100;
      SeriesView view = this.getGroupData();
      view.populate();
      int oldCount = this.getChildCount();
      int newCount = view.getCount();
      if(oldCount != newCount) {
         this.children.setSize(newCount, true);

         for(int i = oldCount; i < newCount; ++i) {
            this.children.setObject(i, new SeriesItem(super.owner));
         }
      }

      for(int i = 0; i < newCount; ++i) {
         this.getChild(i).setEntry(view.getSeriesItem(i));
      }

   }

   private void layoutChildren(DrawContext context) {
      SeriesView view = this.getGroupData();
      boolean fixedLayout = this.isFixedLayout();
      Point2 plotSize = super.owner.acquireScratch();
      super.owner.fillOffset(plotSize);
      Point2 cellSize = super.owner.acquireScratch();
      int totalWidth = this.measureChildren(context, plotSize, cellSize);
      if(fixedLayout) {
         // Terminates because tryFit returns false only after shrinkScale lowered the scale, and
         // the scale cannot drop below the minimum percent.
         while(!this.tryFit(plotSize, cellSize, totalWidth)) {
            totalWidth = this.measureChildren(context, plotSize, cellSize);
         }
      }

      this.pendingLayout = false;
      // Each case places the group against the owner's edges or centred on the plot area, then
      // removes its size plus the owner's border from that side of the plot area. Type 1 moves to
      // the top margin when shorter than half the plot height. Type 7 and unknown types leave the
      // position unchanged.
      if(super.owner.usesPlotLayout || this.getLayoutInfo().isAutoPlaced()) {
         SeriesHost plotArea = this.getPlotArea();
         int marginX = super.owner.outerX;
         int marginY = super.owner.outerY;
         int borderX = super.owner.borderX;
         int borderY = super.owner.borderY;
         switch(view.getType()) {
         case 0:
            super.left = plotArea.left + (plotArea.width - super.width) / 2;
            super.top = super.owner.height - super.height - marginY;
            plotArea.height -= super.height + borderY;
            this.pendingLayout = true;
            break;
         case 1:
            super.left = super.owner.width - super.width - marginX;
            super.top = plotArea.top + (plotArea.height - super.height) / 2;
            plotArea.width -= super.width + borderX;
            if(super.height < plotSize.y / 2) {
               super.top = marginY;
               plotArea.shrinkTop(super.height + borderY);
            }
            break;
         case 2:
            super.left = plotArea.left + (plotArea.width - super.width) / 2;
            TitleItem title = super.owner.getTitleView();
            super.top = title.isVisible()?title.getBottom() + marginY:marginY;
            plotArea.shrinkTop(super.height + borderY);
            this.pendingLayout = true;
            break;
         case 3:
            super.left = super.owner.width - super.width - marginX;
            super.top = plotArea.top + (plotArea.height - super.height) / 2;
            plotArea.width -= super.width + borderX;
            this.pendingLayout = true;
            break;
         case 4:
            super.left = marginX;
            super.top = plotArea.top + (plotArea.height - super.height) / 2;
            plotArea.shrinkLeft(super.width + borderX);
            this.pendingLayout = true;
            break;
         case 5:
            super.left = super.owner.width - super.width - marginX;
            super.top = marginY;
            plotArea.width -= super.width + borderX;
            break;
         case 6:
            super.left = super.owner.width - super.width - marginX;
            super.top = super.owner.height - super.height - marginY;
            plotArea.width -= super.width + borderX;
            break;
         case 7:
         default:
            break;
         case 8:
            super.left = marginX;
            super.top = marginY;
            plotArea.shrinkLeft(super.width + borderX);
            break;
         case 9:
            super.left = marginX;
            super.top = super.owner.height - super.height - marginY;
            plotArea.shrinkLeft(super.width + borderX);
         }
      }

      // Stores the final size in logical units; refresh then writes the device position back into
      // the layout fractions.
      view.setLogicalSize(context.toLogicalX(super.width), context.toLogicalY(super.height));
      this.refresh();
      int count = this.getChildCount();
      boolean singleRow = totalWidth <= super.width;
      int columns;
      int rows;
      if(singleRow) {
         columns = count;
         rows = 1;
      } else {
         Point2 grid = super.owner.acquireScratch();
         this.computeGrid(super.width, cellSize, grid);
         columns = grid.x;
         rows = grid.y;
         super.owner.releaseScratch();
      }

      int cellWidth = cellSize.x;
      int cellHeight = cellSize.y;
      // Both scratches, for plot and cell size, are released together once the cell size has been
      // copied.
      super.owner.releaseScratches(2);
      if(singleRow) {
         int x = super.left;
         int y = super.top;
         if(super.height - cellHeight > 0) {
            y += (super.height - cellHeight) / 2;
         }

         // Spare width is spread evenly: width 300, total 240 and 3 children give a gap of 20,
         // with 10 before the first item.
         int gap = (super.width - totalWidth) / count;
         int offset = gap / 2;

         for(int i = 0; i < count; ++i) {
            SeriesItem item = this.getChild(i);
            item.setRect(x + offset, y, item.width, cellHeight);
            x += item.width + gap;
         }

      } else {
         int padX;
         int padY;
         int stepX;
         int stepY;
         if(fixedLayout) {
            padX = 0;
            padY = 0;
            stepX = cellWidth;
            stepY = cellHeight;
         } else {
            // Without fixed layout the grid fills the whole group. Cells narrower than their step
            // are centred; wider ones are cut to the step. Rows too short grow to the cell height.
            stepX = super.width / columns;
            stepY = super.height / rows;
            padX = (stepX - cellWidth) / 2;
            padY = (stepY - cellHeight) / 2;
            if(padX < 0) {
               padY = 0;
               padX = 0;
               cellWidth = stepX;
            }

            if(padY <= 0) {
               padY = 0;
               cellHeight = stepY = Math.max(cellHeight, stepY);
            }
         }

         int startX = padX + super.left;
         int startY = padY + super.top;
         int index = 0;

         for(int row = 0; row < rows; ++row) {
            // The index check stops the last row early when the count does not fill the grid.
            for(int column = 0; column < columns && index != count; ++column) {
               this.getChild(index++).setRect(startX + column * stepX, startY + row * stepY, cellWidth, cellHeight);
            }
         }

      }
   }

   /**
    * Steps the scale down by 5 but not below the model's minimum; font 10 with minimum 6 gives a
    * floor of 60%. Returns false once the floor is reached or when the minimum is not below the
    * font size.
    */
   private boolean shrinkScale() {
      SeriesView view = this.getGroupData();
      int fontSize = view.getFontSize();
      int minFontSize = view.getMinFontSize();
      if(fontSize - minFontSize > 0) {
         int minPercent = minFontSize * 100 / fontSize;
         if(this.scalePercent > minPercent) {
            this.scalePercent = Math.max(this.scalePercent - 5, minPercent);
            int count = this.getChildCount();

            for(int i = 0; i < count; ++i) {
               this.getChild(i).scaleFont(this.scalePercent, minFontSize);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Returns false only after a successful font shrink, so the caller measures again. Auto-scale
    * stacks the children in one column capped at 35% of the plot width. Otherwise children go in
    * one row, or a grid when wider than the plot, with height capped at half the plot. When height
    * is still too big, whole rows that fit are kept and the last visible child is marked
    * truncated.
    */
   private boolean tryFit(Point2 plotSize, Point2 cellSize, int totalWidth) {
      int plotWidth = plotSize.x;
      int plotHeight = plotSize.y;
      int cellWidth = cellSize.x;
      int cellHeight = cellSize.y;
      int count = this.getChildCount();
      SeriesView view = this.getGroupData();
      if(this.isAutoScale()) {
         super.width = cellWidth;
         super.height = cellHeight * count;
         int maxWidth = plotWidth * 35 / 100;
         if(super.width > maxWidth) {
            super.width = maxWidth;
         }

         if(super.height > plotHeight && view.isAutoShrink()) {
            if(this.shrinkScale()) {
               return false;
            }

            int fitting = plotHeight / cellHeight;
            int lastIndex;
            if(fitting > 0) {
               super.height = fitting * cellHeight;
               lastIndex = fitting - 1;
            } else {
               lastIndex = 0;
            }

            this.getChild(lastIndex).setTruncated(true);
         }
      } else {
         if(totalWidth <= plotWidth) {
            super.width = totalWidth;
            super.height = cellHeight;
         } else {
            Point2 grid = super.owner.acquireScratch();
            this.computeGrid(plotWidth, cellSize, grid);
            super.width = grid.x * cellWidth;
            super.height = grid.y * cellHeight;
            super.owner.releaseScratch();
         }

         int maxHeight = plotHeight * 50 / 100;
         if(super.height > maxHeight) {
            if(view.isAutoShrink()) {
               if(this.shrinkScale()) {
                  return false;
               }

               int fittingRows = maxHeight / cellHeight;
               if(fittingRows > 0) {
                  super.height = fittingRows * cellHeight;
                  Point2 grid = super.owner.acquireScratch();
                  this.computeGrid(super.width, cellSize, grid);
                  this.getChild(fittingRows * grid.x - 1).setTruncated(true);
                  super.owner.releaseScratch();
               } else {
                  super.height = maxHeight;
                  if(totalWidth > super.width) {
                     Point2 grid = super.owner.acquireScratch();
                     this.computeGrid(super.width, cellSize, grid);
                     this.getChild(grid.x - 1).setTruncated(true);
                     super.owner.releaseScratch();
                  }
               }
            } else {
               super.height = maxHeight;
            }
         }
      }

      return true;
   }

   private int measureChildren(DrawContext context, Point2 plotSize, Point2 cellSize) {
      SeriesView view = this.getGroupData();
      int plotWidth = plotSize.x;
      int plotHeight = plotSize.y;
      int maxWidth;
      int maxHeight;
      // Children are measured against limits: 35% of the plot width for auto-scale, the full width
      // for other fixed layouts, and the current width otherwise. Height is always capped at 40%
      // of the plot.
      if(this.isFixedLayout()) {
         if(this.isAutoScale()) {
            maxWidth = plotWidth * 35 / 100;
            maxHeight = plotHeight * 40 / 100;
         } else {
            maxWidth = plotWidth * 100 / 100;
            maxHeight = plotHeight * 40 / 100;
         }
      } else {
         maxWidth = super.width;
         maxHeight = plotHeight * 40 / 100;
      }

      int widest = 0;
      int tallest = 0;
      int totalWidth = 0;
      int indent = this.maxChildHeight();
      boolean keyAligned = view.isKeyAligned();
      int count = this.getChildCount();

      for(int i = 0; i < count; ++i) {
         SeriesItem item = this.getChild(i);
         item.measureEntry(context, maxWidth, maxHeight, indent, keyAligned);
         widest = Math.max(widest, item.width);
         tallest = Math.max(tallest, item.height);
         totalWidth += item.width;
      }

      cellSize.x = widest;
      cellSize.y = tallest;
      return totalWidth;
   }

   /**
    * Balances the grid: 7 children, width 250 and cell 60 give 4 per row, so 2 rows and (7 + 1) /
    * 2 = 4 columns. A cell wider than the space gives one column with a row per child.
    */
   private void computeGrid(int availableWidth, Point2 cellSize, Point2 grid) {
      int count = this.getChildCount();
      int perRow = availableWidth / cellSize.x;
      int rows = perRow > 0?(count + perRow - 1) / perRow:count;
      grid.x = (count + rows - 1) / rows;
      grid.y = rows;
   }

   private void shiftChildren(int dx, int dy) {
      int index = this.getChildCount();

      while(index-- > 0) {
         this.getChild(index).translate(dx, dy);
      }

   }

   public Format getFormat() {
      return this.getGroupData().createFormat();
   }

   public Object getTarget() {
      return this.getGroupData();
   }

   public String getName() {
      return super.owner.getResourceById(10);
   }

   public short getKind() {
      return 4;
   }

   public boolean isSelectable() {
      return true;
   }

   public void applyFormat(Format format) throws F1Exception {
      this.getGroupData().loadFormat(format);
   }
}
