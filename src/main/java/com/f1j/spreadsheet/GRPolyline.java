/*
 * A free-form line or polygon whose vertices are stored in points, normalized to 0..16384 across
 * the object's bounds and scaled to the drawn width and height for painting and hit testing.
 * During drawing or vertex editing, vertices live instead in a linked list of PointNode objects in
 * device coordinates (firstNode to lastNode, nodeCount). selectForEdit and beginMove append to
 * that list and appendNode draws the segments. rebuildPoints recomputes the object bounds and
 * renormalizes the list into points. onSelectChange ends editing, drops the list, and removes the
 * shape if fewer than two points remain.
 */
package com.f1j.spreadsheet;

import com.f1j.math.Geometry;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.awt.Point;

public class GRPolyline extends GRRectangleBase
{
    /**
     * Passed to drawScaledPoints and used by drawOutline to link the last node back to the first.
     */
    boolean closed;
    /**
     * Vertex coordinates normalized to 0..16384 across the object's width and height.
     */
    Point2[] points;
    // editing info
    Point2 pendingPoint;
    /**
     * Head, tail and length of the editing list, in device coordinates; appendNode stops adding at
     * 8191 nodes.
     */
    PointNode firstNode;
    PointNode lastNode;
    short nodeCount;
    /**
     * True while a trial segment from lastNode to pendingPoint has been drawn; appendNode draws it
     * once more before drawing anything new, then clears the flag.
     */
    boolean pendingRemove;
    /**
     * Reused by getBoundsAt so that no new Bounds is allocated on each call.
     */
    private Bounds selectionBounds;

    public short getType() {
        return 9;
    }

    /**
     * Every point is range-checked before anything changes, so one bad point leaves closed and
     * points untouched; (16384, 0) passes, (16385, 0) throws.
     */
    public void setPoints(Point[] points, boolean closed) throws F1Exception {
        lock();
        try {
            // the coordinates must lie within 0..16384
            int i = points.length;
            while (i-- > 0) {
                Point p = points[i];
                if (p.x < 0 || p.x > 16384 || p.y < 0 || p.y > 16384) {
                    Obj.throwF1BadArgument();
                }
            }
            this.closed = closed;
            setPointArray(points, points.length);
        } finally {
            unlock();
        }
    }

    public GRPolyline(SheetImpl sheet) {
        super(sheet);
        // Allocated up front so moveBy and appendNode can write into it without null checks.
        this.pendingPoint = new Point2();
        this.selectionBounds = null;
    }

    GRObject createCopy(SheetImpl sheet, CopyInfo info) throws F1Exception {
        GRObject copy = new GRPolyline(sheet);
        copy.copy(this, info);
        return copy;
    }

    void copy(GRObject source, CopyInfo info) throws F1Exception {
        super.copy(source, info);
        GRPolyline other = (GRPolyline) source;
        this.closed = other.closed;
        // Each point is copied into a new Point2 so the two shapes can be edited independently.
        this.points = new Point2[other.points.length];
        for (int i = 0; i < this.points.length; ++i)
            this.points[i] = new Point2(other.points[i].x, other.points[i].y);
    }

    boolean shouldInvertDrag(Controller controller) {
        return true;
    }

