/*
 * Models a straight line drawing object on a sheet, with optional arrow heads at either end. A
 * single orientation code from 0 to 3 records which axes the line runs against, relative to its
 * bounding box. setPos, copy, drag resizing and read set that code, and setEndpoints turns a box
 * size plus the code into the start and end pixels used by drawing, hit testing, handles and
 * margin sizing. Margins around the box come from the scaled pen width, widened by any arrow
 * extents. Reading and writing pack arrow types and head sizes into one 16-bit flags word followed
 * by the orientation byte, with version checks choosing the richer codes.
 */
package com.f1j.spreadsheet;

import com.f1j.math.Geometry;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PenStyle;
import com.f1j.paint.Point2;
import com.f1j.paint.ConnectorShape;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

public class LineObject extends GRObject {
    /**
     * Created once in the constructor; copy, read and loadFormat restyle this same instance in
     * place rather than replacing it.
     */
    PenStyle pen;
    /**
     * Null means no start arrow; a non-null arrow of type 0 also counts as absent for requireBrush
     * and hasArrow, yet draw still draws it.
     */
    private ConnectorShape startArrow;
    private ConnectorShape endArrow;
    /**
     * 0 runs from the box's left-top to right-bottom, 1 has x mirrored, 2 has both axes mirrored
     * and 3 has y mirrored; getPos, setEndpoints and getHitHandle all read this code.
     */
    short orientation;

    /**
     * Same 0 to 3 encoding, but derived by drawOutline from the points just drawn; finishDrag
     * copies it into orientation when a resize is applied.
     */
    short quadrant;
    /**
     * Scratch points rewritten by every setEndpoints call, so their values only hold until the
     * next call.
     */
    Point2 startPoint = new Point2();
    Point2 endPoint = new Point2();
    Point2 handles[] = {
        new Point2(),
        new Point2(),
        new Point2(),
        new Point2()
    };
    /**
     * Row 0 is read for index 0 and row 1 for index 1; each row-1 entry equals the row-0 entry of
     * the orientation with both axes flipped, e.g. row1[0] = row0[2] = 7.
     */
    static final short CORNER_TABLE[][] = {
        {0, 2, 7, 5},
        {7, 5, 0, 2}
    };
    private Bounds scratchBounds = null;
    /**
     * Reused by cachedBounds, so its contents are overwritten on every arrow measurement.
     */
    private Bounds headBounds = null;
    /**
     * Shared result of getBoundsAt; a caller holding it sees it change on the next call.
     */
    private Bounds boundsCache = null;


    public GRObjectPos getPos() {
        GRObjectPos pos = super.getPos();
        // Case 2 falls through into case 1, so both axes are swapped, matching the fully mirrored
        // orientation.
        switch(orientation) {
        case 2:
            pos.swapY();

        case 1:
            pos.swapX();
            break;

        case 3:
            pos.swapY();
            break;
        }
        return pos;
    }

    public short getType() {
        return 1;
    }

    public void setPos(double left, double top, double right, double bottom) throws F1Exception {
        super.setPos(left, top, right, bottom);
        orientation = 0;
        // Example: setPos(10, 5, 2, 8) has left > right and top < bottom, giving orientation 1.
        if(left > right) {
            orientation = 1;
            if(top > bottom)
                orientation = 2;
        } else
        if(top > bottom)
            orientation = 3;
    }

    public PenStyle getPen() {
        return pen;
    }

    public LineObject(SheetImpl sheet) {
        super(sheet);
        pen = new PenStyle();
    }

    GRObject copyObject(SheetImpl sheet, CopyInfo copyInfo) throws F1Exception {
        LineObject copy = new LineObject(sheet);
        copy.copy(this, copyInfo);
        return copy;
    }

    public boolean requireBrush() {
        // hasArrow combines this start-arrow test with the end-arrow test in requirePen.
        return startArrow != null && startArrow.getType() != 0;
    }

    public boolean requirePen() {
        return endArrow != null && endArrow.getType() != 0;
    }

    public boolean hasArrow() {
        return requirePen() || requireBrush();
    }

