/*
 * Renders a drawing supplied by an ImageDrawIF into an off-screen image, reduces its colors to a
 * palette, and writes the result as GIF, PNG, DIB, raw pixels or through a pluggable compressor
 * class. It can also emit an area-map tree as XML run through an XSLT template. Callers set a
 * drawer with setDrawer and choose one palette mode; prepareImage then settles the colors array,
 * creates the image buffer and draws into it. Every writer goes through buildImage, which turns
 * the buffer into ImageData by mapping pixels to the chosen colors or by counting and merging the
 * colors actually present. The lastColor/lastIndex lookup cache is shared by the color search
 * helpers and is reset before each mapping pass.
 */
package com.f1j.swing;

import com.f1j.awt.Environment;
import com.f1j.awt.PixelImageProducer;
import com.f1j.image.ImageData;
import com.f1j.image.GifEncoder;
import com.f1j.image.PngEncoder;
import com.f1j.paint.DrawContext;
import com.f1j.paint.TextMeasureCanvas;
import com.f1j.paint.PolygonData;
import com.f1j.paint.ChartNode;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.f1j.xml.dom.XmlDocument;
import com.f1j.xml.dom.XmlNode;
import com.f1j.xml.dom.XmlElement;
import com.f1j.xml.XmlProcessors;
import com.f1j.xml.xslt.XsltTransform;

