package com.f1j.awt;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.PolygonData;
import com.calnodor.util.Group;
import com.calnodor.util.Mapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

/**
 * A graphics renderer that extends BaseRenderer using a Graphics2D interface. 
 *     <P>
 * To run this class the graphics context must be a Graphics2D instanceof.
 */
public class Java2DDrawer extends BaseRenderer
{

/**
 * <code>PaintStyleSource</code> used to create new stroke and paint styles
 */
    private PaintStyleSource styleSource;

    private ClipHelper fill;

    private com.f1j.paint.PenStyle line;
/**
 *     Graphics2D interface.
 */
    private Graphics2D graphics;

/**
 * Array used for storing coordinates.
 */
    private static int[] xPoints = new int[3];
/**
 * Array used for storing coordinates.
 */
    private static int[] yPoints = new int[3];

    private boolean clipPending = false;

    private ClipHelper clipHelper = null;

    private String imageName = null;
    private java.awt.Image image = null;
    private int imageWidth = 0;
    private int imageHeight = 0;

/**
 * @see Java2DDrawer#fillArc(int,int,int,int,int,int)  
 */
    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        // A composite gradient cannot be one Paint, so the shape is used as a clip and the bevel
        // pieces are filled inside it; the previous clip must be restored afterwards.
        if(fill.isCompositeGradient()) {
            Shape savedClip = graphics.getClip();
            // The shape is one pixel smaller than w by h to match the pixel extent of the
            // non-gradient fillArc path below.
            Arc2D.Double arc = new Arc2D.Double(x, y, w - 1, h - 1, startAngle, arcAngle, Arc2D.PIE);
            graphics.clip(arc);
            fillBeveled(x, y, w, h);
            graphics.setClip(savedClip);
        } else {
            applyPaint(x, y, w, h);
            graphics.fillArc(x, y, w - 1, h - 1, startAngle, arcAngle);
        }
    }

/**
 * @see Java2DDrawer#fillOval(int,int,int,int)  
 */
    public void drawLineOutline(int x, int y, int w, int h)
    {
        if(fill.isCompositeGradient()) {
            Shape savedClip = graphics.getClip();
            Ellipse2D.Double ellipse = new Ellipse2D.Double(x, y, w - 1, h - 1);
            graphics.clip(ellipse);
            fillBeveled(x, y, w, h);
            graphics.setClip(savedClip);
        } else {
            applyPaint(x, y, w, h);
            graphics.fillOval(x, y, w - 1, h - 1);
        }
    }

/**
 * @see Java2DDrawer#fillPolygon(int[],int[],int)  
 */
    public void drawPolyline(int xPoints[], int yPoints[], int nPoints)
    {
        if(fill.isCompositeGradient()) {
            fillPolygon(new PolygonData(xPoints, yPoints, nPoints));
        } else {
            // A gradient is sized to the polygon's bounding box so that it follows the polygon's
            // extent; a flat fill needs no bounds.
            if(fill.isGradient()) {
                //use the points to construct a bounding rectangle and
                //apply a paint to it. This assures correct rotation
                int x1, x0, y1, y0, x, y;
                // nPoints must be at least 1; index 0 is read without a check.
                y0 = y1 = yPoints[0];
                x0 = x1 = xPoints[0];
                for(int i = 1; i < nPoints; i++) {
                    x = xPoints[i];
                    y = yPoints[i];
                    if(x < x0)
                        x0 = x;
                    else if(x > x1)
                        x1 = x;
                    if(y < y0)
                        y0 = y;
                    else if(y > y1)
                        y1 = y;
                }
                applyPaint(x0, y0, x1 - x0, y1 - y0);
            } else {
                applyPaint(0, 0, 0, 0);
            }
            graphics.fillPolygon(xPoints, yPoints, nPoints);
        }
    }

/**
 * @see Java2DDrawer#fillPolygon(com.f1j.paint.PolygonData)  
 */
    public void fillPolygon(PolygonData polyData)
    {
        BoundsRect b = polyData.getBounds();
        Polygon poly = new Polygon(polyData.xs, polyData.ys, polyData.count);
        if(fill.isCompositeGradient()) {
            Shape savedClip = graphics.getClip();
            graphics.clip(poly);
            fillBeveled(b.left, b.top, b.width, b.height);
            graphics.setClip(savedClip);
        } else {
            applyPaint(b.left, b.top, b.width, b.height);
            graphics.fillPolygon(poly);
        }
    }