    void copy(GRObject source, CopyInfo copyInfo) throws F1Exception {
        super.copy(source, copyInfo);
        LineObject sourceLine = (LineObject)source;
        pen.copyStyle(sourceLine.pen);
        orientation = sourceLine.orientation;
        // An existing arrow object is restyled rather than rebuilt; start arrows are always built
        // with true and end arrows with false in the shown code.
        if(sourceLine.startArrow == null)
            startArrow = null;
        else {
            if(startArrow == null)
                startArrow = new ConnectorShape(true);
            startArrow.copyStyle(sourceLine.startArrow);
        }
        if(sourceLine.endArrow == null)
            endArrow = null;
        else {
            if(endArrow == null)
                endArrow = new ConnectorShape(false);
            endArrow.copyStyle(sourceLine.endArrow);
        }
    }

    void finishDrag(Controller controller, int x, int y) {
        moveDrag(controller, x, y);
        // Nothing is resized unless a drag is in progress; hovering is cleared before the resize
        // is tried.
        if(hovering) {
            redrawDrag(controller);
            hovering = false;
            Bounds bounds = new Bounds();
            boolean visible = isHandleVisible(controller);
            if(applyResize(controller, visible, bounds, x, y)) {
                updateBounds(controller, bounds);
                // Taking quadrant from the last outline means dragging one end past the other
                // changes the stored direction, e.g. from 0 to 1.
                orientation = quadrant;
            }
        }
    }

    void drawOutline(Controller controller, DrawContext dc, int width, int height) {
        setEndpoints(width, height);
        dc.setPoint(startPoint);
        dc.lineToPoint(endPoint);
        // Example with orientation 0, width -10 and height 5: setEndpoints gives start (0,0) and
        // end (-9,4), so start.x > end.x and start.y <= end.y, giving quadrant 1.
        quadrant = 0;
        if(startPoint.x > endPoint.x) {
            quadrant = 1;
            if(startPoint.y > endPoint.y)
                quadrant = 2;
        } else
        if(startPoint.y > endPoint.y)
            quadrant = 3;
    }

    void computeHitBounds(com.f1j.spreadsheet.DrawContext dc, Bounds source, Bounds result) {
        result.copyFrom(source);
        // The graphics context is used when present; otherwise a view context is borrowed and
        // released at the end.
        DrawContext pDC = dc.graphics != null ? dc.graphics : dc.view.getDC();
        // clearBounds overwrites result with per-side margins rather than coordinates, which the
        // next lines then add around source.
        clearBounds(pDC, result);
        // grow the outer rectangle by the line margins, at least 3 pixels on each side
        result.left = source.left - Math.max(result.left, 3);
        result.top = source.top - Math.max(result.top, 3);
        result.right = source.right + Math.max(result.right, 3);
        result.bottom = source.bottom + Math.max(result.bottom, 3);
        if(dc.graphics == null)
            dc.view.release(pDC);
    }

    private void computeBounds(DrawContext dc, int x1, int y1, int x2, int y2, Bounds bounds) {
        // Scaling is done per axis, so one pen width can give different pixel sizes horizontally
        // and vertically.
        int penWidth = dc.scaleX(pen.getWidth());
        int penHeight = dc.scaleY(pen.getWidth());
        int halfWidth = penWidth / 2;
        int halfHeight = penHeight / 2;
        // Example: a scaled width of 5 gives 2 on the left and 3 on the right, so odd widths put
        // the extra pixel right and bottom.
        bounds.set(halfWidth, halfHeight, penWidth - halfWidth, penHeight - halfHeight);
        if(hasArrow()) {
            Bounds arrowMargins = cachedBounds(dc, x1, y1, x2, y2);
            bounds.left = Math.max(bounds.left, arrowMargins.left);
            bounds.top = Math.max(bounds.top, arrowMargins.top);
            bounds.right = Math.max(bounds.right, arrowMargins.right);
            bounds.bottom = Math.max(bounds.bottom, arrowMargins.bottom);
        }
        // Only an all-zero pair is bumped, e.g. a pen scaled to 0 with no arrows gets a margin of
        // 1 on the right and bottom.
        if(bounds.right == 0 && bounds.left == 0)
            bounds.right++;
        if(bounds.bottom == 0 && bounds.top == 0)
            bounds.bottom++;
    }

