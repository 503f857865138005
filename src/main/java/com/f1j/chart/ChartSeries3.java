package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintLayer;
import com.f1j.paint.PolygonData;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

/**
 * View of one series in the plot: one region and one item renderer per visible point, laid out
 * by the subclass against the axes of its group and painted through the chart renderer.
 */
abstract class ChartSeries3 extends ChartSeriesItem implements ChartPart {
    /** The spec side of this view; it is the view itself. */
    final ChartSeriesItem model = this;
    ChartRenderer chartRenderer;
    /** Number of visible points. */
    int size;
    private int[] visible = new int[0];
    private Array regions = new Array();
    private Array renderers = new Array();

    ChartSeries3(ChartRenderer chartRenderer) {
        this.chartRenderer = chartRenderer;
    }

    public abstract boolean supportsType(short type);

    public abstract void paintData(DrawContext dc);

    public abstract PolygonData getPointBounds(int i);

    public abstract void computeLayout(DrawContext dc);

    public abstract void addRegions(Rgn region);

    public abstract void addRegion(Rgn rgn, int i);

    abstract void hitTest(ChartSelector ms);

    void hitTestPoints(ChartSelector ms) {
    }

    void paintOverlay(DrawContext dc) {
    }

    void paintHighlight(DrawContext dc, ChartSelector ms) {
    }

    boolean accepts(short type) {
        return supportsType(type);
    }

    void load(ChartSeriesSpec spec) {
        update(spec);
    }

    /**
     * Rebinds the view to spec: maps the visible points and keeps one region and one item
     * renderer per visible point, reusing those that exist.
     */
    public void update(ChartSeriesSpec series) {
        this.spec = series;
        int count = series.getSize3();
        int[] map = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (series.getSeriesAt(i).hasValidData()) {
                map[n++] = i;
            }
        }
        this.visible = map;
        int old = this.size;
        this.size = n;
        this.regions.setSize(n, true);
        this.renderers.setSize(n, true);
        for (int i = old; i < n; i++) {
            CellRegion region = createPointModel();
            this.regions.setObject(i, region);
            this.renderers.setObject(i, createRenderer(region));
        }
        for (int i = 0; i < n; i++) {
            getItemRegion(i).set(this, map[i]);
        }
    }

    public CellRegion createPointModel() {
        return new CellRegion(this);
    }

    public ItemRenderer createRenderer(CellRegion model) {
        return new ItemRenderer(this.chartRenderer, model);
    }

    public boolean isActive() {
        return this.size > 0;
    }

    boolean isEnabled() {
        return this.spec != null;
    }

    int getIndex() {
        return this.spec.getPosition();
    }

    int getSize() {
        return this.size;
    }

    int getPointCount() {
        return this.size;
    }

    SeriesItem getItem(int i) {
        return getItemRenderer(i);
    }

    ItemRenderer getItemRenderer(int i) {
        return (ItemRenderer) this.renderers.getObject(i);
    }

    CellRegion getItemRegion(int i) {
        return (CellRegion) this.regions.getObject(i);
    }

    /**
     * The visible position of region, or -1.
     */
    int find(CellRegion region) {
        return this.regions.find(region);
    }

    CellOptions getSpec(int index) {
        return index < this.size ? getItemRegion(index) : new CellRegion();
    }

    CellRegion getRegion(int i) {
        return getItemRegion(i);
    }

    /**
     * The series data of the i-th visible point.
     */
    SeriesInterface getSeries(int i) {
        return this.spec.getSeriesAt(this.visible[i]);
    }

    PointList getPointList() {
        return this.spec.buildValues();
    }

    SeriesHost getHost() {
        return this.chartRenderer.getPlotView();
    }

    ChartSource getSource() {
        return getHost().getChartData();
    }

    ChartModel2 getOwnerModel() {
        return this.chartRenderer.getDocument();
    }

    /**
     * The area points must fall in to be drawn: the group rectangle of this series.
     */
    BoundsRect getBoundsCheck() {
        return getHost().boundsFor(this.spec);
    }

    public PolygonData getPolygon() {
        PolygonData all = new PolygonData();
        for (int i = 0; i < this.size; i++) {
            all.appendAll(getPointBounds(i));
        }
        return all;
    }

    /**
     * Lays out the points when the series is active.
     */
    void paintBody(DrawContext dc) {
        if (isActive()) {
            computeLayout(dc);
        }
    }

    void prePaint(DrawContext dc) {
        if (isActive()) {
            beginGroup(dc);
            paintData(dc);
            endGroup(dc);
        }
    }

    void layout(DrawContext dc) {
        paintHighlight(dc, null);
    }

    public void paint(DrawContext dc) {
        prePaint(dc);
        paintOverlay(dc);
    }

    void handleHit(ChartSelector ms) {
        if (isActive()) {
            hitTest(ms);
        }
    }

    void handleSelect(ChartSelector ms) {
        if (isActive()) {
            hitTestPoints(ms);
        }
    }

    void paintSelection(ChartSelector ms, CellRegion region) {
        ms.setPending(region);
    }

    /** The row a selection of this series is found by (SeriesHost.findSeries). */
    void applyIndices(int[] indices) {
        indices[0] = this.model.getModelKind();
    }

    public void measureInto(BoundsRect into) {
        if (isActive()) {
            extendBounds(into);
        }
    }

    /**
     * Grows bounds to hold every point's outline.
     */
    public void extendBounds(BoundsRect bounds) {
        for (int i = 0; i < this.size; i++) {
            PolygonData p = getPointBounds(i);
            if (p != null && p.count > 0) {
                bounds.union(p.getBounds());
            }
        }
    }

    /**
     * Paints into a layer of its own, owned by this series; endGroup closes it.
     */
    void beginGroup(DrawContext dc) {
        if (dc != null) {
            PaintLayer layer = dc.getCanvas().createLayer((short) 102);
            layer.setOwner(this);
            dc.beginLayer(layer);
        }
    }

    void endGroup(DrawContext dc) {
        if (dc != null) {
            dc.endLayer();
        }
    }

    /**
     * Keeps n rectangles in list, adding new ones for new slots.
     */
    static void resize(Array list, int n) {
        int old = list.getSize();
        list.setSize(n, true);
        for (int i = old; i < n; i++) {
            list.setObject(i, new BoundsRect());
        }
    }

    static void resizePolygons(Array list, int n) {
        int old = list.getSize();
        list.setSize(n, true);
        for (int i = old; i < n; i++) {
            list.setObject(i, new PolygonData());
        }
    }

    public ChartDragTracker createDragTracker(ChartInteractionHandler handler) {
        return null;
    }

    public void finish() {
        this.size = 0;
        this.regions.setSize(0, false);
        this.renderers.setSize(0, false);
    }

    public void readBounds(int[] indices) {
        applyIndices(indices);
    }

    public Format getFormat() {
        return this.spec.createFormat();
    }

    public Object getTarget() {
        return this.spec;
    }

    public String getName() {
        return this.spec.getTitle();
    }

    public short getKind() {
        return 9;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean hasItems() {
        return isActive();
    }

    public void applyFormat(Format format) throws F1Exception {
        this.spec.applyFormat(format);
    }
}
