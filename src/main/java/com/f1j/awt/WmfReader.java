/*
 * Parses a metafile byte stream and replays its records onto a DrawContext, scaling coordinates
 * into a target box given by origin and size. render validates the header, then loops over
 * records: each record's 4-byte word count and 2-byte type pick a handler that reads parameters
 * through the shared cursor pos. Pens, brushes and fonts go into a slot table that later records
 * select or delete by index. A DrawState holds the current mapping, colours and selected objects
 * and can be pushed and popped. Embedded bitmaps are decoded into AWT images, kept across calls in
 * order, and blitted through the native Graphics.
 */
package com.f1j.awt;

import com.f1j.image.ImageData;
import com.f1j.image.ImageLoader;
import com.f1j.paint.Font2;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PenStyle;
import com.f1j.paint.Point2;
import com.f1j.paint.BoundsRect;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Vector;

public class WmfReader extends Obj {

  /**
   * Raw metafile bytes; reads past either end are treated as zero bytes rather than failing.
   */
  private transient byte[] data;
  /**
   * Read cursor shared by every reader method; it may move past data.length, and render resets it
   * to 0 on each call.
   */
  private transient int pos;
  /**
   * Decoded bitmaps, kept after render returns so a later render reuses them by position instead
   * of decoding again.
   */
  private transient java.awt.Image[] images = null;
  /**
   * Index of the next bitmap within the current render; reset to 0 at the start of each render so
   * images are matched by their order in the stream.
   */
  private transient int imageCount = 0;

  /**
   * Device position of the target box; toLogicalX/Y add it to every mapped coordinate.
   */
  private transient int originX;
  private transient int originY;
  /**
   * Current drawing state; replaced by a popped copy on RESTOREDC, so handlers must always go
   * through this field rather than cache it.
   */
  private transient DrawState state;

  /**
   * Byte width of one signed word; render sets it to 2, and the bitmap offset arithmetic
   * multiplies by it.
   */
  private transient int wordSize;

  private transient ImageLoader imageLoader;

  public WmfReader(byte[] data) {
    this.data = data;
  }

  /**
   * Assembles a little-endian value from the next bytes. Example: bytes 0x34, 0x12 give 0x1234.
   * Out-of-range bytes count as 0 but pos still advances, so a truncated stream reads as zeros
   * instead of throwing.
   */
  private int readUnsigned(int bytes) {
    int ret = 0;
    for (int i = 0; i < bytes; i++) {
      int b = (pos >= 0 && pos < data.length) ? (((int)data[pos]) & 0xFF) : 0;
      pos++;
      ret |= b << (i * 8);
    }
    return ret;
  }

  private void skipBytes(int skip) {
    pos += skip;
  }

  /**
   * Scales a length by the window extent factor and rounds by adding 0.5 then truncating. Example:
   * 3 with extX 2.5 gives 7.5 + 0.5 = 8. Truncation moves toward zero, so negatives round
   * differently.
   */
  private int scaleX(int x) {
    return (int)((x * state.extX) + 0.5);
  }

  private int scaleY(int y) {
    return (int)((y * state.extY) + 0.5);
  }

  /**
   * Converts a logical width to the context's units: extent scaling first, then gc.unscaleX. Used
   * for pen widths, where the origin must not be added.
   */
  private int mapWidth(DrawContext gc, int xLog) {
    return gc.unscaleX(scaleX(xLog));
  }

  private int mapHeight(DrawContext gc, int yLog) {
    return gc.unscaleY(scaleY(yLog));
  }

  private int readMappedWidth(DrawContext gc) {
    return mapWidth(gc, readSignedWord());
  }

  private int readMappedHeight(DrawContext gc) {
    return mapHeight(gc, readSignedWord());
  }

  private int readScaledX() {
    return scaleX(readSignedWord());
  }

  private int readScaledY() {
    return scaleY(readSignedWord());
  }

  private int readLogicalX() {
    return toLogicalX(readSignedWord());
  }

  private int readLogicalY() {
    return toLogicalY(readSignedWord());
  }

  /**
   * Maps a window x to the device: offset from the window origin, scaled, then shifted by the box
   * origin. Example: originX 100, orgX 50, extX 0.5, x 70 gives 100 + 20 * 0.5 = 110.
   */
  private int toLogicalX(int x) {
    return (int)((originX + (x - state.orgX) * state.extX) + 0.5);
  }

  private int toLogicalY(int y) {
    return (int)((originY + (y - state.orgY) * state.extY) + 0.5);
  }

  /**
   * With a 2-byte word the cast to short sign-extends, so 0xFFFF becomes -1; other widths are
   * returned unsigned.
   */
  private int readSignedWord() {
    if (wordSize == 2) {
      return (short)readUnsigned(wordSize);
    } else {
      return readUnsigned(wordSize);
    }
  }

  /**
   * Fields are read in the order height, width, top, left. A negative size is folded into the
   * origin so the result always has non-negative extents. Example: top 100, height -20 becomes top
   * 80, height 20.
   */
  private void readBounds(BoundsRect rect) {
    rect.height = readSignedWord();
    rect.width = readSignedWord();
    rect.top = readSignedWord();
    rect.left = readSignedWord();
    if (rect.height < 0) {
      rect.top += rect.height;
      rect.height = -rect.height;
    }
    if (rect.width < 0) {
      rect.left += rect.width;
      rect.width = -rect.width;
    }
  }