/**
 * @see Java2DDrawer#fillBeveled(int,int,int,int)  
 */
    public void fillBeveled(int x, int y, int w, int h)
    {
        switch(fill.getFillMode())
        {
        // Each bevel mode changes the fill mode and often swaps foreground and background while it
        // recurses or paints, and must leave both as it found them; the matching setPenMode and
        // the paired swapState at the end of every case do that.
        case 55: // '7'
            {
                setPenMode((short)51);
                // The top half gets h / 2 and the bottom gets the remainder, so an odd height such
                // as 7 splits into 3 and 4 with no pixel row lost.
                int half = h / 2;
                fillBeveled(x, y, w, half);
                swapState();
                fillBeveled(x, y + half, w, h - half);
                swapState();
                setPenMode((short)55);
                break;
            }

        // This case swaps colors once before splitting and once between the halves, so the net is
        // two swaps and the colors end up unchanged.
        case 56: // '8'
            {
                swapState();
                setPenMode((short)52);
                int half = w / 2;
                fillBeveled(x, y, half, h);
                swapState();
                fillBeveled(x + half, y, w - half, h);
                setPenMode((short)56);
                break;
            }

        // xPoints and yPoints are shared static arrays, so this method is not safe to run from two
        // drawers at the same time; each triangle overwrites only the vertices that differ from
        // the previous one.
        case 59: // ';'
            setPenMode((short)51);
            applyPaint(x, y, w, h);
            xPoints[0] = x;
            yPoints[0] = y;
            xPoints[1] = x;
            yPoints[1] = y + h;
            xPoints[2] = x + w;
            yPoints[2] = y + h;
            graphics.fillPolygon(xPoints, yPoints, 3);
            setPenMode((short)52);
            applyPaint(x, y, w, h);
            xPoints[1] = x + w;
            yPoints[1] = y;
            graphics.fillPolygon(xPoints, yPoints, 3);
            setPenMode((short)59);
            break;

        case 60: // '<'
            setPenMode((short)52);
            applyPaint(x, y, w, h);
            xPoints[0] = x;
            yPoints[0] = y;
            xPoints[1] = x;
            yPoints[1] = y + h;
            xPoints[2] = x + w;
            yPoints[2] = y + h;
            graphics.fillPolygon(xPoints, yPoints, 3);
            setPenMode((short)51);
            applyPaint(x, y, w, h);
            xPoints[1] = x + w;
            yPoints[1] = y;
            graphics.fillPolygon(xPoints, yPoints, 3);
            setPenMode((short)60);
            break;

        case 61: // '='
            setPenMode((short)51);
            applyPaint(x, y, w, h);
            xPoints[0] = x;
            yPoints[0] = y;
            xPoints[1] = x;
            yPoints[1] = y + h;
            xPoints[2] = x + w;
            yPoints[2] = y;
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            setPenMode((short)52);
            applyPaint(x, y, w, h);
            xPoints[0] = x + w;
            yPoints[0] = y + h;
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            setPenMode((short)61);
            break;

        case 62: // '>'
            setPenMode((short)52);
            applyPaint(x, y, w, h);
            xPoints[0] = x;
            yPoints[0] = y;
            xPoints[1] = x;
            yPoints[1] = y + h;
            xPoints[2] = x + w;
            yPoints[2] = y;
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            setPenMode((short)51);
            applyPaint(x, y, w, h);
            xPoints[0] = x + w;
            yPoints[0] = y + h;
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            setPenMode((short)62);
            break;

        // The gradient bounds for each triangle run from the midpoint of the diagonal to a point
        // found by edgeIntersection, so the gradient lies across that half rather than across the
        // whole rectangle.
        case 58: // ':'
            setPenMode((short)54);
            swapState();
            int w2 = w / 2;
            int h2 = h / 2;
            xPoints[0] = x;
            yPoints[0] = y;
            xPoints[1] = x;
            yPoints[1] = y + h;
            xPoints[2] = x + w;
            yPoints[2] = y + h;
            // The midpoint is taken once and reused for the second triangle, because both
            // triangles share the same diagonal.
            Point mid = midpoint(xPoints[0], yPoints[0], xPoints[2], yPoints[2]);
            Point far = edgeIntersection(xPoints[0], yPoints[0], xPoints[2], yPoints[2], 2);
            applyPaint(far.x, mid.y, mid.x - far.x, far.y - mid.y);
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            xPoints[1] = x + w;
            yPoints[1] = y;
            far = edgeIntersection(xPoints[0], yPoints[0], xPoints[2], yPoints[2], 3);
            applyPaint(mid.x, far.y, far.x - mid.x, mid.y - far.y);
            graphics.fillPolygon(xPoints, yPoints, 3);
            setPenMode((short)58);
            break;

        case 57: // '9'
            swapState();
            setPenMode((short)53);
            w2 = w / 2;
            h2 = h / 2;
            xPoints[0] = x;
            yPoints[0] = y;
            xPoints[1] = x;
            yPoints[1] = y + h;
            xPoints[2] = x + w;
            yPoints[2] = y;
            mid = midpoint(xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
            far = edgeIntersection(xPoints[1], yPoints[1], xPoints[2], yPoints[2], 0);
            applyPaint(far.x, far.y, mid.x - far.x, mid.y - far.y);
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            xPoints[0] = x + w;
            yPoints[0] = y + h;
            far = edgeIntersection(xPoints[1], yPoints[1], xPoints[2], yPoints[2], 1);
            applyPaint(mid.x, mid.y, far.x - mid.x, far.y - mid.y);
            graphics.fillPolygon(xPoints, yPoints, 3);
            setPenMode((short)57);
            break;

        // Four triangles meet at the center (x + w2, y + h2); each gets its own bounding
        // rectangle, the top and bottom halves first and then the left and right halves.
        case 63: // '?'
            w2 = w / 2;
            h2 = h / 2;
            setPenMode((short)51);
            applyPaint(x, y, w, h2);
            xPoints[0] = x;
            yPoints[0] = y;
            xPoints[1] = x + w2;
            yPoints[1] = y + h2;
            xPoints[2] = x + w;
            yPoints[2] = y;
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            applyPaint(x, y + h2, w, h2);
            yPoints[2] = yPoints[0] = y + h;
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            setPenMode((short)52);
            applyPaint(x, y, w2, h);
            xPoints[2] = xPoints[0] = x;
            yPoints[0] = y;
            yPoints[2] = y + h;
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            applyPaint(x + w2, y, w2, h);
            xPoints[2] = xPoints[0] = x + w;
            graphics.fillPolygon(xPoints, yPoints, 3);
            swapState();
            setPenMode((short)63);
            break;

        // The quadrants take w2 and h2 for the first part and the remainders for the second, so
        // odd sizes leave no gap, and the swaps are paired so the colors are restored.
        case 64: // '@'
            w2 = w / 2;
            h2 = h / 2;
            setPenMode((short)53);
            fillBeveled(x, y, w2, h2);
            setPenMode((short)54);
            fillBeveled(x, y + h2, w2, h - h2);
            swapState();
            fillBeveled(x + w2, y, w - w2, h2);
            setPenMode((short)53);
            fillBeveled(x + w2, y + h2, w - w2, h - h2);
            swapState();
            setPenMode((short)64);
            break;

        // Modes not listed here are painted as a plain rectangle.
        default:
            applyPaint(x, y, w, h);
            graphics.fillRect(x, y, w, h);
            break;
        }
    }

/**
 * @see BaseRenderer#init(Object,Object,com.f1j.mvc.Adapter,boolean,Group)  
 */
    @Override
    public void init(Object source, Object target, com.f1j.mvc.Adapter adapter, boolean printing, Group group)
    {
        super.init(source, target, adapter, printing, group);
        fill = clipState;
        line = penStyle;
        // g is set by the base initialize; the cast fails unless the context is a Graphics2D.
        graphics = (Graphics2D) super.graphics;
        // A Graphics2D turns text, so rotated text is drawn rotated (see drawRotatedChars).
        setSelected(true);
        if(group != null)
            styleSource = (PaintStyleSource) group.getTLS(Mapper.m_strMap[4]);
    }

/**
 * @see BaseRenderer#applyColorIndex(int)  
 */
    @Override
    public void applyColorIndex(int rgb)
    {
        if(!xorMode) {
            if(adapter2 != null) {
                Color newColor = adapter2.getColor(rgb);
                Paint current = graphics.getPaint();
                // Only a real color change reaches setColor, which avoids replacing the paint when
                // it already holds the same color.
                if(current != newColor && !newColor.equals(current)) {
                    setColor(newColor);
                }
            }
        }
    }

/**
 * @see BaseRenderer#flushPoints()  
 */
    @Override
    protected void flushPoints()
    {
        if(!line.isInvisible()) {
            applyColorIndex(line.getColor());
            int lineWidth = scaleX(line.getWidth());
            if(lineWidth <= 0)
                lineWidth = 1;
            // When printing above 300 dpi, a one-pixel line would be very faint, so it is widened
            // to 2.
            if(lineWidth <= 1 && printing && getResolution() > 300)
                lineWidth = 2;
            BasicStroke bs = styleSource == null
                ? new BasicStroke(lineWidth)
                : styleSource.getStroke(line.getStyle(), lineWidth);
            // A reference comparison, so an equal but distinct stroke is still set; it only skips
            // the call when the source returns the same object.
            if(graphics.getStroke() != bs){
                graphics.setStroke(bs);
            }
        }
    }

/**
 * @see BaseRenderer#getRenderer()  
 */
    protected void applyPaint(int x, int y, int w, int h)
    {
        if(adapter2 != null) {
            Paint newPaint = styleSource == null
                ? adapter2.getColor(fill.getForeground())
                : styleSource.getPaint(adapter2, fill, x, y, w, h, getScaledResolutionX(), getScaledResolutionY());
            if(graphics.getPaint() != newPaint){
                graphics.setPaint(newPaint);
            }
        }
    }

/**
 * @see BaseRenderer#getRenderer()  
 */
    @Override
    protected void getRenderer()
    {
        // In XOR mode the paint stays black as set by beginPaint, as applyColorIndex keeps it.
        if(!xorMode)
            applyPaint(0, 0, 0, 0);
    }

/**
 * This method sets the fill mode of the current fill style.
 * @param mode PenMode.
 */
    private void setPenMode(short mode)
    {
        fill.setFillMode(mode);
    }

/**
 * This method swaps the foreground and background
 *         colors of the current fill style.
 */
    private void swapState()
    {
        int temp = fill.getForeground();
        fill.setForeground(fill.getBackground());
        fill.setBackground(temp);
    }

/**
 * This method determines the midpoint of two coordinates.
 * @param x0 the first x coordinate.
 * @param y0 the first y coordinate.
 * @param x1 the second x coordinate.
 * @param y1 the second y coordinate.
 * @return the midpoint coordinates.
 */
    private Point midpoint(int x0, int y0, int x1, int y1)
    {
        // Rounds half up, for example (3, 4) and (6, 9) give (5, 7), since 4.5 becomes 5 and 6.5
        // becomes 7.
        return new Point((int)((double)(x0 + x1) * 0.5D + 0.5D), (int)((double)(y0 + y1) * 0.5D + 0.5D));
    }

/**
 * This method determines one intersection of two lines.
 * A bounds is defined by the min and max coordinates of the line
 * and the point specified by side. One coordinate of side
 * should reflect a bounding box corner.
 * @param x0 one end x coordinate.
 * @param y0 one end y coordinate.
 * @param x1 the other end x coordinate.
 * @param y1 the other end y coordinate.
 * @param side int the other corner in the bounds diagonal.
 * @return the intersection coordinates.
 */
    private Point edgeIntersection(int x0, int y0, int x1, int y1, int side)
    {
    // Offset the coordinates so the bounds start at zero.
    // x       minimum x coordinate.
    // y       minimum y coordinate.
    // corner  maximum y coordinate.
        int x = Math.min(x0, x1);
        // The bounds run from the minimum x and y to corner, the maximum y; every point is shifted
        // so that the box starts at zero.
        int y = Math.min(y0, y1);
        int corner = Math.max(y0, y1);
        int x0s = x0 - x;
        int y0s = y0 - y;
        int x1s = x1 - x;
        int y1s = y1 - y;

        // Keep the unswapped shifted y values; the slope and the side offsets below depend on
        // them, not on the possibly swapped y0s and y1s.
        int y0t = y0s;
        int y1t = y1s;
        // Make sure x0 is the smaller
        if(x0s > x1s) {
            int x0t = x0s;
            y0s = y1s;
            y1s = y0t;
            x0s = x1s;
            x1s = x0t;
        }
    // find slope and midpoint of the segment.
        double mx = (x0s + x1s) * 0.5D;
        double my = (y0s + y1s) * 0.5D;
        double ex, ey;
        // Form a line given a perpendicular slope and the mid point.
        double slope = (y0t - y1t) / (double)(x1s - x0s);
        switch(side){
            case 0:
                ex = y0t;
                break;
            case 1:
                ex = -y0t;
                break;
            case 2:
                ex = 0.0D;
                break;
            case 3:
                ex = 2 * y1t;
                break;
            default:
                ex = 0.0D;
                break;
        }
        // When the segment is horizontal the slope is zero and m becomes infinite, and a vertical
        // segment makes the slope infinite; either case gives a non-finite intersection that is
        // cast to int.
        double m = -1.0D/slope;
        double b = my - m * mx;
        ey = (b - ex) / (slope - m);
        ex = ey * m + b;
        // Results are offset back from the zero-based bounds: ey becomes an x offset from the
        // minimum x, and ex is measured upward from the maximum y, so the returned point lies
        // inside the segment's bounding box.
        return new Point(x + (int)(ey + 0.5D), corner - (int)(ex + 0.5D));
    }

/**
 * This method saves the current fill style before the base implementation runs.
 * Must be paired with popStyle().
 */
    public void pushStyle()
    {
        // The helper is created lazily and reused for every push.
        if(clipHelper == null)
            clipHelper = new ClipHelper();
        clipHelper.copyFrom(fill);
        clipPending = true;
        super.pushStyle();

        // An empty helper falls back to the pen values 1, 4 and 5.
        if(clipHelper.isEmpty())
            setPattern(1, 4, 5);
        else
            setPattern(clipHelper.getForeground(), 4, clipHelper.getBackground());
    }

/**
 * This method restores the fill style saved by pushStyle().
 * @see Java2DDrawer#pushStyle()
 */
    public void popStyle()
    {
        // Only a pop that follows this class's pushStyle restores the saved fill; clipPending
        // stops a second pop from restoring it again.
        super.popStyle();
        if(clipPending) {
            clipPending = false;
            setClipState(clipHelper);
        }
    }
    
/**
 * Draws outside border only if using a solid pen.
 * @param x the x coordinate.
 * @param y the y coordinate.
 * @param w the width of the rectangle.
 * @param h the height of the rectangle.
 * @see BaseRenderer#fillRect(int,int,int,int)
 */
    public void fillRect(int x, int y, int w, int h)
    {
        // A thin solid outline on an unfilled rectangle is drawn as four one-pixel strips. For w =
        // 10 and h = 5 the strips are 9x1 at the top and the bottom at y + 4, 1x3 on the left and
        // 1x5 on the right at x + 9.
        if(fill.isNoFill() && !line.isInvisible() && line.isSolid() && scaleX(line.getWidth()) <= 1) {
            super.pushStyle();
            w--; h--;
            graphics.fillRect(x, y, w, 1);
            graphics.fillRect(x, y + 1, 1, h - 1);
            graphics.fillRect(x, y + h, w, 1);
            graphics.fillRect(x + w, y, 1, h + 1);
            super.popStyle();
        } else
            super.fillRect(x, y, w, h);
    }
/**
 * This method draws rotated text.
 * @param chars the char array to draw from.
 * @param offset character to start drawing from.
 * @param length the number of characters to draw.
 * @param x the x coordinate of the start of the line.
 * @param y the y coordinate of the start of the line.
 * @param angle of rotation.
 * @see BaseRenderer#drawChars(char[],int,int,int,int)
 */
    public void drawRotatedChars(char[] chars, int offset, int length,
        int x, int y, double angle)
    {
        // The transform is copied so that the translation and rotation applied here can be undone
        // exactly.
        AffineTransform savedTransform = new AffineTransform(graphics.getTransform());
        AffineTransform move;
        move = new AffineTransform();
        move.setToTranslation(x, y);
        graphics.transform(move);
        move.setToRotation(angle);
        graphics.transform(move);
        drawChars(chars, offset, length, 0, 0);
        graphics.setTransform(savedTransform);
    }

/**
 * This method draws a tiled image.
 * @param x0 the x coordinate of the start of the bounds.
 * @param y0 the y coordinate of the start of the bounds.
 * @param x1 the x coordinate of the end of the bounds.
 * @param y1 the y coordinate of the end of the bounds.
 * @param tileX times image should be tiled horizontally.
 * @param tileY times image should be tiled vertically.
 * @see BaseRenderer#drawTiledImage(int,int,int,int,int,int)
 */

    public void drawTiledImage(int x0, int y0, int x1, int y1, int tileX, int tileY)
    {

        int w, h, iw, ih;
        double sx, sy;
        int x, y;

        // Only textures with tiling along at least one axis are handled here; every other case is
        // left to the base class.
        if(!fill.isTexture() || tileX <=0 && tileY <= 0) {
            super.drawTiledImage(x0, y0, x1, y1, tileX, tileY);
        } else {
            iw = Math.abs(x1 - x0);
            ih = Math.abs(y1 - y0);
            w = imageWidth;
            h = imageHeight;
            // The image and its size are cached per texture name and reloaded only when the name
            // changes.
            if(imageName == null || !imageName.equals(fill.getTextureName())) {
                TexturePaint texture = (TexturePaint) styleSource.getPaint(adapter2, fill, Math.min(x0, x1),
                    Math.min(y0, y1), iw, ih, getScaledResolutionX(), getScaledResolutionY());
                BufferedImage bi = texture.getImage();
                imageName = fill.getTextureName();
                w = imageWidth = bi.getWidth();
                h = imageHeight = bi.getHeight();
                image = Toolkit.getDefaultToolkit().getImage(fill.getTextureName());
            }
            //check texture tiling
            sx = tileX > 0 ? iw / (double) (tileX * w) : 1.0D;
            sy = tileY > 0 ? ih / (double) (tileY * h) : 1.0D;
            if(tileX <= 0) {
                sx = sy;
                tileX = (int) ((iw / (sx * w)) + .99999999999);
            }
            if(tileY <= 0) {
                sy = sx;
                tileY = (int) ((ih / (sy * h)) + .99999999999);
            }
            w = (int)(w * sx + 0.5D);
            h = (int)(h * sy + 0.5D);
            int xbound=0, ybound=0;
            // The clip keeps the last partial tiles inside the bounds and must be restored after
            // the loop.
            flushPending();
            setClip(Math.min(x0,x1), Math.min(y0, y1), iw, ih);
            xbound = x0;
            ybound = y0;
            // When the bounds are reversed, tiling starts one tile before the start point and the
            // step becomes negative.
            if(x0 > x1){
                //swap the x coordinates
                x = xbound - w;
                sx = -w;
            } else {
                x = xbound;
                sx = w;
            }
            if(y0 > y1){
                y = ybound - h;
                sy = -h;
            }
            else {
                y = ybound;
                sy = h;
            }
            AffineTransform tip = graphics.getTransform();
            // The translation is read into xtip and ytip, but those values are not used by the
            // loop that follows.
            int xtip = (int) tip.getTranslateX();
            int ytip = (int) tip.getTranslateY();
            int ybot = y;
            for(int i = 0; i < tileX; i++){
                for(int j = 0; j < tileY; j++){
                    super.graphics.drawImage(image, x, y, w, h, component);
                    y += (int) sy;
                }
                y = ybot;
                x += (int) sx;
            }
            finishPending();
        }


    }
}