    private void accumulateBounds(DrawContext dc, int x1, int y1, int x2, int y2, Bounds bounds) {
        // Starting from zeros lets the per-side max merges below work, and leaves zeros when there
        // are no arrows.
        bounds.set(0, 0, 0, 0);
        if(hasArrow()) {
            dc.setPenStyle(pen);
            if(requirePen())
                endArrow.getBounds(dc, x1, y1, x2, y2, bounds);
            // With both arrows, the start arrow is measured into its own Bounds and merged side by
            // side; alone, it writes straight into bounds.
            if(requireBrush())
                if(requirePen()) {
                    Bounds arrowMargins = new Bounds();
                    startArrow.getBounds(dc, x1, y1, x2, y2, arrowMargins);
                    bounds.left = Math.max(bounds.left, arrowMargins.left);
                    bounds.top = Math.max(bounds.top, arrowMargins.top);
                    bounds.right = Math.max(bounds.right, arrowMargins.right);
                    bounds.bottom = Math.max(bounds.bottom, arrowMargins.bottom);
                } else {
                    startArrow.getBounds(dc, x1, y1, x2, y2, bounds);
                }
        }
    }

    /**
     * Returns the shared headBounds instance, which the next call overwrites; computeBounds reads
     * it immediately.
     */
    private Bounds cachedBounds(DrawContext dc, int x1, int y1, int x2, int y2) {
        if(headBounds == null)
            headBounds = new Bounds();
        accumulateBounds(dc, x1, y1, x2, y2, headBounds);
        return headBounds;
    }

    void clearBounds(DrawContext dc, Bounds bounds) {
        // The incoming rectangle's width and height place the endpoints first, because
        // computeBounds then replaces its contents with margins.
        setEndpoints(bounds.right - bounds.left, bounds.bottom - bounds.top);
        computeBounds(dc, startPoint.x, startPoint.y, endPoint.x, endPoint.y, bounds);
    }

    Bounds getBoundsAt(DrawContext dc, int width, int height) {
        setEndpoints(width, height);
        if(boundsCache == null)
            boundsCache = new Bounds();
        computeBounds(dc, startPoint.x, startPoint.y, endPoint.x, endPoint.y, boundsCache);
        // Null signals a zero margin on every side; otherwise the shared boundsCache is returned.
        if(boundsCache.left == 0 && boundsCache.top == 0 && boundsCache.right == 0 && boundsCache.bottom == 0)
            return null;
        else
            return boundsCache;
    }

