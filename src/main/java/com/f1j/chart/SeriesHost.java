/*
 * Base for chart hosts that hold a list of series views built from the chart source. syncSeries
 * rebuilds those views and reuses any view that accepts its new type, and refreshIfDirty runs it
 * only after markDirty. updateSelection is the shared entry for painting with a DrawContext and
 * for hit-testing with none. The dispatch helpers split the same three ways: paint, pass a hit to
 * the enabled series, or, with no hit kind, match the requested mode against the host's own parts.
 * Subclasses supply series creation, readiness, layout and the draw order.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintLayer;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

public abstract class SeriesHost extends ChartItem2
{
   /**
    * One ChartSeries3 per entry of getSeriesByGroup(false), at the same index.
    */
   public Array series;
   /**
    * Reused result of computeBounds; callers get this same object each time.
    */
   private BoundsRect bounds;
   /**
    * Set by syncSeries: false only when the model kind is 4.
    */
   public boolean visible;
   private PointSeries renderer;
   private SelectionList selection;
   /**
    * Set at construction and by markDirty, so the first refreshIfDirty always syncs.
    */
   private boolean needsRefresh;
   /**
    * Shared region for unselected cells, created on first use.
    */
   private CellRegion hitRegion;

   public SeriesHost(ChartRenderer host)
   {
      super(host);
      this.series = new Array();
      this.bounds = new BoundsRect();
      this.selection = new SelectionList();
      this.renderer = new PointSeries(super.owner, 18, (short)13, true, false);
      this.markDirty();
   }

   public abstract boolean supportsType(short type);

   public abstract ChartSeries3 createSeries(short type);

   public abstract void draw(DrawContext gc, ChartSelector picker);

   public abstract boolean allSeriesReady();

   public abstract void layout(DrawContext gc);

   BoundsRect measure()
   {
      Object result = null;
      // Measures with the host's graphics context only when the plot is dirty and the host has a
      // pending update, and then clears that update.
      if(super.owner.plotDirty)
      {
         ChartHost ws = this.getDataSource();
         if(ws.hasPendingUpdate())
         {
            result = this.computeBounds(ws.graphicsContext);
            ws.clearPendingUpdate();
         }
      }

      // computeBounds never returns null, so null here means the first branch was skipped.
      if(result == null)
      {
         result = this.computeBounds((DrawContext)null);
      }

      return (BoundsRect)result;
   }

   public void refreshIfDirty()
   {
      if(this.needsRefresh)
      {
         this.syncSeries();
         this.needsRefresh = false;
      }

      // Runs on every call, dirty or not.
      this.updateRenderer();
   }

   public void handleSelect(ChartSelector picker)
   {
      // Mode 10 selects a whole series through the selection list, mode 12 a cell's part, and
      // other modes are ignored.
      switch(picker.getMode())
      {
      case 10:
         ChartSeries3 hitSeries = this.findSeries(picker);
         this.selection.setSeries(hitSeries);
         // The list is rebuilt only when it matched.
         if(picker.tryMatch(this.selection))
         {
            this.selection.rebuild();
         }
         break;
      case 12:
         CellRegion hit = this.getHitCell(picker);
         picker.tryMatch(hit.part);
         break;
      }

   }

   public void handleHover(ChartSelector picker)
   {
      switch(picker.getMode())
      {
      case 9:
         picker.tryMatch(this.findSeries(picker));
         break;
      case 11:
         // Mode 11 offers the CellRegion itself, while mode 12 offers its part.
         picker.tryMatch(this.getHitCell(picker));
      }

   }

   public boolean isEmptyChart()
   {
      return this.getChartData().isEmpty();
   }

   public ChartModel2 getModelInfo()
   {
      return super.owner.getDocument();
   }

   public short getModelKind()
   {
      return this.getModelInfo().getChartTypeCode();
   }

   public ChartSource getChartData()
   {
      return super.owner.getOptions();
   }

   public int getSeriesCount()
   {
      return this.series.getSize();
   }

   public ChartHost getDataSource()
   {
      return super.owner.getHost();
   }

   public void syncSeries()
   {
      ChartSource state = this.getChartData();
      this.visible = this.getModelKind() != 4;
      this.renderer.setModel(state.getSeriesLines());
      Array list = state.getSeriesByGroup(false);
      int count = list.getSize();
      // Views already at an index are kept, and the loop reuses them when they accept the new
      // type.
      this.series.setSize(count, true);

      for(int i = 0; i < count; ++i)
      {
         ChartSeriesSpec spec = (ChartSeriesSpec)list.getObject(i);
         ChartSeries3 sv = this.getSeries(i);
         short sType = spec.getType();
         // Reuse the existing series view only if it can show the new type
         if(sv == null || !sv.accepts(sType))
         {
            sv = this.createSeries(sType);
            this.series.setObject(i, sv);
         }

         // load runs on both reused and new views.
         sv.load(spec);
      }

   }

   int countPoints()
   {
      int sum = 0;

      for(int i = this.getSeriesCount(); i-- > 0; sum += this.getSeries(i).getPointCount())
      {
         ;
      }

      return sum;
   }

   BoundsRect getContentBounds()
   {
      return this;
   }

   void markDirty()
   {
      this.needsRefresh = true;
   }

   public boolean isDraggable()
   {
      return false;
   }

   ChartLayout getLayoutInfo()
   {
      return this.getChartData().getLayout();
   }

   ChartOptions getFrame()
   {
      return this.getChartData().getOptionsC();
   }

   ChartElement getRenderState()
   {
      return null;
   }

   private void updateRenderer()
   {
      if(this.getChartData().hasData())
      {
         this.renderer.loadFrom(this);
      }
      else
      {
         this.renderer.clear();
      }

   }

   public Format getFormat()
   {
      return this.getChartData().getFormat();
   }

   public Object getTarget()
   {
      return this.getChartData();
   }

   public String getName()
   {
      return super.owner.getResourceById(8);
   }

   public short getKind()
   {
      return 3;
   }

   public boolean isSelectable()
   {
      return true;
   }

   public void applyFormat(Format format) throws F1Exception
   {
      this.getChartData().applyFormat(format);
   }

   void setResizable(boolean resizable)
   {
      ChartOptions layout = this.getFrame();
      // Movable always follows resizable; setMovable goes through here too.
      layout.setResizable(resizable);
      layout.setMovable(resizable);
   }

   void setMovable(boolean movable)
   {
      this.setResizable(movable);
   }

   void paintBody(DrawContext gc)
   {
      // Enabled series paint inside layer 101, owned by this host, until endLayer closes it.
      PaintLayer layer = gc.getCanvas().createLayer((short)101);
      layer.setOwner(this);
      gc.beginLayer(layer);
      int n = this.getSeriesCount();

      for(int i = 0; i < n; ++i)
      {
         ChartSeries3 sv = this.getSeries(i);
         if(sv.isEnabled())
         {
            sv.paint(gc);
         }
      }

      gc.endLayer();
   }

   public void paintFrame(DrawContext gc)
   {
      int dx = super.owner.borderX + super.owner.outerX;
      int dy = super.owner.borderY + super.owner.outerY;
      this.copyRect(super.owner);
      // Shrinks by the owner's border plus outer margin; for example, borderX 2 and outerX 3
      // inflate by -5 horizontally.
      this.inflate(-dx, -dy);
   }

   /** In manual layout an auto-placed plot is placed as automatic layout places it. */
   public void prepareLayout(ChartLayout layoutInfo)
   {
      // layoutInfo is not used; the frame is recomputed without a context.
      this.paintFrame((DrawContext)null);
   }

   public void postPaint(DrawContext gc)
   {
   }

   void prepareAndPaint(DrawContext gc)
   {
      this.refreshIfDirty();
      // Layout and transform run only while the plot is dirty; the flag is then cleared, so later
      // calls skip them.
      if(super.owner.plotDirty)
      {
         this.layout(gc);
         this.transform(this.boundsFor((ChartSeriesSpec)null), this.getLayoutInfo());
         super.owner.plotDirty = false;
      }

   }

   void paintSeriesList(DrawContext gc)
   {
      int n = this.getSeriesCount();

      for(int i = 0; i < n; ++i)
      {
         ChartSeries3 sv = this.getSeries(i);
         if(sv.isEnabled())
         {
            sv.paintBody(gc);
         }
      }

   }

   void updateSelection(DrawContext gc, ChartSelector picker)
   {
      if(gc == null)
      {
         // With no hit kind, the host is offered first, and only if it does not match do the
         // series get a matching pass after a refresh.
         if(picker.isNone())
         {
            if(!picker.tryMatch(this))
            {
               this.refreshIfDirty();
               this.draw(gc, picker);
            }
         }
         else if(super.owner.intersectsClip(this.computeBounds((DrawContext)null)))
         {
            // With a hit, the host and its series are tested only when the host bounds meet the
            // owner's clip.
            this.handleHit(picker);
            if(this.allSeriesReady())
            {
               this.draw(gc, picker);
            }
         }
      }
      else
      {
         this.prepareAndPaint(gc);
         // Painting lays out first, then draws only when every series is ready and the host is
         // inside the clip.
         if(this.allSeriesReady() && super.owner.intersectsClip(this.computeBounds((DrawContext)null)))
         {
            this.draw(gc, picker);
         }
      }

   }

   void applyTo(ChartSelector picker, ChartSeries3 sv)
   {
      // Selects series sv directly, without a matching pass.
      this.selection.setSeries(sv);
      this.selection.rebuild();
      picker.setPending(this.selection);
   }

   void applyEvent(DrawContext gc, ChartSelector picker)
   {
      int n;
      int i;
      ChartSeries3 sv;
      if(gc != null)
      {
         for(n = this.getSeriesCount(), i = 0; i < n; ++i)
         {
            sv = this.getSeries(i);
            if(sv.isEnabled())
            {
               int cellCount = sv.getSize();

               for(int ci = 0; ci < cellCount; ++ci)
               {
                  SeriesItem item = sv.getItem(ci);
                  item.paint(gc);
               }
            }
         }
      }
      else if(!picker.isNone())
      {
         for(n = this.getSeriesCount(), i = 0; i < n; ++i)
         {
            sv = this.getSeries(i);
            if(sv.isEnabled())
            {
               sv.handleSelect(picker);
            }
         }
      }
      else
      {
         // No hit kind: falls back to host-level matching by mode.
         this.handleSelect(picker);
      }

   }

   void dispatchTo(DrawContext gc, ChartSelector picker)
   {
      this.renderer.visit(gc, picker);
   }

   void dispatchEvent(DrawContext gc, ChartSelector picker)
   {
      int n;
      int i;
      ChartSeries3 sv;
      if(gc != null)
      {
         for(n = this.getSeriesCount(), i = 0; i < n; ++i)
         {
            sv = this.getSeries(i);
            if(sv.isEnabled())
            {
               // Each enabled series runs prePaint, then layout, then paintOverlay, in that order.
               sv.prePaint(gc);
               sv.layout(gc);
               sv.paintOverlay(gc);
            }
         }

      }
      else if(!picker.isNone())
      {
         for(n = this.getSeriesCount(), i = 0; i < n; ++i)
         {
            sv = this.getSeries(i);
            if(sv.isEnabled())
            {
               sv.handleHit(picker);
            }
         }

      }
      else
      {
         this.handleHover(picker);
      }
   }

   int indexOfSeries(ChartSeries3 sv)
   {
      return this.series.find(sv);
   }

   BoundsRect boundsFor(ChartSeriesSpec cs)
   {
      return this;
   }

   ChartSeries3 getSeries(int n)
   {
      return (ChartSeries3)this.series.getObject(n);
   }

   private CellRegion getHitCell(ChartSelector picker)
   {
      // The picker's row is read as the series index and its col as the cell index.
      int seriesIndex = picker.getRow();
      int cellIndex = picker.getCol();
      ChartSeries3 sv = this.getSeries(seriesIndex);
      CellOptions cs = sv.model.getSpec(cellIndex);
      CellRegion cell;
      // Selected cells have their own region; others share hitRegion, which is reset on every
      // call, so a returned region holds only until the next call.
      if(cs.isSelected())
      {
         cell = sv.getRegion(cellIndex);
      }
      else
      {
         // Shared scratch region for cells that have no region of their own
         if(this.hitRegion == null)
         {
            this.hitRegion = new CellRegion();
         }

         this.hitRegion.set(sv, cellIndex);
         cell = this.hitRegion;
      }

      return cell;
   }

   private ChartSeries3 findSeries(ChartSelector picker)
   {
      int n = this.getSeriesCount();
      // The row is compared with each series' model kind, and series 0 is the fallback when none
      // matches.
      int kind = picker.getRow();

      for(int i = 0; i < n; ++i)
      {
         ChartSeries3 sv = this.getSeries(i);
         if(sv.model.getModelKind() == kind)
         {
            return sv;
         }
      }

      return this.getSeries(0);
   }

   private BoundsRect computeBounds(DrawContext gc)
   {
      // Starts from the inherited measure, then lets each series measure into it.
      this.bounds.copyRect(super.measure());
      this.measureInto(this.bounds);
      // With a context at hand, lay out once more if the model asks for it
      if(gc != null && this.getModelInfo().isLayoutRequested())
      {
         this.prepareAndPaint(gc);
         // Measures again so the bounds reflect the fresh layout.
         this.measureInto(this.bounds);
      }

      return this.bounds;
   }

   public void measureInto(BoundsRect into)
   {
      for(int i = this.getSeriesCount(); i-- > 0; this.getSeries(i).measureInto(into))
      {
         ;
      }

   }
}
