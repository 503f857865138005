package com.f1j.paint;

/**
 * Draws an optional decoration at one endpoint of a connector line. shapeType 0 to 5 picks the
 * kind, and 0 draws nothing. startHead and endHead, each 0 to 2, pick its size.
 */
public class ConnectorShape
{
    private short shapeType;
    private short startHead;
    private short endHead;
    /**
     * When true the shape sits on the first endpoint (n, n2); otherwise it sits on the second (n3,
     * n4).
     */
    private boolean absolute;
    private Point2[] points = null;
    private int pointCount;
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
    
    /**
     * Copies only the type and the head sizes; the absolute flag, the pen and the point buffer
     * stay this instance's own.
     */
    public void copyStyle(final ConnectorShape connectorShape) {
        this.shapeType = connectorShape.shapeType;
        this.startHead = connectorShape.startHead;
        this.endHead = connectorShape.endHead;
    }
    
    public static boolean isValidType(final short n) {
        return n >= 0 && n <= 5;
    }
    
    /**
     * Out-of-range values are ignored silently and the previous value is kept; the head setters
     * behave the same way.
     */
    public void setType(final short shapeType) {
        if (isValidType(shapeType)) {
            this.shapeType = shapeType;
        }
    }
    
    public short getType() {
        return this.shapeType;
    }
    
    private static boolean isValidHeadIndex(final short n) {
        return n >= 0 && n <= 2;
    }
    
    public static boolean isValidStartHead(final short n) {
        return isValidHeadIndex(n);
    }
    
    public void setStartHead(final short startHead) {
        if (isValidStartHead(startHead)) {
            this.startHead = startHead;
        }
    }
    
    public short getStartHead() {
        return this.startHead;
    }
    
