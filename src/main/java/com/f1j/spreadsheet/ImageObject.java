/*
 * Holds a picture placed on a sheet, either as embedded bytes or as a link to a file or URL, and
 * draws, hit-tests, copies, reads and writes it. The setters, record reading and loadFormat pass
 * through loadImage, which records the source, resolves a linked name and hands the bytes to
 * loadImageData to choose the image type and feed the image control. draw creates the control on
 * demand and then reloads it from the stored bytes or name; while a load runs, loadDepth is
 * nonzero and draw paints nothing. With autoSize on, draw resizes the object to the image;
 * writeHeader converts the data where needed and splits it into fixed-size records.
 */
package com.f1j.spreadsheet;

import com.f1j.image.BmpDecoder;
import com.f1j.image.BmpEncoder;
import com.f1j.image.ImageData;
import com.f1j.image.ImageDecoder;
import com.f1j.image.ImageEncoder;
import com.f1j.image.PngEncoder;
import com.f1j.image.RasterDecoder;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.Font2;
import com.f1j.ui.ImageControl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageObject extends GRRectangleBase
{
    /**
     * Cached image size used for auto-sizing; 0 and 0 means not yet measured, and draw fills the
     * values on its next paint.
     */
    private int autoSizeWidth;
    private int autoSizeHeight;
    private boolean sizeChanged;
    private short imageType;
    /**
     * 0 for embedded bytes, 1 for a URL and 2 for a file name, as the getters and loadImage use
     * it.
     */
    private short imageSource;
    private byte[] imageData;
    private String sourceName;
    private ImageControl image;
    /**
     * Nonzero while loadImage runs; draw returns early in the meantime.
     */
    int loadDepth;
    private static Font2 defaultFont = new Font2("Helvetica", 10, false, false);
    private int mapMode;
    /**
     * Written by writeHeader in place of the control's map mode and size when no control exists.
     */
    private short originalWidth;
    private short originalHeight;
    /**
     * Filled by read from the non-busy record layout.
     */
    private int dimWidth;
    private int dimHeight;

    public byte[] getImage()
    {
        return imageData;
    }

    public String getImageFileName()
    {
        // Gives the name only for a file source; embedded or URL-linked images give null.
        return imageSource == 2 ? this.sourceName : null;
    }

    public String getImageURL()
    {
        return imageSource == 1 ? this.sourceName : null;
    }

    public short getType()
    {
        return 8;
    }

    public void setImage(byte[] imageData)
    {
        lock();

        try
        {
            // Embedded bytes with default type 1; loadImageData then takes the type from the data
            // when it can detect one.
            loadImage((short)0, null, (short)1, imageData);

            update();
        }
        finally
        {
            unlock();
        }
    }

    public void setImageFileName(String fileName)
    {
        lock();

        try
        {
            loadImage((short)2, fileName, (short)1, null);

            update();
        }
        finally
        {
            unlock();
        }
    }

    public void setImageURL(String url)
    {
        lock();

        try
        {
            loadImage((short)1, url, (short)1, null);

            update();
        }
        finally
        {
            unlock();
        }
    }

    private static final boolean isValidImageType(short type)
    {
        // Caller types 0 through 7 are accepted; any other falls back to the detected or default
        // type.
        return (type >= 0) && (type <= 7);
    }

    private void loadImageData(short type, byte[] data)
    {
        // A type detected from the bytes wins. When none is detected, the bytes are PNG-encoded
        // with the given type, and if that also fails the raw bytes are kept as type 1.
        imageType = ImageDecoder.detectType(data, 0);

        if (imageType < 0)
        {
            PngEncoder png = new PngEncoder();

            imageData = png.encode(data, 0, type);

            if (imageData == null)
            {
                imageType = (short)1;

                imageData = data;
            }
        }

        // A type of 1 is replaced by a valid caller type; for example, data detected as 1 and
        // passed with type 7 ends as type 7.
        if ((imageType == 1) && isValidImageType(type))
        {
            imageType = type;
        }

        // Whenever a type is known, the original bytes are stored.
        if (imageType >= 0)
        {
            imageData = data;
        }

        // The control is kept only if it exists and accepts the data; types 2 and 3 also get the
        // stored map mode.
        if ((image != null) && (imageData != null) && (image.setImage(imageType, imageData)))
        {
            if ((type == 3) || (type == 2))
            {
                image.setMapMode(mapMode);
            }
            return;
        }

        // Otherwise the control is dropped, so draw creates a new one and tries again on its next
        // paint.
        image = null;
    }

    // True when the name refers to an existing file or to a URL that can be opened.
    private boolean exists(String name)
    {
        try
        {
            File file = new File(name);

            if (file.exists())
            {
                return true;
            }
        }
        catch (Exception ex)
        {
        }

        try
        {
            // A name that is not a URL throws here and counts as not existing; a stream that opens
            // is closed at once, so this only probes.
            URL url = new URL(name);

            if (url != null)
            {
                InputStream in = url.openStream();

                if (in != null)
                {
                    in.close();

                    return true;
                }
            }
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    private String resolvePath(String name)
    {
        if (exists(name))
        {
            return name;
        }

        String workingPath = super.sheet.book.getWorkingPath();

        if ((workingPath != null) && (workingPath.length() > 0))
        {
            // Adds a separator unless the name already starts with one: working path docs and name
            // a.png give docs/a.png, while a name starting with a separator is appended directly.
            if (name.indexOf(File.separator) != 0)
            {
                workingPath = workingPath + File.separator;
            }

            String fullPath = workingPath + name;

            if (exists(fullPath))
            {
                return fullPath;
            }
        }

        // When neither form exists the name is returned unchanged, and loadImage still tries it.
        return name;
    }

    private void loadImage(short source, String dataName, short type, byte[] data)
    {
        // Counted rather than set, so nested loads keep draw from painting until the outermost
        // load ends.
        loadDepth += 1;

        try
        {
            // Resetting the cached size makes draw measure the new image.
            this.autoSizeHeight = 0;

            this.autoSizeWidth = 0;

            this.imageSource = source;

            this.sourceName = (source == 0 ? null : dataName);

            switch (this.imageSource)
            {
                case 0:
                    loadImageData(type, data);
                    break;
                case 1:
                case 2:
                    // The resolved path is used for loading, while sourceName keeps the name as
                    // given.
                    dataName = resolvePath(dataName);

                    // Cleared first so a failed load leaves no old data behind.
                    this.imageType = 0;

                    this.imageData = null;

                    try
                    {
                        InputStream in;

                        try
                        {
                            in = new FileInputStream(dataName);
                        }
                        catch (Exception ex)
                        {
                            // Not a readable file: let the control load it as a URL.
                            this.imageType = (isValidImageType(type) ? type : (short)1);

                            this.imageData = null;

                            // Loading as a URL needs an existing control and a name; otherwise the
                            // throw reaches the outer catch, which drops the control through
                            // loadImageData.
                            if ((image == null) || (this.sourceName == null)
                                || (!image.setImageURL(dataName)))
                            {
                                throw new Exception();
                            }

                            // A name that will not open as a file but loads as a URL is recorded
                            // as a URL, even when it was set as a file name.
                            imageSource = 1;

                            return;
                        }

                        // In the same way, a name that opens as a file is recorded as a file even
                        // when it was given as a URL.
                        imageSource = 2;

                        try
                        {
                            // The file is read in one call sized by available(); a short read
                            // discards the data.
                            int size = in.available();

                            byte[] newData = new byte[size];

                            if (in.read(newData) == size)
                            {
                                loadImageData(type, newData);
                            }
                            else
                            {
                                loadImageData((short)0, null);
                            }
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                    catch (Exception ex2)
                    {
                        loadImageData((short)0, null);
                    }
                    break;
                default:
                    // An unknown source clears the type, data and control.
                    this.imageType = 0;

                    this.imageData = null;

                    this.image = null;
            }

        }
        finally
        {
            loadDepth -= 1;
        }
    }

    public ImageObject(SheetImpl sheet)
    {
        super(sheet);

        this.autoSizeWidth = 0;

        this.autoSizeHeight = 0;

        this.sizeChanged = false;

        this.imageType = 0;

        this.imageSource = 0;

        this.imageData = null;

        this.sourceName = null;

        this.image = null;

        // Default map mode, handed to the control for types 2 and 3.
        this.mapMode = 8;

        super.brush.setPattern(255);

        super.pen.setStyle(0);
    }

    public int getAutoSizeWidth()
    {
        // Gives the cached width only while autoSize is on, and 0 otherwise.
        return autoSize ? this.autoSizeWidth : 0;
    }

    public int getAutoSizeHeight()
    {
        return autoSize ? this.autoSizeHeight : 0;
    }

    GRObject createCopy(SheetImpl sheet, CopyInfo copyInfo) throws F1Exception
    {
        GRObject copy = new ImageObject(sheet);

        copy.copy(this, copyInfo);

        return copy;
    }

    void copy(GRObject source, CopyInfo copyInfo) throws F1Exception
    {
        super.copy(source, copyInfo);

        ImageObject other = (ImageObject)source;

        // The copy shares the same byte array, but not the control, so each object creates its own
        // on first draw.
        this.imageData = other.imageData;

        this.imageType = other.imageType;

        this.imageSource = other.imageSource;

        this.sourceName = other.sourceName;

        this.image = null;
    }

    boolean needsDecode()
    {
        // True when data exists and is of type 3, 4, 6 or 7, or when its type cannot be detected.
        return (imageData != null) && ((imageType == 3) || (imageType == 4)
            || (imageType == 7) || (imageType == 6)
            || (ImageDecoder.detectType(imageData, 0) == -1));
    }

    void draw(DrawContext ctx, ControlNode cn, int width, int height, Bounds br)
    {
        width--;

        height--;

        if (this.loadDepth != 0)
        {
            return;
        }

        // Creates the control on demand and reloads it from the stored bytes, or else from the
        // stored name.
        if (this.image == null)
        {
            if (this.imageData != null)
            {
                this.image = ctx.view.getAdapter().createImage();

                loadImageData(this.imageType, this.imageData);
            }
            else if (this.sourceName != null)
            {
                this.image = ctx.view.getAdapter().createImage();

                loadImage(this.imageSource, this.sourceName, this.imageType, null);
            }
        }

        // Type 3 is drawn without a size check; other types need a measured width and height above
        // zero.
        if ((this.image != null) && ((this.imageType == 3) || ((this.image.getWidth(cn.component) > 0)
            && (this.image.getHeight(cn.component) > 0))))
        {
            if (autoSize)
            {
                int aw = this.autoSizeWidth;
                int ah = this.autoSizeHeight;

                // Measures the image once and caches the size until loadImage or setAutoSize
                // clears it.
                if ((aw == 0) && (ah == 0))
                {
                    aw = this.autoSizeWidth = this.image.getWidth(cn.component);

                    ah = this.autoSizeHeight = this.image.getHeight(cn.component);
                }

                if (ctx.graphics.isPrinting())
                {
                    // When printing, the cached size is scaled from 96 per inch to the device
                    // resolution and rounded: 192 at 300 gives 192 * 300 / 96 + 0.5 = 600.5, which
                    // truncates to 600.
                    width = (int)(this.autoSizeWidth * ctx.graphics.getResolutionX() / 96.0D + 0.5D);

                    height = (int)(this.autoSizeHeight * ctx.graphics.getResolutionY() / 96.0D + 0.5D);
                }
                else if ((aw > 0) && (ah > 0) && ((aw != width) || (ah != height)))
                {
                    // Resize the object to the image and redraw later.
                    Bounds bounds = new Bounds();

                    ctx.computeObjectRect(this.m_pos, bounds);

                    // The new bounds keep the top-left corner and take the image's size; nothing
                    // is painted in this pass.
                    ctx.setObjectBounds(this.m_pos, bounds.left, bounds.top, bounds.left + aw, bounds.top + ah);

                    update(true);

                    return;
                }
            }

            ctx.graphics.drawImage(this.image, 0, 0, width, height, cn.component);
        }
        else
        {
            // Placeholder: a crossed-out box with the source name.
            ctx.graphics.setColor(4);

            ctx.graphics.setBackgroundIndex(5);

            ctx.graphics.drawRect(0, 0, width, height);

            ctx.graphics.drawLine(0, 0, width, height);

            ctx.graphics.drawLine(0, height, width, 0);

            if (this.sourceName != null)
            {
                ctx.graphics.setFont(defaultFont);

                TextBuffer tb = new TextBuffer(this.sourceName);

                ctx.graphics.layoutTextIn(tb, new Bounds(0, 0, width, height),
                    2 | 32);
            }
        }
    }

    void readImageRecord(BinaryReader br) throws Exception
    {
        if ((!isVersion11((BinaryStream)br)) || (!br.busy))
        {
            // The first short chooses type and source, the second refines the type when the first
            // is 2, and the int gives the byte count.
            short immediateDataLength = br.readShort();

            short immediateDataType = br.readShort();

            int dataLength = br.readInt();

            // A negative length is rejected before the array is allocated.
            if (dataLength < 0)
            {
                throw new IOException("Invalid image data length: " + dataLength);
            }

            byte[] data = new byte[dataLength];

            br.readBytes(data, dataLength);

            short type = 1;

            short source = 0;

            // 2 gives type 4 when the second short is 2 and 3 otherwise, 9 gives 7, and 129 and
            // 130 mark URL and file links; any value not listed keeps embedded data of type 1.
            switch (immediateDataLength)
            {
                case 2:
                    type = (short)(immediateDataType == 2 ? 4 : 3);

                    break;
                case 0:
                case 14:
                case 128:
                    type = 1;

                    break;
                case 9:
                    type = 7;

                    break;
                case 129:
                    type = 1;

                    source = 1;

                    break;
                case 130:
                    type = 1;

                    source = 2;
            }

            // Linked images carry the file name or URL instead of image bytes.
            loadImage(source, source == 0 ? null : new String(data), type, source == 0 ? data
                : null);
        }
        else
        {
            // Busy version 11 streams take the bytes from the drawing info instead of the record,
            // with del.flags as the image type.
            RefCountedObject del = br.getDrawingInfo();

            if (del != null)
            {
                loadImage((short)0, null, del.flags, del.data);
            }
        }
    }

    protected int read(BinaryReader br) throws Exception
    {
        int index = super.read(br);

        // Busy version 11 streams carry image data here; otherwise, with at least 14 bytes left,
        // the two dimensions are read and the bytes between them skipped.
        if ((isVersion11((BinaryStream)br)) && (br.busy))
        {
            readImageRecord(br);
        }
        else if (br.remaining() >= 14)
        {
            this.dimWidth = br.readUShort();

            br.skipBytes(8);

            this.dimHeight = br.readUShort();

            br.skipBytes(4);
        }

        readDataBlock(br);

        return index;
    }

    boolean hit(Controller controller, int width, int height, int x, int y,
        boolean checkHandles, MouseInteraction interaction)
    {
        handleType = 8;

        // A handle hit wins; otherwise a point near the box counts as a hit.
        return ((checkHandles) && (hitHandle(controller, width, height, x, y, interaction)))
            || (super.isNearBox(x, y, width, height, false));
    }

    protected boolean writeHeader(DataWriter dw) throws Exception
    {
        // Returning false skips the object: when usesUnicodeText is true it is written only from
        // version 13, and otherwise a URL link with no bytes is skipped.
        if (usesUnicodeText((BinaryStream)dw))
        {
            if (!isVersion13((BinaryStream)dw))
            {
                return false;
            }
        }
        else if ((imageSource == 1) && (imageData == null))
        {
            return false;
        }

        if (!super.writeHeader(dw))
        {
            return false;
        }

        // Format 0 means no data and 9 embedded data; version 13 streams write links as 129 for
        // URLs or 130 for files, with the name's bytes in the platform default charset.
        int format = imageData == null ? 0 : 9;

        int environment = 1;

        byte[] data = imageData;

        if (isVersion13((BinaryStream)dw) && (imageSource != 0))
        {
            format = imageSource == 1 ? 129 : 130;

            environment = 3;

            data = this.sourceName.getBytes();
        }
        else if (data != null)
        {
            switch (imageType)
            {
                case 1:
                {
                    // Type 1 is decoded by the decoder that matches the data and re-encoded as
                    // BMP; if no decoder matches, the object is skipped.
                    ImageDecoder decoder = ImageDecoder.forData(imageData, 0);

                    if (decoder == null)
                    {
                        return false;
                    }

                    ImageEncoder encoder = new BmpEncoder();

                    data = encoder.encode(decoder.decode(imageData, 0).normalize());

                    // Decoder or encoder warnings are passed to the writer instead of failing the
                    // write.
                    if ((decoder.hasWarnings()) || (encoder.hasWarnings()))
                    {
                        dw.setWarning();
                    }

                    break;
                }
                case 3:
                    // Types 3 and 4 keep their bytes and use format 2; type 4 differs only in
                    // using environment 2.
                    format = 2;

                    break;
                case 4:
                    environment = 2;

                    format = 2;

                    break;
                case 6:
                {
                    // Type 6 goes through the raster decoder and is re-encoded as BMP.
                    ImageDecoder decoder = new RasterDecoder();

                    ImageEncoder encoder = new BmpEncoder();

                    data = encoder.encode(decoder.decode(imageData, 0).normalize());

                    if ((decoder.hasWarnings()) || (encoder.hasWarnings()))
                    {
                        dw.setWarning();
                    }

                    break;
                }
                case 7:
                {
                    ImageDecoder decoder = new BmpDecoder();

                    ImageData pixelMap = decoder.decode(imageData, 0);

                    ImageData newMap = pixelMap.normalize();

                    // Unchanged data without a 14-byte "BM" file header is written as is.
                    if ((pixelMap == newMap)
                        && ((imageData.length <= 14)
                        || (imageData[0] != 66)
                        || (imageData[1] != 77)))
                    {
                        break;
                    }

                    ImageEncoder encoder = new BmpEncoder();

                    data = encoder.encode(newMap);

                    if ((decoder.hasWarnings()) || (encoder.hasWarnings()))
                    {
                        dw.setWarning();
                    }

                    break;
                }
                default:
                    // Any other type skips the object.
                    return false;
            }
        }

        dw.writeShort((short)format);

        // Header layout: format, 8 padding bytes, the autoSize flag, 4 padding bytes, the data
        // block, then 4 more padding bytes.
        dw.writePadding(8);

        dw.writeShort(autoSize ? (short)1 : (short)0);

        dw.writePadding(4);

        writeDataBlock(dw);

        dw.writePadding(4);

        dw.endRecord();

        // A second record carries the format, the environment and the data.
        dw.beginRecord((short)127);

        dw.writeShort((short)format);

        dw.writeShort((short)environment);

        // Map mode and size are added only for environment 1 with format 2 when the previous
        // record id was 12 or 5; they come from the control when one exists, otherwise from the
        // stored fields.
        if ((environment == 1) && (format == 2)
            && ((((BinaryStream)dw).lastRecordId == 12) || (((BinaryStream)dw).lastRecordId == 5)))
        {
            if (image != null)
            {
                dw.writeShort((short)this.image.getMapMode());

                dw.writeShort((short)this.image.getWidth(null));

                dw.writeShort((short)this.image.getHeight(null));
            }
            else
            {
                dw.writeShort((short)this.mapMode);

                dw.writeShort(this.originalWidth);

                dw.writeShort(this.originalHeight);
            }
        }

        if (data != null)
        {
            // The length comes first, then chunks of at most 2068 bytes: 5000 bytes give 2068
            // here, then 2068 and 864 in two continuation records.
            dw.writeInt(data.length);

            // Data beyond the first chunk goes into continuation records.
            int offset = 0;

            while (true)
            {
                dw.writeBytes(data, offset, Math.min(2068, data.length - offset));

                offset += 2068;

                if (offset >= data.length)
                {
                    return true;
                }

                dw.endRecord();

                dw.beginRecord((short)60);
            }
        }

        // With no data, only a length of 0 is written.
        dw.writeInt(0);

        return true;
    }

    protected void saveFormat(PropertyStream ps)
    {
        super.saveFormat(ps);

        // All four load inputs are saved, so loadFormat can replay them through loadImage.
        ps.setRawData(this.imageSource, this.sourceName, this.imageType, this.imageData);
    }

    protected void loadFormat(PropertyStream ps)
    {
        if (!canLoadFormat(ps))
        {
            return;
        }

        lock();

        try
        {
            update(true);

            super.loadFormat(ps);

            // Field 1023 reloads the image from the saved kind, name, type and bytes; any
            // exception is discarded and the lock is still released.
            if (hasFormatField(ps, (short)1023))
            {
                loadImage(ps.getKind(), ps.getTitle(), ps.getExtra(), ps.getData());
            }

            update(true);
        }
        catch (Throwable e)
        {
        }
        finally
        {
            unlock();
        }
    }


    public void setAutoSize(boolean autoSize) throws F1Exception
    {
        lock();

        try
        {
            if (super.autoSize != autoSize)
            {
                // Clearing the cache makes draw measure the image again.
                this.autoSizeHeight = 0;

                this.autoSizeWidth = 0;

                super.autoSize = autoSize;

                update(true);
            }
        }
        finally
        {
            unlock();
        }
    }

    public boolean isAutoSize() throws F1Exception
    {
        return super.autoSize;
    }
}