  /**
   * Same read order and normalisation as readBounds, but the sizes are only scaled while top and
   * left also get the origin mapping.
   */
  private void readLogicalBounds(BoundsRect rect) {
    rect.height = readScaledY();
    rect.width = readScaledX();
    rect.top = readLogicalY();
    rect.left = readLogicalX();
    if (rect.height < 0) {
      rect.top += rect.height;
      rect.height = -rect.height;
    }
    if (rect.width < 0) {
      rect.left += rect.width;
      rect.width = -rect.width;
    }
  }

  private BoundsRect readRawRect() {
    BoundsRect rect = new BoundsRect();
    readBounds(rect);
    return rect;
  }

  private BoundsRect readLogicalRect() {
    BoundsRect rect = new BoundsRect();
    readLogicalBounds(rect);
    return rect;
  }

  /**
   * Reads two corners stored y before x and builds a normalised rectangle from them. Example:
   * reads 10, 40, 30, 5 give left 5, top 10, width 35, height 20.
   */
  private void rectFromPoints(BoundsRect rect) {
    int yStart  = readLogicalY();
    int xStart  = readLogicalX();
    int yEnd    = readLogicalY();
    int xEnd    = readLogicalX();
    rect.left   = Math.min(xEnd, xStart);
    rect.top    = Math.min(yEnd, yStart);
    rect.width  = Math.abs(xStart - xEnd);
    rect.height = Math.abs(yStart - yEnd);
  }

  /**
   * x is read before y here, the reverse of the single-point records handled inline in render.
   */
  private void fillPoint(Point2 point) {
    point.x = readLogicalX();
    point.y = readLogicalY();
  }

  private Point2 readPoint() {
    Point2 point = new Point2();
    fillPoint(point);
    return point;
  }

  /**
   * The stored colour has red in the lowest byte, so bytes 0 and 2 are swapped to put red in the
   * high byte. Example: bytes 11 22 33 00 read as 0x00332211 and become 0x112233, which the
   * palette turns into a colour index.
   */
  private int readColor(DrawContext gc) {
    int argb = readUnsigned(4);
    int rgb = ((argb & 0xFF) << 16) | (argb & 0xFF00) | ((argb & 0xFF0000) >> 16);
    return gc.getAdapter().getView().getPalette().getColorIndex(rgb, 8);
  }

  /**
   * Peeks at an 18-byte header and accepts it only if every field check passes. On failure pos is
   * restored so the caller can try another layout. On success pos is left just past the header,
   * where the first record starts.
   */
  private boolean isBitmapHeader() {
    int startPos = pos;
    int type = readUnsigned(2);
    if (type < 0 || type > 2) {
      pos = startPos;
      return false;
    }
    int headerSize = readUnsigned(2);
    int bpp = readUnsigned(2);
    int width = readUnsigned(4);
    int height = readUnsigned(2);
    int dataSize = readUnsigned(4);
    int r1 = readUnsigned(2);
    boolean valid = headerSize == 9 && (bpp == 768 || bpp == 256) && width > 0 && height >= 0 && dataSize > 0 && r1 == 0;
    if (!valid) {
      pos = startPos;
    }
    return valid;
  }

  /**
   * One ImageLoader is created lazily and reused. The bitmap is decoded from the current pos, so
   * the caller must have read every field before the bitmap bits.
   */
  private java.awt.Image createBitmap() {
    if (imageLoader == null) {
      imageLoader = new ImageLoader();
    }
    ImageData imgData = imageLoader.load(data, pos);
    return Toolkit.getDefaultToolkit().createImage(new PixelImageProducer(imgData));
  }

  /**
   * The first bitmap ever creates the cache. After that a new image is decoded only when this
   * render has gone past the cached count; otherwise the cached image at imageCount is returned.
   * In every branch skip is applied after decoding, so pos ends just past the bitmap bytes.
   */
  private java.awt.Image loadImage(int skip) {
    if (images == null) {
      images = new java.awt.Image[1];
      images[0] = createBitmap();
      imageCount++;
      skipBytes(skip);
      return images[0];
    }
    if (imageCount >= images.length) {
      java.awt.Image[] newImages = new java.awt.Image[images.length + 1];
      System.arraycopy(images, 0, newImages, 0, images.length);
      newImages[images.length] = createBitmap();
      images = newImages;
    }
    skipBytes(skip);
    return images[imageCount++];
  }

  /**
   * Each point takes two signed words, x then y, and is mapped into device coordinates.
   */
  private Point2[] readPoints(int cnt) {
    Point2[] points = new Point2[cnt];
    for (int i = 0; i < cnt; i++) {
      points[i] = readPoint();
    }
    return points;
  }

  /**
   * Mirrors the metafile object table: a new object takes the lowest slot freed by DELETEOBJECT,
   * otherwise it is appended. This keeps indices in step with SELECTOBJECT. A null object is
   * stored as Integer(-1) so the slot counts as used. The caller must keep the returned Vector,
   * because it is created here when null.
   */
  public Vector addObject(Vector object_vector, Object obj) {
    if (obj == null) {
      obj = new Integer(-1);
    }
    if (object_vector == null) {
      object_vector = new Vector();
    }
    for (int i = 0; i < object_vector.size(); i++) {
      if (object_vector.elementAt(i) == null) {
        object_vector.setElementAt(obj, i);
        return object_vector;
      }
    }
    object_vector.addElement(obj);
    return object_vector;
  }

