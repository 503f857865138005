/*
 * Draws the plot-area element's text as a centred block inside the owning renderer. Layout is
 * lazy: the constructor and markDirty set a flag, and the next drawing dispatch sizes the text and
 * centres it before painting.
 */
package com.f1j.chart;

import com.f1j.paint.DrawContext;
import com.calnodor.util.F1Exception;

class BlankItem extends ChartItem2 {
   public int centerX;
   public int centerY;
   /**
    * Set by markDirty and cleared by flushPending, so centring runs once per change rather than on
    * every paint.
    */
   private boolean needsLayout;

   BlankItem(ChartRenderer owner) {
      super(owner);
      this.markDirty();
   }

   public ChartElement getStyle() {
      return super.owner.getDocument().getPlotArea();
   }

   public boolean isVisible() {
      return this.getStyle().isShown();
   }

   /**
    * Returns code 12 only when the item is shown and contains the point; otherwise the caller's
    * code passes through.
    */
   short resolveCode(int x, int y, short code) {
      return (this.isVisible() && this.containsPoint(x, y)?12:code);
   }

   void flushPending(DrawContext context) {
      if(this.needsLayout) {
         this.centerOnParent(context);
         this.needsLayout = false;
      }

   }

   void dispatchHit(DrawContext context, ChartSelector selector) {
      if(context != null) {
         this.flushPending(context);
         if(this.isVisible()) {
            this.renderTo(context);
         }
      }

   }

   void markDirty() {
      this.needsLayout = true;
   }

   ChartLayout getLayoutInfo() {
      return this.getStyle().getLayout();
   }

   ChartOptions getFrame() {
      return this.getStyle();
   }

   ChartElement getRenderState() {
      return this.getStyle();
   }

   void centerOnParent(DrawContext context) {
      this.renderScaled(context, 80, 80);
      // For an owner 600 wide and text 200 wide, left becomes 200; the same value is kept in
      // centerX.
      super.left = this.centerX = (super.owner.width - super.width) / 2;
      super.top = this.centerY = (super.owner.height - super.height) / 2;
   }

   public Format getFormat() {
      return null;
   }

   public Object getTarget() {
      return null;
   }

   public String getName() {
      return null;
   }

   public short getKind() {
      return -1000;
   }

   public boolean isSelectable() {
      return false;
   }

   public void applyFormat(Format format) throws F1Exception {
   }
}
