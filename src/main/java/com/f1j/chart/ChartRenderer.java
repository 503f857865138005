/*
 * Paints a chart document onto a DrawContext, or hit tests it against a ChartSelector when render
 * gets a null context. It owns the plot, title, legend and blank chart-area views, and chooses the
 * plot view class from the document's chart type. The views are laid out lazily: markAllDirty sets
 * needsFullLayout, and the next painting render runs readLayoutMetrics before painting. Chart
 * events set dirty and repaint flags, and flushRepaints turns those flags into host invalidations.
 * Callers share one set of scratch objects (format buffer, path buffer, rectangles and a
 * stack-like Point2 pool), so each result is valid only until the next call that reuses it.
 */
package com.f1j.chart;

import com.f1j.math.MathUtil;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.DrawContext;
import com.f1j.paint.LineFormat;
import com.f1j.paint.PaintLayer;
import com.f1j.paint.Point2;
import com.f1j.paint.PolygonData;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public class ChartRenderer extends ChartItem2 {
   private ChartHost host;
   private ChartModel2 document;
   private ChartSource options;
   private ChartTextObject seriesSet;
   private SeriesView legendModel;
   private SeriesHost plotView;
   private TitleItem titleView;
   private ItemGroup legendView;
   private BlankItem chartView;
   private BoundsRect clipRect;
   private BoundsRect scratchRect;
   private Bounds sizeRect;
   private Bounds offsetRect;
   private FormatBuffer formatBuffer;
   private PolygonData pathBuffer;
   /**
    * Works as a stack with poolIndex: acquireScratch hands out the Point2 at poolIndex and grows
    * the pool only when needed, and the release methods move the index back. Every acquire must be
    * matched by a release, or the pool keeps growing and later callers get a different slot.
    */
   private Array graphicsPool;
   /**
    * Percentage pushed into the DrawContext for the length of a painting render, then replaced by
    * the context's previous scale.
    */
   private int scalePercent;
   /**
    * Captured from the context in readLayoutMetrics and used by toDeviceX and toDeviceY; until the
    * first layout it is 0, so those conversions return 0.
    */
   private int resolutionX;
   private int resolutionY;
   /**
    * Copied from the document by refreshUsesPlotLayout; it picks which of the two layout paths
    * readLayoutMetrics takes.
    */
   boolean usesPlotLayout;
   boolean needsFullLayout;
   boolean plotDirty;
   boolean legendDirty;
   /**
    * The metrics from insetX down to frameY are fixed amounts passed through the context's scaleX
    * or scaleY in readLayoutMetrics; all are 0 until the first full layout. borderX and borderY
    * also drive pushOffset and popOffset.
    */
   public int insetX;
   public int insetY;
   public int shadowX;
   public int shadowY;
   public int borderX;
   public int borderY;
   public int outerX;
   public int outerY;
   public int frameX;
   public int frameY;
   private int poolIndex;
   /**
    * Set by onChartEvent and cleared together by flushRepaints; repaintChart takes precedence over
    * the three narrower flags.
    */
   private boolean repaintChart;
   private boolean repaintLegend;
   private boolean repaintPlot;
   private boolean repaintTitle;

   /**
    * The sub views and scratch objects are built before initViews, which may construct a plot view
    * that takes this renderer. markAllDirty at the end makes the first painting render do a full
    * layout. host stays null with this constructor, so lookupResource returns null and
    * getHostCallback returns no selector.
    */
   public ChartRenderer(ChartModel2 document) {
      super(null);
      this.document = document;
      this.scalePercent = 100;
      this.legendView = new ItemGroup(this);
      this.titleView = new TitleItem(this);
      this.chartView = new BlankItem(this);
      this.clipRect = new BoundsRect();
      this.scratchRect = new BoundsRect();
      this.sizeRect = new Bounds();
      this.offsetRect = new Bounds();
      this.formatBuffer = new FormatBuffer();
      this.pathBuffer = new PolygonData();
      this.graphicsPool = new Array();
      this.initViews();
      this.markAllDirty();
   }

   ChartRenderer(ChartModel2 document, ChartHost host) {
      this(document);
      this.host = host;
   }

   /** The renderer's own box is the whole view. */
   void setViewSize(int width, int height) {
      this.setRect(0, 0, width, height);
   }

   /**
    * Paints with no selector, so render does no hit testing beyond what the views do with null.
    */
   public void paint2(DrawContext context) {
      this.render(context, (ChartSelector)null);
   }

   public String getResourceString(int id, String arg) {
      return this.lookupResource(id, arg, null, null);
   }

   public String formatResource(int id, String arg, String arg2) {
      return this.lookupResource(id, arg, arg2, null);
   }

   /**
    * Returns null when no host is attached; otherwise formats resource id with up to three
    * arguments from the host group's resources.
    */
   public String lookupResource(int id, String arg, String arg2, String arg3) {
      return this.host != null?Resources.getResources(this.host.getGroup()).getFormattedString(id, arg, arg2, arg3):null;
   }

   /**
    * Every caller gets the same buffer, cleared first, so text left by an earlier caller is lost.
    */
   public FormatBuffer getFormatBuffer() {
      this.formatBuffer.clear();
      return this.formatBuffer;
   }

   /**
    * Example: with poolIndex 2 and a pool of two points, a new Point2 is added, the one at index 2
    * is returned and poolIndex becomes 3.
    */
   public Point2 acquireScratch() {
      if(this.poolIndex >= this.graphicsPool.getSize()) {
         this.graphicsPool.add(new Point2());
      }

      return (Point2)this.graphicsPool.getObject(this.poolIndex++);
   }

   public void releaseScratch() {
      --this.poolIndex;
   }

   public void releaseScratches(int count) {
      this.poolIndex -= count;
   }

   public PolygonData getPathBuffer() {
      return this.pathBuffer;
   }

   public BoundsRect getScratchRect() {
      return this.scratchRect;
   }

   /**
    * Copies rect into the shared scratch rectangle and returns that shared object, not the
    * argument.
    */
   public BoundsRect setScratchRect(BoundsRect rect) {
      this.scratchRect.copyRect(rect);
      return this.scratchRect;
   }

   public BoundsRect clearScratchRect() {
      this.scratchRect.setRect(0, 0, 0, 0);
      return this.scratchRect;
   }

   public Bounds clearSizeRect() {
      this.sizeRect.set(0, 0, 0, 0);
      return this.sizeRect;
   }

   public Bounds clearOffsetRect() {
      this.offsetRect.set(0, 0, 0, 0);
      return this.offsetRect;
   }

   public void applySeriesFill(ClipHelper target, SeriesInterface series) {
      this.applyFill(target, series.getAppearance().getFill(), series.getColorIndex(), series.isSwapped(), series.isForceSolid());
   }

   public void drawItem(ClipHelper target, ChartSeriesSpec spec) {
      this.applyFill(target, spec.getAppearance().getFill(), spec.getColorIndex(), false, false);
   }

   /**
    * Custom fills are copied whole, and forceSolid then only sets pattern 1. Auto fills use
    * pattern 1 with autoColor as the foreground and keep the source back color. Other fills keep
    * their own pattern and foreground, and forceSolid turns a solid one into pattern 1. Example:
    * auto, autoColor 5, back color 2, swapColors true gives foreground 2 and background 5.
    * Swapping is never applied to custom fills.
    */
   public void applyFill(ClipHelper target, ClipHelper source, int autoColor, boolean swapColors, boolean forceSolid) {
      if(source.isCustom()) {
         target.copyFrom(source);
         if(forceSolid) {
            target.setPattern(1);
         }
      } else {
         int backColor = source.getBackColor();
         int pattern;
         int foreColor;
         if(source.isAuto()) {
            pattern = 1;
            foreColor = autoColor;
         } else {
            pattern = source.getPattern();
            foreColor = source.getForeColor();
            if(forceSolid && source.isSolid()) {
               pattern = 1;
            }
         }

         if(swapColors) {
            int swap = foreColor;
            foreColor = backColor;
            backColor = swap;
         }

         target.set(pattern, foreColor, backColor, false);
      }

   }

   /**
    * Unlike lookupResource this still looks up a string when no host is attached, passing a null
    * group.
    */
   public String getResourceById(int id) {
      return Resources.getResources(this.host != null?this.host.getGroup():null).getString(id);
   }

   public int getScalePercent() {
      return this.scalePercent;
   }

   public void setScalePercent(int scalePercent) {
      this.scalePercent = scalePercent;
   }

   /**
    * Opens a new canvas layer created with level 100 and owned by this renderer, and makes it the
    * context's current layer.
    */
   void queuePaint(DrawContext context) {
      PaintLayer layer = context.getCanvas().createLayer((short)100);
      layer.setOwner(this);
      context.beginLayer(layer);
   }

   /** A hit test runs on the last layout; only the layout mode is brought up to date. */
   void prepareHitTest(ChartSelector selector) {
      this.refreshUsesPlotLayout();
   }

   void refreshUsesPlotLayout() {
      this.usesPlotLayout = this.document.usesPlotLayout();
   }

   /**
    * The checks run against this box shifted by pushOffset and undone by popOffset. The rect is
    * first shifted so its right edge does not pass ours, then its left is clamped, so a too wide
    * rect without shrinkToFit keeps our left edge and overflows on the right. Example: our left 0
    * and width 100, rect left 80 and width 50 gives right 130, so left becomes 50. With
    * shrinkToFit, a width of 150 becomes left 0 and width 100. Height is handled the same way.
    */
   void clampToPlot(BoundsRect rect, boolean shrinkToFit) {
      this.pushOffset();
      if(shrinkToFit && rect.width > ((ChartItem2)this).width) {
         rect.left = ((BoundsRect)this).left;
         rect.width = super.width;
      } else {
         if(rect.getRight() > this.getRight()) {
            rect.left -= rect.getRight() - this.getRight();
         }

         if(rect.left < ((BoundsRect)this).left) {
            rect.left = ((BoundsRect)this).left;
         }
      }

      if(shrinkToFit && rect.height > ((ChartItem2)this).height) {
         rect.top = ((BoundsRect)this).top;
         rect.height = super.height;
      } else {
         if(rect.getBottom() > this.getBottom()) {
            rect.top -= rect.getBottom() - this.getBottom();
         }

         if(rect.top < ((BoundsRect)this).top) {
            rect.top = ((BoundsRect)this).top;
         }
      }

      this.popOffset();
   }

   /**
    * A chart layout event marks everything dirty and makes the plot, series, data point and legend
    * layout flags moot; a chart repaint event does the same for the narrower repaint flags. Init
    * plot layout marks the plot view dirty on its own path. Every event ends by asking the host
    * for an update with code 4, even if no flag was set.
    */
   void onChartEvent(ChartEvent event) {
      if(event.isInitPlotLayout()) {
         this.plotView.markDirty();
      }

      if(event.isLayoutChart()) {
         this.markAllDirty();
      } else {
         if(event.isLayoutPlot() || event.isLayoutSeries() || event.isLayoutDataPoint()) {
            this.markPlotDirty();
         }

         if(event.isLayoutLegend()) {
            this.markLegendDirty();
         }
      }

      if(event.isRepaintChart()) {
         this.repaintChart = true;
      } else {
         if(event.isRepaintLegend()) {
            this.repaintLegend = true;
         }

         if(event.isRepaintPlot() || event.isRepaintSeries() || event.isRepaintDataPoint()) {
            this.repaintPlot = true;
         }

         if(event.isRepaintTitle()) {
            this.repaintTitle = true;
         }
      }

      this.host.requestUpdate(4);
   }

   /**
    * Invalidates the whole host or the measured box of each flagged view. The finally block clears
    * all four flags even when measuring or invalidating throws.
    */
   void flushRepaints() {
      try {
         if(this.repaintChart) {
            this.host.invalidate();
         } else {
            if(this.repaintLegend) {
               this.host.invalidate(this.legendView.measure());
            }

            if(this.repaintPlot) {
               this.host.invalidate(this.plotView.measure());
            }

            if(this.repaintTitle) {
               this.host.invalidate(this.titleView.measure());
            }
         }
      } finally {
         this.repaintChart = this.repaintTitle = this.repaintPlot = this.repaintLegend = false;
      }

   }

   // Moves the item back inside the plot along a line of the given slope; stores the shift in delta.
   boolean keepInsidePlot(double slope, BoundsRect item, BoundsRect delta) {
      int origX = item.left;
      int origY = item.top;
      int newX = origX;
      int newY = origY;
      this.pushOffset();
      if(newX < ((BoundsRect)this).left) {
         newY = (int)((double)newY - slope * (double)(newX - ((BoundsRect)this).left) + 0.5D);
         newX = ((BoundsRect)this).left;
      } else if(newX + item.width > ((BoundsRect)this).left + ((ChartItem2)this).width) {
         newY = (int)((double)newY - slope * (double)(newX - (((BoundsRect)this).left + ((ChartItem2)this).width - item.width)) + 0.5D);
         newX = ((BoundsRect)this).left + ((ChartItem2)this).width - item.width;
      }

      if(newY < ((BoundsRect)this).top) {
         newX = (int)((double)newX - (double)(newY - ((BoundsRect)this).top) / slope + 0.5D);
         newY = ((BoundsRect)this).top;
      } else if(newY + item.height > ((BoundsRect)this).top + super.height) {
         newX = (int)((double)newX - (double)(newY - (((BoundsRect)this).top + super.height - item.height)) / slope + 0.5D);
         newY = ((BoundsRect)this).top + super.height - item.height;
      }

      boolean moved = newX != origX || newY != origY;
      if(moved) {
         delta.setPosition(newX - item.left, newY - item.top);
      }

      this.popOffset();
      return moved;
   }

   boolean intersectsClip(BoundsRect rect) {
      return this.clipRect.intersects(rect);
   }

   // With a null context this only performs hit testing for the selector.
   void render(DrawContext context, ChartSelector selector) {
      int savedScale = -1;
      try {
         boolean hasData = this.document.hasData();
         if(context == null) {
            if(selector.isNone()) {
               // A clip of 200000 square starting at -100000 is meant to hit every item. If the
               // renderer itself matches the selector, no view is tested.
               this.clipRect.setRect(-100000, -100000, 200000, 200000);
               if(selector.tryMatch(this)) {
                  return;
               }
            } else {
               // Hit tests clip to the single pixel at the selector's point, and use only the
               // layout already done.
               this.clipRect.setRect(selector.hitX, selector.hitY, 1, 1);
               this.prepareHitTest(selector);
               if(!hasData) {
                  return;
               }
            }
         } else {
            savedScale = context.getScale();
            context.setScale(this.scalePercent);
            if(!hasData) {
               if(this.chartView.isVisible()) {
                  context.setBrush(1);
                  context.fillArea(this);
                  this.chartView.dispatchHit(context, selector);
                  return;
               }

               this.paintMessage(context, this.getResourceById(26));
               return;
            }

            // Painting clips to the context's current pen state, which intersectsClip then tests
            // items against.
            this.clipRect.copyFrom(context.getPenState());
            // Layout runs once after markAllDirty, and only on a painting render with data, since
            // readLayoutMetrics needs the context's scale and resolution.
            if(this.needsFullLayout) {
               this.readLayoutMetrics(context);
               this.needsFullLayout = false;
            }

            this.paint(context);
         }

         this.plotView.updateSelection(context, selector);
         this.titleView.dispatchHit(context, selector);
         this.legendView.dispatchHit(context, selector);
         this.chartView.dispatchHit(context, selector);
         if(selector != null) {
            selector.paint(context, this.clipRect);
         }
      } catch (Throwable e) {
         if(context != null) {
            this.paintMessage(context, e.toString());
         }
      } finally {
         if(savedScale != -1) {
            context.setScale(savedScale);
         }
      }
   }

   ChartDataSource getChartTheme() {
      return this.document.getLayout();
   }

   /**
    * Fills size with this box's width and height, read between pushOffset and popOffset.
    */
   void fillOffset(Point2 size) {
      this.pushOffset();
      size.x = ((ChartItem2)this).width;
      size.y = super.height;
      this.popOffset();
   }

   ChartLayout getLayoutInfo() {
      return this.document.getAxes().getLayout();
   }

   ChartOptions getFrame() {
      return this.getRenderState();
   }

   ChartElement getRenderState() {
      return this.document.getAxes();
   }

   BlankItem getChartView() {
      return this.chartView;
   }

   ItemGroup getLegendView() {
      return this.legendView;
   }

   SeriesHost getPlotView() {
      return this.plotView;
   }

   TitleItem getTitleView() {
      return this.titleView;
   }

   ChartModel2 getDocument() {
      return this.document;
   }

   ChartSource getOptions() {
      return this.options;
   }

   ChartTextObject getSeriesSet() {
      return this.seriesSet;
   }

   SeriesView getLegendModel() {
      return this.legendModel;
   }

   ChartSelector getHostCallback() {
      return this.host != null?this.host.getSelector():null;
   }

   ChartHost getHost() {
      return this.host;
   }

   /**
    * The three model references are refreshed on every call. The plot view is rebuilt only when it
    * is missing or does not support the document's current chart type code, and the host
    * selector's state is saved and restored around the swap. Bar charts get the view from mapper
    * 58 when the options are precise, otherwise a BarChartHost; other charts get mapper 59 or a
    * DataGroup. Because createPlotView returns null when it fails, plotView can be null afterward.
    */
   void initViews() {
      this.options = this.document.getSeriesContainer();
      this.seriesSet = this.document.getAxesModel();
      this.legendModel = this.document.getDataTable();
      if(this.plotView == null || !this.plotView.supportsType(this.document.getChartTypeCode())) {
         ChartSelector selector = this.getHostCallback();
         if(selector != null) {
            selector.saveState();
         }

         if(this.document.isBarChart()) {
            if(this.options.isPrecise()) {
               this.plotView = this.createPlotView((short)58);
            } else {
               this.plotView = new BarChartHost(this);
            }
         } else if(this.options.isPrecise()) {
            this.plotView = this.createPlotView((short)59);
         } else {
            this.plotView = new DataGroup(this);
         }

         if(selector != null) {
            selector.restoreState();
         }
      }

   }

   /**
    * Schedules a full layout on the next painting render and flags the plot, legend and chart
    * views dirty.
    */
   void markAllDirty() {
      this.needsFullLayout = true;
      this.markPlotDirty();
      this.markLegendDirty();
      this.refreshChartView();
   }

   void refreshChartView() {
      this.chartView.markDirty();
   }

   void markLegendDirty() {
      this.legendDirty = true;
   }

   void markPlotDirty() {
      this.plotDirty = true;
   }

   /**
    * With plot layout, the plot frame is laid out first, a visible title is centered and the
    * plot's top is shrunk to make room for it, a visible legend is laid out, and then the plot
    * finishes. Otherwise each view lays itself out and the title and legend are then positioned.
    * Either way the document's bounds end up as this box's size converted to twips, with the
    * origin at 0,0.
    */
   void readLayoutMetrics(DrawContext context) {
      this.initViews();
      this.insetX = context.scaleX(18);
      this.insetY = context.scaleX(18);
      this.shadowX = context.scaleX(36);
      this.shadowY = context.scaleY(36);
      this.borderX = context.scaleX(72);
      this.borderY = context.scaleY(72);
      this.outerX = context.scaleX(144);
      this.outerY = context.scaleY(144);
      this.frameX = context.scaleX(360);
      this.frameY = context.scaleY(360);
      this.resolutionX = context.getResolutionX();
      this.resolutionY = context.getResolutionY();
      this.refreshUsesPlotLayout();
      if(this.usesPlotLayout) {
         this.plotView.paintFrame(context);
         if(this.titleView.isVisible()) {
            this.titleView.positionAtCenter(context);
            // Example: a title 200 high with anchorY 30 and outerY 144 shrinks the plot top by 200
            // + 60 - 144 = 116.
            this.plotView.shrinkTop(((BoundsRect)this.titleView).height + this.titleView.anchorY * 2 - this.outerY);
            this.titleView.refresh();
         }

         if(this.legendView.isVisible()) {
            this.legendView.updateLayout(context);
         }

         this.plotView.postPaint(context);
         this.plotView.refresh();
      } else {
         this.plotView.layout();
         if(this.titleView.isVisible()) {
            this.titleView.positionAtCenter(context);
            this.titleView.layout();
         }

         if(this.legendView.isVisible()) {
            this.legendView.layout();
            this.legendView.updateLayout(context);
         }
      }

      this.document.getBounds().setBounds(0, 0, context.toTwipsX(((ChartItem2)this).width), context.toTwipsY(super.height));
   }

   void drawLayer(DrawContext context, SeriesInterface series) {
      this.applySeriesFill(context.getClipState(), series);
   }

   void paintItem(DrawContext context, ChartSeriesSpec spec) {
      this.drawItem(context.getClipState(), spec);
   }

   void paintFill(DrawContext context, ClipHelper fill, int autoColor) {
      this.applyFill(context.getClipState(), fill, autoColor, false, false);
   }

   void applyFormat(DrawContext context, ChartElement element) {
      context.setFont(element.getTextObj());
      context.setTextColor(element.getSourceIndex());
   }

   void paintFrame(DrawContext context, SeriesInterface series) {
      this.paintRegion(context, series.getAppearance().getLine(), series.getColorIndex(), series.getLineWeight());
   }

   void paintText(DrawContext context, LabelSpec label) {
      this.paintRegion(context, label.getLine(), label.getColorIndex(), label.getLineWeight());
   }

   /**
    * Auto lines use style 1 with the caller's weight and color index; other lines use their own
    * style, width and color.
    */
   void paintRegion(DrawContext context, LineFormat line, int colorIndex, int weight) {
      if(line.isAuto()) {
         context.setLineAttributes(1, weight, colorIndex);
      } else {
         context.setLineAttributes(line.getStyle(), line.getWidth(), line.getColor());
      }

   }

   /**
    * Auto markers take both colors from ChartDefaults by index. Other markers use backgroundIndex
    * for the pen and foregroundIndex for the brush. A color of -1 resets the brush or clears the
    * pen, so that part is not drawn; otherwise the pen is set with width 20.
    */
   void applyLineStyle(DrawContext context, Marker marker, int index) {
      int penColor = marker.auto?ChartDefaults.getColorIndex(index):marker.backgroundIndex;
      int brushColor = marker.auto?ChartDefaults.getFillColorIndex(index):marker.foregroundIndex;
      if(brushColor == -1) {
         context.resetBrush();
      } else {
         context.setBrush(brushColor);
      }

      if(penColor == -1) {
         context.clearPen();
      } else {
         context.setPen(20, penColor);
      }

   }

   /**
    * Style comes from ChartDefaults for auto markers, and style 0 draws nothing. Styles 4, 5 and 9
    * fill the box with no pen and then restore it: 4 adds an X, 5 an X plus a vertical bar, and 9
    * a plus sign, each inset one pixel from the edges. Styles 6 and 11 paint a half width
    * rectangle starting at the center and at the left edge.
    */
   void paintMarker(DrawContext context, Marker marker, BoundsRect box, int index) {
      short style = marker.auto?ChartDefaults.getLineStyleCode(index):marker.style;
      if(style != 0) {
         this.applyLineStyle(context, marker, index);
         switch(style) {
         case 1:
            fillRect(context, box);
            break;
         case 2: {
            // diamond
            PolygonData path = this.getPathBuffer();
            path.count = 4;
            path.xs[0] = path.xs[2] = box.getCenterX();
            path.xs[1] = box.left;
            path.xs[3] = box.getRight();
            path.ys[0] = box.top;
            path.ys[1] = path.ys[3] = box.getCenterY();
            path.ys[2] = box.getBottom();
            context.drawPath(path);
            break;
         }
         case 3:
         case 10: {
            // triangle, pointing up for 3 and down for 10
            PolygonData path = this.getPathBuffer();
            path.count = 3;
            path.xs[0] = box.getCenterX();
            path.xs[1] = box.left;
            path.xs[2] = box.getRight();
            path.ys[0] = style == 3?box.top:box.getBottom();
            path.ys[1] = path.ys[2] = style == 3?box.top + box.height:box.top;
            context.drawPath(path);
            break;
         }
         case 4:
         case 5:
         case 9:
            context.clearPen();
            context.fillArea(box);
            this.applyLineStyle(context, marker, index);
            if(style != 9) {
               context.lineSegment(box.left + 1, box.top + 1, box.left + box.width - 2, box.top + box.height - 2);
               context.lineSegment(box.left + 1, box.top + box.height - 2, box.left + box.width - 2, box.top + 1);
            }

            if(style != 4) {
               context.lineSegment(box.getCenterX(), box.top + 1, box.getCenterX(), box.top + box.height - 2);
               if(style != 5) {
                  context.lineSegment(box.left + 1, box.getCenterY(), box.left + box.width - 2, box.getCenterY());
               }
            }
            break;
         case 6:
            context.paintRect(box.getCenterX(), box.top, box.getHalfWidth() + 1, box.height + 1);
            break;
         case 7:
            fillRect(context, box);
            break;
         case 8:
            context.drawOval(box.left, box.top, box.width, box.height);
            break;
         case 11:
            context.paintRect(box.left, box.top, box.getHalfWidth() + 1, box.height + 1);
            break;
         default:
            break;
         }
      }
   }

   /**
    * A fill set to none still sets brush 1; every other fill goes through applyStyle.
    */
   void paintBody(DrawContext context, ClipHelper fill) {
      if(fill.isNone()) {
         context.setBrush(1);
      } else {
         this.applyStyle(context, fill);
      }

   }

   /**
    * Size is scaled and capped by maxSize unless that is -1, then its parity is set per style so
    * the shape centers cleanly. Example for size 10: style 1 gives (10 - 2) | 1 = 9, styles 2, 3,
    * 8 and 10 keep 10, and the rest give 11. The box is a square centered on the point. Styles 6,
    * 7 and 11 are then flattened to 10% of the size, so size 21 gives height 2.
    */
   static void computeMarkerBounds(DrawContext context, int centerX, int centerY, int maxSize, Marker marker, BoundsRect bounds, int index) {
      short style = marker.auto?ChartDefaults.getLineStyleCode(index):marker.style;
      if(style == 0) {
         bounds.setRect(centerX, centerY, 0, 0);
      } else {
         int size = context.scaleX(marker.getSize());
         if(maxSize != -1) {
            size = Math.min(maxSize, size);
         }

         switch(style) {
         case 1:
            size = size - 2 | 1;
            break;
         case 2:
         case 3:
         case 8:
         case 10:
            size &= -2;
            break;
         default:
            size |= 1;
         }

         bounds.setRect(centerX - size / 2, centerY - size / 2, size, size);
         switch(style) {
         case 6:
         case 7:
         case 11:
            int barHeight = size * 10 / 100;
            bounds.setRect(centerX - size / 2, centerY - barHeight / 2, size, barHeight);
         default:
         }
      }
   }

   /**
    * The path is reset, and a wedge starts at the center when fromCenter is set. Points are added
    * at offsets 0, step, 2*step and so on, and the last one is clamped to exactly startAngle +
    * sweep. The step is 12 for radius under 10, 7 for radius 50 and 3 from radius 90 up. A sweep
    * of zero or less adds only the start point.
    */
   static void buildArcPath(PolygonData path, BoundsRect box, double startAngle, double sweep, boolean fromCenter) {
      int radius = box.getHalfWidth();
      int centerX = box.getCenterX();
      int centerY = box.getCenterY();
      path.count = 0;
      if(fromCenter) {
         path.add(centerX, centerY);
      }

      // step size shrinks as the radius grows, between 3 and 12
      int step = Math.max(3, Math.min(12, 12 - radius / 10));
      int offset = 0;

      while(true) {
         double angle = startAngle + Math.min(offset, sweep);
         path.add((int)((double)centerX + (double)radius * MathUtil.cos(angle) + 0.5D), (int)((double)centerY + (double)radius * MathUtil.sin(angle) + 0.5D));
         if((double)offset >= sweep) {
            return;
         }

         offset += step;
      }
   }

   /**
    * Width and height are widened by one so the fill covers the rect's right and bottom edges.
    */
   static void fillRect(DrawContext context, BoundsRect rect) {
      context.paintRect(rect.left, rect.top, rect.width + 1, rect.height + 1);
   }

   static void drawRect(DrawContext context, BoundsRect rect, boolean inclusive) {
      drawRectAt(context, rect.left, rect.top, rect.width, rect.height, inclusive);
   }

   /**
    * Draws at the origin after translating to x,y and then translates back; inclusive widens both
    * sizes by one.
    */
   static void drawRectAt(DrawContext context, int x, int y, int width, int height, boolean inclusive) {
      context.translate(x, y);
      if(inclusive) {
         ++width;
         ++height;
      }

      context.paintRect(0, 0, width, height);
      context.translate(-x, -y);
   }

   /**
    * The corners may come in any order: the rectangle is drawn relative to its top left, and
    * inclusive extends whichever corner is larger on each axis by one.
    */
   static void drawRoundRect(DrawContext context, int x1, int y1, int x2, int y2, int arcWidth, int arcHeight, boolean inclusive) {
      int left = Math.min(x1, x2);
      int top = Math.min(y1, y2);
      context.translate(left, top);
      if(inclusive) {
         if(x2 >= x1) {
            ++x2;
         } else {
            ++x1;
         }

         if(y2 >= y1) {
            ++y2;
         } else {
            ++y1;
         }
      }

      context.roundRect(x1 - left, y1 - top, x2 - left, y2 - top, arcWidth, arcHeight);
      context.translate(-left, -top);
   }

   /**
    * Moves the path so its bounds start at the origin, draws it under a matching translation, then
    * restores both the path's coordinates and the context's translation.
    */
   static void drawPath(DrawContext context, PolygonData path) {
      BoundsRect bounds = path.getBounds();
      int left = bounds.left;
      int top = bounds.top;
      context.translate(left, top);
      path.translate(-left, -top);
      context.drawPath(path);
      path.translate(left, top);
      context.translate(-left, -top);
   }

   // converts twips (1440 per inch) to device pixels
   int toDeviceX(int twips) {
      // Division truncates; for example, 720 twips at a resolution of 96 gives 48.
      return twips * this.resolutionX / 1440;
   }

   int toDeviceY(int twips) {
      return twips * this.resolutionY / 1440;
   }

   /**
    * Any Throwable from the mapper is swallowed and null is returned.
    */
   private SeriesHost createPlotView(short mapperId) {
      SeriesHost view = null;

      try {
         view = (SeriesHost)Obj.getMapperInstance(mapperId, new Object[]{this});
      } catch (Throwable e) {
         ;
      }

      return view;
   }

   /**
    * Clears this box with brush 1, then lays the message out inside it with the axes element's
    * font, text color and text style. The text goes through the shared format buffer, which clears
    * whatever it held.
    */
   private void paintMessage(DrawContext context, String message) {
      context.setBrush(1);
      context.fillArea(this);
      TextBuffer text = this.getFormatBuffer();
      text.append(message);
      ChartElement element = this.getRenderState();
      this.applyFormat(context, element);
      context.layoutBoundsFormat(text, this, element.getTextStyle());
   }

   /**
    * Must be paired with popOffset; clampToPlot, keepInsidePlot and fillOffset measure against
    * this box while it is shifted back by the border metrics.
    */
   private void pushOffset() {
      this.translate(-this.borderX, -this.borderY);
   }

   private void popOffset() {
      this.translate(this.borderX, this.borderY);
   }

   /**
    * Adds no regions.
    */
   public void addRegions(Rgn region) {
   }

   public Format getFormat() {
      return this.document.getFormat();
   }

   public Object getTarget() {
      return this.document;
   }

   public String getName() {
      return this.getResourceById(7);
   }

   /**
    * Kind 1 is reported for the renderer, and isSelectable reports that it cannot be selected
    * itself.
    */
   public short getKind() {
      return 1;
   }

   public boolean isSelectable() {
      return false;
   }

   /**
    * Applies the format straight to the document; any F1Exception from setFormat passes through.
    */
   public void applyFormat(Format format) throws F1Exception {
      this.document.setFormat(format);
   }
}
