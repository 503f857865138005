/*
 * Draws a decoration at one end of a line between two points and reports how far it reaches beyond
 * the line's box. shapeType selects the form: 0 draws nothing, 1 is an open head of two strokes, 2
 * and 3 are heads passed to drawPoints, 4 is a diamond and 5 is a box. startHead and endHead each
 * pick one of three sizes. computePoints fills a shared point buffer that draw and computeBounds
 * both read, so the anchor end chosen by absolute, the sizes, the context's scale and its pen
 * width affect both the same way. draw copies the context's pen style into pen, and for types 2 to
 * 5 its clip state into brush, and puts them back once drawing is done.
 */
package com.f1j.paint;

public class ConnectorShape
{
    /**
     * Kept within 0 to 5 by setType.
     */
    private short shapeType;
    /**
     * startHead sets the head's extent along its y offsets and endHead along its x offsets; the
     * setters keep each within 0 to 2.
     */
    private short startHead;
    private short endHead;
    /**
     * When true the shape sits on the first endpoint (x1, y1); otherwise it sits on the second (x2,
     * y2).
     */
    private boolean absolute;
    /**
     * Allocated by the first computePoints and reused on every later call, so an array returned
     * earlier is overwritten by the next draw or computeBounds. pointCount says how many entries
     * are current: 4, or 5 for types 3 and 4.
     */
    private Point2[] points = null;
    private int pointCount;
    /**
     * pen and brush hold the context's pen style and clip state while draw changes them.
     */
    private PenStyle pen;
    private ClipHelper brush;
    
    public ConnectorShape() {
        super();
        this.points = null;
        this.pen = new PenStyle();
        this.brush = new ClipHelper();
        this.shapeType = 0;
        this.startHead = 0;
        this.endHead = 0;
        this.absolute = false;
    }
    
    public ConnectorShape(final boolean absolute) {
        this();
        this.absolute = absolute;
    }
    
    public void setAbsolute(final boolean absolute) {
        this.absolute = absolute;
    }
    
    public void copyStyle(final ConnectorShape connectorShape) {
        this.shapeType = connectorShape.shapeType;
        this.startHead = connectorShape.startHead;
        this.endHead = connectorShape.endHead;
    }
    
    public static boolean isValidType(final short type) {
        return type >= 0 && type <= 5;
    }
    
    /**
     * A value outside 0 to 5 is ignored and the previous type kept; the head setters do the same
     * for values outside 0 to 2.
     */
    public void setType(final short shapeType) {
        if (isValidType(shapeType)) {
            this.shapeType = shapeType;
        }
    }
    
    public short getType() {
        return this.shapeType;
    }
    
    private static boolean isValidHeadIndex(final short head) {
        return head >= 0 && head <= 2;
    }
    
    public static boolean isValidStartHead(final short startHead) {
        return isValidHeadIndex(startHead);
    }
    
    public void setStartHead(final short startHead) {
        if (isValidStartHead(startHead)) {
            this.startHead = startHead;
        }
    }
    
    public short getStartHead() {
        return this.startHead;
    }
    
    public static boolean isValidEndHead(final short endHead) {
        return isValidHeadIndex(endHead);
    }
    
    public void setEndHead(final short endHead) {
        if (isValidEndHead(endHead)) {
            this.endHead = endHead;
        }
    }
    
    public short getEndHead() {
        return this.endHead;
    }
    
    // Scales the size proportionally once the width exceeds 20.
    private int scaleForZoom(final int size, final int penWidth) {
        // With a pen width of 40, a size of 12 becomes 12 * 40 / 20 = 24.
        return (penWidth <= 20) ? size : (size * penWidth / 20);
    }
    
