/*
 * Reads one drawing shape from the current record of a BinaryReader into fields, then turns those
 * fields into settings for ClipHelper, PenStyle and LineEnd objects and into bounds for an
 * AnchorWriter. parseRecords walks the record headers, storing fill, line, arrowhead, transform,
 * name, image id and polygon data, and queues variable-length property data to read after each
 * fixed property table. Nested groups are kept on groupStack, where each frame counts down the
 * bytes its group still owns so that a later parse can pop it once it is used up. load must run
 * before the apply and get methods, which read the parsed fields.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.ClipHelper;
import com.f1j.paint.LineEnd;
import com.f1j.paint.PenStyle;
import com.f1j.paint.Palette;
import com.f1j.paint.PolyPoint;
import com.calnodor.util.Guid;
import com.calnodor.util.Obj;
import com.calnodor.util.Uid;

import java.util.Vector;

public class DrawingShape
  extends Obj
{
  /**
   * Source of every read; resolveColor always casts it to BinaryStream, and dumpStream does so
   * when debug is on.
   */
  BinaryReader stream;
  
  /**
   * dumpStream prints nothing while this is false.
   */
  static boolean debug = false;
  /**
   * Looked up in stream.records by a 1-based index from property 260 or from a simple property
   * 390.
   */
  GRObjectDrawingInfo textObject;
  /**
   * Set from property 384, or to -1 by property 447; selects the branch taken in applyShapeType.
   */
  int shapeType;
  /**
   * Raw 32-bit colour value whose high byte selects how resolveColor reads the low three bytes;
   * parseRecords starts it at 16777215.
   */
  int foreColor;
  int backColor;
  int lineStyle;
  int lineColor;
  /**
   * applyLineStyle divides this by 635, so the default 9525 gives a pen width of 15.
   */
  int lineWidth;
  int textLinkId;
  /**
   * The 16-byte id read from a complex property 390.
   */
  Uid imageData;
  String hyperlinkText;
  int fillPattern;
  int patternColor;
  /**
   * Set once property 448 is seen; scheme colour 241 then takes lineColor instead of foreColor.
   */
  boolean hasAltAnchor;
  /**
   * Set once property 385 is seen; scheme colour 247 then takes foreColor instead of lineColor.
   */
  boolean hasForeColor;
  /**
   * The four values from properties 397 to 400; applyShapeType case 5 matches them only against
   * exact combinations of 0 and 65536.
   */
  int scaleX;
  int skewY;
  int scaleY;
  int skewX;
  /**
   * Second 32-bit value of record 61450; bits 0x40 and 0x80 give getFlipMode.
   */
  int flipBits;
  /**
   * Arrowhead values from properties 464 to 469, turned into LineEnd objects by makeLineEnd.
   */
  int headType;
  int headWidth;
  int headLength;
  int tailType;
  int tailWidth;
  int tailLength;
  
  /**
   * Fields unpacked by readRecordHeader; parseRecords reuses one instance for every record.
   */
  private class RecordHeader
  {
    int version;
    int instance;
    int type;
    int size;
    
    RecordHeader() {}
    
    public String toString()
    {
      return "Type:" + Integer.toHexString(type) + " Version:" + version + " Instance:" + instance + " Size:" + size;
    }
  }
  
  /**
   * Id and byte length of a complex property, queued while the fixed table is read so that its
   * data, which follows the table, can be read afterwards in the same order.
   */
  private class TaggedItem
  {
    int type;
    int data;
    
    TaggedItem(int t,int s)
    {
      type = t;
      data = s;
    }
    
    public String toString()
    {
      return super.toString();
    }
  }
  
  /**
   * From complex property 896; getShapeName turns an empty name into null.
   */
  String shapeName;
  /**
   * From complex property 325; getScaledPoints scales these against the offset and extent box.
   */
  PolyPoint[] polyPoints = null;
  /**
   * Box for polygon scaling, reset by parseRecords to 0,0 and 21600,21600 before properties 320 to
   * 323 can replace it.
   */
  int offsetX;
  int offsetY;
  int extentX;
  int extentY;
  /**
   * True when this parse pushed a group frame; decides whether the top frame's floating bounds are
   * filled after the loop and which branch writeBounds takes.
   */
  private boolean sawMsoDrawing = false;
  /**
   * Filled by record 61456: each edge is a whole part plus a fraction in 1/1024 units.
   */
  private int boundsLeft;
  private short boundsLeftFrac;
  private int boundsTop;
  private short boundsTopFrac;
  private int boundsRight;
  private short boundsRightFrac;
  private int boundsBottom;
  private short boundsBottomFrac;
  /**
   * Filled by record 61455, measured in the coordinate box the enclosing group got from record
   * 61449.
   */
  private int anchorLeft;
  private int anchorTop;
  private int anchorRight;
  private int anchorBottom;
  private boolean anchored = false;
  /**
   * Stack of GroupFrame with the current group on top; null rather than empty when no group is
   * open.
   */
  private Vector groupStack;
  
  /**
   * Reads nothing; load does the parsing.
   */
  DrawingShape(BinaryReader stream)
  {
    this.stream = stream;
  }
  
  /**
   * Returns 0 to 65535, unlike readInt16, which sign-extends.
   */
  int readUInt16() throws Exception {
    return stream.readUShort();
  }
  
  int readInt32()
    throws Exception
  {
    return stream.readInt();
  }
  
  int readUInt32()
    throws Exception
  {
    return stream.readInt();
  }
  
  void skipBytes(int size)
    throws Exception
  {
    stream.skipBytes(size);
  }
  
  short readInt16()
    throws Exception
  {
    return stream.readShort();
  }
  
  char readChar()
    throws Exception
  {
    return stream.readChar();
  }
  
  void readBytes(byte[] b,int size)
    throws Exception
  {
    stream.readBytes(b, size);
  }
  
  public void log(String s) {
    dumpStream(stream,s);
  }
  
  /**
   * When debug is on, prints the record length and then each buffer byte as two hex digits, eight
   * per line.
   */
  public static void dumpStream(BinaryReader aStream,String s)
  {
    if (!debug) {
      return;
    }
    System.out.println(s + " Length:" + ((BinaryStream) aStream).recordLength);
    System.out.print("   ");
    for (int i = 0; i < ((BinaryStream) aStream).recordLength; i++) {
      System.out.print(toHex(((BinaryStream) aStream).buffer[i]));
      if ((i + 1) % 8 == 0) {
        System.out.println("");
        System.out.print("   ");
      } else {
        System.out.print(" ");
      }
    }
    System.out.println("");
  }
  
  public static void traceRecord(BinaryReader aStream,String s, int aRecordLength)
  {
  }
  
  public void log(String s, int aRecordLength)
  {
    traceRecord(stream,s,aRecordLength);
  }
  
  /**
   * Masks to 0..255 and pads to two digits, so byte -1 gives "ff" and byte 10 gives "0a".
   */
  static String toHex(byte b) {
    int i = b & 0xFF;
    String s = Integer.toHexString(b & 0xFF);
    while (s.length() < 2)
      s = "0" + s;
    return s;
  }
  
  /**
   * A 32-bit word holds the version in its low 4 bits, the instance in the next 12 and the type in
   * the top 16; e.g. 0xF00B0013 gives version 3, instance 1 and type 61451. The unsigned shift
   * keeps the sign bit out of type, and a second 32-bit word gives the body size.
   */
  void readRecordHeader(RecordHeader header)
    throws Exception {
    if (header == null) {
      header = new RecordHeader();
    }
    int i = readInt32();
    header.version = (i & 0xF);
    i >>>= 4;
    header.instance = (i & 0xFFF);
    i >>>= 12;
    header.type = (i & 0xFFFF);
    header.size = readInt32();
  }
  
  /**
   * The high byte is a set of flags tested in the order shown, and the first match wins. Types 0
   * and 0x4 read red, green and blue from the low three bytes, so 0x000080FF becomes red 255,
   * green 128 and blue 0, matched to the nearest palette index. Flags 0x1 and 0x2 give 0, 0x8
   * gives an index, and 0x10 derives from the shape's own colours. bgColorb is only passed on to
   * BinaryReader.colorIndex and to recursive calls.
   */
  int resolveColor(int mscolor,int bgColorb)
  {
    int type = mscolor >>> 24;
    Palette palette = ((BinaryStream) stream).book.getPalette();
    
    if (type == 0) {
      return palette.nearestIndex(Palette.makeColor(mscolor & 0xFF, mscolor >> 8 & 0xFF, mscolor >> 16 & 0xFF), 8);
    }
    if ((type & 0x1) != 0) {
      return 0;
    }
    if ((type & 0x2) != 0) {
      return 0;
    }
    if ((type & 0x4) != 0) {
      return palette.nearestIndex(Palette.makeColor(mscolor & 0xFF, mscolor >> 8 & 0xFF, mscolor >> 16 & 0xFF), 8);
    }
    
    if ((type & 0x8) != 0) {
      int mscolor2 = mscolor & 0xFFFFFF;
      // Low-24-bit values 64 and 65 map straight to indexes 0 and 1; any other value goes through
      // BinaryReader.colorIndex.
      if (mscolor2 == 64) {
        mscolor2 = 0;
      } else if (mscolor2 == 65) {
        mscolor2 = 1;
      } else {
        mscolor2 = BinaryReader.colorIndex(mscolor2,bgColorb);
      }
      return mscolor2;
    }
    
    if ((type & 0x10) != 0)
    {
      // scheme colour taken from one of the shape's own colours
      int colorIndex = mscolor & 0xFF;
      // Each listed colour is resolved recursively to an index and then back to RGB so that it can
      // be adjusted; an unlisted selector starts from 0.
      int clr = 0;
      switch (colorIndex) {
      case 242: 
        clr = resolveColor(lineColor,bgColorb);
        clr = palette.getRgb(clr);
        break;
      case 240: 
        clr = resolveColor(foreColor,bgColorb);
        clr = palette.getRgb(clr);
        break;
      case 245: 
        clr = resolveColor(backColor,bgColorb);
        clr = palette.getRgb(clr);
        break;
      case 247: 
        clr = resolveColor(hasForeColor ? foreColor : lineColor,bgColorb);
        clr = palette.getRgb(clr);
        break;
      case 241: 
        clr = resolveColor(hasAltAnchor ? lineColor : foreColor,bgColorb);
        clr = palette.getRgb(clr);
        break;
      default: 
        clr = 0; break;
      }
      
      // The low nibble of the second byte picks the mode and the third byte is the amount: with r
      // 200 and amount 128, mode 1 gives 200*128/255 = 100, while mode 2 gives 200+100 = 300,
      // which the clamping below cuts to 255.
      int r = Palette.red(clr);
      int g = Palette.green(clr);
      int b = Palette.blue(clr);
      int lum = mscolor >> 16 & 0xFF;
      
      switch (mscolor >> 8 & 0xF)
      {
      case 1: 
        r = r * lum / 255;
        g = g * lum / 255;
        b = b * lum / 255;
        break;
      case 2: 
        r += r * lum / 255;
        g += g * lum / 255;
        b += b * lum / 255;
      }
      
      if (r < 0) {
        r = 0;
      } else if (r > 255) {
        r = 255;
      }
      if (g < 0) {
        g = 0;
      } else if (g > 255) {
        g = 255;
      }
      if (b < 0) {
        b = 0;
      } else if (b > 255) {
        b = 255;
      }
      
      return palette.nearestIndex(Palette.makeColor(r, g, b), 8);
    }
    
    return 0;
  }
  
  /**
   * Null unless property 260 or 390 linked a record during the last parse.
   */
  public RefCountedObject getTextObject()
  {
    return textObject;
  }
  
  /**
   * Sets pattern and colours on p from shapeType; an unlisted shapeType leaves p unchanged.
   * Foreground is always resolved with bgColorb 1 and background with 0, and several branches swap
   * backColor and foreColor between the two.
   */
  public void applyShapeType(ClipHelper p)
  {
    int backRGB;
    
    switch (shapeType)
    {
    // Pattern 63 is always set; colours change only for fillPattern 0, which is normal order, or
    // 100, which is swapped.
    case 6: 
      p.setPattern(63);
      
      switch (fillPattern) {
      case 0: 
        p.setForeground(resolveColor(foreColor,1));
        p.setBackground(resolveColor(backColor,0));
        break;
      
      case 100: 
        p.setForeground(resolveColor(backColor,1));
        p.setBackground(resolveColor(foreColor,0));
      }
      
      break;
    
    // shapeType -1 comes only from property 447 and gets pattern 0 with swapped colours.
    case -1: 
      p.setPattern(0);
      p.setForeground(resolveColor(backColor,1));
      p.setBackground(resolveColor(foreColor,0));
      break;
    
    default: 
      break;
    case 0: 
      p.setPattern(1);
      p.setForeground(resolveColor(foreColor,1));
      p.setBackground(resolveColor(backColor,0));
      break;
    
    case 1: 
      // The image index comes from imageData, else from the linked text object's uid or blipUid;
      // an index of 0 falls back to pattern 1.
      backRGB = 0;
      if (imageData != null) {
        backRGB = ClipHelper.indexOf(new Guid(imageData.bytes));
      } else if (textObject != null) {
        backRGB = ClipHelper.indexOf(textObject.uid != null ? textObject.uid : 
          textObject.blipUid);
      }
      p.setPattern(backRGB == 0 ? 1 : backRGB);
      p.setForeground(resolveColor(backColor,1));
      p.setBackground(resolveColor(foreColor,0));
      break;
    
    case 2: 
      // Same image lookup as case 1, but with no index the hyperlinkText is used as a pattern name
      // when present; this branch sets no colours.
      backRGB = 0;
      if (imageData != null) {
        backRGB = ClipHelper.indexOf(new Guid(imageData.bytes));
      } else if (textObject != null) {
        backRGB = ClipHelper.indexOf(textObject.uid != null ? textObject.uid : 
          textObject.blipUid);
      }
      if (backRGB == 0) {
        if (hyperlinkText != null) {
          p.setPatternName(hyperlinkText);
        } else {
          p.setPattern(1);
        }
      }
      else
      {
        p.setPattern(backRGB);
      }
      
      break;
    
    case 5: 
      // Only the four exact combinations below set anything; the last one also swaps the colours.
      if ((scaleX == 0) && (skewY == 0) && (scaleY == 0) && (skewX == 0)) {
        p.setForeground(resolveColor(foreColor,1));
        p.setBackground(resolveColor(backColor,0));
        p.setPattern(59);
      } else if ((scaleX == 65536) && (skewY == 0) && (scaleY == 65536) && (skewX == 0)) {
        p.setForeground(resolveColor(foreColor,1));
        p.setBackground(resolveColor(backColor,0));
        p.setPattern(61);
      } else if ((scaleX == 0) && (skewY == 65536) && (scaleY == 0) && (skewX == 65536)) {
        p.setForeground(resolveColor(foreColor,1));
        p.setBackground(resolveColor(backColor,0));
        p.setPattern(62);
      } else if ((scaleX == 65536) && (skewY == 65536) && (scaleY == 65536) && (skewX == 65536)) {
        p.setForeground(resolveColor(backColor,1));
        p.setBackground(resolveColor(foreColor,0));
        p.setPattern(60);
      }
      
      break;
    case 7: 
      // fillPattern -50 and 50 share patterns 55 to 58, and 0 and 100 share 51 to 54; -50 and 0
      // swap the colours. An unlisted patternColor still sets colours but no pattern, while an
      // unlisted fillPattern sets nothing.
      switch (fillPattern) {
      case -50: 
        switch (patternColor) {
        case 0: 
          p.setPattern(55);
          break;
        case -2949120: 
          p.setPattern(58);
          break;
        case -8847360: 
          p.setPattern(57);
          break;
        
        case -5898240: 
          p.setPattern(56);
        }
        
        
        p.setForeground(resolveColor(backColor,1));
        p.setBackground(resolveColor(foreColor,0));
        break;
      
      case 0: 
        switch (patternColor) {
        case 0: 
          p.setPattern(51);
          break;
        case -2949120: 
          p.setPattern(54);
          break;
        case -8847360: 
          p.setPattern(53);
          break;
        
        case -5898240: 
          p.setPattern(52);
        }
        
        
        p.setForeground(resolveColor(backColor,1));
        p.setBackground(resolveColor(foreColor,0));
        break;
      
      case 50: 
        switch (patternColor) {
        case 0: 
          p.setPattern(55);
          break;
        case -2949120: 
          p.setPattern(58);
          break;
        case -8847360: 
          p.setPattern(57);
          break;
        
        case -5898240: 
          p.setPattern(56);
        }
        
        
        p.setForeground(resolveColor(foreColor,1));
        p.setBackground(resolveColor(backColor,0));
        break;
      
      case 100: 
        switch (patternColor) {
        case 0: 
          p.setPattern(51);
          break;
        case -2949120: 
          p.setPattern(54);
          break;
        case -8847360: 
          p.setPattern(53);
          break;
        
        case -5898240: 
          p.setPattern(52);
        }
        
        
        p.setForeground(resolveColor(foreColor,1));
        p.setBackground(resolveColor(backColor,0));
        break;
      }
      
      
      break;
    }
  }
  /**
   * Codes 1 and 6 share one style, as do 3 and 8; -1, set by property 511 or a text link, maps to
   * 255, and unknown codes map to 1. The colour is resolved with bgColorb 0, and the width uses
   * integer division, so widths under 635 become 0.
   */
  public void applyLineStyle(PenStyle style) {
    switch (lineStyle) {
    case 0: 
      style.setStyle(1);
      break;
    case 1: 
    case 6: 
      style.setStyle(4);
      break;
    case 2: 
      style.setStyle(2);
      break;
    case 3: 
    case 8: 
      style.setStyle(5);
      break;
    case 4: 
      style.setStyle(9);
      break;
    case 5: 
      style.setStyle(3);
      break;
    case 7: 
      style.setStyle(6);
      break;
    case 9: 
      style.setStyle(7);
      break;
    case 10: 
      style.setStyle(8);
      break;
    case -1: 
      style.setStyle(255);
      break;
    default: 
      style.setStyle(1);
    }
    
    style.setColor(resolveColor(lineColor,0));
    style.setWidth(lineWidth / 635);
  }
  
  /**
   * Neither bit gives 0, 0x80 alone gives 3, 0x40 alone gives 1, and both give 2.
   */
  public short getFlipMode()
  {
    if ((flipBits & 0x40) == 0) {
      return 
        (flipBits & 0x80) == 0 ? (short)0 : (short)3;
    }
    return (flipBits & 0x80) == 0 ? (short)1 : (short)2;
  }
  
  /**
   * Type 0 means no arrow and returns null. Types 1 to 5 map to styles 2, 3, 4, 5 and 1, and width
   * and length pass through for 0 to 2; other values leave that setting uncalled.
   */
  LineEnd makeLineEnd(boolean head,int type,int width,int length)
  {
    if (type == 0) {
      return null;
    }
    
    LineEnd arrow = new LineEnd();
    
    arrow.setHead(head);
    
    switch (type) {
    case 0: 
      arrow.setStyle((short)0);
      break;
    case 1: 
      arrow.setStyle((short)2);
      break;
    case 2: 
      arrow.setStyle((short)3);
      break;
    case 3: 
      arrow.setStyle((short)4);
      break;
    case 4: 
      arrow.setStyle((short)5);
      break;
    case 5: 
      arrow.setStyle((short)1);
    }
    
    
    switch (width) {
    case 0: 
      arrow.setWidth((short)0);
      break;
    case 1: 
      arrow.setWidth((short)1);
      break;
    case 2: 
      arrow.setWidth((short)2);
    }
    
    
    switch (length) {
    case 0: 
      arrow.setLength((short)0);
      break;
    case 1: 
      arrow.setLength((short)1);
      break;
    case 2: 
      arrow.setLength((short)2);
    }
    
    
    return arrow;
  }
  
  public LineEnd getTailEnd()
  {
    return makeLineEnd(false,tailType,tailWidth,tailLength);
  }
  
  public LineEnd getHeadEnd()
  {
    return makeLineEnd(true,headType,headWidth,headLength);
  }
  
  /**
   * Each char takes 2 bytes of size, so an odd size reads one extra char: size 5 reads 3. trim
   * also strips trailing NUL chars, since they are at or below a space.
   */
  String readString(int size)
    throws Exception
  {
    com.calnodor.util.TextBuffer textBuffer = new com.calnodor.util.TextBuffer();
    while (size > 0) {
      textBuffer.appendChar(readChar());
      size -= 2;
    }
    return textBuffer.toString().trim();
  }
  
  /**
   * A block under 24 bytes reads nothing and gives null; otherwise bytes 8 to 23 form the id and
   * the rest is skipped.
   */
  Uid readImageData(int size)
    throws Exception
  {
    if (size >= 24) {
      skipBytes(8);
      byte[] b = new byte[16];
      readBytes(b,16);
      skipBytes(size - 24);
      return new Uid(b);
    }
    return null;
  }
  
  /**
   * Three 16-bit header values: count, one ignored value, and a width that is halved to pick the
   * reader. Width 2 gives unsigned 16-bit pairs, width 4 signed 16-bit, width 8 32-bit fixed
   * point, and any other width signed 16-bit. A count of 0 or less returns null after the 6 header
   * bytes.
   */
  PolyPoint[] readPolyPoints() throws Exception {
    int count = readInt16();
    readInt16();
    int dataWidth = readInt16();
    PolyPoint[] points = null;
    if (count <= 0) {
      return null;
    }
    points = new PolyPoint[count];
    int w = 0;
    int h = 0;
    dataWidth /= 2;
    for (int i = 0; i < count; i++) {
      switch (dataWidth) {
      case 1: 
        w = readUInt16();
        h = readUInt16();
        break;
      case 2: 
        w = readInt16();
        h = readInt16();
        break;
      case 4: 
        float wFixed = readInt32();
        float hFixed = readInt32();
        // Fixed values are divided by 65535 and rounded half up, so 131070 becomes 2.
        w = (int)(wFixed / 65535.0F + 0.5D);
        h = (int)(hFixed / 65535.0F + 0.5D);
        break;
      default: 
        w = readInt16();
        h = readInt16();
      }
      points[i] = new PolyPoint(w,h);
      
    }
    
    return points;
  }
  
  /**
   * Rounds dimension/max to the nearest whole number via tenths: 49152/21600 gives 22 tenths, and
   * (22+5)/10 = 2. A max of 0 throws ArithmeticException, and dimension*10 wraps once it passes
   * Integer.MAX_VALUE, which happens for a coordinate of 13108 or more after scaling by 16384.
   */
  int scaleCoord(int dimension,int max)
  {
    return (dimension * 10 / max + 5) / 10;
  }
  
  /**
   * Maps each point onto 0..16384 across the box width and height without subtracting the offset;
   * with the default 21600 box, x 10800 gives 8192.
   */
  public PolyPoint[] getScaledPoints()
  {
    if ((polyPoints == null) || (polyPoints.length < 1)) {
      return null;
    }
    PolyPoint[] output = null;
    
    int w = extentX - offsetX;
    int h = extentY - offsetY;
    
    output = new PolyPoint[polyPoints.length];
    for (int i = 0; i < polyPoints.length; i++) {
      output[i] = new PolyPoint(
        scaleCoord(polyPoints[i].x * 16384,w),
        scaleCoord(polyPoints[i].y * 16384,h));
    }
    
    return output;
  }
  
  public void load()
    throws Exception
  {
    parseRecords();
  }
  

  /**
   * Pops a group that a previous parse used up, then resets every shape field so that nothing
   * carries over from the last shape; the bounds and anchor values stay and are only read under
   * the flags reset here. The loop runs until the record's length is used, with 8 bytes per header
   * plus each body that is read or skipped.
   */
  public void parseRecords()
    throws Exception
  {
    popFinishedGroup();
    
    shapeType = 0;
    foreColor = 16777215;
    backColor = 16777215;
    lineStyle = 0;
    lineColor = 0;
    lineWidth = 9525;
    textLinkId = 0;
    imageData = null;
    hyperlinkText = null;
    patternColor = 0;
    fillPattern = 0;
    patternColor = 0;
    hasAltAnchor = false;
    hasForeColor = false;
    scaleX = 0;
    skewY = 0;
    scaleY = 0;
    skewX = 0;
    flipBits = 0;
    headType = 0;
    headWidth = 0;
    headLength = 0;
    tailType = 0;
    tailWidth = 0;
    tailLength = 0;
    textObject = null;
    shapeName = null;
    polyPoints = null;
    
    offsetX = 0;
    offsetY = 0;
    extentX = 21600;
    extentY = 21600;
    anchored = false;
    
    RecordHeader header = new RecordHeader();
    
    Vector unknownTags = null;
    int streamSize = ((BinaryStream) stream).recordLength;
    
    log("MsoDrawing");
    sawMsoDrawing = false;
    while (streamSize > 0)
    {
      readRecordHeader(header);
      streamSize -= 8;
      
      switch (header.type)
      {

      // Only the header is counted, because the child records that follow are parsed as records of
      // their own.
      case 61440: 
      case 61441: 
      case 61442: 
      case 61445: 
        break;
      
      case 61444: 
        // Charges header and body to the current group's remaining bytes but not to streamSize,
        // since the body is read as the records that follow; with no open group nothing is
        // charged.
        int totalSize = header.size + 8;
        consumeGroupBytes(totalSize);
        
        break;
      
      case 61443: 
        // The frame's remaining count is the body size, which is later used up by the 61444
        // records inside it.
        pushGroup(header.size);
        sawMsoDrawing = true;
        
        break;
      
      case 61449: 
        log("   ",header.size);
        // Sets the top frame's integer coordinate box, which the fraction methods measure anchors
        // against; with no open group this throws.
        getTopGroup().left = readInt32();
        getTopGroup().top = readInt32();
        getTopGroup().right = readInt32();
        getTopGroup().bottom = readInt32();
        streamSize -= header.size;
        break;
      
      case 61450: 
        log("   ",header.size);
        // Only the second 32-bit value is kept.
        skipBytes(4);
        flipBits = readInt32();
        streamSize -= header.size;
        break;
      
      case 61455: 
        log("   ",header.size);
        
        anchorLeft = readInt32();
        anchorTop = readInt32();
        anchorRight = readInt32();
        anchorBottom = readInt32();
        streamSize -= header.size;
        anchored = true;
        break;
      
      case 61456: 
        log("   ",header.size);
        // After 2 skipped bytes, each edge is an unsigned 16-bit whole part followed by a signed
        // 16-bit fraction.
        skipBytes(2);
        boundsLeft = readUInt16();
        boundsLeftFrac = readInt16();
        boundsTop = readUInt16();
        boundsTopFrac = readInt16();
        boundsRight = readUInt16();
        boundsRightFrac = readInt16();
        boundsBottom = readUInt16();
        boundsBottomFrac = readInt16();
        streamSize -= header.size;
        break;
      case 61451: 
        log("   ",header.size);
        
        // fixed property table: 2-byte id followed by a 4-byte value
        int bytesLeft = header.size;
        while (bytesLeft > 0) {
          int rawData = readUInt16();
          int simpleData = readInt32();
          
          bytesLeft -= 6;
          
          // Low 14 bits are the property id and bit 0x8000 marks complex data; e.g. 0x8145 is id
          // 325, complex.
          int type0 = rawData & 0x3FFF;
          boolean HasFollingData = (rawData & 0x4000) != 0;
          boolean isComplex = (rawData & 0x8000) != 0;
          switch (type0)
          {
          // Nothing to store from the fixed entry; the point data is read in the complex pass.
          case 325: 
            break;
          case 448: 
            hasAltAnchor = true;
            lineColor = simpleData;
            break;
          case 447: 
            // Sets -1 only when bit 0x100000 is set and 0x10 is clear; since 384 also sets
            // shapeType, whichever of the two comes later in the table wins.
            if (((simpleData & 0x100000) != 0) && ((simpleData & 0x10) == 0))
            {
              shapeType = -1;
            }
            break;
          default: 
            break;
          
          case 384: 
            shapeType = simpleData;
            break;
          
          case 464: 
            headType = simpleData;
            break;
          case 465: 
            tailType = simpleData;
            break;
          case 466: 
            headWidth = simpleData;
            break;
          case 467: 
            headLength = simpleData;
            break;
          case 468: 
            tailWidth = simpleData;
            break;
          case 469: 
            tailLength = simpleData;
            break;
          
          case 385: 
            hasForeColor = true;
            foreColor = simpleData;
            break;
          
          case 387: 
            backColor = simpleData;
            break;
          
          case 396: 
            fillPattern = simpleData;
            break;
          
          case 395: 
            patternColor = simpleData;
            break;
          
          case 397: 
            scaleX = simpleData;
            break;
          
          case 400: 
            skewX = simpleData;
            break;
          
          case 399: 
            scaleY = simpleData;
            break;
          
          case 398: 
            skewY = simpleData;
            break;
          
          case 462: 
            lineStyle = simpleData;
            break;
          
          case 511: 
            // Like 447, but for lineStyle; a later 462 overrides it, and vice versa.
            if (((simpleData & 0x80000) != 0) && ((simpleData & 0x8) == 0))
            {
              lineStyle = -1;
            }
            break;
          case 459: 
            lineWidth = simpleData;
            break;
          
          case 260: 
            // Links the 1-based record and forces lineStyle -1 unless a later 462 or 511 changes
            // it.
            textObject = ((GRObjectDrawingInfo)stream.records.getObject(simpleData - 1));
            lineStyle = -1;
            break;
          
          case 320: 
            offsetX = simpleData;
            break;
          case 321: 
            offsetY = simpleData;
            break;
          case 322: 
            extentX = simpleData;
            break;
          case 323: 
            extentY = simpleData;
            break;
          
          case 390: 
            // Only the simple form links a record, and only for ids above 0; the complex form
            // holds image data read later.
            if (!isComplex) {
              textLinkId = simpleData;
              if (simpleData > 0)
                textObject = ((GRObjectDrawingInfo)stream.records.getObject(textLinkId - 1));
            }
            break;
          }
          

          // The table size also counts each complex block, so its length is taken from bytesLeft
          // too.
          if (isComplex) {
            if (unknownTags == null) {
              unknownTags = new Vector();
            }
            unknownTags.addElement(new TaggedItem(type0,simpleData));
            bytesLeft -= simpleData;
          }
        }
        
        // complex property data follows the fixed table
        if ((unknownTags != null) && (unknownTags.size() > 0)) {
          for (int i = 0; i < unknownTags.size(); i++) {
            TaggedItem rdata = (TaggedItem)unknownTags.elementAt(i);
            switch (rdata.type) {
            case 390: 
              imageData = readImageData(rdata.data);
              break;
            case 391: 
              hyperlinkText = readString(rdata.data);
              break;
            case 325: 
              polyPoints = readPolyPoints();
              // With no points, the block's full length is skipped.
              if (polyPoints == null)
                skipBytes(rdata.data);
              break;
            case 896: 
              shapeName = readString(rdata.data);
              break;
            default: 
              log("      ",rdata.data);
              skipBytes(rdata.data);
            }
          }
        }
        
        streamSize -= header.size;
        break;
      default: 
        // Unrecognised records are skipped whole.
        log("   ",header.size);
        
        streamSize -= header.size;
        skipBytes(header.size);
      }
    }
    
    // An anchored shape maps its fractions of the parent frame's integer box onto the parent's
    // floating bounds, so this needs at least two frames: a parent spanning 2.0 to 6.0 with a left
    // fraction of 0.25 gives leftF 3.0. Otherwise the bounds become whole part plus fraction/1024.
    if (sawMsoDrawing) {
      if (anchored) {
        int gi = groupCount() - 1;
        
        double left = getGroup(gi - 1).leftF;
        double right = getGroup(gi - 1).rightF;
        double top = getGroup(gi - 1).topF;
        double bottom = getGroup(gi - 1).bottomF;
        double w = right - left;
        double h = bottom - top;
        
        getTopGroup().leftF = (left + getLeftFraction(gi - 1) * w);
        getTopGroup().topF = (top + getTopFraction(gi - 1) * h);
        getTopGroup().rightF = (left + getRightFraction(gi - 1) * w);
        getTopGroup().bottomF = (top + getBottomFraction(gi - 1) * h);
      }
      else {
        getTopGroup().leftF = (boundsLeft + boundsLeftFrac / 1024.0D);
        getTopGroup().topF = (boundsTop + boundsTopFrac / 1024.0D);
        getTopGroup().rightF = (boundsRight + boundsRightFrac / 1024.0D);
        getTopGroup().bottomF = (boundsBottom + boundsBottomFrac / 1024.0D);
      }
    }
  }
  
  /**
   * An unanchored shape writes its raw bounds. An anchored shape that pushed no group maps its
   * fractions into the top frame's floating bounds, then writes whole parts with top and bottom
   * fractions in 1/256 and left and right in 1/1024, so left 3.5 becomes 3 and 512. An anchored
   * shape that did push a group writes nothing.
   */
  void writeBounds(AnchorWriter writer)
  {
    if (anchored) {
      double left = getTopGroup().leftF;
      double right = getTopGroup().rightF;
      double top = getTopGroup().topF;
      double bottom = getTopGroup().bottomF;
      
      if (!sawMsoDrawing)
      {
        double w = right - left;
        double h = bottom - top;
        
        int gi = groupCount() - 1;
        // right and bottom are computed before left and top are moved, because they need the
        // original left and top.
        right = left + getRightFraction(gi) * w;
        left += getLeftFraction(gi) * w;
        bottom = top + getBottomFraction(gi) * h;
        top += getTopFraction(gi) * h;
        
        writer.setAnchor((int)top,(short)(int)((top - (int)top) * 256.0D),
          (int)left,(short)(int)((left - (int)left) * 1024.0D),
          (int)bottom,(short)(int)((bottom - (int)bottom) * 256.0D),
          (int)right,(short)(int)((right - (int)right) * 1024.0D)); }
    }
    else {
      writer.setAnchor(boundsTop,boundsTopFrac,boundsLeft,boundsLeftFrac,
        boundsBottom,boundsBottomFrac,boundsRight,boundsRightFrac);
    }
  }
  
  boolean isAnchored()
  {
    return anchored;
  }
  
  /**
   * Gives (anchorLeft - box left)/box width for the given frame, or -1 when not anchored: a box of
   * 0 to 1000 with an anchor of 250 gives 0.25. The double division makes a zero width give
   * infinity or NaN rather than throwing; the three methods below follow the same rule.
   */
  double getLeftFraction(int groupIndex) {
    double result = -1.0D;
    
    if (anchored) {
      int left = anchorLeft - getGroup(groupIndex).left;
      int width = getGroup(groupIndex).right - getGroup(groupIndex).left;
      result = (double) left / width;
    }
    
    return result;
  }
  
  double getRightFraction(int groupIndex) {
    double result = -1.0D;
    
    if (anchored) {
      int right = anchorRight - getGroup(groupIndex).left;
      int width = getGroup(groupIndex).right - getGroup(groupIndex).left;
      result = (double) right / width;
    }
    
    return result;
  }
  
  double getTopFraction(int groupIndex) {
    double result = -1.0D;
    
    if (anchored) {
      int top = anchorTop - getGroup(groupIndex).top;
      int height = getGroup(groupIndex).bottom - getGroup(groupIndex).top;
      result = (double) top / height;
    }
    
    return result;
  }
  
  double getBottomFraction(int groupIndex) {
    double result = -1.0D;
    
    if (anchored) {
      int bottom = anchorBottom - getGroup(groupIndex).top;
      int height = getGroup(groupIndex).bottom - getGroup(groupIndex).top;
      result = (double) bottom / height;
    }
    
    return result;
  }
  
  /**
   * remaining counts the bytes the group still owns; the int box comes from record 61449, and the
   * double bounds are filled at the end of parseRecords.
   */
  private class GroupFrame
  {
    int left;
    int top;
    int right;
    int bottom;
    int remaining;
    double leftF;
    double topF;
    double rightF;
    double bottomF;
    
    GroupFrame(int remaining)
    {
      this.remaining = remaining;
    }
  }
  
  private int groupCount()
  {
    return groupStack == null ? 0 : groupStack.size();
  }
  
  private GroupFrame getGroup(int i) {
    return (GroupFrame)groupStack.elementAt(i);
  }
  
  /**
   * Needs at least one frame; a null stack throws.
   */
  private GroupFrame getTopGroup() {
    return getGroup(groupStack.size() - 1);
  }
  
  /**
   * Removes at most one used-up frame per call, always paired with stream.popObject, and nulls the
   * stack once its last frame is gone.
   */
  private void popFinishedGroup() {
    if (groupStack == null) {
      return;
    }
    int i = groupStack.size() - 1;
    
    if (getGroup(i).remaining <= 0) {
      groupStack.removeElementAt(i);
      stream.popObject();
      if (i == 0) {
        groupStack = null;
      }
    }
  }
  
  private void consumeGroupBytes(int size)
  {
    if (groupStack == null) {
      return;
    }
    // Only the innermost group is charged.
    getTopGroup().remaining -= size;
  }
  
  private void pushGroup(int groupSize)
  {
    if (groupStack == null) {
      groupStack = new Vector();
    }
    groupStack.addElement(new GroupFrame(groupSize));
  }
  
  /**
   * Returns null for a missing or empty name.
   */
  String getShapeName()
  {
    return (shapeName == null) || (shapeName.length() < 1) ? null : shapeName;
  }
}