  /**
   * Reads single bytes as character codes up to a zero byte. Because out-of-range reads give 0, it
   * also stops at the end of data.
   */
  public String readCString() {
    StringBuffer ret = new StringBuffer();
    int i;
    while ((i = readUnsigned(1)) != 0) {
      ret.append((char)i);
    }
    return ret.toString();
  }

  /**
   * Odd-length strings are followed by one pad byte that is skipped to keep word alignment.
   * Example: length 5 consumes 6 bytes.
   */
  public String readString(int len) {
    StringBuffer ret = new StringBuffer();
    boolean trailing = len % 2 != 0;
    while (len-- > 0) {
      ret.append((char)readUnsigned(1));
    }
    if (trailing) {
      skipBytes(1);
    }
    return ret.toString();
  }

  /**
   * Angle in whole degrees from the rectangle's centre to the point, counter-clockwise from the
   * positive x axis, with y flipped so up is positive. Example: rect 0,0,100,100 and point (0,100)
   * gives xPos -50, yPos -50, atan 45, so the result is 180 + 45 = 225. Points straight above or
   * below the centre short-circuit to 90 or 270 to avoid dividing by zero.
   */
  private int computeArcAngle(BoundsRect rect, int posX, int posY) {
    double w2 = rect.width / 2.0d;
    double h2 = rect.height / 2.0d;
    double xPos = (posX - (rect.left + w2));
    double yPos = ((rect.top + h2) - posY);
    if (xPos == 0.0f) {
      return yPos >= 0.0f ? 90 : 270;
    }
    int angle = (int)(Math.abs((Math.atan(yPos / xPos) * 180.0f / Math.PI)) + 0.5f);
    if (xPos >= 0.0f) {
      return yPos >= 0.0f ? angle : 360 - angle;
    }
    return yPos >= 0.0f ? 180 - angle : 180 + angle;
  }

  /**
   * Constant switch that guards every diagnostic println in render.
   */
  private static final boolean isDebug() {
    return false;
  }