import java.awt.Image;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ImageEncoder extends Obj
{
  /**
   * Root of the area-map tree. Null means map creation is off, and in that state requireImageMap
   * turns every map call into a general F1Exception.
   */
  private ChartNode imageMap;
  private Image image;
  /**
   * Upper bound for optimized palettes. resetOptions sets it to -1, so only setOptimizedPalette,
   * useOptimizedPalette or this default leave a usable limit.
   */
  private int colorLimit = 256;
  /**
   * Caller-supplied palette copied by setPalette. When it is non-null, prepareImage uses it as the
   * color list.
   */
  private int palette[];
  private boolean allColors = false;
  private boolean standardPalette = false;
  private boolean grayScale = false;
  /**
   * Not cleared by resetOptions, so it survives palette-mode changes. Only reduceColors reads it.
   */
  private boolean standard16Colors = true;
  /**
   * Read once per instance from the default toolkit. scaleToScreen divides it by 1440.
   */
  private int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
  private ImageDrawIF drawer;
  /**
   * Palette chosen by prepareImage. When it is null, buildImage derives colors from the grabbed
   * pixels instead.
   */
  private int[] colors = null;
  /**
   * Recorded by createImageBuffer and used for every ImageData built, so buildImage relies on
   * prepareImage having run for the current size.
   */
  private int imageWidth;
  private int imageHeight;
    
  /**
   * Sixteen opaque colors. With standard16Colors set, reduceColors gives any collected color equal
   * to one of them the top count, so merging prefers other colors.
   */
  private static int vga16Colors[] =
  {
    0xFF000000,
    0xFF0000FF,
    0xFF00FF00,
    0xFF00FFFF,
    0xFFFF0000,
    0xFFFF00FF,
    0xFFFFFF00,
    0xFFFFFFFF,

    0xFF000080,
    0xFF008000,
    0xFF008080,
    0xFF800000,
    0xFF800080,
    0xFF808000,
    0xFF808080,
    0xFFC0C0C0
  };

  /**
   * Opaque color table used as the palette when useStandardPalette is chosen. mapColorsToPalette
   * sorts whatever array it receives in place, because its lookup is a binary search.
   */
  private static int webPalette[] =
  {
    0xFFFFFFFF, 0xFFFFFFCC, 0xFFFFFF99, 0xFFFFFF66, 0xFFFFFF33, 0xFFFFFF00,
    0xFFFFCCFF, 0xFFFFCCCC, 0xFFFFCC99, 0xFFFFCC66, 0xFFFFCC33, 0xFFFFCC00,
    0xFFFF99FF, 0xFFFF99CC, 0xFFFF9999, 0xFFFF9966, 0xFFFF9933, 0xFFFF9900,
    0xFFFF8080,
    0xFFFF66FF, 0xFFFF66CC, 0xFFFF6699, 0xFFFF6666, 0xFFFF6633, 0xFFFF6600,
    0xFFFF33FF, 0xFFFF33CC, 0xFFFF3399, 0xFFFF3366, 0xFFFF3333, 0xFFFF3300,
    0xFFFF00FF, 0xFFFF00CC, 0xFFFF0099, 0xFFFF0066, 0xFFFF0033, 0xFFFF0000,

    0xFFCCFFFF, 0xFFCCFFCC, 0xFFCCFF99, 0xFFCCFF66, 0xFFCCFF33, 0xFFCCFF00,
    0xFFCCCCFF, 0xFFCCCCCC, 0xFFCCCC99, 0xFFCCCC66, 0xFFCCCC33, 0xFFCCCC00,
    0xFFCC99FF, 0xFFCC99CC, 0xFFCC9999, 0xFFCC9966, 0xFFCC9933, 0xFFCC9900,
    0xFFCC66FF, 0xFFCC66CC, 0xFFCC6699, 0xFFCC6666, 0xFFCC6633, 0xFFCC6600,
    0xFFCC33FF, 0xFFCC33CC, 0xFFCC3399, 0xFFCC3366, 0xFFCC3333, 0xFFCC3300,
    0xFFCC00FF, 0xFFCC00CC, 0xFFCC0099, 0xFFCC0066, 0xFFCC0033, 0xFFCC0000,
    0xFFC0C0C0,

    0xFF99FFFF, 0xFF99FFCC, 0xFF99FF99, 0xFF99FF66, 0xFF99FF33, 0xFF99FF00,
    0xFF99CCFF, 0xFF99CCCC, 0xFF99CC99, 0xFF99CC66, 0xFF99CC33, 0xFF99CC00,
    0xFF9999FF, 0xFF9999CC, 0xFF999999, 0xFF999966, 0xFF999933, 0xFF999900,
    0xFF9966FF, 0xFF9966CC, 0xFF996699, 0xFF996666, 0xFF996633, 0xFF996600,
    0xFF9933FF, 0xFF9933CC, 0xFF993399, 0xFF993366, 0xFF993333, 0xFF993300,
    0xFF9900FF, 0xFF9900CC, 0xFF990099, 0xFF990066, 0xFF990033, 0xFF990000,
    0xFF969696,

    0xFF808080, 0xFF808000, 0xFF800080, 0xFF800000,

    0xFF66FFFF, 0xFF66FFCC, 0xFF66FF99, 0xFF66FF66, 0xFF66FF33, 0xFF66FF00,
    0xFF66CCFF, 0xFF66CCCC, 0xFF66CC99, 0xFF66CC66, 0xFF66CC33, 0xFF66CC00,
    0xFF6699FF, 0xFF6699CC, 0xFF669999, 0xFF669966, 0xFF669933, 0xFF669900,
    0xFF6666FF, 0xFF6666CC, 0xFF666699, 0xFF666666, 0xFF666633, 0xFF666600,
    0xFF6633FF, 0xFF6633CC, 0xFF663399, 0xFF663366, 0xFF663333, 0xFF663300,
    0xFF6600FF, 0xFF6600CC, 0xFF660099, 0xFF660066, 0xFF660033, 0xFF660000,
    0xFF404040,

    0xFF33FFFF, 0xFF33FFCC, 0xFF33FF99, 0xFF33FF66, 0xFF33FF33, 0xFF33FF00,
    0xFF33CCFF, 0xFF33CCCC, 0xFF33CC99, 0xFF33CC66, 0xFF33CC33, 0xFF33CC00,
    0xFF3399FF, 0xFF3399CC, 0xFF339999, 0xFF339966, 0xFF339933, 0xFF339900,
    0xFF3366FF, 0xFF3366CC, 0xFF336699, 0xFF336666, 0xFF336633, 0xFF336600,
    0xFF3333FF, 0xFF3333CC, 0xFF333399, 0xFF333366, 0xFF333333, 0xFF333300,
    0xFF3300FF, 0xFF3300CC, 0xFF330099, 0xFF330066, 0xFF330033, 0xFF330000,

    0xFF00FFFF, 0xFF00FFCC, 0xFF00FF99, 0xFF00FF66, 0xFF00FF33, 0xFF00FF00,
    0xFF00CCFF, 0xFF00CCCC, 0xFF00CC99, 0xFF00CC66, 0xFF00CC33, 0xFF00CC00,
    0xFF0099FF, 0xFF0099CC, 0xFF009999, 0xFF009966, 0xFF009933, 0xFF009900,
    0xFF008080, 0xFF008000,
    0xFF0066FF, 0xFF0066CC, 0xFF006699, 0xFF006666, 0xFF006633, 0xFF006600,
    0xFF0033FF, 0xFF0033CC, 0xFF003399, 0xFF003366, 0xFF003333, 0xFF003300,
    0xFF0000FF, 0xFF0000CC, 0xFF000099, 0xFF000080, 0xFF000066, 0xFF000033, 0xFF000000
  };
  
    /**
     * Palette of the last indexed ImageData built, or null after a direct-color build. writeDib
     * reads it for the color table, so it only matches the current image after buildImage.
     */
    public int [] getUsedPalette()
    {
        return usedPalette;
    }

  public Image getOriginalImage ()
  {
    return image;
  }

  /**
   * With allColors set, or with no image yet, returns the drawn buffer as it is. Otherwise it
   * rebuilds through buildImage and wraps the indices in an 8-bit IndexColorModel sized by the
   * palette; that model carries no alpha channel.
   */
  public Image getImage()
  {
    if(image == null || allColors) {
      return image;
    }

    ImageData imgData = buildImage();

    if(imgData == null) {
      return null;
    }

    return
      Toolkit
      .getDefaultToolkit()
      .createImage(
        new PixelImageProducer(
          imgData.width,
          imgData.height,
          new IndexColorModel(
            8,
            imgData.reds.length,
            imgData.reds,
            imgData.greens,
            imgData.blues
          ),
          imgData.pixels
        )
      );

  }

  public boolean isCreateImageMap()
  {
    return imageMap != null;
  }

  /**
   * Each call with true starts a fresh empty tree, dropping any name or default URL set before.
   */
  public void setCreateImageMap(boolean value)
  {
    imageMap = value ? new ChartNode() : null;
  }

  public void setImageMapDefaultUrl(String url)
                 throws F1Exception
  {
    requireImageMap();
    imageMap.setUrl(url);
  }

  public void setImageMapName(String name)
                 throws F1Exception
  {
    requireImageMap();
    imageMap.setName(name);
  }

  /**
   * Accepts 1 to 256. Clearing the other modes first makes the new limit the only active palette
   * choice.
   */
  public void setOptimizedPalette(int colorLimit)
                 throws F1Exception
  {
    if (colorLimit <= 0 || colorLimit > 256) {
        Obj.throwF1BadArgument();
      }

    resetOptions();
    this.colorLimit = colorLimit;
  }

  /**
   * Copies the array so that later changes by the caller do not affect encoding. Accepts 1 to 256
   * entries.
   */
  public void setPalette(int[] palette)
                 throws F1Exception
  {
    if (palette == null || palette.length == 0 || palette.length > 256) {
      Obj.throwF1BadArgument();
    }

    resetOptions();
    this.palette = new int[palette.length];
    System.arraycopy(palette, 0, this.palette, 0, palette.length);
  }

  /**
   * Packs the three bands into 0xRRGGBB ints with no alpha byte; for example, bytes 0x80, 0x40 and
   * 0x20 at one index become 0x804020. The bands must be non-empty and equal in length.
   */
  public void setPalette(
      byte[] redBand,
      byte[] greenBand,
      byte[] blueBand)
      throws F1Exception
  {
    if (redBand == null
        || greenBand == null
        || blueBand == null
        || redBand.length == 0
        || greenBand.length == 0
        || blueBand.length == 0
        || redBand.length != greenBand.length
        || redBand.length != blueBand.length) {
      Obj.throwF1BadArgument();
    }

    resetOptions();

    palette = new int[redBand.length];
    for (int i = 0; i < redBand.length; ++i) {
      // The & 0xFF keeps a negative byte such as (byte)0x80 from sign-extending into the upper
      // bits.
      palette[i] =
          ((redBand[i] & 0xFF) << 16)
          | ((greenBand[i] & 0xFF) << 8)
          | (blueBand[i] & 0xFF);
    }
  }

  /**
   * Only affects optimized palettes built by reduceColors, and the other mode setters leave it
   * unchanged.
   */
  public void setUseStandard16Colors(boolean useThem)
  {
    standard16Colors = useThem;
  }

  public void useAllColors()
  {
    resetOptions();
    allColors = true;
  }

  public void useGrayScalePalette()
  {
    resetOptions();
    grayScale = true;
  }

  /**
   * Restores the default limit of 256 after resetOptions set it to -1.
   */
  public void useOptimizedPalette()
  {
    resetOptions();
    colorLimit = 256;
  }

  public void useStandardPalette()
  {
    resetOptions();
    standardPalette = true;
  }

  /**
   * Writes a bitmap with no file header: the 40-byte info header, then for 8-bit data a
   * blue-green-red-reserved color table from usedPalette, then pixel rows from bottom to top.
   */
  public void writeDib(OutputStream stream)
               throws IOException, F1Exception
  {
    if (stream == null) {
      Obj.throwF1BadArgument();
    }

    ImageData data = buildImage();

    if (data == null) {
      Obj.throwF1General();
    }

    // The header size 0x28 = 40 is the length of the info block. All fields are little-endian
    // through writeInt and writeShort.
    writeInt(stream, 0x28);
    writeInt(stream, data.width);
    writeInt(stream, data.height);
    writeShort(stream, 1);

    // Uses 32 bits only for a direct-color build (rgbPixels set and no index bytes). Every other
    // build is written as one byte per pixel, even when its palette would fit in fewer bits.
    int depth = (data.rgbPixels != null && data.pixels == null) ? 32 : 8;
    writeShort(stream, depth);
    writeInt(stream, 0); // biCompression
    writeInt(stream, 0); // biSizeImage
    // 2835 pixels per metre is about 72 per inch.
    writeInt(stream, 2835); // biXPelsPerMeter
    writeInt(stream, 2835); // biYPelsPerMeter

    if (depth == 8) {
      // The color-used count must equal the length of the table written below, so both come from
      // usedPalette, which buildImage has just refreshed.
      writeInt(stream, usedPalette.length); // biClrUsed
      writeInt(stream, usedPalette.length); // biClrImportant

      for (int i = 0; i < usedPalette.length; ++i) {
        writeByte(stream, blue(usedPalette[i])); // rgbBlue
        writeByte(stream, green(usedPalette[i])); // rgbGreen
        writeByte(stream, red(usedPalette[i])); // rgbRed
        writeByte(stream, 0); // rgbReserved
      }

      // Rows must end on a four-byte boundary. Width 10 leaves 10 % 4 = 2, so 4 - 2 = 2 zero bytes
      // follow each row; width 12 gets none.
      int pad = data.width % 4;

      if (pad != 0) {
        pad = 4 - pad;
      }

      // Rows go out starting with the last one, because the positive height in the header means
      // bottom-up order.
      for (int y = data.height - 1; y >= 0; --y) {
        int pos = y * data.width;
        stream.write(data.pixels, pos, data.width);

        if (pad > 0) {
          for (int i = 0; i < pad; ++i) {
            writeByte(stream, 0);
          }
        }
      }
    } else {
      writeInt(stream, 0); // biClrUsed
      writeInt(stream, 0); // biClrImportant

      int bytesPerPixel = depth / 8;

      // 32-bit rows are already multiples of four bytes, so they get no padding. writeInt emits
      // each ARGB value as blue, green, red and alpha bytes, which matches the bitmap layout.
      for (int y = data.height - 1; y >= 0; --y) {
        int begin = y * data.width;
        int end = begin + data.width;

        for (int x = begin; x < end; ++x) {
          writeInt(stream, data.rgbPixels[x]);
        }
      }
    }
  }

  /**
   * For each built-in name, the format string is first tried as a class name. The matching
   * built-in writer runs only when no ImageCompressionIF of that name loads. Any other string is
   * loaded as a compressor class.
   */
  public void writeImage(OutputStream stream, String format)
      throws IOException, F1Exception, ClassNotFoundException,
             IllegalAccessException, InstantiationException
  {
    if (stream == null || format == null) {
      Obj.throwF1BadArgument();
    }

    // "GIF" and "RLEGIF" both fall back to writeRLEGIF.
    if (format.equalsIgnoreCase("GIF") || format.equalsIgnoreCase("image/gif")) {
      Object compressor = instantiate(format);
      if (compressor == null || !(compressor instanceof ImageCompressionIF)) {
        writeRLEGIF(stream);
        return;
      }
    }


    if (format.equalsIgnoreCase("PNG") || format.equalsIgnoreCase("image/png")) {
        Object compressor = instantiate(format);
        if (compressor == null || !(compressor instanceof ImageCompressionIF)) {
          writePNG(stream);
          return;
        }
    }

    if (format.equalsIgnoreCase("RLEGIF") || format.equalsIgnoreCase("image/rlegif")) {
      Object compressor = instantiate(format);
      if (compressor == null || !(compressor instanceof ImageCompressionIF)) {
        writeRLEGIF(stream);
        return;
      }
    }

    if (format.equalsIgnoreCase("RAW")) {
            Object compressor = instantiate(format);
            if (compressor == null || !(compressor instanceof ImageCompressionIF)) {
              writeRaw(stream);
              return;
            }
    }

    if (format.equalsIgnoreCase("DIB")) {
         Object compressor = instantiate(format);
         if (compressor == null || !(compressor instanceof ImageCompressionIF)) {
           writeDib(stream);
           return;
         }
    }

    // Class.forName throws ClassNotFoundException for an unknown name rather than returning null.
    // newInstance needs an accessible no-argument constructor.
    Class classLoader = Class.forName(format);

    if (classLoader == null) {
      Obj.throwF1BadArgument();
    }

    Object compressor = classLoader.newInstance();

    if (compressor == null || !(compressor instanceof ImageCompressionIF)) {
      Obj.throwF1BadArgument();
    }

    // Only this compressor path flushes the stream; the built-in writers leave flushing to the
    // caller.
    writeImage(stream, (ImageCompressionIF)compressor);

    stream.flush();
  }

  public void writeImageMap(OutputStream stream)
                  throws F1Exception
  {
    if (stream == null) {
      Obj.throwF1BadArgument();
    }

    // Passes a null template to the transform.
    transformImageMap(null, stream);
  }

  public void writeImageMap(InputStream tmplStream, OutputStream stream)
                  throws F1Exception
  {
    if (tmplStream == null || stream == null) {
      Obj.throwF1BadArgument();
    }

    // The template stream supplies the XSLT stylesheet that turns the area tree into the output.
    transformImageMap(tmplStream, stream);
  }

  public void writePNG(OutputStream stream)
                    throws IOException, F1Exception
  {
    if (stream == null) {
      Obj.throwF1BadArgument();
    }

    ImageData imgData = buildImage();

    if (imgData == null) {
      Obj.throwF1General();
    }

    // The whole encoded image is built in memory before anything is written.
    stream.write(new PngEncoder().encode(imgData));
  }

  public void writeRaw(OutputStream stream)
                    throws IOException, F1Exception
  {
    if (stream == null) {
      Obj.throwF1BadArgument();
    }

    ImageData data = buildImage();

    if (data == null) {
      Obj.throwF1General();
    }

    // For type 1, the pixel bytes are written as they are. Any other type writes each rgbPixels
    // entry as four little-endian bytes.
    if (data.type != 1) {
      for (int i = 0; i < data.rgbPixels.length; ++i) {
        writeInt(stream, data.rgbPixels[i]);
      }
    } else {
      stream.write(data.pixels);
    }
  }

  public void writeRLEGIF(OutputStream stream)
                    throws IOException, F1Exception
  {
    if (stream == null) {
      Obj.throwF1BadArgument();
    }

    // Refuses with error code 0x43 when the current mode could need more than 256 colors: all
    // colors, a palette over 256 entries, or an optimized limit above 256.
    if (allColors
        || (palette != null && palette.length > 256)
        || (!standardPalette && !grayScale && colorLimit > 256)) {
      Obj.throwF1Exception(
          (short)0x43);
    }

    ImageData imgData = buildImage();

    if (imgData == null) {
      Obj.throwF1General();
    }


    stream.write(new GifEncoder().encode(imgData));
  }

  public void writeImage(
       OutputStream stream,
       Image image,
       String format)
      throws IOException, F1Exception, ClassNotFoundException,
             IllegalAccessException, InstantiationException
  {
    // Replaces the stored image, so later calls use it too. imageWidth and imageHeight stay as
    // prepareImage set them.
    this.image = image;
    writeImage(stream, format);
  }

  public void writeImage(
       OutputStream stream,
       ImageCompressionIF compressor)
      throws IOException, F1Exception
  {
    if (compressor == null) {
      Obj.throwF1BadArgument();
    }

    // getImage returns the indexed rebuild unless allColors is set.
    Image image = getImage();

    if (image == null || !compressor.compress(stream, image)) {
      Obj.throwF1General();
    }
  }

  /**
   * Sets the bits kept per channel for the bucket pass in buildImage; 8 or more switches
   * buildImage to exact color counting. With 5 bits, maxLevel is 31, scaleFactor is 255/31 ≈ 8.23
   * and levelShift is 3.
   */
  public void setColorFidelity(int numBits){
      colorBits = numBits;
      maxLevel = (1 << colorBits) - 1;
      scaleFactor = (double)0x00FF / maxLevel;
      levelShift = 8 - colorBits;
  }

  Polygon getAreaPolygon(short index, String series)
           throws F1Exception
  {
    requireImageMap();
    // The polygon is built from the point arrays of the node found for this index and series.
    PolygonData data = imageMap.getPointsOf(index, series);
    return new Polygon(data.xs, data.ys, data.count);
  }

  Polygon getNestedAreaPolygon(
      short index,
      String series,
      short nestedIndex,
      String nestedSeries)
      throws F1Exception
  {
    requireImageMap();
    // Looks up the outer node first, then the nested node inside it.
    PolygonData data = imageMap.findNode(index, series).getPointsOf(nestedIndex, nestedSeries);
    return new Polygon(data.xs, data.ys, data.count);
  }

  ChartNode getMapNode(short index, String series)
             throws F1Exception
  {
    requireImageMap();
    return imageMap.findNode(index, series);
  }

  ChartNode getNestedMapNode(
       short index,
       String series,
       short nestedIndex,
       String nestedSeries)
             throws F1Exception
  {
    requireImageMap();
    return imageMap.findNode(index, series).findNode(nestedIndex, nestedSeries);
  }

  protected int scaleToScreen(int length)
  {
    // Scales by screen dots per 1440 units and rounds. At 96 dpi, 720 becomes 720 × 96 / 1440 +
    // 0.5 = 48.5, which truncates to 48.
    return (int)(length * (screenResolution/1440.0) + 0.5);
  }

  void prepareImage(
      SwingAdapter adapter,
      int width,
      int height)
      throws F1Exception
  {
    // A drawer from setDrawer is required. The color list is chosen in order of priority: standard
    // table, then a set palette, then gray scale, and otherwise colors collected from a trial
    // drawing.
    if (drawer == null) {
      Obj.throwF1General();
    }

    if (standardPalette) {
        colors = webPalette;
    } else if (palette != null) {
        colors = palette;
    } else if (grayScale) {
        colors = new int[256];

        for (int i = 0; i < colors.length; ++i) {
            // Level i goes into all three channels, so i = 128 gives 0x808080, and the list is
            // already ascending.
            colors[i] = (i << 16) | (i << 8) | i;
        }
    } else {
        // The trial drawing on a measuring canvas collects the color values the drawer uses.
        TextMeasureCanvas       tanv = new TextMeasureCanvas();
        boolean                 drawn;

        // collect all colors from drawing
        tanv.setCharTracking(true);
        drawn = drawer.encodeDraw(tanv);
        if (drawn)
        {
            colors = tanv.flushPoints();
            if (colors != null)
            {
                // The collected values go through the adapter's color lookup to become RGB ints.
                // They are then sorted, because the index lookups use binary search.
                adapter.initColors();
                for (int i = 0 ; i < colors.length ; i++)
                    colors[i] = adapter.getColor(colors[i]).getRGB();
                sortColors(colors);
            }
        }
        else
            colors = null;
    }

    // Created after colors is settled, because the environment builds the buffer from that list.
    createImageBuffer(width, height);

    if (image != null) {
        DrawContext         dc = adapter.getDC(image.getGraphics());
        // The context is released either way. If the drawer reports it could not use the
        // DrawContext, the drawing is repeated on the plain Graphics.
        boolean             drawn = drawer.encodeDraw(dc);

        adapter.release(dc);
        if (!drawn)
            drawer.encodeDraw(image.getGraphics());
    }
  }

  private void transformImageMap(
      InputStream tmplStream,
      OutputStream stream)
      throws F1Exception
  {
    requireImageMap();

    // Builds an XML document that mirrors the area tree, then runs it through XSLT with the given
    // template.
    XmlProcessors processors = new XmlProcessors();
    XsltTransform transform = processors.getTransform();
    XmlDocument doc = processors.getParser().createDocument();
    buildImageMapXml(doc, doc, imageMap);
    transform.transform(doc, tmplStream, stream);
  }

  /**
   * Works depth-first. Each node becomes an element named by its type name under its parent's
   * element, with its attributes copied as strings, followed by its children in index order.
   */
  private void buildImageMapXml(
      XmlDocument doc,
      XmlNode parent,
      ChartNode node)
  {
    XmlElement el = doc.createElement2(node.getTypeName());
    parent.appendChild(el);

    // Invoked on every node before its attribute table is read.
    node.writePoints();

    if (node.hasAttributes()) {
      Hashtable attrs = node.getAttributes();
      Enumeration keys = attrs.keys();
      Enumeration values = attrs.elements();

      // Keys and values come from two enumerations stepped together, so they pair by position.
      while (keys.hasMoreElements()) {
        el.setAttribute2(keys.nextElement().toString(), values.nextElement().toString());
      }
    }

    if (node.hasChildren()) {
      int size = node.getSize();

      for (int i = 0; i < size; ++i) {
        buildImageMapXml(doc, el, node.getChild(i));
      }
    }
  }

  protected void addImageMapArea(
      DrawContext dc,
      short index,
      int cell,
      int kind)
  {
    // With map creation on, reinitialises the single root node for this index, cell and kind and
    // makes it the context's clip path. Otherwise the clip path is cleared.
    if (isCreateImageMap()) {
      imageMap.init(index, cell, kind);
      dc.setClipPath(imageMap);
    } else {
      dc.setClipPath((ChartNode)null);
    }
  }

  private void requireImageMap()
                throws F1Exception
  {
    if (!isCreateImageMap()) {
      Obj.throwF1General();
    }
  }

  private void createImageBuffer(int width, int height)
  {
          // create image buffer to receive pixel data
      image = Environment.getInstance().createImage(colors, width, height);
          // Also records the size that every later ImageData will carry.
          imageWidth = width;
          imageHeight = height;
  }

  private int[] getPixels()
  {
      // ARGB ints grabbed from the buffer through the environment; buildImage treats null as
      // unavailable.
      return Environment.getInstance().grabPixels(image);
  }

  private byte[] getPixelBytes()
  {
      // Index bytes from the environment, or null. On null, buildImage falls back to grabbing ARGB
      // pixels.
      return Environment.getInstance().encodeImage(image);
  }


  /**
   * Cache of the last color looked up and its index, shared by findColorIndex, addColorCount and
   * nearestPaletteIndex. The index refers to whichever array the last caller used, so resetCache
   * must run before switching arrays.
   */
  private int lastColor = -1;
  private int lastIndex = -1;

  /**
   * Binary search over an array sorted ascending as signed ints, the same order sortColors
   * produces. Returns -1 when the color is absent; a repeat of the last hit skips the search.
   */
  private int findColorIndex(int[] colors, int color)
  {
    if(lastColor == color && lastIndex >= 0) {
      return lastIndex;
    }

    int start = 0;
    int stop = colors.length - 1;

    while(start <= stop) {
      int mid = (start + stop) / 2;
      int c = colors[mid];

      if(c == color) {
        lastColor = color;
        lastIndex = mid;
        return mid;
      }

      if(color < c) {
        stop = mid - 1;
      } else {
        start = mid + 1;
      }
    }

    return -1;
  }

  private void resetCache()
  {
    lastColor = -1;
    lastIndex = -1;
  }

  /**
   * Inserts color into the sorted prefix colors[0..length) or raises its count, and returns the
   * new length. Counts stop at Short.MAX_VALUE. The caller must leave room for one more entry.
   */
  private int addColorCount(
      int[] colors,
      short[] counts,
      int length,
      int color)
  {
    if(length == 0) {
      colors[0] = color;
      counts[0] = 1;

      lastColor = color;
      lastIndex = 0;

      return 1;
    }

    // Runs of one color hit the cache and skip the search.
    if(lastColor == color) {
      if(counts[lastIndex] < Short.MAX_VALUE) {
        ++counts[lastIndex];
      }

      return length;
    }

    int start = 0;
    int stop = length - 1;

    while(start <= stop) {
      int mid = (start + stop) / 2;
      int c = colors[mid];

      if(c == color) {
        lastColor = color;
        lastIndex = mid;

        if(counts[mid] < Short.MAX_VALUE) {
          ++counts[mid];
        }

        return length;
      }

      if(color < c) {
        stop = mid - 1;
      } else {
        start = mid + 1;
      }
    }

    // After a miss, the loop ends with start = stop + 1, so start is the insertion point. For [5,
    // 9] and color 7 it is 1: 9 moves to index 2, giving [5, 7, 9].
    lastColor = color;
    lastIndex = stop < start ? start : stop;

    for(int i = length; i > lastIndex; --i) {
      colors[i] = colors[i - 1];
      counts[i] = counts[i - 1];
    }

    colors[lastIndex] = color;
    counts[lastIndex] = 1;

    return length + 1;
  }

  private static final int alpha(int color)
  {
    return (color >>> 24) & 0xFF;
  }

  private static final int red(int color)
  {
    return (color >> 16) & 0xFF;
  }

  private static final int green(int color)
  {
    return (color >> 8) & 0xFF;
  }

  private static final int blue(int color)
  {
    return color & 0xFF;
  }

  /**
   * Sum of absolute channel differences, including alpha. 0xFF102030 and 0xFF000000 are 0 + 16 +
   * 32 + 48 = 96 apart.
   */
  private static final int colorDistance(int color1, int color2)
  {
    return
        Math.abs((alpha(color1)) - (alpha(color2)))
      + Math.abs((red(color1)) - (red(color2)))
      + Math.abs((green(color1)) - (green(color2)))
      + Math.abs((blue(color1)) - (blue(color2)));
  }

  /**
   * Needs a non-empty palette sorted ascending. An exact match is found by binary search;
   * otherwise a linear scan keeps the first entry with the smallest distance. The answer is
   * cached, so a run of equal pixels costs one lookup.
   */
  private int nearestPaletteIndex(int[] palette, int color)
  {
    int idx = findColorIndex(palette, color);

    if(idx >= 0) {
      return idx;
    }

    int diff = colorDistance(color, palette[0]);
    int nearest = 0;

    for(int i = 1; i < palette.length; ++i) {
      int newDiff = colorDistance(color, palette[i]);

      if(newDiff < diff) {
        diff = newDiff;
        nearest = i;
      }
    }

    lastIndex = nearest;
    lastColor = color;

    return nearest;
  }

  // integer division rounded to the nearest value
  private static final int divideRounded(int a, int b)
  {
    // Multiplying by 10 keeps one decimal place before rounding: for 5 / 3, 50 / 3 = 16 and (16 +
    // 5) / 10 = 2. Inputs from reduceColors stay below 255 × 2 × 32767, so the product fits in an
    // int.
    return (((a * 10) / b) + 5) / 10;
  }

  /**
   * Merges colors in pairs until at most limit remain, then returns a sorted copy of the first
   * length entries. colors and counts are changed in place. When the limit is already met, nothing
   * is merged.
   */
  private int[] reduceColors(int[] colors, short[] counts, int length, int limit)
  {
    if(limit < length)
    {
      if(standard16Colors)
      {
        for(int i = 0; i < colors.length; ++i)
        {
          for(int j = 0; j < vga16Colors.length; ++j)
          {
            if(colors[i] == vga16Colors[j])
            {
              // The top count makes these colors the least preferred merge choice when distances
              // tie, and weights any merge heavily toward them.
              counts[i] = Short.MAX_VALUE;
            }
          }
        }
      }

      int[]     difs = new int[length];
      int[]     nearestColors = new int[length];
      int       temp;
      int       diff;
      int       nearest;
      int       nr;

      // For each color, finds its closest other color. On equal distance, the partner with the
      // smaller combined count wins, so light colors pair up first.
      for(int i = 0; i < length; i++)
      {
        diff = Integer.MAX_VALUE;
        nearest = 0;
        nr = 0;

        for(int j = 0; j < length; ++j)
        {
          if(i != j)
          {
            temp = colorDistance(colors[i], colors[j]);

            if(temp < diff)
            {
              diff = temp;
              nearest = j;
              nr = counts[i] + counts[j];
            }
            else if(temp == diff)
            {
              temp = counts[i] + counts[j];

              if(temp < nr)
              {
                nearest = j;
                nr = temp;
              }
            }
          }
        }

        difs[i] = diff;
        nearestColors[i] = nearest;
      }

      // search for best color based on nearest distance
      boolean   reverse = true;

      int       destination;
      int       source;
      int inx2;
      int       index2;


      // Each pass merges the closest pair. The scan picks the color with the smallest
      // nearest-distance, breaking ties by lower count. It alternates direction, so ties resolve
      // from the front on one pass and from the back on the next.
      while(length > limit)
      {
        if(reverse)
        {
          diff = difs[0];
          destination = 0;
          nr = counts[0];

          for(int i = 1 ; i < length ; i++)
          {
            if(diff > difs[i])
            {
              diff = difs[i];
              nr = counts[i];
              destination = i;
            }
            else if(diff == difs[i] && nr > counts[i])
            {
              nr = counts[i];
              destination = i;
            }
          }
        }
        else
        {
          diff = difs[length - 1];
          destination = length - 1;
          nr = counts[length - 1];

          for(int i = length - 1 ; i >= 0 ; i--)
          {
            if(diff > difs[i])
            {
              diff = difs[i];
              nr = counts[i];
              destination = i;
            }
            else if(diff == difs[i] && nr > counts[i])
            {
              nr = counts[i];
              destination = i;
            }
          }
        }

        reverse = !reverse;

        source = nearestColors[destination];



        // now merge the two colors
        inx2 = Math.min(destination, source);
        // The merged color lives at the lower index and the higher one is removed, so only entries
        // above it shift.
        index2 = Math.max(destination, source);

        // set new color and nearest
        int cl1 = colors[inx2];
        int cl2 = colors[index2];
        int freq1 = counts[inx2];
        int freq2 = counts[index2];
        int territory = freq1 + freq2;

        // Each channel is the count-weighted mean. Black with count 3 and 0xFF0000FF with count 1
        // give blue = divideRounded(255, 4) = 64, so the result is 0xFF000040 with count 4.
        int newColor = (divideRounded(alpha(cl1)*freq1 + alpha(cl2)*freq2, territory) << 24) |
                     (divideRounded(red(cl1)*freq1 + red(cl2)*freq2, territory) << 16) |
                     (divideRounded(green(cl1)*freq1 + green(cl2)*freq2, territory) << 8) |
                     (divideRounded(blue(cl1)*freq1 + blue(cl2)*freq2, territory));

        colors[inx2] = newColor;
        counts[inx2] = (short)Math.min(territory, Short.MAX_VALUE);

        // reset the nearest data of the merged color
        difs[inx2] = Integer.MAX_VALUE;
        // Reset so the loop below recomputes the merged color's nearest partner from scratch.
        nearestColors[inx2] = 0;

        --length;

        // move all values up over the removed color
        for(int i = index2; i < length; ++i)
        {
          colors[i] = colors[i + 1];
          counts[i] = counts[i + 1];
          difs[i] = difs[i + 1];
          nearestColors[i] = nearestColors[i + 1];
        }

        // adjust color indexes
        int       destDif;
        int       newCount;

        for(int i = 0 ; i < length ; i++)
        {
          // skip the merged color itself
          if(i != inx2)
          {
            // fix the nearest color array due to a color removed
            if(nearestColors[i] == index2)
            {
              // Entries that pointed at the removed color now point at the merged one with an
              // unknown distance, which the check below sets.
              nearestColors[i] = inx2;
              difs[i] = Integer.MAX_VALUE;
            }
            else if(nearestColors[i] > index2)
            {
              // Indices above the removed slot have moved down by one.
              nearestColors[i]--;
            }

            //check if the merged color is nearer than the
            //current color associated with it
            destDif = colorDistance(colors[i], newColor);
            // The merged color may now be nearer than an entry's current partner. On equal
            // distance, the pair with the smaller combined count is preferred.
            newCount = territory + counts[i];

            if(destDif < difs[i])
            {
              difs[i] = destDif;
              nearestColors[i] = inx2;
            }
            else if(destDif == difs[i])
            {
              if(newCount < (counts[i] + counts[nearestColors[i]]))
                nearestColors[i] = inx2;
            }

            // The same test from the merged color's side, building its own nearest partner.
            if(destDif < difs[inx2])
            {
              difs[inx2] = destDif;
              nearestColors[inx2] = i;
            }
            else if(destDif == difs[inx2])
            {
              if(newCount < (counts[inx2] + counts[nearestColors[inx2]]))
                nearestColors[inx2] = i;
            }
          }
        }
      }
    }

    int[] result = new int[length];

    System.arraycopy(colors, 0, result, 0, length);
    sortColors(result);

    return result;
 }

  /**
   * Selection sort into ascending signed-int order. Opaque colors (alpha 0xFF) are negative ints,
   * so they sort before any color with alpha below 0x80. findColorIndex and addColorCount compare
   * the same way, which their binary searches depend on.
   */
  private void sortColors(int[] colors)
  {
    for(int i = 0; i < colors.length - 1; ++i) {
      int idx = i;
      int k = colors[i];

      for(int j = i + 1; j < colors.length; ++j) {
        if(colors[j] < k){
          idx = j;
          k = colors[j];
        }
      }

      if(idx != i) {
        colors[idx] = colors[i];
        colors[i] = k;
      }
    }
  }
    
  public static boolean hasVaryingAlpha(int[] colors)
  {
    // Needs at least one element. Returns true when the first alpha is neither 0 nor 255, or when
    // any entry's alpha differs from the first.
    int i = alpha(colors[0]);

    if(i == 0 || i == 0xFF) {
      for(int idx = 0; idx < colors.length; ++idx) {
        if(alpha(colors[idx]) != i) {
          return true;
        }
      }

      return false;
    }

    return true;
  }

  private int[]          usedPalette = null;

  private ImageData buildIndexedImage(int[] colors, byte[] pixels)
  {
      // Splits the palette into channel arrays, keeping alpha only when it varies, and records the
      // palette as usedPalette for writeDib. pixels holds one palette index per pixel.
      byte[]         alphas = hasVaryingAlpha(colors) ? new byte[colors.length] : null;
    byte[] reds = new byte[colors.length];
    byte[] greens = new byte[colors.length];
    byte[] blues = new byte[colors.length];

    for(int i = 0; i < colors.length; ++i) {
      int c = colors[i];

      if(alphas != null) {
        alphas[i] = (byte)alpha(c);
      }

      reds[i] = (byte)red(c);
      greens[i] = (byte)green(c);
      blues[i] = (byte)blue(c);
    }

    // Picks the smallest depth that holds the palette: up to 2 colors use 1 bit, 3–4 use 2 bits,
    // 5–16 use 4 bits and more use 8. Ten colors give 4.
    int depth = 1;

    if(colors.length > 16) {
      depth = 8;
    } else if(colors.length > 4) {
      depth = 4;
    } else if(colors.length > 2) {
      depth = 2;
    }
        
      usedPalette = colors;

    ImageData data = new ImageData(imageWidth, imageHeight, depth, reds, greens, blues, alphas);
    data.pixels = pixels;

    return data;
  }

  private ImageData mapColorsToPalette(int[] palette, int[] pixels)
  {
    // Sorts palette in place, so the returned indices refer to its sorted order. Clears the shared
    // cache because it may still point into another array.
    byte[] result = new byte[pixels.length];
    resetCache();
    sortColors(palette);

    for(int i = 0; i < pixels.length; ++i) {
      result[i] = (byte)nearestPaletteIndex(palette, pixels[i]);
    }

    return buildIndexedImage(palette, result);
  }
  
  private ImageData createDirectImage(int[] pixels)
  {
      // Keeps full ARGB pixels without a palette. Clearing usedPalette marks that no color table
      // applies.
      usedPalette = null;
      ImageData imgData = new ImageData(imageWidth, imageHeight, hasVaryingAlpha(pixels));
      imgData.rgbPixels = pixels;

      return imgData;
  }

  private ImageData buildImage()
  {
    // Returns null when there is no image or no pixels can be read. With a preset color list, it
    // uses the environment's index bytes or maps grabbed pixels to the list. Without one, it keeps
    // all colors, buckets by colorBits, or counts exact colors and reduces them to colorLimit.
    if(image == null) {
      return null;
    }

    if(colors != null) {
      byte[] pixels = getPixelBytes();

      if(pixels != null) {
        return buildIndexedImage(colors, pixels);
      }

      int[] indexedPixels = getPixels();

      if(indexedPixels == null) {
        return null;
      }

      sortColors(colors);

      return mapColorsToPalette(colors, indexedPixels);
    }

    int[] pixels = getPixels();

    if(pixels != null) {
      int length = 0;

      if(allColors) {
        return createDirectImage(pixels);
      }

      // colorBits below 8 takes the bucket pass, so setColorFidelity decides which path runs.
      if(colorBits < 8) {
        return createQuantizedImage(pixels);
      }

      int[] colors = new int[0x100];
      short[] counts = new short[0x100];

      for(int i = 0; i < pixels.length; ++i) {
        // Full arrays grow by 256, so addColorCount always has room for one more entry.
        if(length == colors.length) {
          int[] newColors = new int[length + 0x100];
          short[] newCounts = new short[length + 0x100];

          System.arraycopy(colors, 0, newColors, 0, length);
          System.arraycopy(counts, 0, newCounts, 0, length);

          colors = newColors;
          counts = newCounts;
        }

        length = addColorCount(colors, counts, length, pixels[i]);
      }

      // mapColorsToPalette resets the cache, which the counting pass left pointing into the counts
      // array.
      return mapColorsToPalette(reduceColors(colors, counts, length, colorLimit), pixels);
    }

    return null;
  }

  private void resetOptions()
  {
    // Clears every palette mode so that only one is active. standard16Colors and colorBits are
    // kept, and colorLimit becomes -1 until a limit is set again.
    allColors = false;
    standardPalette = false;
    colorLimit = -1;
    palette = null;
    grayScale = false;
  }

  private Object instantiate(String className)
  {
    // Returns null on any failure, including an unknown class name or one without an accessible
    // no-argument constructor, so writeImage can fall back to its built-in writers.
    Object instance = null;

    try {
      Class cls = Class.forName(className);

      if (cls != null) {
        instance = cls.newInstance();
      }
    } catch (Exception e) {
      // ignore
    }

    return instance;
  }

  private void writeByte(OutputStream stream, int value)
                    throws IOException
  {
    stream.write((byte)value);
  }

  private void writeShort(OutputStream stream, int value)
                    throws IOException
  {
    // Little-endian, low byte first; writeInt does the same, so 0x28 goes out as 28 00 00 00.
    stream.write((byte)value);
    stream.write((byte)(value >> 8));
  }

  private void writeInt(OutputStream stream, int value)
                  throws IOException
  {
    stream.write((byte)value);
    stream.write((byte)(value >> 8));
    stream.write((byte)(value >> 16));
    stream.write((byte)(value >>> 24));
  }
    private static String compressorClassName = "com.f1j.swing.CompressGIF";
    private int colorBits = 5;
    private int maxLevel = (1 << colorBits) - 1;
    private double scaleFactor = (double)0xFF / maxLevel;
    private int levelShift = 8 - colorBits;
    private int quantizeIndex(int color){
        // Packs the top colorBits of red, green and blue into one bucket index, dropping alpha.
        // With 5 bits, 0xFF804020 gives 16 << 10 | 8 << 5 | 4 = 16644.
        return (red(color) >>> levelShift << (colorBits * 2)) |
            (green(color) >>> levelShift << (colorBits)) |
            (blue(color) >>> levelShift);
    }

    private static int packRgb(int red, int green, int blue){
        // Clamps each channel at 255 and returns 0xRRGGBB with no alpha byte.
        if(red > 0xFF) {
            red = 0xFF;
        }
        if(green > 0xFF) {
            green = 0xFF;
        }
        if(blue > 0xFF) {
            blue = 0xFF;
        }
        return (red << 16) |
            (green << 8) |
            (blue);
    }

    private int expandBucket(int index){
        // Inverse of quantizeIndex: scales each level back to 0–255 and rounds. Bucket 16644
        // becomes red 16 × 8.23 + 0.5 → 132, green 66 and blue 33.
        return packRgb(
            (int)(((index >>> (colorBits * 2)) & maxLevel) * scaleFactor + .5),
            (int)(((index >>> (colorBits)) & maxLevel) * scaleFactor + .5),
            (int)(((index >>> (0)) & maxLevel) * scaleFactor + .5)
        );
    }

    private ImageData createQuantizedImage(int[] pixels){
        // use the standard changing bits trick to compress the raw color values
        // the idea is that every colorBits contribute to a dimension in a cube in 3d space
        short[] buckets = new short[(maxLevel + 1) * (maxLevel + 1) * (maxLevel + 1)];
        int nonEmpty = 0;
        for(int iy = 0; iy < pixels.length; iy++){
            int whereIsIt = quantizeIndex(pixels[iy]);
            short weOnHis = buckets[whereIsIt];
            // Counts distinct buckets so the color arrays can be sized exactly. Counts stop at
            // Short.MAX_VALUE.
            if(weOnHis == 0){
                nonEmpty++;
                buckets[whereIsIt] = 1;
            }else if(weOnHis != Short.MAX_VALUE){
                buckets[whereIsIt]++;
            }
        }
        int[] approximateColors = new int[nonEmpty];
        short[] approximateColorsCounts = new short[nonEmpty];
        int filledColors = 0;
        // Walking the buckets in index order yields colors ordered by red, then green, then blue.
        for(int iy = 0; iy < buckets.length; iy++){
            if(buckets[iy] != 0){
                approximateColors[filledColors] = expandBucket(iy);
                approximateColorsCounts[filledColors++] = buckets[iy];
            }
        }
        int[] fewerColors = reduceColors(approximateColors, approximateColorsCounts, filledColors, colorLimit);
        for(int iy = 0; iy < buckets.length; iy++){
            // buckets is reused as a memo, where -1 means the bucket has no palette index yet.
            buckets[iy] = -1;
        }
        byte[] result = new byte[pixels.length];
        resetCache();
        for(int iy = 0; iy < pixels.length; iy++){
            int whereIsIt = quantizeIndex(pixels[iy]);
            short weOnHis = buckets[whereIsIt];
            if(weOnHis < 0){
                // The first pixel seen in a bucket decides the index for every later pixel in that
                // bucket.
                weOnHis = (buckets[whereIsIt] = (short)nearestPaletteIndex(fewerColors, pixels[iy]));
            }
            result[iy] = (byte)weOnHis;
        }

        return buildIndexedImage(fewerColors, result);
    }
      public void setDrawer (ImageDrawIF drawer)
      {
          // Must be set before prepareImage, which throws a general F1Exception when there is no
          // drawer.
          this.drawer = drawer;
      }
}
