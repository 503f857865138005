/*
 * Base for the chart's boxed text items. It holds the owning renderer and adds shared painting,
 * measuring, hit testing and layout to the rectangle it extends. Subclasses supply the element
 * that carries frame, text and layout. paint draws shadow and border, and renderTo then lays the
 * element's text inside margins. Positions are stored in the layout as fractions of the plot's
 * offset size, in units of 1/4000. layout converts them to device pixels, and transform converts
 * the current bounds back.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;
import com.f1j.paint.LineStyle;
import com.f1j.paint.Rgn;
import com.f1j.paint.TextFormat;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;

abstract class ChartItem2 extends BoundsRect implements ChartPart {
   public ChartRenderer owner;

   ChartItem2(ChartRenderer owner) {
      this.owner = owner;
   }

   void paintAt(DrawContext context, BoundsRect rect) {
      this.paintRegion(context, rect.left, rect.top, rect.width, rect.height);
   }

   /**
    * The shadow is two strips offset by the owner's shadow size, one along the right edge and one
    * under the bottom. They are drawn before the border so the box covers their inner ends.
    * paintBody runs only while the context is mapping.
    */
   void paintRegion(DrawContext context, int left, int top, int width, int height) {
      ChartOptions options = this.getFrame();
      if(this.owner != null && options.hasShadow()) {
         int shadowX = this.owner.shadowX;
         int shadowY = this.owner.shadowY;
         context.fillRect(left + width, top + shadowY, shadowX, height);
         context.fillRect(left + shadowX, top + height, width, shadowY);
      }

      context.setLineStyle(options.getBorder());
      this.applyStyle(context, options.getDataSource());
      ChartRenderer.drawRectAt(context, left, top, width, height, false);
      if(context.isMapping()) {
         this.paintBody(context);
      }
   }

   /**
    * Paints the frame, then applies the element's format and lays its text out inside the bounds
    * shrunk by the margins. The second inflate restores the bounds, so drawing leaves the item's
    * size unchanged.
    */
   void renderTo(DrawContext context) {
      this.paint(context);
      ChartElement element = this.getRenderState();
      TextFormat format = element.getTextStyle();
      this.owner.applyFormat(context, element);
      Point2 margins = this.owner.acquireScratch();
      this.computeMargins(context, format, margins);
      // draw the text inside the rect shrunk by the margins
      this.inflate(-margins.x, -margins.y);
      context.layoutBoundsFormat(element.appendTo(this.owner.getFormatBuffer()), this, format);
      this.inflate(margins.x, margins.y);
      this.owner.releaseScratch();
   }

   void paintBody(DrawContext context) {
   }

   abstract ChartElement getRenderState();

   abstract ChartOptions getFrame();

   abstract ChartLayout getLayoutInfo();

   public abstract short getKind();

   public abstract Object getTarget();

   public abstract String getName();

   public abstract Format getFormat();

   public abstract boolean isSelectable();

   public abstract void applyFormat(Format format) throws F1Exception;

   public ChartDragTracker createDragTracker(ChartInteractionHandler handler) {
      return new ItemView(handler, this);
   }

   void applyStyle(DrawContext context, ClipHelper helper) {
      context.setClipHelper(helper);
      // an automatic fill is drawn in the window colour
      if(helper.isAuto()) {
         context.getClipState().setColor(1);
      }
   }

   public void paint(DrawContext context) {
      this.paintAt(context, this);
   }

   void addToBounds(BoundsRect bounds) {
      if(this.isVisible()) {
         bounds.union(this.measure());
      }
   }

   /**
    * Starts from the owner's scratch rectangle set to these bounds and grows it by the border
    * weight in device units, with negative conversions counting as 0. Auto-sized or shadowed items
    * grow by at least the owner's border size.
    */
   BoundsRect measure() {
      BoundsRect bounds = this.owner.setScratchRect(this);
      int growX = 0;
      int growY = 0;
      ChartOptions options = this.getFrame();
      LineStyle border = options.getBorder();
      int weight;
      if(!border.isNone()) {
         weight = border.getWeight();
         growX = Math.max(this.owner.toDeviceX(weight), 0);
         growY = Math.max(this.owner.toDeviceY(weight), 0);
      }

      if(this.isAutoSized() || options.hasShadow()) {
         growX = Math.max(growX, this.owner.borderX);
         growY = Math.max(growY, this.owner.borderY);
      }

      bounds.inflate(growX, growY);
      return bounds;
   }

   boolean isFixedLayout() {
      return true;
   }

   public void finish() {
   }

   public boolean hasItems() {
      return this.isVisible();
   }

   boolean isVisible() {
      return true;
   }

   boolean isAutoSized() {
      return false;
   }

   /**
    * Auto-placed items only get prepareLayout. Otherwise the stored fractions become pixels past
    * the owner's border, then size and the afterLayout hook follow. Both paths end clamped into
    * the plot.
    */
   public void layout() {
      ChartLayout layoutInfo = this.getLayoutInfo();
      if(layoutInfo.isAutoPlaced()) {
         this.prepareLayout(layoutInfo);
      } else {
         Point2 size = this.owner.acquireScratch();
         this.owner.fillOffset(size);
         int plotWidth = size.x;
         int plotHeight = size.y;
         this.owner.releaseScratch();
         // stored positions are in 1/4000 of the plot size
         this.left = this.owner.borderX + (layoutInfo.left * plotWidth + 2000) / 4000;
         this.top = this.owner.borderY + (layoutInfo.top * plotHeight + 2000) / 4000;
         this.computeSize(layoutInfo, plotWidth, plotHeight);
         this.afterLayout(layoutInfo);
      }

      this.owner.clampToPlot(this, true);
   }

   public void prepareLayout(ChartLayout layoutInfo) {
   }

   public void computeSize(ChartLayout layoutInfo, int plotWidth, int plotHeight) {
      if(!this.isFixedLayout()) {
         this.width = (layoutInfo.width * plotWidth + 2000) / 4000;
         this.height = (layoutInfo.height * plotHeight + 2000) / 4000;
      }

   }

   public void refresh() {
      this.owner.clampToPlot(this, true);
      ChartLayout layoutInfo = this.getLayoutInfo();
      this.transform(this, layoutInfo);
      this.afterLayout(layoutInfo);
   }

   public void afterLayout(ChartLayout layoutInfo) {
   }

   /**
    * Inverse of layout's scaling, rounded by adding half the plot size: a left 150 pixels past the
    * border on a plot 600 wide gives (600000 + 300) / 600 = 1000.
    */
   void transform(BoundsRect source, BoundsRect target) {
      Point2 size = this.owner.acquireScratch();
      this.owner.fillOffset(size);
      int plotWidth = size.x;
      int plotHeight = size.y;
      this.owner.releaseScratch();
      target.left = ((source.left - this.owner.borderX) * 4000 + plotWidth / 2) / plotWidth;
      target.top = ((source.top - this.owner.borderY) * 4000 + plotHeight / 2) / plotHeight;
      target.width = (source.width * 4000 + plotWidth / 2) / plotWidth;
      target.height = (source.height * 4000 + plotHeight / 2) / plotHeight;
   }

   void setResizable(boolean resizable) {
      this.getLayoutInfo().setAllowResize(resizable);
   }

   void setMovable(boolean movable) {
      this.getLayoutInfo().setAllowMove(movable);
   }

   boolean handleHit(ChartSelector selector) {
      if(this.containsPoint(selector.hitX, selector.hitY)) {
         selector.setPending(this);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sizes the item to its text, limited to percentages of the offset size; 80% of 500 by 400
    * gives 400 by 320. Rotation is cleared first. The layout call writes the measured size into
    * this rectangle, and margins are added last.
    */
   void renderScaled(DrawContext context, int widthPercent, int heightPercent) {
      ChartElement element = this.getRenderState();
      TextFormat format = element.getTextStyle();
      if(format.hasRotation()) {
         format.setRotation(0);
      }

      Point2 size = this.owner.acquireScratch();
      this.owner.fillOffset(size);
      int maxWidth = size.x * widthPercent / 100;
      int maxHeight = size.y * heightPercent / 100;
      this.owner.releaseScratch();
      int flags;
      boolean wrap;
      switch(format.getOrientation()) {
      case 0:
         flags = 32768;
         wrap = true;
         break;
      case 1:
      case 2:
      case 3:
         flags = 8192;
         wrap = true;
         break;
      default:
         flags = 8192;
         wrap = false;
      }

      format.setWrapText(wrap);
      format.setMultiLine(wrap);
      format.setAutoFit(wrap);
      FormatBuffer buffer = element.appendTo(this.owner.getFormatBuffer());
      this.width = maxWidth;
      this.height = maxHeight;
      context.setFont(element.getTextObj());
      context.layoutBoundsFormat(buffer, this, format, flags);
      // text outgrew the limits: clamp and lay it out again
      if(this.width > maxWidth || this.height > maxHeight) {
         this.width = Math.min(this.width, maxWidth);
         this.height = Math.min(this.height, maxHeight);
         // Only wrapping text is laid out again in the clamped size; other text just keeps the
         // clamped bounds.
         if(wrap) {
            context.layoutBoundsFormat(buffer, this, format, 67108864);
         }
      }

      Point2 margins = this.owner.acquireScratch();
      this.computeMargins(context, format, margins);
      this.inflate(margins.x, margins.y);
      this.owner.releaseScratch();
   }

   /**
    * Margins scale with font height and are larger across the text direction: orientations 0 and 1
    * give 20% horizontally and 30% vertically, so a height of 20 yields 4 by 6. Orientations 2 and
    * 3 swap the two values.
    */
   private void computeMargins(DrawContext context, TextFormat format, Point2 margins) {
      int fontHeight = context.getFontHeight();
      switch(format.getOrientation()) {
      case 0:
      case 1:
         margins.x = fontHeight * 20 / 100;
         margins.y = fontHeight * 30 / 100;
         break;
      case 2:
      case 3:
         margins.x = fontHeight * 30 / 100;
         margins.y = fontHeight * 20 / 100;
         break;
      default:
         margins.x = margins.y = fontHeight * 30 / 100;
      }

   }

   public void addRegions(Rgn region) {
      ChartSelector.addBoundsMarkers(region, this);
   }

   public void readBounds(int[] indices) {
   }
}