  /**
   * Returns true only on reaching the end-of-file record, and false for null data, a rejected
   * header or a negative record size. The state of one call does not carry into the next, except
   * for the cached images.
   */
  public boolean render(final DrawContext gc, int x, int y, int xSize, int ySize) {
    if (data == null) {
      return false;
    }
    // The cursor, word size and image index are reset so the same reader can render repeatedly.
    pos = 0;
    wordSize = 2;
    imageCount = 0;
    int hdr = readUnsigned(4);
    // A specific leading signature means 18 more bytes of prefix precede the real header, which is
    // then read again.
    if (hdr == -1698247209) {
      skipBytes(18);
      hdr = readUnsigned(4);
    }
    if (hdr == 1) {
      if (isDebug()) {
        System.out.println("Got an enhanced meta file - We don't support these now");
      }
      return false;
    }
    // Rewinds the 4 peeked bytes so isBitmapHeader sees the header from its start.
    pos -= 4;
    if (!isBitmapHeader()) {
      int type = readUnsigned(2);
      // For a leading value from 1 to 8, 6 more bytes are skipped and the header check is tried
      // once more; if it still fails, rendering stops.
      if (type >= 1 && type <= 8) {
        skipBytes(6);
        if (!isBitmapHeader()) {
          return false;
        }
      }
    }
    originX = x;
    originY = y;
    state = new DrawState();
    Vector state_stack = null;
    Vector object_vector = null;
    // Graphics for doing blted images
    Graphics graphics = (Graphics)gc.getNativeFont();

    // Scratch rectangle reused by several handlers; its contents are only valid within one record.
    BoundsRect rectTmp = new BoundsRect();
    for (;;) {
      // The record length counts 2-byte words including the 6-byte size-and-type prefix, so this
      // gives the parameter byte count. Example: 5 words gives 10 - 6 = 4 bytes. Reading past the
      // end yields 0 words, so size becomes -6 and the loop ends with false.
      int size = (readUnsigned(4) * 2) - 6;

      int type = readUnsigned(2);
      // Start of the parameters; together with size it fixes where the next record begins,
      // whatever the handler reads.
      int offset = pos;
      if (size < 0) {
        return false;
      }
      switch (type) {
        case 0:
          // end-of-file record
          return true;

        case 3907:
          // The raster op and usage are read only to move past them; the source rectangle stays in
          // bitmap pixels while the destination is mapped to the device.
          int STRETCHDIB_rop = readUnsigned(4);
          int STRETCHDIB_usage = readUnsigned(2);
          BoundsRect STRETCHDIB_rctSrc = readRawRect();
          readLogicalBounds(rectTmp);
          // With 2-byte words this is 6 + 16 = 22 bytes, so the bitmap occupies size - 22 bytes,
          // starting where pos now is.
          int STRETCHDIB_offset = 6 + 8 * wordSize; // 4 for the raster op and 2 for the usage, 8 words for the two rectangles
          graphics.drawImage(loadImage(size - STRETCHDIB_offset), rectTmp.left, rectTmp.top, rectTmp.getRight(), rectTmp.getBottom(), STRETCHDIB_rctSrc.left, STRETCHDIB_rctSrc.top, STRETCHDIB_rctSrc.getRight(), STRETCHDIB_rctSrc.getBottom(), null);
          if (isDebug()) {
            System.out.println("STRETCHDIB(rop:" + Integer.toHexString(STRETCHDIB_rop) + " usage:" + STRETCHDIB_usage + " SrcRect:" + STRETCHDIB_rctSrc + " DstRect:" + rectTmp + ")");
          }
          break;

        // palette, pattern brush and region records only take an object slot
        case 247:
        case 505:
        case 1791:
          object_vector = addObject(object_vector, null);
          skipBytes(size);
          break;

        // The whole parameter area is read as one little-endian value.
        case 302:
          state.textAlign = readUnsigned(size);
          if (isDebug()) {
            System.out.println("SETTEXTALIGN(Align:" + state.textAlign + ")");
          }
          break;

        case 523:
          // The y origin comes before x; both are sign-extended 16-bit values.
          state.orgY = (short)readUnsigned(2);
          state.orgX = (short)readUnsigned(2);
          if (isDebug()) {
            System.out.println("SETWINDOWORG:" + state.orgX + ", " + state.orgY);
          }
          break;

        case 524:
          // Scale factor = target size / window extent, so the whole window fills the box.
          // Example: ySize 200 and an extent of 1000 gives 0.2. The division is in float, so a
          // zero extent does not throw.
          state.extY = (float)ySize / (short)readUnsigned(2);
          state.extX = (float)xSize / (short)readUnsigned(2);
          if (isDebug()) {
            System.out.println("SETWINDOWEXT:" + state.extX + ", " + state.extY);
          }
          break;

        case 762:
          int CREATEPENINDIRECT_Style = readUnsigned(2);
          // The pen width is scaled without the origin; the following height value is read only to
          // keep the cursor in step.
          int CREATEPENINDIRECT_Weight = readMappedWidth(gc);
          int iUnUse = readMappedHeight(gc);
          int CREATEPENINDIRECT_Color = readColor(gc);
          PenStyle CREATEPENINDIRECT_Pen = new PenStyle();
          // Maps the stored style onto PenStyle codes; unknown styles fall back to the same code
          // as style 0.
          switch (CREATEPENINDIRECT_Style) {
            case 0:
              CREATEPENINDIRECT_Pen.set(1, CREATEPENINDIRECT_Color, CREATEPENINDIRECT_Weight, false);
              break;

            case 1:
              CREATEPENINDIRECT_Pen.set(4, CREATEPENINDIRECT_Color, CREATEPENINDIRECT_Weight, false);
              break;

            case 2:
              CREATEPENINDIRECT_Pen.set(3, CREATEPENINDIRECT_Color, CREATEPENINDIRECT_Weight, false);
              break;

            case 3:
              CREATEPENINDIRECT_Pen.set(5, CREATEPENINDIRECT_Color, CREATEPENINDIRECT_Weight, false);
              break;

            case 4:
              CREATEPENINDIRECT_Pen.set(9, CREATEPENINDIRECT_Color, CREATEPENINDIRECT_Weight, false);
              break;

            case 5:
              CREATEPENINDIRECT_Pen.set(255, CREATEPENINDIRECT_Color, CREATEPENINDIRECT_Weight, false);
              break;

            default:
              CREATEPENINDIRECT_Pen.set(1, CREATEPENINDIRECT_Color, CREATEPENINDIRECT_Weight, false);
              break;
          }
          object_vector = addObject(object_vector, CREATEPENINDIRECT_Pen);
          if (isDebug()) {
            System.out.println("CREATEPENINDIRECT(Style:" + CREATEPENINDIRECT_Style + " Color:" + CREATEPENINDIRECT_Color + " Weight:" + CREATEPENINDIRECT_Weight + "," + iUnUse + ")");
          }
          break;

        case 763:
          int defPos = pos;
          Font2 CREATEFONTINDIRECT_Font = new Font2();
          // A negative height is used as-is in magnitude; a positive one is reduced by a quarter.
          // Example: 20 becomes 15 and -12 becomes 12, before scaling to device units.
          int fontHeight = (short)readUnsigned(2);
          if (fontHeight < 0) {
            fontHeight = -fontHeight;
          } else {
            fontHeight -= (fontHeight / 4);
          }
          fontHeight = gc.unscaleY(scaleY(fontHeight));
          CREATEFONTINDIRECT_Font.setHeight((short)fontHeight);
          // Skips the stored fields between the height and the weight.
          skipBytes(6);
          // A weight above 500 counts as bold; the italic, underline and strikeout flags are one
          // byte each.
          CREATEFONTINDIRECT_Font.bold        = readUnsigned(2) > 500;
          CREATEFONTINDIRECT_Font.italic      = readUnsigned(1) != 0;
          CREATEFONTINDIRECT_Font.underline   = readUnsigned(1) != 0;
          CREATEFONTINDIRECT_Font.strikeout   = readUnsigned(1) != 0;
          skipBytes(5);
          CREATEFONTINDIRECT_Font.setFaceName(readCString());
          object_vector = addObject(object_vector, CREATEFONTINDIRECT_Font);
          if (isDebug()) {
            System.out.println("CREATEFONTINDIRECT(fnt:" + CREATEFONTINDIRECT_Font.toString() + ")");
          }
          pos = defPos + size; // make sure
          break;

        case 764:
          int CREATEBRUSHINDIRECT_Style = readUnsigned(2);
          int CREATEBRUSHINDIRECT_Color = readColor(gc);
          int CREATEBRUSHINDIRECT_Index = readUnsigned(2);
          ClipHelper CREATEBRUSHINDIRECT_ClipHelper = new ClipHelper();
          // Brush styles map to ClipHelper fill codes, and hatched brushes pick a code by hatch
          // index; anything unmatched falls back to code 1. The background colour is captured now,
          // so a later SETBKCOLOR does not change brushes already created.
          switch (CREATEBRUSHINDIRECT_Style) {
            case 0:
              CREATEBRUSHINDIRECT_ClipHelper.update(1, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
              break;

            case 1:
              CREATEBRUSHINDIRECT_ClipHelper.update(0, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
              break;

            case 2:
              switch (CREATEBRUSHINDIRECT_Index) {
                case 0:
                  CREATEBRUSHINDIRECT_ClipHelper.update(5, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
                  break;

                case 1:
                  CREATEBRUSHINDIRECT_ClipHelper.update(6, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
                  break;

                case 2:
                  CREATEBRUSHINDIRECT_ClipHelper.update(34, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
                  break;

                case 3:
                  CREATEBRUSHINDIRECT_ClipHelper.update(35, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
                  break;

                case 4:
                  CREATEBRUSHINDIRECT_ClipHelper.update(26, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
                  break;

                case 5:
                  CREATEBRUSHINDIRECT_ClipHelper.update(39, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
                  break;

                default:
                  CREATEBRUSHINDIRECT_ClipHelper.update(1, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
                  break;
              }
              break;

            default:
              CREATEBRUSHINDIRECT_ClipHelper.update(1, CREATEBRUSHINDIRECT_Color, state.bkColor, false);
              break;
          }
          object_vector = addObject(object_vector, CREATEBRUSHINDIRECT_ClipHelper);
          if (isDebug()) {
            System.out.println("CREATEBRUSHINDIRECT(Style:" + CREATEBRUSHINDIRECT_Style + " Color:" + CREATEBRUSHINDIRECT_Color + " Hatch:" + CREATEBRUSHINDIRECT_Index + ")");
          }
          break;

        case 804:
          int POLYGON_NumPoly = readUnsigned(2);
          Point2[] POLYGON_aPolyPoints = readPoints(POLYGON_NumPoly);
          // The points are drawn as a closed shape.
          gc.drawPoints(POLYGON_aPolyPoints, POLYGON_aPolyPoints.length, true);
          if (isDebug()) {
            System.out.println("POLYGON(Num:" + POLYGON_aPolyPoints.length + ")");
          }
          break;

        case 1336:
          // Layout: all point counts first, 2 bytes each, then every polygon's points back to back
          // at 4 bytes per point. Example: counts 3 and 4 put the first polygon at Start+4 and the
          // second at Start+4+12. The check, done in long to avoid int overflow, stops drawing
          // once a polygon's points would run past the record end.
          int POLYPOLYGON_NumPolys = readUnsigned(2);
          int POLYPOLYGON_Start = pos;
          int POLYPOLYGON_PointCnt = 0;
          for (int j = 0; j < POLYPOLYGON_NumPolys; j++) {
            // point counts come first, followed by all the points
            pos = POLYPOLYGON_Start + j * 2;
            int POLYPOLYGON_NumPoly = readUnsigned(2);
            if ((long)POLYPOLYGON_Start + (long)POLYPOLYGON_NumPolys * 2 + ((long)POLYPOLYGON_PointCnt + POLYPOLYGON_NumPoly) * 4 > (long)offset + size) {
              break;
            }
            pos = POLYPOLYGON_Start + POLYPOLYGON_NumPolys * 2 + POLYPOLYGON_PointCnt * 4;
            Point2[] aPolyPoints = readPoints(POLYPOLYGON_NumPoly);
            gc.drawPoints(aPolyPoints, aPolyPoints.length, true);
            POLYPOLYGON_PointCnt += POLYPOLYGON_NumPoly;
          }
          if (isDebug()) {
            System.out.println("POLYPOLYGON(Num:" + POLYPOLYGON_NumPolys + ")");
          }
          break;

        case 805:
          int POLYLINE_NumPoint = readUnsigned(2);
          Point2[] POLYLINE_aPolyPoints = readPoints(POLYLINE_NumPoint);
          // Same layout as POLYGON, but the shape is left open.
          gc.drawPoints(POLYLINE_aPolyPoints, POLYLINE_aPolyPoints.length, false);
          if (isDebug()) {
            System.out.println("POLYLINE(Num:" + POLYLINE_aPolyPoints.length + ")");
          }
          break;

        case 30:
          // push a copy of the current state on the stack
          if (state_stack == null) {
            state_stack = new Vector();
          }
          // The copy shares the pen, brush and font objects but gets its own clip rectangle, so
          // later clip changes leave the saved state intact.
          DrawState savedState = new DrawState();
          savedState.copyFrom(state);
          state_stack.addElement(savedState);
          if (isDebug()) {
            System.out.println("SAVEDC()");
          }
          break;

        case 513:
          state.bkColor = readColor(gc);
          if (isDebug()) {
            System.out.println("SETBKCOLOR(BGColor:" + state.bkColor + ")");
          }
          break;

        case 521:
          state.textColor = readColor(gc);
          if (isDebug()) {
            System.out.println("SETTEXTCOLOR(FGColor:" + state.textColor + ")");
          }
          break;

        case 258:
          state.bkMode = readUnsigned(size);
          if (isDebug()) {
            System.out.println("SETBKMODE(BGMode:" + state.bkMode + ")");
          }
          break;

        case 259:
          state.mapMode = readUnsigned(2);
          if (isDebug()) {
            System.out.println("SETMAPMODE:" + state.mapMode);
          }
          break;

        case 295:
          // The count is signed in the stream; its magnitude counts back from the top of the
          // stack. Counts of zero or beyond the stack depth are ignored.
          int iCount = Math.abs((short)readUnsigned(2));
          if (isDebug()) {
            System.out.println("RESTOREDC( Num:" + iCount + ")");
          }
          if (state_stack == null || iCount <= 0 || iCount > state_stack.size()) {
            break;
          }
          // Example: with 3 saved states and a count of 2, entry 1 becomes current and entries 2
          // and 1 are popped, leaving entry 0. The restored pen, brush and font are re-applied to
          // gc because the context does not track state.
          state = (DrawState)state_stack.elementAt(state_stack.size() - iCount);
          if (state.pen != null) {
            gc.setPenStyle(state.pen);
          }
          if (state.brush != null) {
            gc.setClipState(state.brush);
          }
          if (state.font != null) {
            gc.drawStyled(state.font);
          }
          while (iCount > 0) {
            state_stack.removeElementAt(state_stack.size() - 1);
            iCount--;
          }
          break;

        case 322:
          // Takes an object slot without a usable object so later indices still line up.
          object_vector = addObject(object_vector, null);
          skipBytes(size);
          break;

        case 301:
          int SELECTOBJECT_Index = readUnsigned(2);
          // An out-of-range index yields null. A placeholder Integer matches none of the
          // instanceof tests, so both leave the current selection unchanged.
          Object SELECTOBJECT_Object = (object_vector != null && SELECTOBJECT_Index < object_vector.size()) ? object_vector.elementAt(SELECTOBJECT_Index) : null;
          if (isDebug()) {
            System.out.print("SELECTOBJECT(Pos:" + SELECTOBJECT_Index + ") - ");
          }
          if (SELECTOBJECT_Object != null) {
            if (SELECTOBJECT_Object instanceof PenStyle) {
              // The selection is recorded in state as well as applied to gc, so SAVEDC/RESTOREDC
              // can bring it back.
              state.pen = (PenStyle)SELECTOBJECT_Object;
              gc.setPenStyle(state.pen);
              if (isDebug()) {
                System.out.print(state.pen);
              }
            } else if (SELECTOBJECT_Object instanceof ClipHelper) {
              state.brush = (ClipHelper)SELECTOBJECT_Object;
              gc.setClipState(state.brush);
              if (isDebug()) {
                System.out.print(state.brush);
              }
            } else if (SELECTOBJECT_Object instanceof Font2) {
              state.font = (Font2)SELECTOBJECT_Object;
              gc.drawStyled(state.font);
            }
          }
          if (isDebug()) {
            System.out.println();
          }
          break;

        case 260:
          state.rop2 = readUnsigned(size);
          if (isDebug()) {
            System.out.println("SETROP2:" + state.rop2);
          }
          break;

        case 264:
          // The extra character spacing is mapped through toLogicalX, so the window and box
          // origins both enter the stored value.
          state.charExtra = toLogicalX(readUnsigned(size));
          if (isDebug()) {
            System.out.println("SETTEXTCHAREXTRA(CharExtra:" + state.charExtra + ")");
          }
          break;

        case 262:
          state.polyFillMode = readUnsigned(size);
          if (isDebug()) {
            System.out.println("SETPOLYFILLMODE:" + state.polyFillMode);
          }
          break;

        case 2881:
          int DIBSTRETCHBLT_rop = readUnsigned(4);
          // The source rectangle stays in raw bitmap pixels; the destination is mapped.
          BoundsRect DIBSTRETCHBLT_rctSrcOrig = readRawRect();
          readLogicalBounds(rectTmp);
          // With 2-byte words this is 4 + 16 = 20 bytes before the bitmap data.
          int DIBSTRETCHBLT_offset = 4 + 8 * wordSize; // 4 for the raster op, 8 words for the two rectangles
          graphics.drawImage(loadImage(size - DIBSTRETCHBLT_offset), rectTmp.left, rectTmp.top, rectTmp.getRight(), rectTmp.getBottom(), DIBSTRETCHBLT_rctSrcOrig.left, DIBSTRETCHBLT_rctSrcOrig.top, DIBSTRETCHBLT_rctSrcOrig.getRight(), DIBSTRETCHBLT_rctSrcOrig.getBottom(), null);
          if (isDebug()) {
            System.out.println("DIBSTRETCHBLT(rop:" + Integer.toHexString(DIBSTRETCHBLT_rop) + " SrcRect:" + DIBSTRETCHBLT_rctSrcOrig + " DstRect:" + rectTmp + ")");
          }
          break;

        case 496:
          int DELETEOBJECT_Index = readUnsigned(2);
          if (object_vector != null && DELETEOBJECT_Index < object_vector.size()) {
            // Clearing the slot lets addObject reuse it; an object already selected into state
            // stays in effect.
            object_vector.setElementAt(null, DELETEOBJECT_Index);
          }
          if (isDebug()) {
            System.out.println("DELETEOBJECT(Pos:" + DELETEOBJECT_Index + ")");
          }
          break;

        case 1051:
          // Corners are mapped and normalised, so a reversed corner order still gives a positive
          // width and height.
          rectFromPoints(rectTmp);
          gc.drawRectangle(rectTmp.left, rectTmp.top, rectTmp.width, rectTmp.height);
          if (isDebug()) {
            System.out.println("RECTANGLE(rctTmp:" + rectTmp + ")");
          }
          break;

        case 531:
          // The y coordinate precedes x in these records.
          int LINETO_Y = readLogicalY();
          int LINETO_X = readLogicalX();
          gc.lineTo(LINETO_X, LINETO_Y);
          if (isDebug()) {
            System.out.println("LINETO( xPos:" + LINETO_X + " yPos:" + LINETO_Y + ")");
          }
          break;

        case 532:
          int MOVETO_Y = readLogicalY();
          int MOVETO_X = readLogicalX();
          gc.moveTo(MOVETO_X, MOVETO_Y);
          if (isDebug()) {
            System.out.println("MOVETO( xPos:" + MOVETO_X + " yPos:" + MOVETO_Y + ")");
          }
          break;

        case 1046:
          BoundsRect INTERSECTCLIPRECT_r = readLogicalRect();
          if (isDebug()) {
            System.out.println("INTERSECTCLIPRECT(r:" + INTERSECTCLIPRECT_r + ")");
          }
          // Calc intersection of clip rect
          INTERSECTCLIPRECT_r.intersect(gc.getPenState());
          // The clip is stored in state, intersected with the rectangle from gc, so it is saved
          // and restored with the rest of the state.
          state.clipRect.setFrom(INTERSECTCLIPRECT_r);
          break;

        case 1048:
          rectFromPoints(rectTmp);
          gc.drawEllipse(rectTmp.left, rectTmp.top, rectTmp.width, rectTmp.height);
          if (isDebug()) {
            System.out.println("ELLIPSE(rctTmp:" + rectTmp + ")");
          }
          break;

        case 2071:
          // End point, start point and bounding box are stored in that order, each with y before
          // x. The angles are measured against the mapped box.
          int ARC_yEnd = readLogicalY();
          int ARC_xEnd = readLogicalX();
          int ARC_yStart = readLogicalY();
          int ARC_xStart = readLogicalX();
          rectFromPoints(rectTmp);
          gc.drawArc(rectTmp.left, rectTmp.top, rectTmp.width, rectTmp.height, computeArcAngle(rectTmp, ARC_xStart, ARC_yStart), computeArcAngle(rectTmp, ARC_xEnd, ARC_yEnd));
          if (isDebug()) {
            System.out.println("ARC(xStart:" + ARC_xStart + " yStart:" + ARC_yStart + " xEnd: " + ARC_xEnd + " yEnd:" + ARC_yEnd + " rctTmp:" + rectTmp + ")");
          }
          break;

        case 2074:
          int PIE_yEnd = readLogicalY();
          int PIE_xEnd = readLogicalX();
          int PIE_yStart = readLogicalY();
          int PIE_xStart = readLogicalX();
          rectFromPoints(rectTmp);
          gc.drawArc(rectTmp.left, rectTmp.top, rectTmp.width, rectTmp.height, computeArcAngle(rectTmp, PIE_xStart, PIE_yStart), computeArcAngle(rectTmp, PIE_xEnd, PIE_yEnd));
          if (isDebug()) {
            System.out.println("ARC(xStart:" + PIE_xStart + " yStart:" + PIE_yStart + " xEnd: " + PIE_xEnd + " yEnd:" + PIE_yEnd + " rctTmp:" + rectTmp + ")");
          }
          break;

        case 2368:
          int dwRop = readUnsigned(4);

          // The source rectangle is read raw, in bitmap pixels, before the mapped destination
          // position.
          readBounds(rectTmp);

          int DIBBITBLT_y = readLogicalY();
          int DIBBITBLT_x = readLogicalX();
          // With 2-byte words this is 4 + 12 = 16 bytes; the destination size is the source size
          // scaled by the window extent.
          int DIBBITBLT_offset = 4 + 6 * wordSize; // 4 for the raster op, 6 words for the rectangle and position
          graphics.drawImage(loadImage(size - DIBBITBLT_offset), DIBBITBLT_x, DIBBITBLT_y, DIBBITBLT_x + scaleX(rectTmp.width), DIBBITBLT_y + scaleY(rectTmp.height), rectTmp.left, rectTmp.top, rectTmp.getRight(), rectTmp.getBottom(), null);
          if (isDebug()) {
            System.out.println("DIBBITBLT(rop:" + Integer.toHexString(dwRop) + " rctTmp:" + rectTmp + " Pos:" + DIBBITBLT_x + "," + DIBBITBLT_y + ")");
          }
          break;

        case 1313:
          // The text colour is applied before drawing because a selected font does not carry it.
          gc.setFontIndex(state.textColor);
          int TEXTOUT_Length = readUnsigned(2);
          String TEXTOUT_String = readString(TEXTOUT_Length);
          int TEXTOUT_y = readLogicalY();
          int TEXTOUT_x = readLogicalX();
          // Vertical alignment: when both bits of 0x18 are set the ascent is subtracted, otherwise
          // bit 8 alone subtracts the full text height. Horizontal: bits 6 together centre the
          // text (a width of 40 moves x left by 20), and bit 2 alone right-aligns it.
          if ((state.textAlign & 0x18) == 24) {
            TEXTOUT_y -= gc.getAscent();
          } else if ((state.textAlign & 8) == 8) {
            TEXTOUT_y -= gc.getTextHeight();
          }
          if ((state.textAlign & 6) == 6) {
            TEXTOUT_x -= gc.measureStringCopy(TEXTOUT_String) / 2;
          } else if ((state.textAlign & 2) == 2) {
            TEXTOUT_x -= gc.measureStringCopy(TEXTOUT_String);
          }
          gc.drawTextAt(TEXTOUT_x, TEXTOUT_y, false, null, new TextBuffer(TEXTOUT_String));
          if (isDebug()) {
            System.out.println("TEXTOUT(Num:" + TEXTOUT_Length + " s:" + TEXTOUT_String + " xPos: " + TEXTOUT_x + " yPos:" + TEXTOUT_y + ")");
          }
          break;

        case 1055:
          // The colour comes before the coordinates, which are y then x; the pixel is drawn as a
          // 1x1 filled rectangle.
          int SETPIXEL_Color = readColor(gc);
          int SETPIXEL_Y = readLogicalY();
          int SETPIXEL_X = readLogicalX();
          gc.fillRectWithColor(SETPIXEL_X, SETPIXEL_Y, 1, 1, SETPIXEL_Color);
          if (isDebug()) {
            System.out.println("SETPIXEL(Clr:" + SETPIXEL_Color + " xPos:" + SETPIXEL_X + " yPos:" + SETPIXEL_Y + ")");
          }
          break;

        default:
          if (isDebug()) {
            System.out.println("*********");
          }
          // Unknown records are skipped whole using their length.
          skipBytes(size);
          break;
      }

      // Forces the cursor to the next record boundary when a handler read too little or too much.
      // Without it one malformed record would misalign every later one.
      if (pos != offset + size) {
        if (isDebug()) {
          System.out.println("Error**** OldPos:" + offset + " Size:" + size + " iNewPos:" + (offset + size) + " <> PosData:" + pos);
        }
        pos = offset + size;
      }
    }
  }

  // Drawing state of the device context, saved and restored by SAVEDC / RESTOREDC
  class DrawState {
    /**
     * Starting values for each render and for every SAVEDC copy; colours are palette indices.
     */
    public int mapMode         = 1;
    /**
     * Scale factors default to 1 until a SETWINDOWEXT record sets them.
     */
    public float extX          = 1.0f;
    public float extY          = 1.0f;
    public int orgX            = 0;
    public int orgY            = 0;
    public PenStyle pen        = null;
    public ClipHelper brush    = null;
    public Font2 font          = null;
    public int polyFillMode    = 1;
    public int rop2            = 13;
    /**
     * Each DrawState owns its clip rectangle; copyFrom allocates a new one because
     * INTERSECTCLIPRECT changes it in place.
     */
    public BoundsRect clipRect = new BoundsRect();
    {
      // Starts from halved int extremes so that adding the width to the left edge cannot overflow.
      clipRect.left = clipRect.top = Integer.MIN_VALUE / 2;
      clipRect.width = clipRect.height = Integer.MAX_VALUE / 2;
    }
    public int textAlign       = 0;
    public int charExtra       = 0;
    public int textColor       = 8;
    public int bkColor         = 9;
    public int bkMode          = 2;

    /**
     * Pen, brush and font references are shared, since they are not changed after creation, while
     * the clip rectangle is copied.
     */
    public void copyFrom(DrawState drawState) {
      this.mapMode    = drawState.mapMode;
      this.extX       = drawState.extX;
      this.extY       = drawState.extY;
      this.orgX       = drawState.orgX;
      this.orgY       = drawState.orgY;
      this.pen        = drawState.pen;
      this.brush      = drawState.brush;
      this.font       = drawState.font;
      this.polyFillMode = drawState.polyFillMode;
      this.rop2       = drawState.rop2;
      this.clipRect   = new BoundsRect(drawState.clipRect);
      this.textAlign  = drawState.textAlign;
      this.charExtra  = drawState.charExtra;
      this.textColor  = drawState.textColor;
      this.bkColor    = drawState.bkColor;
      this.bkMode     = drawState.bkMode;
    }
  }
}