    // Fills the reusable point buffer with the outline of the current shape type.
    private Point2[] computePoints(final DrawContext drawContext, final int x1, final int y1, final int x2, final int y2) {
        // Five points are allocated once so types 3 and 4, which need a fifth, can use the same
        // buffer.
        if (this.points == null) {
            this.points = new Point2[5];
            for (int i = 0; i < 5; ++i) {
                this.points[i] = new Point2();
            }
        }
        this.pointCount = 4;
        int anchorX;
        int anchorY;
        // Types 4 and 5 center on this anchor, and types 1 to 3 put their tip there.
        if (this.absolute) {
            anchorX = x1;
            anchorY = y1;
        }
        else {
            anchorX = x2;
            anchorY = y2;
        }
        final Point2[] points = this.points;
        int extentX = 0;
        int extentY = 0;
        // The base extents are in unscaled units. An index outside 0 to 2 would leave 0, but the
        // setters only store 0 to 2.
        switch (this.endHead) {
            case 0: {
                extentX = 90;
                break;
            }
            case 1: {
                extentX = 150;
                break;
            }
            case 2: {
                extentX = 210;
                break;
            }
        }
        switch (this.startHead) {
            case 0: {
                extentY = 90;
                break;
            }
            case 1: {
                extentY = 150;
                break;
            }
            case 2: {
                extentY = 210;
                break;
            }
        }
        // The extent is first converted to device units and then enlarged for thick pens: a scaled
        // extent of 20 with a pen width of 30 becomes 30.
        final int w = this.scaleForZoom(drawContext.scaleX(extentX), drawContext.getPenStyle().getWidth());
        final int h = this.scaleForZoom(drawContext.scaleY(extentY), drawContext.getPenStyle().getWidth());
        switch (this.shapeType) {
            // Left, top, right and bottom points around the anchor, with the fifth repeating the
            // first to close the outline. With w 10 and h 6 at (50,50) the points are (45,50),
            // (50,47), (55,50), (50,53), (45,50).
            case 4: {
                this.pointCount = 5;
                points[0].x = anchorX - w / 2;
                final int y = anchorY;
                points[0].y = y;
                points[2].y = y;
                final int x = anchorX;
                points[1].x = x;
                points[3].x = x;
                points[1].y = anchorY - h / 2;
                points[2].x = points[0].x + w;
                points[3].y = points[1].y + h;
                points[4].copyFrom(points[0]);
                break;
            }
            case 1:
            case 2:
            case 3: {
                // Points 0 and 3 are both the tip. Points 1 and 2 start as the offsets (w/2, h/2)
                // and (w/2, h/2 - h), one on each side of the axis, and are rotated below.
                final int x = anchorX;
                points[0].x = x;
                points[3].x = x;
                final int y = anchorY;
                points[0].y = y;
                points[3].y = y;
                points[2].x = (points[1].x = w / 2);
                points[1].y = h / 2;
                points[2].y = points[1].y - h;
                // This is the angle of the direction from (x2, y2) to (x1, y1). Rotating the
                // offsets by it makes the head follow the line.
                final double angle = Math.atan2(y1 - y2, x1 - x2);
                final double cos = Math.cos(angle);
                final double sin = Math.sin(angle);
                // Rotate the head points along the line direction, rounding away from zero.
                for (int i = 1; i <= 2; ++i) {
                    final double rotatedX = points[i].x * cos - points[i].y * sin;
                    final double rotatedY = points[i].x * sin + points[i].y * cos;
                    double roundedX;
                    if (rotatedX < 0.0) {
                        roundedX = rotatedX - 0.5;
                    }
                    else {
                        roundedX = rotatedX + 0.5;
                    }
                    double roundedY;
                    if (rotatedY < 0.0) {
                        roundedY = rotatedY - 0.5;
                    }
                    else {
                        roundedY = rotatedY + 0.5;
                    }
                    // An absolute head sits at (x1, y1) and subtracts the offset; otherwise it sits
                    // at (x2, y2) and adds it. Either way the wings trail back along the line from
                    // the tip.
                    if (this.absolute) {
                        points[i].x = (int)(x1 - roundedX);
                        points[i].y = (int)(y1 - roundedY);
                    }
                    else {
                        points[i].x = (int)(x2 + roundedX);
                        points[i].y = (int)(y2 + roundedY);
                    }
                }
                // Type 3 inserts a fifth point: wing 2 and the tip move to slots 3 and 4, and slot
                // 2 becomes the point halfway from the wings' midpoint to the tip. With wings at
                // (0,10) and (0,-10) and the tip at (20,0), the midpoint is (0,0) and the new
                // point is (10,0).
                if (this.shapeType == 3) {
                    this.pointCount = 5;
                    points[4].copyFrom(points[3]);
                    points[3].copyFrom(points[2]);
                    final double midX = points[1].x + (points[3].x - points[1].x) * 0.5;
                    final double midY = points[1].y + (points[3].y - points[1].y) * 0.5;
                    points[2].x = (int)(midX + (points[0].x - midX) * 0.5 + 0.5);
                    points[2].y = (int)(midY + (points[0].y - midY) * 0.5 + 0.5);
                }
                break;
            }
            // A w by h box centered on the anchor, ordered top-left, top-right, bottom-right,
            // bottom-left; draw uses only points 0 and 2.
            case 5: {
                final int left = anchorX - w / 2;
                points[3].x = left;
                points[0].x = left;
                final int top = anchorY - h / 2;
                points[1].y = top;
                points[0].y = top;
                points[2].x = (points[1].x = points[0].x + w);
                points[3].y = (points[2].y = points[0].y + h);
                break;
            }
            default: {
                break;
            }
        }
        return points;
    }
    