    public static boolean isValidEndHead(final short n) {
        return isValidHeadIndex(n);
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
    private int scaleForZoom(final int n, final int n2) {
        return (n2 <= 20) ? n : (n * n2 / 20);
    }
    
    // Fills the reusable point buffer with the outline of the current shape type.
    private Point2[] computePoints(final DrawContext drawContext, final int n, final int n2, final int n3, final int n4) {
        // The five points are allocated once and then reused, so the returned array is overwritten
        // by the next computePoints, draw or computeBounds call.
        if (this.points == null) {
            this.points = new Point2[5];
            for (int i = 0; i < 5; ++i) {
                this.points[i] = new Point2();
            }
        }
        // Types 1, 2 and 5 use four points, and types 3 and 4 raise this to five. Type 0 or any
        // other value leaves the buffer holding the previous call's coordinates.
        this.pointCount = 4;
        int n5;
        int n6;
        if (this.absolute) {
            n5 = n;
            n6 = n2;
        }
        else {
            n5 = n3;
            n6 = n4;
        }
        final Point2[] points = this.points;
        int n7 = 0;
        int n8 = 0;
        // endHead sets the extent along x and startHead the extent along y. Indices 0, 1 and 2
        // give 90, 150 and 210 units before device scaling.
        switch (this.endHead) {
            case 0: {
                n7 = 90;
                break;
            }
            case 1: {
                n7 = 150;
                break;
            }
            case 2: {
                n7 = 210;
                break;
            }
        }
        switch (this.startHead) {
            case 0: {
                n8 = 90;
                break;
            }
            case 1: {
                n8 = 150;
                break;
            }
            case 2: {
                n8 = 210;
                break;
            }
        }
        // Example: if scaleX(90) is 90 and the pen width is 40, the extent becomes 90 * 40 / 20 =
        // 180.
        final int scaleForZoom = this.scaleForZoom(drawContext.scaleX(n7), drawContext.getPenStyle().getWidth());
        final int scaleForZoom2 = this.scaleForZoom(drawContext.scaleY(n8), drawContext.getPenStyle().getWidth());
        switch (this.shapeType) {
            // Diamond around the anchor. With w=90 and h=150 at (100,100) the points are (55,100),
            // (100,25), (145,100), (100,175), then (55,100) again to close it.
            case 4: {
                this.pointCount = 5;
                final Point2[] array = points;
                final int n9 = 0;
                final int n10 = n5 - scaleForZoom / 2;
                array[n9].x = n10;
                final Point2[] array2 = points;
                final int n11 = 0;
                final int y = n6;
                array2[n11].y = y;
                points[2].y = y;
                final Point2[] array3 = points;
                final int n12 = 1;
                final int x = n5;
                array3[n12].x = x;
                points[3].x = x;
                points[1].y = n6 - scaleForZoom2 / 2;
                points[2].x = points[0].x + scaleForZoom;
                points[3].y = points[1].y + scaleForZoom2;
                points[4].copyFrom(points[0]);
                break;
            }
            case 1:
            case 2:
            case 3: {
                final Point2[] array4 = points;
                final int n13 = 0;
                final int n14 = n5;
                array4[n13].x = n14;
                array4[3].x = n14;
                final Point2[] array5 = points;
                final int y2 = n6;
                array5[n13].y = y2;
                array5[3].y = y2;
                // Wing offsets from the tip before rotation are (w/2, h/2) and (w/2, h/2 - h); for
                // odd h the second one is a unit longer.
                points[2].x = (points[1].x = scaleForZoom / 2);
                points[1].y = scaleForZoom2 / 2;
                points[2].y = points[1].y - scaleForZoom2;
                // This is the angle of the direction from (n3, n4) to (n, n2). Rotating the
                // offsets by it makes the head follow the line.
                final double atan2 = Math.atan2(n2 - n4, n - n3);
                final double cos = Math.cos(atan2);
                final double sin = Math.sin(atan2);
                // Rotate the head points along the line direction, rounding away from zero.
                for (int i = 1; i <= 2; ++i) {
                    final double n16 = points[i].x * cos - points[i].y * sin;
                    final double n17 = points[i].x * sin + points[i].y * cos;
                    final Point2 point2 = points[i];
                    double n18;
                    if (n16 < 0.0) {
                        n18 = n16 - 0.5;
                    }
                    else {
                        n18 = n16 + 0.5;
                    }
                    final Point2 point3 = points[i];
                    double n19;
                    if (n17 < 0.0) {
                        n19 = n17 - 0.5;
                    }
                    else {
                        n19 = n17 + 0.5;
                    }
                    // An absolute head sits at (n, n2) and subtracts the offset; otherwise it sits
                    // at (n3, n4) and adds it. Either way the wings trail back along the line from
                    // the tip.
                    if (this.absolute) {
                        point2.x = (int)(n - n18);
                        point3.y = (int)(n2 - n19);
                    }
                    else {
                        point2.x = (int)(n3 + n18);
                        point3.y = (int)(n4 + n19);
                    }
                }
                // Type 3 adds a notch, and the order becomes tip, wing, notch, wing, tip. The
                // notch lies halfway from the tip to the midpoint of the wings; e.g. tip (0,0)
                // with wings (10,4) and (10,-4) gives (5,0).
                if (this.shapeType == 3) {
                    this.pointCount = 5;
                    points[4].copyFrom(points[3]);
                    points[3].copyFrom(points[2]);
                    final double n20 = 0.5;
                    final double n21 = points[1].x + (points[3].x - points[1].x) * n20;
                    final double n22 = points[1].y + (points[3].y - points[1].y) * n20;
                    final double n23 = 0.5;
                    points[2].x = (int)(n21 + (points[0].x - n21) * n23 + 0.5);
                    points[2].y = (int)(n22 + (points[0].y - n22) * n23 + 0.5);
                }
                break;
            }
            // Axis-aligned box centred on the anchor, with corners going clockwise from top-left
            // in y-down coordinates. p0 and p2 are the opposite corners that draw uses.
            case 5: {
                final Point2[] array6 = points;
                final int n24 = 0;
                final int n25 = n5 - scaleForZoom / 2;
                array6[3].x = n25;
                array6[n24].x = n25;
                final Point2[] array7 = points;
                final int n26 = 0;
                final int n27 = n6 - scaleForZoom2 / 2;
                array7[1].y = n27;
                array7[n26].y = n27;
                points[2].x = (points[1].x = points[0].x + scaleForZoom);
                points[3].y = (points[2].y = points[0].y + scaleForZoom2);
                break;
            }
            default: {
                break;
            }
        }
        return points;
    }
    
    /**
     * Each branch saves the context's pen, plus the clip state for the outlined types, into this
     * instance's fields and restores them afterwards. The caller's drawing state is therefore left
     * as it was.
     */
    public void draw(final DrawContext drawContext, final int n, final int n2, final int n3, final int n4) {
        if (this.shapeType != 0) {
            final Point2[] computePoints = this.computePoints(drawContext, n, n2, n3, n4);
            switch (this.shapeType) {
                // Open arrow: a two-segment polyline from wing to tip to wing, with no fill.
                case 1: {
                    this.pen.copyFrom(drawContext.getPenStyle());
                    drawContext.setPenAttr(this.pen.getWidth(), this.pen.getColor());
                    drawContext.setPoint(computePoints[1]);
                    drawContext.lineToPoint(computePoints[0]);
                    drawContext.lineToPoint(computePoints[2]);
                    drawContext.setPenStyle(this.pen);
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    this.brush.copyFrom(drawContext.getClipState());
                    this.pen.copyFrom(drawContext.getPenStyle());
                    // Only the saved pen colour is carried over after setPenBlack; the full pen is
                    // restored below.
                    drawContext.setPenBlack();
                    drawContext.setPenColor(this.pen.getColor());
                    drawContext.drawPoints(computePoints, this.pointCount, false);
                    drawContext.setPenStyle(this.pen);
                    drawContext.setClipState(this.brush);
                    break;
                }
                case 5: {
                    this.brush.copyFrom(drawContext.getClipState());
                    this.pen.copyFrom(drawContext.getPenStyle());
                    drawContext.setPenBlack();
                    drawContext.setPenColor(this.pen.getColor());
                    // Passes x, y, width and height taken from the opposite corners p0 and p2.
                    drawContext.drawLineOutline(computePoints[0].x, computePoints[0].y, computePoints[2].x - computePoints[0].x, computePoints[2].y - computePoints[0].y);
                    drawContext.setPenStyle(this.pen);
                    drawContext.setClipState(this.brush);
                    break;
                }
            }
        }
    }
    
    /**
     * Writes into bounds how far the shape extends past the box spanned by the two endpoints on
     * each side, plus the scaled pen width. Type 0 writes all zeros.
     */
    public void computeBounds(final DrawContext drawContext, final int n, final int n2, final int n3, final int n4, final Bounds bounds) {
        if (this.shapeType == 0) {
            bounds.set(0, 0, 0, 0);
            return;
        }
        int left;
        int right;
        if (n <= n3) {
            left = n;
            right = n3;
        }
        else {
            left = n3;
            right = n;
        }
        int top;
        int bottom;
        if (n2 <= n4) {
            top = n2;
            bottom = n4;
        }
        else {
            top = n4;
            bottom = n2;
        }
        bounds.set(left, top, right, bottom);
        final Point2[] computePoints = this.computePoints(drawContext, n, n2, n3, n4);
        // Only pointCount entries are read, because for four-point types the fifth slot can hold
        // stale data.
        for (int i = 0; i < this.pointCount; ++i) {
            final Point2 point2 = computePoints[i];
            if (point2.x < left) {
                left = point2.x;
            }
            else if (point2.x > right) {
                right = point2.x;
            }
            if (point2.y < top) {
                top = point2.y;
            }
            else if (point2.y > bottom) {
                bottom = point2.y;
            }
        }
        final int scaleX = drawContext.scaleX(drawContext.getPenStyle().getWidth());
        final int scaleY = drawContext.scaleY(drawContext.getPenStyle().getWidth());
        final int n5 = scaleX / 2;
        final int n6 = scaleY / 2;
        // Each side becomes a margin. For example, an endpoint box left of 10, a leftmost shape
        // point of 4 and a scaled pen width of 2 give bounds.left = 10 - 4 + 2 = 8.
        bounds.left -= left;
        bounds.left += scaleX;
        bounds.top -= top;
        bounds.top += scaleY;
        bounds.right = right - bounds.right;
        bounds.right += scaleX;
        bounds.bottom = bottom - bounds.bottom;
        bounds.bottom += scaleY;
    }

    public void getBounds(final DrawContext drawContext, final int n, final int n2, final int n3, final int n4, final Bounds bounds) {
        this.computeBounds(drawContext, n, n2, n3, n4, bounds);
    }
}
