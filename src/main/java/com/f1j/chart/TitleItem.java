/*
 * Lays out and draws a text item whose data comes from the renderer's series set. positionAtCenter
 * sizes the text to at most 78% by 48% of the offset size and centres it near the top. It keeps
 * that position as the anchor. The user's displacement from the anchor is stored in the layout in
 * 1/4000 units. prepareLayout applies it, and afterLayout recomputes it from the current position.
 */
package com.f1j.chart;

import com.f1j.paint.DrawContext;
import com.f1j.paint.IntPair;
import com.f1j.paint.Point2;
import com.calnodor.util.F1Exception;

class TitleItem extends ChartItem2 {
   public int anchorX;
   public int anchorY;

   TitleItem(ChartRenderer owner) {
      super(owner);
   }

   public ChartTextObject getLabelData() {
      return super.owner.getSeriesSet();
   }

   public boolean isVisible() {
      return this.getLabelData().isShown();
   }

   public void prepareLayout(ChartLayout layoutInfo) {
      this.offsetBy(layoutInfo);
   }

   public void offsetBy(ChartLayout layoutInfo) {
      IntPair offset = layoutInfo.getOffset();
      int offsetX = offset.x;
      int offsetY = offset.y;
      if(offsetX != 0 || offsetY != 0) {
         Point2 size = super.owner.acquireScratch();
         super.owner.fillOffset(size);
         int plotWidth = size.x;
         int plotHeight = size.y;
         super.owner.releaseScratch();
         // The half unit takes the offset's sign so negative values also round to nearest despite
         // truncating division. An offset of -7 on 1000 pixels gives (-7000 - 2000) / 4000 = -2,
         // not -1.
         super.left += (offsetX * plotWidth + (offsetX < 0?-4000:4000) / 2) / 4000;
         super.top += (offsetY * plotHeight + (offsetY < 0?-4000:4000) / 2) / 4000;
      }

   }

   public void afterLayout(ChartLayout layoutInfo) {
      this.adjustOffset(layoutInfo);
   }

   public void adjustOffset(ChartLayout layoutInfo) {
      int dx = super.left - this.anchorX;
      int dy = super.top - this.anchorY;
      int offsetX = 0;
      int offsetY = 0;
      // A pinned layout or an unmoved item stores a zero offset. Otherwise 30 pixels right on a
      // plot 600 wide stores (120000 + 300) / 600 = 200.
      if(!layoutInfo.isPinned() && (dx != 0 || dy != 0)) {
         Point2 size = super.owner.acquireScratch();
         super.owner.fillOffset(size);
         int plotWidth = size.x;
         int plotHeight = size.y;
         super.owner.releaseScratch();
         offsetX += (dx * 4000 + (dx < 0?-plotWidth:plotWidth) / 2) / plotWidth;
         offsetY += (dy * 4000 + (dy < 0?-plotHeight:plotHeight) / 2) / plotHeight;
      }

      layoutInfo.setOffset(offsetX, offsetY);
   }

   void paintBody(DrawContext context) {
      context.getMapFactory().createArea((short)104).setArea(this);
   }

   void dispatchHit(DrawContext context, ChartSelector selector) {
      if(context == null) {
         if(selector.isNone()) {
            selector.tryMatch(this);
         } else if(this.isVisible() && super.owner.intersectsClip(this)) {
            this.handleHit(selector);
         }
      } else if(this.isVisible() && super.owner.intersectsClip(this)) {
         this.renderTo(context);
      }

   }

   ChartLayout getLayoutInfo() {
      return this.getLabelData().getLayout();
   }

   ChartOptions getFrame() {
      return this.getLabelData();
   }

   ChartElement getRenderState() {
      return this.getLabelData();
   }

   void positionAtCenter(DrawContext context) {
      this.renderScaled(context, 78, 48);
      super.left = this.anchorX = (super.owner.width - super.width) / 2;
      // The top sits 2% of the owner's height below the border.
      super.top = this.anchorY = super.owner.borderY + super.owner.height * 2 / 100;
   }

   public Format getFormat() {
      return this.getLabelData().createFormat();
   }

   public Object getTarget() {
      return this.getLabelData();
   }

   public String getName() {
      return super.owner.getResourceById(9);
   }

   public short getKind() {
      return 2;
   }

   public boolean isSelectable() {
      return true;
   }

   public void applyFormat(Format format) throws F1Exception {
      this.getLabelData().loadFormat(format);
   }
}