    /**
     * Type 1 strokes wing, tip, wing with the context's own pen width and color. Types 2 to 4 pass
     * the buffer and pointCount to drawPoints, and type 5 passes the box corner and size to
     * drawLineOutline. Before drawing, these call setPenBlack and then set the pen color back to
     * the saved color.
     */
    public void draw(final DrawContext drawContext, final int x1, final int y1, final int x2, final int y2) {
        if (this.shapeType != 0) {
            final Point2[] points = this.computePoints(drawContext, x1, y1, x2, y2);
            switch (this.shapeType) {
                case 1: {
                    this.pen.copyFrom(drawContext.getPenStyle());
                    drawContext.setPenAttr(this.pen.getWidth(), this.pen.getColor());
                    drawContext.setPoint(points[1]);
                    drawContext.lineToPoint(points[0]);
                    drawContext.lineToPoint(points[2]);
                    drawContext.setPenStyle(this.pen);
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    this.brush.copyFrom(drawContext.getClipState());
                    this.pen.copyFrom(drawContext.getPenStyle());
                    drawContext.setPenBlack();
                    drawContext.setPenColor(this.pen.getColor());
                    drawContext.drawPoints(points, this.pointCount, false);
                    drawContext.setPenStyle(this.pen);
                    drawContext.setClipState(this.brush);
                    break;
                }
                case 5: {
                    this.brush.copyFrom(drawContext.getClipState());
                    this.pen.copyFrom(drawContext.getPenStyle());
                    drawContext.setPenBlack();
                    drawContext.setPenColor(this.pen.getColor());
                    drawContext.drawLineOutline(points[0].x, points[0].y, points[2].x - points[0].x, points[2].y - points[0].y);
                    drawContext.setPenStyle(this.pen);
                    drawContext.setClipState(this.brush);
                    break;
                }
            }
        }
    }
    
    /**
     * Type 0 sets all four sides of bounds to zero. Otherwise bounds first holds the line's sorted
     * ends, and the extremes grow to take in every current decoration point. Each side then
     * becomes how far its extreme reaches past the line's box, plus the pen width in device units.
     * For a line from (0,0) to (100,0) whose points reach up to y -8, top becomes 0 - (-8) + penY.
     */
    public void computeBounds(final DrawContext drawContext, final int x1, final int y1, final int x2, final int y2, final Bounds bounds) {
        if (this.shapeType == 0) {
            bounds.set(0, 0, 0, 0);
            return;
        }
        int left;
        int right;
        if (x1 <= x2) {
            left = x1;
            right = x2;
        }
        else {
            left = x2;
            right = x1;
        }
        int top;
        int bottom;
        if (y1 <= y2) {
            top = y1;
            bottom = y2;
        }
        else {
            top = y2;
            bottom = y1;
        }
        bounds.set(left, top, right, bottom);
        final Point2[] points = this.computePoints(drawContext, x1, y1, x2, y2);
        for (int i = 0; i < this.pointCount; ++i) {
            final Point2 point = points[i];
            if (point.x < left) {
                left = point.x;
            }
            else if (point.x > right) {
                right = point.x;
            }
            if (point.y < top) {
                top = point.y;
            }
            else if (point.y > bottom) {
                bottom = point.y;
            }
        }
        final int penX = drawContext.scaleX(drawContext.getPenStyle().getWidth());
        final int penY = drawContext.scaleY(drawContext.getPenStyle().getWidth());
        final int halfPenX = penX / 2;
        final int halfPenY = penY / 2;
        bounds.left -= left;
        bounds.left += penX;
        bounds.top -= top;
        bounds.top += penY;
        bounds.right = right - bounds.right;
        bounds.right += penX;
        bounds.bottom = bottom - bounds.bottom;
        bounds.bottom += penY;
    }

    public void getBounds(final DrawContext drawContext, final int x1, final int y1, final int x2, final int y2, final Bounds bounds) {
        this.computeBounds(drawContext, x1, y1, x2, y2, bounds);
    }
}