    void beginDrag(Controller controller, Bounds bounds, int x, int y) {
        // A handle of type 9 turns the normalized points into a device-coordinate node list at the
        // drag bounds, which drawOutline then moves one node of.
        super.beginDrag(controller, bounds, x, y);
        if (this.handleType == 9)
            this.buildNodes(controller, bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    void finishDrag(Controller controller, int x, int y) {
        // The final position is applied first. For a type-9 drag the book is told the object is
        // invalid and onSelectChange rebuilds points from the edited nodes; other drags use the
        // inherited finish.
        this.moveDrag(controller, x, y);
        if (this.handleType == 9) {
            this.sheet.book.notifyObjectInvalidated(this, true, false);
            this.onSelectChange(controller);
        } else {
            super.finishDrag(controller, x, y);
        }
    }

    /**
     * Each click adds a vertex. A click from -3 to +4 pixels of the first node on both axes closes
     * the shape and returns true. The very first click instead sets the object bounds to that
     * single point. First node at (100,50) and click at (103,46) gives dy = -4, so a vertex is
     * added rather than closing.
     */
    boolean selectForEdit(Controller controller, int x, int y) {
        Point2 pt = new Point2(x, y);
        if (this.isHandleVisible(controller))
            controller.painter().scaleOffsets(pt);
        if (this.firstNode != null) {
            // clicking near the first node closes the shape
            int dx = pt.x - this.firstNode.x;
            int dy = pt.y - this.firstNode.y;
            if (dx >= -3 && dx <= 4 && dy >= -3 && dy <= 4) {
                this.closed = true;
                this.onSelectChange(controller);
                return true;
            }
        } else {
            controller.painter().markDirty();
            controller.painter().setObjectBounds(this.m_pos, pt.x, pt.y, pt.x, pt.y);
        }
        // Remembers the last click so that beginMove can turn relative mouse offsets back into
        // positions.
        this.anchorPoint.copyFrom(pt);
        this.appendNode(controller, pt.x, pt.y, true);
        return false;
    }

    /**
     * x and y arrive as offsets from anchorPoint. With the button down a node is added, otherwise
     * only a trial segment is drawn. A position equal to lastNode is ignored, and lastNode must
     * already exist from selectForEdit.
     */
    void beginMove(Controller controller, int x, int y) {
        x += this.anchorPoint.x;
        y += this.anchorPoint.y;
        boolean mouseDown = controller.getAdapter().isMouseDown();
        Point2 pt = new Point2(x, y);
        if (mouseDown && this.isHandleVisible(controller))
            controller.painter().scaleOffsets(pt);
        if (pt.x != this.lastNode.x || pt.y != this.lastNode.y)
            this.appendNode(controller, pt.x, pt.y, mouseDown);
    }

    boolean finishSelect(Controller controller, int x, int y) {
        return false;
    }

    /**
     * A pending trial segment is drawn once more and the hover flags reset. Points are then
     * rebuilt while firstNode still exists, because rebuildPoints reads it, and the list is
     * dropped afterwards. A shape left with fewer than two points is removed from the sheet, and a
     * failed removal is ignored.
     */
    void onSelectChange(Controller controller) {
        if (this.hovering) {
            this.redrawDrag(controller);
            this.pendingRemove = false;
            this.hovering = false;
        }
        this.rebuildPoints(controller);
        controller.painter().markDirty();
        this.sheet.book.notifyObjectInvalidated(this, true, false);
        controller.getSelection().select(this);
        this.firstNode = null;
        this.nodeCount = 0;
        if (this.points.length < 2)
            try {
                this.sheet.removeGRObject(this);
            } catch (F1Exception e) {
            }
        super.onSelectChange(controller);
    }

    /**
     * A negative width or height means the bounds were flipped, so each normalized coordinate is
     * mirrored across the 16384 range before the inherited update; x 4000 becomes 12384 when width
     * < 0.
     */
    void updateBounds(Controller controller, Bounds bounds) {
        for (int i = 0; i < this.points.length; ++i) {
            Point2 pt = this.points[i];
            if (bounds.width() < 0)
                pt.x = 16384 - pt.x;
            if (bounds.height() < 0)
                pt.y = 16384 - pt.y;
        }
        super.updateBounds(controller, bounds);
    }

    boolean hit(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction) {
        // Type 8 is the default before handles are tested; only points passing isInsideRect with
        // margin 3 get the shape test.
        this.handleType = 8;
        boolean hit = checkHandles && this.hitHandle(controller, width, height, x, y, interaction);
        if (!hit && GRObject.isInsideRect(x, y, width, height, 3)) {
            if (!this.brush.isTransparent() && this.points.length >= 3) {
                // filled shape: even-odd crossing test
                int px = (x * 16384 + width / 2) / width;
                int py = (y * 16384 + height / 2) / height;
                int crossings = 0;
                int count = this.points.length;
                // A final vertex that repeats the first is ignored so the closing edge is not
                // counted twice.
                if (this.points[count - 1].x == this.points[0].x && this.points[count - 1].y == this.points[0].y)
                    --count;
                Point2 curr;
                Point2 prev = this.points[count - 1];
                for (int i = 0; i < count; prev = curr) {
                    curr = this.points[i];
                    // Horizontal edges are skipped. For the others, the look-ahead skips further
                    // horizontal edges to find the next direction, and whether the direction
                    // continues is passed to Geometry.crossesEdge; a result of 2 counts as one
                    // crossing.
                    int dir = Geometry.sign(prev.y - curr.y);
                    if (dir != 0) {
                        int j = i;
                        int nextDir;
                        do
                            nextDir = Geometry.sign(curr.y - this.points[++j % count].y);
                        while (nextDir == 0);
                        boolean sameDir = dir == nextDir;
                        if (Geometry.crossesEdge(prev.x, curr.x, prev.y, curr.y, px, py, sameDir) == 2)
                            ++crossings;
                    }
                    i++;
                }
                // An odd crossing count means the point is inside.
                hit = (crossings & 1) != 0;
            } else {
                // Transparent or two-point shapes test only the outline: each vertex is scaled to
                // pixels and each consecutive pair is checked with isNearSegment at tolerance 3.
                int prevX = 0;
                int prevY = 0;
                for (int i = 0; i < this.points.length; i++) {
                    // Rounded scaling back to pixels: x 8192 in width 101 gives (827392 + 8192) /
                    // 16384 = 51.
                    int px = (this.points[i].x * width + 8192) / 16384;
                    int py = (this.points[i].y * height + 8192) / 16384;
                    if (i > 0 && Geometry.isNearSegment(px, py, prevX, prevY, x, y, 3)) {
                        hit = true;
                        break;
                    }
                    prevX = px;
                    prevY = py;
                }
            }
        }
        return hit;
    }

    void draw(com.f1j.spreadsheet.DrawContext context, ControlNode node, int width, int height, Bounds bounds) {
        // The brush governs the fill and the pen the outline, with points scaled from the 16384
        // range to width by height.
        context.graphics.setClipState(this.brush);
        context.graphics.setPenStyle(this.pen);
        context.graphics.drawScaledPoints(this.points, this.points.length, this.closed, width, height, 16384, 16384);
    }

    /**
     * Follows index links from firstNode; the caller must keep index below nodeCount.
     */
    PointNode getNode(int index) {
        PointNode node = this.firstNode;
        while (index-- > 0)
            node = node.next;
        return node;
    }

    /**
     * With a node list and not editing, only the dragged vertex and its neighbours are drawn,
     * after the vertex moves to dragPoint. Those neighbours are the previous node (or the last if
     * closed) and the next (or the first if closed). While editing, the whole list plus any trial
     * segment is drawn; with no list, the stored points are drawn scaled.
     */
    void drawOutline(Controller controller, DrawContext dc, int width, int height) {
        if (this.firstNode != null) {
            dc.setOrigin(0, 0);
            if (!this.editing) {
                Point2[] segment = new Point2[4];
                int count = 0;
                if (this.hitIndex != 0)
                    segment[count++] = this.getNode(this.hitIndex - 1);
                else if (this.closed)
                    segment[count++] = this.getNode(this.nodeCount - 1);
                // dragPoint is written into the node itself, so the list holds the edited geometry
                // that finishDrag later rebuilds into points.
                this.getNode(this.hitIndex).copyFrom(this.dragPoint);
                segment[count++] = this.getNode(this.hitIndex);
                if (this.hitIndex < this.nodeCount - 1)
                    segment[count++] = this.getNode(this.hitIndex + 1);
                else if (this.closed)
                    segment[count++] = this.getNode(0);
                dc.setPoint(segment[0]);
                for (int i = 1; i < count; ++i)
                    dc.lineToPoint(segment[i]);
            } else {
                for (PointNode node = this.firstNode; node != null; node = node.next)
                    if (node == this.firstNode)
                        dc.setPoint(node);
                    else
                        dc.lineToPoint(node);
                if (this.pendingRemove)
                    dc.lineToPoint(this.pendingPoint);
            }
        } else if (this.points != null) {
            if (this.dragging) {
                dc.setPenColor(1);
                dc.setPenBlack();
            } else {
                dc.resetClip();
                dc.setFill(0);
            }
            dc.drawScaledPoints(this.points, this.points.length, this.closed, width, height, 16384, 16384);
        }
    }

    void moveBy(int dx, int dy) {
        // Nodes and pendingPoint are device coordinates and shift with the object; the normalized
        // points are relative to the bounds and need no change.
        super.moveBy(dx, dy);
        for (PointNode node = this.firstNode; node != null; node = node.next) {
            node.x += dx;
            node.y += dy;
        }
        this.pendingPoint.x += dx;
        this.pendingPoint.y += dy;
    }

    int getHandleCount(Controller controller) {
        // In poly-edit mode each vertex is a handle; otherwise the fixed 8 from the rectangle
        // handles.
        return controller.getPolyEditMode() == 0 ? 8 : this.points.length;
    }

    void getHandleRect(Controller controller, int width, int height, int index, Bounds rect) {
        if (controller.getPolyEditMode() == 0)
            super.getHandleRect(controller, width, height, index, rect);
        else {
            Point2 pt = new Point2();
            this.scalePoint(pt, this.points[index], width, height);
            // A 5-by-5 box from pt-2 to pt+3 around the scaled vertex.
            rect.set(pt.x - 2, pt.y - 2, pt.x + 3, pt.y + 3);
        }
    }

    short getHandleType(Controller controller, int index) {
        // In poly-edit mode every handle reports type 9, which beginDrag and finishDrag handle by
        // building and rebuilding the node list.
        return controller.getPolyEditMode() == 0 ? super.getHandleType(controller, index) : 9;
    }

    short getHitHandle(Controller controller, int index) {
        return controller.getPolyEditMode() == 0 ? super.getHitHandle(controller, index) : 9;
    }

    /**
     * Draws with the controller's DC. Any pending trial segment is drawn over first. Then either a
     * real node is appended, with the segment from the old tail drawn, or a trial segment to (x,y)
     * is drawn and remembered; the trial case covers addNode false and the 8191 cap. Points are
     * rebuilt every call, any Throwable is swallowed, and the DC is always released.
     */
    void appendNode(Controller controller, int x, int y, boolean addNode) {
        DrawContext dc = controller.getCanvas().getDC();
        try {
            this.setupDrawStyle(controller, dc);
            if (this.pendingRemove) {
                dc.setPoint(this.lastNode);
                dc.lineToPoint(this.pendingPoint);
                this.pendingRemove = false;
            }
            if (addNode && this.nodeCount < 8191) {
                PointNode node = new PointNode(x, y);
                if (this.firstNode == null) {
                    this.firstNode = node;
                } else {
                    this.lastNode.next = node;
                    dc.setPoint(this.lastNode);
                    dc.lineToPoint(node);
                    this.hovering = true;
                }
                this.lastNode = node;
                ++this.nodeCount;
            } else if (this.lastNode != null) {
                dc.setPoint(this.lastNode);
                dc.lineTo(x, y);
                this.pendingPoint.set(x, y);
                this.pendingRemove = true;
            }
            this.restoreDraw(dc);
            this.rebuildPoints(controller);
        } catch (Throwable e) {
        } finally {
            controller.getCanvas().release(dc);
        }
    }

    /**
     * Finds the node list's bounding box and sets the object bounds to it. Each node is then
     * normalized as ((v - min) * 16384 + size/2) / size, with size = extent + 1. Nodes at x 10 and
     * 30 give size 21, so x 30 maps to (327680 + 10) / 21 = 15604. With no nodes, points is left
     * null.
     */
    void rebuildPoints(Controller controller) {
        this.points = null;
        if (this.firstNode != null) {
            PointNode node = this.firstNode;
            Bounds extent = new Bounds(node.x, node.y, node.x, node.y);
            while ((node = node.next) != null) {
                // else-if is enough because the first node seeds both sides of the box.
                if (node.x < extent.left)
                    extent.left = node.x;
                else if (node.x > extent.right)
                    extent.right = node.x;
                if (node.y < extent.top)
                    extent.top = node.y;
                else if (node.y > extent.bottom)
                    extent.bottom = node.y;
            }
            controller.painter().setObjectBounds(this.m_pos, extent.left, extent.top, extent.right, extent.bottom);
            try {
                this.points = new Point2[this.nodeCount];
                int width = extent.right - extent.left + 1;
                int height = extent.bottom - extent.top + 1;
                int i = 0;
                for (node = this.firstNode; node != null; node = node.next)
                    this.points[i++] = new Point2(((node.x - extent.left) * 16384 + width / 2) / width, ((node.y - extent.top) * 16384 + height / 2) / height);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Each normalized point is scaled to scaleX by scaleY and offset by x,y, giving a fresh
     * device-coordinate list that replaces the old one.
     */
    void buildNodes(Controller controller, int x, int y, int scaleX, int scaleY) {
        PointNode prev = null;
        this.nodeCount = 0;
        Point2 tmp = new Point2();
        for (int i = 0; i < points.length; ++i) {
            this.scalePoint(tmp, points[i], scaleX, scaleY);
            PointNode curr = new PointNode(tmp.x + x, tmp.y + y);
            if (prev == null) {
                firstNode = curr;
            } else {
                prev.next = curr;
            }
            prev = curr;
            nodeCount++;
        }
    }

    /**
     * Existing Point2 objects are reused when the count matches; otherwise new ones are allocated.
     */
    void setPointArray(Point[] srcPoints, int count) {
        if (points == null || points.length != count) {
            points = new Point2[count];
            for (int i = 0; i < count; i++) {
                points[i] = new Point2(srcPoints[i].x, srcPoints[i].y);
            }
        } else {
            for (int i = 0; i < count; ++i) {
                points[i].x = srcPoints[i].x;
                points[i].y = srcPoints[i].y;
            }
        }
    }

    int scaleCoord(int coord, int scale) {
        // Rounds to nearest: 8192 at scale 301 gives (2465792 + 8192) / 16384 = 151, and 16384 at
        // any scale gives that scale.
        return (coord * scale + 8192) / 16384;
    }

    void scalePoint(Point2 dest, Point2 src, int scaleX, int scaleY) {
        dest.x = this.scaleCoord(src.x, scaleX);
        dest.y = this.scaleCoord(src.y, scaleY);
    }

    /**
     * Each point takes 4 bytes, x then y, as little-endian unsigned 16-bit values; points must
     * already be sized.
     */
    void readStart(BinaryReader reader) throws Exception {
        byte[] buf = new byte[4];
        for (int i = 0; i < points.length; i++) {
            reader.readBytes(buf, 4);
            int x = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
            int y = (buf[2] & 0xFF) | ((buf[3] & 0xFF) << 8);
            points[i] = new Point2(x, y);
        }
    }

    int read(BinaryReader reader) throws Exception {
        int fmt = super.read(reader);
        // When the reader supplies drawing shapes for a version-11 file, those are used and the
        // shape counts as closed when the first and last points coincide. Otherwise the header
        // gives flags (bit 0x100 means closed) and a point count, and points is allocated but left
        // unfilled here.
        if (isVersion11(reader) && reader.getDrawingShapes() != null) {
            points = reader.getDrawingShapes();
            closed = points.length > 0
                    && (points[0].x == points[points.length - 1].x)
                    && (points[0].y == points[points.length - 1].y);
        } else {
            int flags = reader.readUShort();
            reader.skipBytes(10);
            int len = reader.readUShort();
            closed = (flags & 0x100) != 0;
            points = new Point2[len];

            reader.skipBytes(8);
            readDataBlock(reader);
        }
        return fmt;
    }

    protected boolean writeHeader(DataWriter writer) throws Exception {
        // Mirrors the non-shape branch of read: a flags word, 10 zero bytes, the point count, 8
        // zero bytes and the data block, then record 169 with x,y 16-bit pairs.
        if (!super.writeHeader(writer))
            return false;
        writer.writeShort(closed ? (short) (1 << 8) : 0);
        writer.writeZeros(10);
        writer.writeShort((short) points.length);
        writer.writeZeros(8);
        writeDataBlock(writer);
        // the shape points follow in a record of their own
        writer.endRecord();
        writer.beginRecord((short) 169);
        for (int i = 0; i < points.length; i++) {
            writer.writeShort((short) points[i].x);
            writer.writeShort((short) points[i].y);
        }
        return true;
    }

    void clearBounds(DrawContext dc, Bounds bounds) {
        // All four sides are set to half the pen width in device units, rounded, e.g. a device
        // width of 5 gives 3.
        int penWidth = this.getPen().getWidth();
        int halfX = (int) (dc.toDeviceWidth(penWidth) / 2.0D + 0.5D);
        int halfY = (int) (dc.toDeviceHeight(penWidth) / 2.0D + 0.5D);
        bounds.left = halfX;
        bounds.top = halfY;
        bounds.right = halfX;
        bounds.bottom = halfY;
    }

    Bounds getBoundsAt(DrawContext dc, int width, int height) {
        // Returns null when every half-width rounds to 0; otherwise it returns the shared
        // selectionBounds, which later calls overwrite.
        if (this.selectionBounds == null) {
            this.selectionBounds = new Bounds();
        }
        this.clearBounds(dc, this.selectionBounds);
        return this.selectionBounds.left == 0 &&
                this.selectionBounds.top == 0 &&
                this.selectionBounds.right == 0 &&
                this.selectionBounds.bottom == 0 ?
                null : this.selectionBounds;
    }

    /**
     * xs and ys pair by index; existing Point2 objects are reused when the count matches.
     */
    public void setPointsFromArrays(int[] xs, int[] ys) {
        if (this.points != null && this.points.length == xs.length) {
            for (int i = 0; i < xs.length; ++i) {
                this.points[i].x = xs[i];
                this.points[i].y = ys[i];
            }
        } else {
            this.points = new Point2[xs.length];
            for (int i = 0; i < xs.length; ++i)
                this.points[i] = new Point2(xs[i], ys[i]);
        }
    }

    protected void saveFormat(PropertyStream p) {
        // The points go through setColors; loadFormat reads x back from getColorValues and y from
        // getColorIndices under field 1030.
        super.saveFormat(p);
        p.setColors(this.points);
    }

    protected void loadFormat(PropertyStream p) {
        // Applied only when canLoadFormat accepts the stream, with update(true) before and after;
        // any failure is swallowed.
        if (this.canLoadFormat(p)) {
            this.lock();
            try {
                this.update(true);
                super.loadFormat(p);

                if (hasFormatField(p, (short) 1030)) {
                    int[] xs = p.getColorValues();
                    int[] ys = p.getColorIndices();
                    this.setPointsFromArrays(xs, ys);
                }

                this.update(true);
            } catch (Throwable e) {
            } finally {
                this.unlock();
            }
        }

    }
}
