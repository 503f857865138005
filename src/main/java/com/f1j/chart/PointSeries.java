package com.f1j.chart;

import com.f1j.paint.BoxShape;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintFormat;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

/**
 * A series built directly from the points of the series of a host.
 */
public class PointSeries extends Array implements ChartPart {
    /**
     * Renderer that owns this series; it also resolves the display name from nameId.
     */
    public ChartRenderer owner;
    private ChartValueSet model;
    /** Part that receives index changes. */
    private ChartPart source;
    /** Part that stands in for this series when set. */
    private ChartPart delegate;
    private short style;
    private boolean showBorder;
    private boolean showFill;
    private int nameId;

    public PointSeries(ChartRenderer owner) {
        this.owner = owner;
    }

    public PointSeries(ChartRenderer owner, int nameId, short style, boolean showBorder, boolean showFill) {
        this(owner);
        this.nameId = nameId;
        this.style = style;
        this.showBorder = showBorder;
        this.showFill = showFill;
    }

    public BoxShape getPoint(int i) {
        return (BoxShape)this.getObject(i);
    }

    /**
     * Draws the points, or hit tests them when no context is given.
     */
    void visit(DrawContext dc, ChartSelector selector) {
        if (dc == null) {
            // Hit test
            if (selector.isNone()) {
                // While the selector has nothing matched, the series (or its delegate) is offered
                // as a whole, without testing any point.
                selector.tryMatch(this.effective());
            } else if (this.isActive()) {
                // Only the first consumer slots are tested. The loop stops at the first hit, so
                // setPending is called at most once per pass.
                for(int i = 0; i < this.size; ++i) {
                    if (this.getPoint(i).contains(selector.hitX, selector.hitY)) {
                        selector.setPending(this.effective());
                        break;
                    }
                }
            }
        } else if (this.isActive()) {
            // The model's paint style is applied before the shapes, so every point draws with it.
            this.renderModel(dc);

            for(int i = 0; i < this.size; ++i) {
                BoxShape shape = this.getPoint(i);
                dc.lineBetween(shape.left, shape.top, shape.right, shape.bottom);
            }
        }
    }

    /**
     * Retrieves the model linked to this series.
     * 
     * @return Model.
     */
    ChartValueSet getModel() {
        return this.model;
    }

    /**
     * Applies the paint style of the model to the context.
     * 
     * @param dc DrawContext used for rendering.
     */
    void renderModel(DrawContext dc) {
        PaintFormat style = this.getModel().getFormat();
        dc.setLineAttributes(style.getPattern(), style.getWeight(), style.getColor());
    }

    void setModel(ChartValueSet model) {
        this.model = model;
    }

    /**
     * Sets the part that receives index changes.
     * 
     * @param delegate Part to use or null to remove it.
     * @param isRef If false, the part also stands in for this series.
     */
    void setDelegate(ChartPart delegate, boolean isRef) {
        this.source = delegate;
        if (!isRef) {
            this.delegate = delegate;
        }
    }

    /**
     * Loads contents of series using points from the series of a host.
     * 
     * @param source Source for points.
     */
    void loadFrom(SeriesHost source) {
        // Set my current capacity to the sums of points on the host series.
        this.setSize(source.countPoints(), true);

        int u = 0;
        for(int i = 0, n = source.getSeriesCount(); i < n; ++i) {
            ChartSeries3 series = source.getSeries(i);

            // Add all the points on the host series.
            for(int j = 0, m = series.getSize(); j < m; ++j) {
                BoxShape refObj = series.getItem(j).getShape();

                if (refObj != null) {
                    // u advances only on a stored shape, so skipped points leave no gaps in the
                    // front of the array.
                    this.setObject(u++, refObj);
                }
            }
        }
        this.setSize(u, true);
    }

    /**
     * Returns true if the model of the series is active.
     * 
     * @return Active state.
     */
    boolean isActive() {
        return this.getModel().isSet();
    }

    /** The edges of point i, copied. */
    public com.f1j.paint.Bounds2 getBounds(int i) {
        BoxShape shape = this.getPoint(i);
        com.f1j.paint.Bounds2 b = new com.f1j.paint.Bounds2();
        b.set(shape.left, shape.top, shape.right, shape.bottom);
        return b;
    }

    void setPointBounds(int j, int x1, int y1, int x2, int y2) {
        this.getPoint(j).set(x1, y1, x2, y2);
    }

    void setCount(int n) {
        int length = this.getSize();
        // Growing fills each new slot with a fresh BoxShape, so getPoint never sees a missing
        // entry there. Shrinking keeps the surviving shapes.
        if (length != n) {
            this.setSize(n, true);

            for(int i = length; i < n; ++i) {
                this.setObject(i, new BoxShape());
            }
        }
    }

    /**
     * When set, the delegate stands in for this series in hit results, the name and the type.
     */
    private ChartPart effective() {
        return this.delegate == null ? this : this.delegate;
    }

    public void readBounds(int[] indices) {
        if (this.source != null) {
            this.source.readBounds(indices);
        }
    }

    public void addRegions(Rgn region) {
        int i = this.size;

        // Points are visited from last to first.
        while(i-- > 0) {
            ChartSelector.addBoxMarkers(region, this.getPoint(i), this.showBorder, this.showFill);
        }
    }

    public ChartDragTracker createDragTracker(ChartInteractionHandler handler) {
        return null;
    }

    public void finish() {
        // Nothing to do.
    }

    public Format getFormat() {
        return this.getModel().toFormat();
    }

    public Object getTarget() {
        return this.getModel();
    }

    public String getName() {
        // Without a delegate, the name comes from the owner's resources, keyed by nameId.
        return this.delegate == null ? this.owner.getResourceById(this.nameId) : this.delegate.getName();
    }

    public short getKind() {
        return this.delegate == null ? this.style : this.delegate.getKind();
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean hasItems() {
        return this.isActive();
    }

    public void applyFormat(Format format) throws F1Exception {
        this.getModel().load(format);
    }
}