    boolean hit(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction) {
        // A handle hit returns early, before handleType is overwritten with 8 for a hit on the
        // line body, tested with a 3 pixel tolerance.
        if(checkHandles && hitHandle(controller, width, height, x, y, interaction))
            return true;
        handleType = 8;
        setEndpoints(width, height);
        return Geometry.isNearLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, x, y, 3);
    }

    short getHandleType(Controller controller, int index) {
        return 9;
    }

    short getHitHandle(Controller controller, int index) {
        // index is 0 or 1 (getHandleCount) and orientation must be 0..3, or this lookup throws.
        return CORNER_TABLE[index][orientation];
    }

    int getHandleCount(Controller controller) {
        return 2;
    }

    void getHandleRect(Controller controller, int width, int height, int index, Bounds bounds) {
        setEndpoints(width, height);
        // index of 0 selects the start point and any other value selects the end point. The box
        // spans x-2 to x+3.
        Point2 point = index != 0 ? endPoint : startPoint;
        bounds.set(point.x - 2, point.y - 2, point.x + 3, point.y + 3);
    }

    void draw(com.f1j.spreadsheet.DrawContext dc, ControlNode node, int width, int height, Bounds bounds) {
        setEndpoints(width, height);
        // The pen is set before its width is scaled and before any line is drawn.
        dc.graphics.setPenStyle(pen);
        int penWidth = dc.graphics.scaleX(pen.getWidth());
        int penHeight = dc.graphics.scaleY(pen.getWidth());
        // Shortening is applied only with arrows and a scaled pen wider than 1. For example, a
        // horizontal line with penWidth = 4 gives dx = 4 and dy = 0, so an arrowed start moves 4
        // pixels right.
        if(hasArrow() && (penWidth > 1 || penHeight > 1)) {
            // shorten the line at each arrow end so thick pens do not cover the arrow tip
            double angle = Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x);
            int dx = (int)(penWidth * Math.cos(angle) + 0.5D);
            int dy = (int)(penHeight * Math.sin(angle) + 0.5D);
            int x1 = startPoint.x;
            int y1 = startPoint.y;
            int x2 = endPoint.x;
            int y2 = endPoint.y;
            if(requireBrush()) {
                x1 += dx;
                y1 += dy;
            }
            if(requirePen()) {
                x2 -= dx;
                y2 -= dy;
            }
            dc.graphics.moveTo(x1, y1);
            dc.graphics.lineTo(x2, y2);
        } else {
            dc.graphics.setPoint(startPoint);
            dc.graphics.lineToPoint(endPoint);
        }
        // Arrows are drawn from the unshortened endpoints, so their tips stay at the true line
        // ends even when the line itself was pulled back.
        if(startArrow != null)
            startArrow.draw(dc.graphics, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        if(endArrow != null)
            endArrow.draw(dc.graphics, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

    ConnectorShape getArrow() throws F1Exception {
        return ensureEndArrow();
    }

    /**
     * Created lazily with the end-arrow flag, so getArrow never returns null.
     */
    ConnectorShape ensureEndArrow() throws F1Exception {
        if(endArrow == null)
            endArrow = new ConnectorShape(false);
        return endArrow;
    }

    // places the endpoints inside a box of the given size, mirrored according to the orientation
    void setEndpoints(int width, int height) {
        // Example: width 10 gives x from 0 to 9 and width -10 gives 0 to -9, keeping the line
        // inside the box's pixels; orientation 1 or 2 then swaps the two x values.
        startPoint.x = 0;
        endPoint.x = width;
        if(width < 0)
            endPoint.x++;
        else
        if(width > 0)
            endPoint.x--;
        if(orientation == 1 || orientation == 2) {
            startPoint.x = endPoint.x;
            endPoint.x = 0;
        }
        startPoint.y = 0;
        endPoint.y = height;
        if(height < 0)
            endPoint.y++;
        else
        if(height > 0)
            endPoint.y--;
        if(orientation == 3 || orientation == 2) {
            startPoint.y = endPoint.y;
            endPoint.y = 0;
        }
    }

    int read(BinaryReader reader) throws Exception {
        int result = super.read(reader);
        readPenFormat(reader, pen);
        // When the version 11 check and reader.busy both hold, orientation and both arrows come
        // from the reader's own getters instead of the flags word.
        if(isVersion11((BinaryStream) reader) && reader.busy) {
            orientation = reader.getDrawingType();
            endArrow = reader.getLineColor();
            startArrow = reader.getFillColor();
        } else {
            // low nibble: arrow style, next nibbles: head width and length
            int flags = reader.readUShort();
            // The head sizes are shared: both arrows receive the same two values below. Example:
            // 0x0213 gives style 3, startHead 1 and endHead 2.
            short startHead = (short)((flags & 0xf0) >> 4);
            short endHead = (short)((flags & 0xf00) >> 8);
            // Styles 1, 2 and 5 to 7 give only an end arrow, 8 to 12 only a start arrow, and 3, 4
            // and 13 to 15 give both with equal types; style 0 creates no arrow.
            switch(flags & 0xf) {
            case 1:
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)1);
                break;

            case 2:
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)2);
                break;

            case 3:
            case 4:
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)((flags & 0xf) - 2));
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)((flags & 0xf) - 2));
                break;

            case 5:
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)3);
                break;

            case 6:
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)4);
                break;

            case 7:
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)5);
                break;

            case 8: // '\b'
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)1);
                break;

            case 9: // '\t'
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)2);
                break;

            case 10: // '\n'
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)3);
                break;

            case 11:
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)4);
                break;

            case 12: // '\f'
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)5);
                break;

            case 13: // '\r'
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)3);
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)3);
                break;

            case 14:
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)4);
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)4);
                break;

            case 15:
                endArrow = new ConnectorShape(false);
                endArrow.setType((short)5);
                startArrow = new ConnectorShape(true);
                startArrow.setType((short)5);
                break;
            }
            if(startArrow != null) {
                startArrow.setStartHead(startHead);
                startArrow.setEndHead(endHead);
            }
            if(endArrow != null) {
                endArrow.setStartHead(startHead);
                endArrow.setEndHead(endHead);
            }
            // The orientation byte and one pad byte follow the flags word, mirroring writeHeader's
            // two writeByte calls.
            orientation = (short)reader.readUByte();
            reader.skipBytes(1);
            readDataBlock(reader);
        }
        return result;
    }

    protected boolean writeHeader(DataWriter writer) throws Exception {
        if(!super.writeHeader(writer))
            return false;
        writePenFormat(writer, pen);
        if(requirePen()) {
            // When an end arrow exists, only its type and head sizes are stored, and reading gives
            // both arrows that type; the start arrow's own type is not written.
            short style = endArrow.getType();
            // With both arrows, types 1 and 2 map to 3 and 4, and types 3 to 5 map to 13 to 15
            // under version 13. Earlier versions write 4, which reads back as two type-2 arrows.
            if(requireBrush())
                switch(style) {
                case 1:
                    style = 3;
                    break;

                case 2:
                    style = 4;
                    break;

                case 3:
                    style = isVersion13((BinaryStream) writer) ? (short)13 : (short)4;
                    break;

                case 4:
                    style = isVersion13((BinaryStream) writer) ? (short)14 : (short)4;
                    break;

                case 5:
                    style = isVersion13((BinaryStream) writer) ? (short)15 : (short)4;
                    break;
                }
            else
                switch(style) {
                case 1:
                    style = 1;
                    break;

                case 2:
                    style = 2;
                    break;

                case 3:
                    // Without version 13, types 3 to 5 are written as 2, so they read back as a
                    // type-2 end arrow.
                    style = isVersion13((BinaryStream) writer) ? (short)5 : (short)2;
                    break;

                case 4:
                    style = isVersion13((BinaryStream) writer) ? (short)6 : (short)2;
                    break;

                case 5:
                    style = isVersion13((BinaryStream) writer) ? (short)7 : (short)2;
                    break;
                }
            // Example: both arrows on version 13 with end type 3, startHead 1 and endHead 2 gives
            // 13 | 0x10 | 0x200 = 0x21D, and read decodes it back to both arrows of type 3.
            writer.writeShort((short)(style | endArrow.getStartHead() << 4 | endArrow.getEndHead() << 8));
        } else if(requireBrush() && isVersion13((BinaryStream) writer)) {
            // A start arrow alone maps types 1 to 5 onto styles 8 to 12, the range read decodes as
            // start-only.
            switch(startArrow.getType()) {
            case 1:
                writer.writeShort((short)(0x8 | startArrow.getStartHead() << 4 | startArrow.getEndHead() << 8));
                break;

            case 2:
                writer.writeShort((short)(9 | startArrow.getStartHead() << 4 | startArrow.getEndHead() << 8));
                break;

            case 3:
                writer.writeShort((short)(10 | startArrow.getStartHead() << 4 | startArrow.getEndHead() << 8));
                break;

            case 4:
                writer.writeShort((short)(11 | startArrow.getStartHead() << 4 | startArrow.getEndHead() << 8));
                break;

            case 5:
                writer.writeShort((short)(12 | startArrow.getStartHead() << 4 | startArrow.getEndHead() << 8));
                break;
            }
        } else {
            // Zero is written when there is no arrow, or when only a start arrow exists and the
            // version 13 check fails, so that arrow is dropped.
            writer.writeShort((short)0);
        }
        writer.writeByte((byte)orientation);
        writer.writeByte((byte)0);
        writeDataBlock(writer);
        return true;
    }

    int getAltHandleCount() {
        return 9;
    }

    protected void saveFormat(PropertyStream stream) {
        super.saveFormat(stream);
        stream.savePen(pen);
        // Both arrows are passed as they stand, null included.
        stream.readSpacingFrom(startArrow);
        stream.readBordersFrom(endArrow);
    }

    protected void loadFormat(PropertyStream stream) {
        if(!canLoadFormat(stream))
            return;
        // The unlock in finally releases the lock even when loading throws; nothing rolls back pen
        // or arrow changes made before the failure.
        lock();
        try {
            // update(true) runs before and after the changes, so the object is refreshed on both
            // sides of the load.
            update(true);
            super.loadFormat(stream);
            stream.loadPen(pen);
            stream.writeSpacingTo(startArrow);
            stream.writeBordersTo(endArrow);
            update(true);
        }
        catch(Throwable e) {
            // a format that cannot be applied is ignored
        }
        finally {
            unlock();
        }
    }
}
