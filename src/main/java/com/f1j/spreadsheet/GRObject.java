/*
 * Base class for the graphic objects placed on a sheet, such as lines, shapes, charts and form
 * controls. It holds the shared flags, the cell-anchored position in m_pos, and the links to
 * neighbouring objects and to per-view ControlNodes. Styling accessors reach the pen, brush and
 * arrow that a subclass supplies through getPen, getBrush and getArrow, and they throw code 37
 * when none is present. Mouse editing runs through beginDrag or selectForEdit, then moveDrag and
 * applyResize, then finishDrag or finishSelect, and updateBounds commits the result to m_pos. The
 * read, write and property-stream members turn the same fields into file records and format specs.
 * Methods that change shared state take the book's lock and release it in a finally block.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.ConnectorShape;
import com.f1j.paint.PenStyle;
import com.f1j.paint.Point2;
import com.f1j.paint.Rgn;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.TextConverter;

import java.awt.Point;
import java.util.Vector;

/**
 * The base class for all graphic objects
 */
public abstract class GRObject extends Obj {
    /**
     * Cell-link kinds (none, value, text). They share numbers with the object-type codes below but
     * form a separate set, so eCellNone and eGroup are both 0.
     */
    public static final short eCellNone = 0;
    public static final short eCellValue = 1;
    public static final short eCellText = 2;
    /**
     * Object-type codes returned by getType. They pick branches in isControl, createObject,
     * getDefaultName and isValidObjectType, and writeHeader writes them into the header record.
     */
    public static final short eLine = 1;
    public static final short eRectangle = 2;
    public static final short eOval = 3;
    public static final short eArc = 4;
    public static final short eChart = 5;
    public static final short eText = 6;
    public static final short eBandingGuide = -79;
    public static final short eButton = 7;
    public static final short ePicture = 8;
    public static final short ePolygon = 9;
    public static final short eDropDown = 101;
    /**
     * A second code for drop-downs. createObject does not map it, and isValidObjectType returns
     * false for it.
     */
    public static final short eExcelDropDown = 20;
    public static final short eCheckBox = 102;
    /**
     * A second checkbox code. createObject builds the same object for it as for eCheckBox, but
     * isValidObjectType and isControl do not accept it.
     */
    public static final short eExcelCheckBox = 11;
    public static final short eListBox = 104;
    public static final short eGroup = 0;
    public static final short eRadioButton = 12;
    /**
     * Arrow style values (none, hollow, filled) and arrow size values (small, medium, large). The
     * arrow accessors pass them to ConnectorShape, whose validators decide which ones are
     * accepted.
     */
    public static final short eArrowNone = 0;
    public static final short eArrowHollow = 1;
    public static final short eArrowFilled = 2;
    public static final short eArrowSmall = 0;
    public static final short eArrowMedium = 1;
    public static final short eArrowLarge = 2;
    /**
     * Object id. writeHeader stores it as a 16-bit short and read loads it as an unsigned short.
     * getDefaultName builds the fallback name from it.
     */
    int objectId;
    boolean locked;
    boolean visible;
    boolean movable;
    boolean autoSize;
    boolean printable;
    boolean flipped;
    boolean linked;
    boolean editing;
    boolean printed;
    /**
     * Set by delete(). The object stays in the nextObject chain, and getNextObject skips it.
     */
    public boolean m_bDeleted;
    int tempFlags;
    /** The sheet's object display flags a chart sheet's chart was read with. */
    int displayFlags;
    /**
     * Cell-anchored placement. setPos and loadFormat set it from doubles, read() sets it from
     * row/column pairs with fractions, and writeHeader writes those pairs back out.
     */
    public AnchorWriter m_pos;
    /**
     * Neighbours in the sheet's object chain. getNextObject follows nextObject and skips deleted
     * entries.
     */
    GRObject nextObject;
    GRObject prevObject;
    SheetImpl sheet;
    protected String objectName;
    /**
     * On-screen rectangle used while dragging. startDrag sets it, applyResize writes the new size
     * into it, and drawDragOutline and updateHover measure from its top-left corner.
     */
    Bounds bounds;
    /**
     * Screen point where the drag or creation started. applyResize adds the current pointer offset
     * to it, so the x and y given to the drag methods are offsets, not absolute positions.
     */
    Point2 anchorPoint;
    Point2 dragPoint;
    /**
     * Rectangle at the start of the drag. beginDrag shrinks it by one on the right and bottom
     * edges. applyResize starts from it and uses its width and height when moving the whole
     * object.
     */
    Bounds dragBounds;
    boolean dragging;
    boolean hovering;
    /**
     * Index of the handle that hitHandle found. After a miss it equals the handle count, because
     * the scan loop leaves it there.
     */
    short hitIndex;
    /**
     * Tells applyResize which edges follow the pointer. Values 0 to 7 match the handle positions
     * in getHandleRect, 9 grows the box to include the pointer, and any other value, such as the 8
     * set by hit(), moves the whole object.
     */
    short handleType;
    /**
     * Cursor type for each handle index, looked up by getHandleType. It has eight entries, so
     * indexes from 0 to 7 are valid.
     */
    static final short[] handleOrder = {8, 1, 2, 7, 3, 6, 5, 4};
    /**
     * Passed with the 1000000 and 32767 bounds to computeRect when applyResize builds its clamping
     * limit.
     */
    public static final short kGRRowUnits = 256;
    public static final short kGRColUnits = 1024;
    /**
     * Head of a singly linked list of ControlNodes, one per view that shows this object. addLink
     * pushes new nodes at the front, and queueUpdate acts only when the list is non-empty.
     */
    ControlNode viewList;
    /**
     * Brush URL taken by the last writeBrushFormat call in the newer format. writeObj writes it as
     * its own record after the header record is closed.
     */
    private String patternUrl;
    /**
     * Formula byte count read from the header. readFormulaRef skips exactly this many bytes in the
     * older format.
     */
    private int formulaSize;
    /**
     * Formula written by writeFormulaLen and writeFormulaData. When it is null, a zero length is
     * written and no formula bytes follow.
     */
    private CachedRange formula;
    /**
     * Compiled length from writeFormulaLen, kept so that writeFormulaData can write the matching
     * body later in the same record.
     */
    private int formulaLen;
    /**
     * Name length byte read from the header. readNameField reads a name only when this is
     * positive.
     */
    private int nameLen;
    /**
     * Queue of objects waiting for refreshObject, shared by every GRObject. queueUpdate creates it
     * on first use and updateObjs empties it.
     */
    private static Vector pendingUpdates;
    /**
     * Radio group this object is bound to. setDataLink keeps the linked flag equal to whether this
     * is non-null.
     */
    private RadioGroup dataLink;
    /**
     * View whose active component detachActive rebuilds when a new link for that same view is
     * added.
     */
    protected DrawContext activePanel;
    private BookModel bookModel;

    /**
     * Base behaviour for group membership: it reports code 37 through throwF1Exception, so a type
     * that holds children has to override this.
     */
    public void addObject(GRObject object) throws F1Exception {
        throwF1Exception((short) 37);
    }

    /**
     * Copies src's settings into this object after checking that both have the same getType. A
     * mismatch is reported with code 37 before any lock is taken.
     */
    public void copy(GRObject src) throws F1Exception {
        if (getType() != src.getType()) {
            throwF1Exception((short) 37);
        }

        // This lock is taken before src's lock, and they are released in the reverse order by the
        // nested finally blocks. lock() uses each object's own book, so copying between books
        // holds both locks.
        this.lock();

        try {
            src.lock();

            try {
                SheetImpl srcSheet = src.sheet;
                // CopyInfo is built by the source book, with this object's sheet as the target,
                // and then passed on to the per-field copy.
                CopyInfo info = srcSheet.book.createCopyInfo(this.sheet, srcSheet);

                this.copy(src, info);
            } finally {
                src.unlock();
            }
        } finally {
            this.unlock();
        }

    }

    /**
     * Convenience form that passes no selection model and asks for ungrouping. The base
     * two-argument version reports code 37.
     */
    public void removeAllObjects() throws F1Exception {
        this.removeAllObjects((SelectionModel) null, true);
    }

    /**
     * List and selection API for list-style controls. In this base class each of these methods
     * calls throwF1Exception with code 37, and the return values after that call only satisfy the
     * compiler.
     */
    public void setMultipleSelections(boolean enable) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public boolean allowsMultipleSelections() throws F1Exception {
        throwF1Exception((short) 37);
        return false;
    }

    public void setSelections(int[] selections) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public int getSelectionCount() throws F1Exception {
        throwF1Exception((short) 37);
        return -1;
    }

    public int[] getSelections() throws F1Exception {
        throwF1Exception((short) 37);
        return null;
    }

    public void getSelections(int[] selections) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void addItem(String item) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void deleteItem(int index) throws F1Exception {
        throwF1Exception((short) 37);
    }

    /**
     * Returns the arrow length. Values levels are: Small, Medium or Large.
     *
     * @return The line arrow length
     * @throws F1Exception
     */
    public short getArrowLength() throws F1Exception {
        // Arrow length is kept as the connector's end-head value and arrow width as its start-head
        // value. Unlike the setters, these getters take no lock, and getArrow throws code 37 on
        // objects without an arrow.
        return this.getArrow().getEndHead();
    }

    /**
     * Returns the arrow style. The style can be none, hollow or filled.
     *
     * @return The line arrow style
     * @throws F1Exception
     */
    public short getArrowStyle() throws F1Exception {
        return this.getArrow().getType();
    }

    /**
     * Returns the arrow width. Values levels are: Small, Medium or Large.
     *
     * @return The line arrow width
     * @throws F1Exception
     */
    public short getArrowWidth() throws F1Exception {
        return this.getArrow().getStartHead();
    }

    /**
     * Cell-link, font, alignment, image, item and text getters. In this base class each one throws
     * a new F1Exception with code 37, so only subclasses that override them return values.
     */
    public String getCell() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getCellCol() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getCellRow() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public short getCellType() throws F1Exception {
        throw new F1Exception((short) 37);

    }

    public int getFontBold() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontBold(int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontColor() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontColor(int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontItalic() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontItalic(int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public String getFontName() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public String getFontName(int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontSize() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontSize(int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontUnderline() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getFontUnderline(int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getHorizontalAlignment() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    /**
     * Gets the object identifier of the current object.
     *
     * @return The object identifier.
     */
    public int getID() {
        return this.objectId;
    }

    public byte[] getImage() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public String getImageFileName() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public String getImageURL() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public String getItem(int index) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getItemCount() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public String getItems() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    /**
     * Returns the line color.
     *
     * @return The line color as an RGB value
     * @throws F1Exception
     */
    public int getLineColor() throws F1Exception {
        // The pen stores a palette index. getPaletteIndex turns it into the RGB value returned
        // here, and the lock is held because the palette belongs to the book.
        this.lock();

        try {
            return this.getPaletteIndex(this.requirePen().getColor());
        } finally {
            this.unlock();
        }
    }

    /**
     * Returns the line style.
     *
     * @return The line style
     * @throws F1Exception
     */
    public short getLineStyle() throws F1Exception {
        // No lock is taken here. requirePen throws code 37 when getPen returns null, which is the
        // base behaviour.
        return (short) this.requirePen().getStyle();
    }

    /**
     * Returns the line weight.
     *
     * @return The line weight
     * @throws F1Exception
     */
    public int getLineWeight() throws F1Exception {
        return this.requirePen().getWeight();
    }

    public boolean isAutoSize() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    /**
     * Returns whether the line is automatically colored.
     *
     * @return If the line is automatically colored.
     * @throws F1Exception
     */
    public boolean isLineAuto() throws F1Exception {
        return this.requirePen().isAuto();
    }

    public boolean isSelectable() {
        return true;
    }

    public String getName() {
        // With no explicit name set, the name is generated from the type's resource string and the
        // id, so setName(null) brings back the generated name.
        return this.objectName == null ? this.getDefaultName(this.getID()) : this.objectName;
    }

    /**
     * Returns the next object that has not been deleted.
     * @return The next object
     */
    public GRObject getNextObject() {
        // Walks forward past objects marked deleted. For A -> B(deleted) -> C, calling this on A
        // returns C, and it returns null once the chain runs out.
        this.lock();
        GRObject grObject;

        for (grObject = this.nextObject; grObject != null && grObject.m_bDeleted; grObject = grObject.nextObject) {
        }

        this.unlock();
        return grObject;
    }

    /**
     * 返回图形对象中的填充图案。
     * @return The fill pattern
     * @throws F1Exception
     */
    public short getPattern() throws F1Exception {
        // Fill pattern is the brush type. It is returned as a short without a range check.
        return (short) this.requireBrush().getType();
    }

    /**
     * Returns the background color in the fill pattern.
     *
     * @return The background color of the fill pattern
     * @throws F1Exception
     */
    public int getPatternBG() throws F1Exception {
        this.lock();

        try {
            // Background colour is kept in the brush's col slot. setPatternBG writes that slot
            // using palette slot 0.
            return this.getPaletteIndex(this.requireBrush().getCol());
        } finally {
            this.unlock();
        }
    }

    /**
     * Returns the foreground color in the fill pattern.
     *
     * @return The foreground color of the fill pattern
     * @throws F1Exception
     */
    public int getPatternFG() throws F1Exception {
        this.lock();

        try {
            // Foreground colour is kept in the brush's row slot. setPatternFG writes that slot
            // using palette slot 1.
            return this.getPaletteIndex(this.requireBrush().getRow());
        } finally {
            this.unlock();
        }
    }


    /**
     * Get the URL associated with the pattern.
     * @return The URL of the pattern
     * @throws F1Exception
     */
    public String getPatternURL() throws F1Exception {
        this.lock();

        try {
            // Returns the brush text only when the brush marks itself as holding text, otherwise
            // null.
            return this.requireBrush().isText() ? this.requireBrush().getText() : null;
        } finally {
            this.unlock();
        }
    }


    /**
     * Returns the position of the graphic object.
     */
    public GRObjectPos getPos() {
        this.lock();

        try {
            // Converts the anchor into a GRObjectPos under the book lock, so the values are read
            // while no other locked operation can change the anchor.
            return this.m_pos.toObjectPos();
        } finally {
            this.unlock();
        }
    }

    public String getText() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    /**
     * The type code drives control detection, default names, factory creation and the header
     * record.
     */
    public abstract short getType();

    public int getValue() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public int getVerticalAlignment() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void insertItem(int index, String item) throws F1Exception {
        throwF1Exception((short) 37);
    }

    /**
     * Checks if the specified type code represents a valid graphic object.
     * @param type Graphic object type
     * @return <code>true</code> If the specified graphic object type is
     * supported, <code>false</code> otherwise
     */
    public static boolean isValidObjectType(short type) {
        // Accepts the generic codes only. The checkbox code 11 and the drop-down code 20 return
        // false here, even though createObject builds an object for 11.
        switch (type) {
            case 0:     // a group.
            case 1:     // a line.
            case 2:     // a rectangle.
            case 3:     // an oval.
            case 4:     // an arc.
            case 5:     // a chart.
            case 6:     // a text box.
            case 7:     // a button.
            case 8:     // a picture.
            case 9:     // a polygon.
            case 12:    // radio button
            case 101:   // drop-down
            case 102:   // check box
            case -79:   // banding guide objects
            case 104: // list box
                return (true);
            default:
                return (false);
        }

    }

    /**
     * Returns object visibility.
     */
    public boolean isVisible() {
        return (this.visible);
    }

    /**
     * Sets the arrow length. Values levels are: Small, Medium or Large.
     * @param length Arrow length
     * @throws F1Exception 
     */
    public void setArrowLength(short length) throws F1Exception {
        // The length is checked with ConnectorShape.isValidEndHead before the arrow changes, so an
        // invalid value leaves the arrow as it was and goes to throwF1BadArgument. update(true)
        // then forces a full repaint.
        this.lock();

        try {
            if (ConnectorShape.isValidEndHead(length)) {
                this.getArrow().setEndHead(length);
                this.update(true);
            } else {
                throwF1BadArgument();
            }
        } finally {
            this.unlock();
        }

    }

    /**
     * 设置箭头样式。箭头风格可以是线形箭头或实心箭头
     * @param style Arrow style
     * @throws F1Exception
     */
    public void setArrowStyle(short style) throws F1Exception {
        // Same pattern as setArrowLength, with the value checked by isValidType before setType.
        this.lock();

        try {
            if (ConnectorShape.isValidType(style)) {
                this.getArrow().setType(style);
                this.update(true);
            } else {
                throwF1BadArgument();
            }
        } finally {
            this.unlock();
        }

    }

    /**
     * 设置箭头宽度。值级别为：小、中或大。
     * @param width Arrow width
     * @throws F1Exception
     */
    public void setArrowWidth(short width) throws F1Exception {
        // Width is the connector's start head and is checked by isValidStartHead. An invalid value
        // goes to throwF1BadArgument without changing anything.
        this.lock();

        try {
            if (ConnectorShape.isValidStartHead(width)) {
                this.getArrow().setStartHead(width);
                this.update(true);
            } else {
                throwF1BadArgument();
            }
        } finally {
            this.unlock();
        }

    }

    /**
     * The setters for cell link, font, alignment, image, items, text and value below refuse in the
     * base class with code 37, some by throwing directly and some through throwF1Exception.
     */
    public void setAutoSize(boolean auto) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setCell(short type, int row, int col) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setCell(String cell) throws F1Exception {
        throwF1Exception((short) 37);

    }

    public void setCell(short type, String cell) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setCellCol(int col) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setCellRow(int row) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setCellType(short type) throws F1Exception {
        throwF1Exception((short) 37);

    }

    public void setFontBold(boolean bold) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontBold(boolean bold, int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontColor(int rgb) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontColor(int rgb, int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontItalic(boolean italic) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontItalic(boolean italic, int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontName(String name) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontName(String name, int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontSize(int nPoints) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontSize(int size, int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontUnderline(boolean underline) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setFontUnderline(boolean underline, int row, int col) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setHorizontalAlignment(int horizAlignment) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setImage(byte[] image) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setImageMetafile(byte[] metaFile, int mappingMode) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setImageMetafile(byte[] metaFile) throws F1Exception {
        // Uses mapping mode 8 when no mode is given. The base two-argument version reports code
        // 37.
        this.setImageMetafile(metaFile, 8);
    }

    public void setImageURL(String url) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setImageFileName(String name) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setItem(int index, String item) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setItems(String items) throws F1Exception {
        throwF1Exception((short) 37);
    }

    /**
     * Sets the line color.
     *
     * @param rgb The line color as an RGB value
     * @throws F1Exception
     */
    public void setLineColor(int rgb) throws F1Exception {
        // The RGB value is turned into a palette index (slot 0) before it is stored on the pen. A
        // plain update() follows, not a forced one.
        this.lock();

        try {
            this.requirePen().setColor(this.getPaletteColor(rgb, 0));
            this.update();
        } finally {
            this.unlock();
        }

    }

    /**
     * Sets the line style.
     * @param style Line style
     * @throws F1Exception
     */
    public void setLineStyle(short style) throws F1Exception {
        this.lock();

        try {
            // The style is validated before the pen is touched, so the pen changes only after
            // validateStyle has returned.
            PenStyle.validateStyle(style);
            this.requirePen().setStyle(style);
            this.update();
        } finally {
            this.unlock();
        }

    }

    /**
     * Sets the line weight.
     *
     * @param weight Line weight
     * @throws F1Exception
     */
    public void setLineWeight(int weight) throws F1Exception {
        this.lock();

        try {
            PenStyle.validateWeight(weight);
            this.requirePen().setWeight(weight);
            // Weight changes use a forced update(true), while colour, style and auto changes use
            // update().
            this.update(true);
        } finally {
            this.unlock();
        }

    }

    /**
     * 若要使系统确定线条颜色，请选择 <code>true<code/>。若要使用分配的线条颜色，则选择 <code>false<code/>
     *
     * @param auto
     * @throws F1Exception
     */
    public void setLineAuto(boolean auto) throws F1Exception {
        this.lock();

        try {
            this.requirePen().setAuto(auto);
            this.update();
        } finally {
            this.unlock();
        }

    }

    /**
     * Sets the object name.
     *
     * @param name Object name
     */
    public void setName(String name) {
        this.lock();

        try {
            // Stores the reference as given. A null value makes getName fall back to the generated
            // default name.
            this.objectName = name;
        } finally {
            this.unlock();
        }

    }

    /**
     * Sets the fill pattern.
     *
     * @param pattern
     * @throws F1Exception
     */
    public void setPattern(short pattern) throws F1Exception {
        this.lock();

        try {
            // Unlike setLineStyle, no validation is done here. The value goes straight to the
            // brush type.
            this.requireBrush().setType(pattern);
            this.update();
        } finally {
            this.unlock();
        }

    }

    /**
     * Sets the background color of the fill pattern.
     *
     * @param rgb
     * @throws F1Exception
     */
    public void setPatternBG(int rgb) throws F1Exception {
        this.lock();

        try {
            this.requireBrush().setCol(this.getPaletteColor(rgb, 0));
            this.update();
        } finally {
            this.unlock();
        }

    }

    /**
     * Sets the foreground color of the fill pattern.
     *
     * @param rgb RGB color value
     */
    public void setPatternFG(int rgb) throws F1Exception {
        this.lock();

        try {
            // The foreground goes through palette slot 1, while the background uses slot 0.
            this.requireBrush().setRow(this.getPaletteColor(rgb, 1));
            this.update();
        } finally {
            this.unlock();
        }

    }


    /**
     * Set the URL associated with the pattern.
     *
     * @param url The URL of the pattern.
     * @throws F1Exception
     */
    public void setPatternURL(String url) throws F1Exception {
        this.lock();

        try {
            // Stores the URL as brush text. getPatternURL returns it only if the brush then
            // reports isText.
            this.requireBrush().setText(url);
            this.update();
        } finally {
            this.unlock();
        }

    }

    public void setPoints(Point[] points, boolean reset) throws F1Exception {
        throwF1Exception((short) 37);
    }

    /**
     * 设置图形对象的位置。
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @throws F1Exception
     */
    public void setPos(double left, double top, double right, double bottom) throws F1Exception {
        this.lock();

        try {
            // Columns (left, right) must lie in [0, 32768) and rows (top, bottom) in [0, 2^30).
            // For example, left = 40000 is rejected with code 2 and the position stays unchanged.
            if (left >= 0.0D && left < 32768.0D && right >= 0.0D && right < 32768.0D && top >= 0.0D
                    && top < 1.073741824E9D && bottom >= 0.0D && bottom < 1.073741824E9D) {
                // Invalidating before and after the change repaints both the old area and the new
                // area.
                this.update(true);
                this.m_pos.setFromDoubles(left, top, right, bottom);
                this.update(true);
            } else {
                throwF1Exception((short) 2);
            }
        } finally {
            this.unlock();
        }

    }

    public void setText(String text) throws F1Exception {
        throwF1Exception((short) 37);
    }

    public void setValue(int value) throws F1Exception {
        throwF1Exception((short) 37);

    }

    public void setVerticalAlignment(int vertAlignment) throws F1Exception {
        throw new F1Exception((short) 37);
    }

    public void setVisible(boolean visible) {
        this.lock();

        try {
            // Nothing happens when the value is unchanged. Otherwise the area is invalidated while
            // the object is still shown, and again after the flag flips.
            if (this.visible != visible) {
                this.update(true);
                this.visible = visible;
                this.update(true);
            }
        } finally {
            this.unlock();
        }

    }

    /**
     * Fields are first reset, then printable, printed and visible are set to true. A new object
     * therefore starts visible and printable, but not movable, locked or auto-sized.
     */
    GRObject(SheetImpl sheet) {
        this.patternUrl = null;
        this.objectId = 0;
        this.locked = false;
        this.movable = false;
        this.autoSize = false;
        this.printable = false;
        this.flipped = false;
        this.linked = false;
        this.editing = false;
        this.printed = false;
        this.m_bDeleted = false;
        this.tempFlags = 0;
        this.objectName = null;
        this.bounds = new Bounds();
        this.anchorPoint = new Point2();
        this.dragPoint = new Point2();
        this.dragBounds = new Bounds();
        this.dragging = false;
        this.hovering = false;
        this.hitIndex = 0;
        this.handleType = 0;
        this.viewList = null;
        this.formulaSize = 0;
        this.formula = null;
        this.formulaLen = 0;
        this.nameLen = 0;
        this.dataLink = null;
        this.activePanel = null;
        this.bookModel = null;
        
        this.sheet = sheet;
        this.m_pos = new AnchorWriter();
        this.printable = true;
        this.printed = true;
        this.visible = true;
        this.autoSize = false;
    }

    /**
     * Generic copy entry point. The cast means srcObj must be a GRObject.
     */
    public void copy(Obj srcObj, CopyInfo info) throws F1Exception {
        this.copy((GRObject) srcObj, info);
    }

    /**
     * Copies only the name, id, flags and anchor. Bounds, drag state, viewList and data link keep
     * the values they got from the constructor. setName takes the book lock for the name.
     */
    void copy(GRObject srcObj, CopyInfo info) throws F1Exception {
        this.setName(srcObj.objectName);
        this.objectId = srcObj.objectId;
        this.locked = srcObj.locked;
        this.visible = srcObj.visible;
        this.printed = srcObj.printed;
        this.movable = srcObj.movable;
        this.autoSize = srcObj.autoSize;
        this.printable = srcObj.printable;
        this.flipped = srcObj.flipped;
        this.linked = srcObj.linked;
        this.editing = srcObj.editing;
        this.m_bDeleted = srcObj.m_bDeleted;
        this.m_pos.copyFrom(srcObj.m_pos);
    }

    /**
     * True only when both arguments are false.
     */
    boolean neitherSet(boolean left, boolean right) {
        return left || right ? false : true;
    }

    /**
     * Charts, buttons, checkboxes, list boxes, radio buttons and drop-downs count as controls.
     * startDrag, updateHover and clickAt return false for them, so they are not dragged by this
     * code.
     */
    boolean isControl() {
    	switch(getType()) {
		case eChart:
		case eButton:
		case eCheckBox:	
		case eListBox:
		case eRadioButton:
		case eDropDown:
			return (true);		
    	}
    	return (false);
    }

    boolean shouldInvertDrag(Controller controller) {
        // While dragging, only non-controls are drawn as outlines. Outside a drag, the adapter's
        // isInvertOnDrag setting decides.
        return this.dragging ? !this.isControl() : controller.getAdapter().isInvertOnDrag();
    }

    void beginDrag(Controller controller, Bounds bounds, int x, int y) {
        this.dragging = false;
        // Shift adds this object to the current selection, and a plain press replaces the
        // selection with this object.
        if (controller.getAdapter().isShiftDown()) {
            controller.getSelection().addObject(this);
        } else {
            controller.getSelection().selectObject(this);
        }

        // The copy is trimmed so that its right and bottom edges become inclusive. For example,
        // bounds 10..20 become 10..19 in dragBounds.
        this.dragBounds.copyFrom(bounds);
        --this.dragBounds.right;
        --this.dragBounds.bottom;
        this.anchorPoint.set(x, y);
        this.hovering = false;
    }

    void moveDrag(Controller controller, int x, int y) {
        // The outline is drawn at the old bounds, the new bounds are computed, and it is drawn
        // again at the new bounds. With Alt down (isHandleVisible), applyResize scales the point
        // through the painter.
        this.redrawDrag(controller);
        this.hovering = this.applyResize(controller, this.isHandleVisible(controller), this.bounds, x, y);
        this.redrawDrag(controller);
        // When no outline is being shown, the new bounds are written into the anchor straight away
        // instead of at finishDrag.
        if (!this.shouldInvertDrag(controller)) {
            this.updateBounds(controller, this.bounds);
        }

    }

    void finishDrag(Controller controller, int x, int y) {
        // Applies the final pointer offset. When applyResize reported a change, the last outline
        // is drawn once more and the bounds are written into the anchor.
        this.moveDrag(controller, x, y);
        if (this.hovering) {
            this.redrawDrag(controller);
            this.hovering = false;
            this.updateBounds(controller, this.bounds);
        }

    }

    boolean startDrag(Controller controller, Bounds bounds, int x, int y) {
        // Non-controls take the given bounds, enter dragging mode and get a first hover check.
        // Controls return false and keep their state.
        if (!isControl()) {
            this.bounds.copyFrom(bounds);
            this.hovering = false;
            this.dragging = true;
            this.updateHover(controller, x, y);
            return true;
        } else {
            return false;
        }
    }

    boolean updateHover(Controller controller, int x, int y) {
        if (isControl()) {
            return false;
        }
        else {
            // The pointer is made relative to the drag bounds, and hit() tests it without looking
            // at the handles.
            x -= this.bounds.left;
            y -= this.bounds.top;
            boolean hovering = this.hit(controller, this.bounds.width(), this.bounds.height(), x, y, false, null);
            if (hovering != this.hovering) {
                // redrawDrag draws only while hovering is true, so the flag is forced on for the
                // redraw and then set to the real result. This toggles the outline when the hover
                // state changes.
                this.hovering = true;
                this.redrawDrag(controller);
                this.hovering = hovering;
            }

            return true;
        }

    }

    boolean clickAt(Controller controller, int x, int y) {
        if (isControl()) {
            return false;
        }
        else {
            // After the hover check, a click that lands on the object removes the outline, ends
            // the drag and tells the controller. dragging is cleared either way.
            this.updateHover(controller, x, y);
            if (this.hovering) {
                this.redrawDrag(controller);
                this.dragging = false;
                this.hovering = false;
                controller.notifyObjectClicked(this);
            }

            this.dragging = false;
            return true;
        }

    }

    void clearState() {
    }

    /** Lets a subclass drop what binds it to outside sources; an object with none has nothing to do. */
    void detach() {
    }

    public int getFormulaCount() {
        return 0;
    }

    public CachedRange getFormula(int index) {
        return null;
    }

    public FormulaContainer getFormulaContainer(int index) {
        return null;
    }

    /**
     * Starts creating a new object at the press point. The object gets a zero-size anchor at that
     * point and handleType 7, so the following moves drag the bottom-right corner. It always
     * returns false.
     */
    boolean selectForEdit(Controller controller, int x, int y) {
        this.editing = true;
        int id = -1;
        // Buttons, checkboxes and radio buttons get a default caption from the resource string for
        // their type, formatted with the object id.
        switch (this.getType()) {
            case eButton:
                id = 32;
                break;
            case eCheckBox:
                id = 33;
                break;
            case eRadioButton:
                id = 34;
                break;
            default:
                break;
        }

        if (id >= 0) {
            try {
                Resources res = Resources.getResources(this.sheet.getBook().getGroup(), controller.getAdapter().getUILocale());
                this.setText(res.getFormattedString(id, Integer.toString(this.objectId)));
            } catch (Throwable ignored) {
            }
        }

        controller.painter().markDirty();
        Point2 point = new Point2(x, y);
        // With Alt down, the start point is scaled through the painter, the same way applyResize
        // scales drag points.
        if (this.isHandleVisible(controller)) {
            controller.painter().scaleOffsets(point);
        }

        controller.painter().setObjectBounds(this.m_pos, point.x, point.y, point.x, point.y);
        this.dragBounds.setBounds(point.x, point.y, point.x, point.y);
        this.anchorPoint.set(point.x, point.y);
        this.handleType = 7;
        this.hovering = false;
        return false;
    }

    void beginMove(Controller controller, int x, int y) {
        this.moveDrag(controller, x, y);
    }

    boolean isEditing() {
        return this.editing;
    }

    boolean finishSelect(Controller controller, int x, int y) {
        // An offset of (0, 0) ends the creation through the object layer's finishCreate. Any other
        // offset, negative ones included since (x | y) is then non-zero, selects the object and
        // calls onSelectChange.
        this.editing = false;
        this.finishDrag(controller, x, y);
        if ((x | y) != 0) {
            controller.getSelection().selectObject(this);
            this.onSelectChange(controller);
        } else {
            this.sheet.objectLayer.finishCreate(this);
        }

        return true;
    }

    void onSelectChange(Controller controller) {
    }

    /**
     * Computes the rectangle that results from dragging by (x, y) and stores it in result. It
     * returns true only when the offset is non-zero and a new rectangle was applied. With a zero
     * offset, result is a copy of dragBounds.
     */
    boolean applyResize(Controller controller, boolean unconstrained, Bounds result, int x, int y) {
        boolean hovering = false;
        Bounds limit = new Bounds();
        // Limit rectangle covering every position an object may reach. Both the pointer and the
        // whole-object move are clamped to it.
        controller.painter().computeRect(0, (short) 0, 0, (short) 0, 1000000, (short) 256, 32767, (short) 1024, limit);
        Bounds work = new Bounds();
        controller.painter().computeObjectRect(this.m_pos, work);
        // Absolute pointer position, clamped to the limit on each axis. For example, with
        // limit.left = 0, anchor.x = 5 and x = -20, dragPoint.x is 0.
        this.dragPoint.x = this.anchorPoint.x + x;
        this.dragPoint.y = this.anchorPoint.y + y;
        if (this.dragPoint.x < limit.left) {
            this.dragPoint.x = limit.left;
        } else if (this.dragPoint.x > limit.right) {
            this.dragPoint.x = limit.right;
        }

        if (this.dragPoint.y < limit.top) {
            this.dragPoint.y = limit.top;
        } else if (this.dragPoint.y > limit.bottom) {
            this.dragPoint.y = limit.bottom;
        }

        Point2 scaled = new Point2(this.dragPoint.x, this.dragPoint.y);
        if (unconstrained) {
            controller.painter().scaleOffsets(scaled);
        }

        result.copyFrom(this.dragBounds);
        if ((x | y) != 0) {
            // Cases 0 to 7 move the edges of the handle at the same index in getHandleRect (0
            // top-left, 1 top, 2 top-right, 3 left, 4 right, 5 bottom-left, 6 bottom, 7
            // bottom-right).
            switch (this.handleType) {
                case 0:
                    work.left = scaled.x;
                    work.top = scaled.y;
                    break;
                case 1:
                    work.top = scaled.y;
                    break;
                case 2:
                    work.right = scaled.x;
                    work.top = scaled.y;
                    break;
                case 3:
                    work.left = scaled.x;
                    break;
                case 4:
                    work.right = scaled.x;
                    break;
                case 5:
                    work.left = scaled.x;
                    work.bottom = scaled.y;
                    break;
                case 6:
                    work.bottom = scaled.y;
                    break;
                case 7:
                    work.right = scaled.x;
                    work.bottom = scaled.y;
                    break;
                // Grows the box to include the pointer and never shrinks it. A point already
                // inside leaves the box unchanged.
                case 9:
                    if (scaled.x < work.left) {
                        work.left = scaled.x;
                    } else if (scaled.x > work.right) {
                        work.right = scaled.x;
                    }

                    if (scaled.y < work.top) {
                        work.top = scaled.y;
                    } else if (scaled.y > work.bottom) {
                        work.bottom = scaled.y;
                    }
                    break;
                default:
                    // move the whole object, keeping it inside the limits
                    if (this.dragBounds.left + x < limit.left) {
                        x = limit.left - this.dragBounds.left;
                    } else if (this.dragBounds.right + x > limit.right) {
                        x = limit.right - this.dragBounds.right;
                    }

                    if (this.dragBounds.top + y < limit.top) {
                        y = limit.top - this.dragBounds.top;
                    } else if (this.dragBounds.bottom + y > limit.bottom) {
                        y = limit.bottom - this.dragBounds.bottom;
                    }

                    Point2 p = new Point2(this.dragBounds.left + x, this.dragBounds.top + y);
                    if (unconstrained) {
                        controller.painter().scaleOffsets(p);
                    }

                    work.left = p.x;
                    work.right = p.x + this.dragBounds.width();
                    work.top = p.y;
                    work.bottom = p.y + this.dragBounds.height();
                    break;
            }

            result.copyFrom(work);
            hovering = true;
        }

        return hovering;
    }

    /**
     * Writes the dragged rectangle into the anchor. It first normalizes the rectangle so that left
     * ≤ right and top ≤ bottom, then invalidates before and after so that both old and new areas
     * repaint.
     */
    void updateBounds(Controller controller, Bounds bounds) {
        int x = bounds.left;
        int width = bounds.width();
        int y = bounds.top;
        int height = bounds.height();
        // A drag past the opposite edge gives a negative size. For example, left = 50 with width =
        // -20 becomes x = 30 with width = 20.
        if (width < 0) {
            x += width;
            width = -width;
        }

        if (height < 0) {
            y += height;
            height = -height;
        }

        // An auto-sized drop-down that already has a component keeps that component's preferred
        // height, whatever height was dragged.
        if (this.autoSize && this.getType() == eDropDown && this.viewList != null && this.viewList.component != null) {
            height = this.viewList.component.getPreferredSize().height;
        }

        int newWidth = this.getAutoSizeWidth();
        int newHeight = this.getAutoSizeHeight();
        // The auto-size width and height replace the dragged size only when both are positive. The
        // base methods return 0, so they have no effect here.
        if (newWidth > 0 && newHeight > 0) {
            width = newWidth;
            height = newHeight;
        }

        this.update(true);
        controller.painter().setObjectBounds(this.m_pos, x, y, x + width, y + height);
        this.update(true);
    }

    /**
     * Outline pen setup. While dragging, pen colour 1 and black are used; otherwise the clip is
     * reset and the pen width is 0. After flushing, drawing is limited to the painter's clip
     * rectangle.
     */
    void setupDrawStyle(Controller controller, com.f1j.paint.DrawContext dc) {
        dc.beginPaint();
        if (this.dragging) {
            dc.setPenColor(1);
            dc.setPenBlack();
        } else {
            dc.resetClip();
            dc.setPenWidth(0);
        }

        dc.flush();
        // Drawing is clipped to the painter's visible cell area.
        dc.clipToBounds(controller.painter().clipRect);
    }

    /**
     * Closes the drawing started by setupDrawStyle, ending the group before the paint.
     */
    void restoreDraw(com.f1j.paint.DrawContext dc) {
        dc.endGroup();
        dc.endPaint();
    }

    void redrawDrag(Controller controller) {
        // Draws only while the outline is active (hovering, and the view wants inverted drag
        // drawing). The canvas DC is released after drawing.
        if (this.hovering && this.shouldInvertDrag(controller)) {
            com.f1j.paint.DrawContext dc = controller.getCanvas().getDC();
            this.drawDragOutline(controller, dc);
            controller.getCanvas().release(dc);
        }

    }

    void drawDragOutline(Controller controller, com.f1j.paint.DrawContext dc) {
        if (this.hovering && this.shouldInvertDrag(controller)) {
            this.setupDrawStyle(controller, dc);
            // Drawing is done in coordinates relative to the drag bounds, and the translation is
            // undone before restoreDraw.
            dc.translate(this.bounds.left, this.bounds.top);
            int sizeX = this.bounds.width();
            int sizeY = this.bounds.height();
            // The size grows by one away from zero so that the outline covers its last pixel. A
            // width of 10 becomes 11, and a width of -10 becomes -11.
            if (sizeX < 0) {
                --sizeX;
            } else {
                ++sizeX;
            }

            if (sizeY < 0) {
                --sizeY;
            } else {
                ++sizeY;
            }

            this.drawOutline(controller, dc, sizeX, sizeY);
            dc.translate(-this.bounds.left, -this.bounds.top);
            this.restoreDraw(dc);
        }

    }

    /**
     * Normalizes a negative size to a rectangle starting at the far edge. For example, width -11
     * draws from x = -11 with width 11.
     */
    void drawOutline(Controller controller, com.f1j.paint.DrawContext dc, int width, int height) {
        int x = 0;
        int y = 0;
        if (width < 0) {
            x += width;
            width = -width;
        }

        if (height < 0) {
            y += height;
            height = -height;
        }

        dc.drawRect(x, y, width, height);
    }

    void moveBy(int dx, int dy) {
        this.bounds.offset(dx, dy);
    }

    int getHandleCount(Controller controller) {
        return 8;
    }

    /**
     * Places a handle at a corner, edge middle or the origin of a width × height box. For width
     * 100 and height 40, index 4 gives the point (99, 20) and index 6 gives (50, 39). Index 0,
     * index 8 and any other value give (0, 0).
     */
    void getHandleRect(Controller controller, int width, int height, int index, Bounds result) {
        Point2 point = new Point2(0, 0);
        int right = width - 1;
        int xCenter = width / 2;
        int bottom = height - 1;
        int yCenter = height / 2;
        switch (index) {
            case 0:
            case 8:
            default:
                break;
            case 1:
                point.x = xCenter;
                break;
            case 2:
                point.x = right;
                break;
            case 3:
                point.y = yCenter;
                break;
            case 4:
                point.x = right;
                point.y = yCenter;
                break;
            case 5:
                point.y = bottom;
                break;
            case 6:
                point.x = xCenter;
                point.y = bottom;
                break;
            case 7:
                point.x = right;
                point.y = bottom;
        }

        // The handle rectangle starts 2 units left of and above the handle point.
        result.setBounds(point.x - 2, point.y - 2, 5, 5);
    }

    /**
     * Fills region with the union of all handle rectangles. Handle 0 starts the region, then
     * indexes count-1 down to 1 are added; for eight handles the order is 0, 7, 6, …, 1. The x and
     * y arguments are used as the box width and height.
     */
    void addHandleRegion(Controller controller, Rgn region, int x, int y) {
        int count = this.getHandleCount(controller);
        if (count != 0) {
            Bounds rect = new Bounds();
            this.getHandleRect(controller, x, y, 0, rect);
            region.setRectRgn(rect);

            while (--count > 0) {
                this.getHandleRect(controller, x, y, count, rect);
                region.add(rect);
            }
        }

    }

    short getHandleType(Controller controller, int index) {
        // index must lie from 0 to 7, the length of handleOrder.
        return handleOrder[index];
    }

    void applyCursor(LightWeightComponent component, short type) {
    }

    /**
     * The base version returns the scanned index, ignoring hit, so handleType ends up equal to the
     * handle position used by applyResize.
     */
    short getHitHandle(Controller controller, int hit) {
        return this.hitIndex;
    }

    /**
     * Scans the handles in index order, each rectangle grown by 1 on every side so that near
     * misses still count. The first match sets the cursor type (when mouse is given) and
     * handleType, and the method returns true.
     */
    boolean hitHandle(Controller controller, int width, int height, int x, int y, MouseInteraction mouse) {
        int count = this.getHandleCount(controller);
        Bounds rect = new Bounds();
        this.hitIndex = 0;

        while (this.hitIndex < count) {
            this.getHandleRect(controller, width, height, this.hitIndex, rect);
            rect.inflate(1, 1);
            if (rect.contains(x, y)) {
                if (mouse != null) {
                    short type = this.getHandleType(controller, this.hitIndex);
                    mouse.setType(type);
                    // The cursor goes on the component of the node that painter 63 finds for this
                    // object.
                    this.applyCursor(controller.view.getPainter(63).findNode(this).component, type);
                }

                this.handleType = this.getHitHandle(controller, this.hitIndex);
                return true;
            }

            ++this.hitIndex;
        }

        return false;
    }

    /**
     * With pad, it is true only within 3 units of an edge: for width = height = 100, (50, 2) is a
     * hit and (50, 20) is not. Without pad, it is true anywhere inside the box grown by 3.
     */
    boolean isNearBox(int x, int y, int width, int height, boolean pad) {
        boolean inside = false;
        boolean hit = x >= -3 && x < width + 3;
        boolean hitVert = y >= -3 && y < height + 3;
        if (pad) {
            if (hit && (y >= -3 && y <= 3 || y >= height - 3 && y <= height + 3)) {
                inside = true;
            } else if (hitVert && (x >= -3 && x <= 3 || x >= width - 3 && x <= width + 3)) {
                inside = true;
            }
        } else {
            inside = hit & hitVert;
        }

        return inside;
    }

    boolean hit(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction) {
        // handleType is reset to 8 first, so a body hit without a handle moves the whole object in
        // applyResize. Handles are tested only when checkHandles is set, and the body test covers
        // [0, width) × [0, height).
        this.handleType = 8;
        return checkHandles && this.hitHandle(controller, width, height, x, y, interaction) || x >= 0 && x < width && y >= 0 && y < height;
    }

    /**
     * writeHeader skips an object in the older format when this returns false. The base returns
     * true.
     */
    boolean canDraw() {
        return true;
    }

    /**
     * The hit area is the source rectangle grown by three times the context's margins on each
     * axis.
     */
    void computeHitBounds(DrawContext dc, Bounds source, Bounds result) {
        result.copyFrom(source);
        result.inflate(dc.horizontalMargin * 3, dc.verticalMargin * 3);
    }

    void onPostRead() throws F1Exception {
    }

    void onPreDraw() {
    }

    /**
     * Turns an RGB value into a palette entry, using the index argument as the palette slot hint.
     * getPaletteIndex below does the reverse through toRgb.
     */
    int getPaletteColor(int rgb, int index) {
        return this.sheet.book.getPalette().toIndex(rgb, index);
    }

    int getPaletteIndex(int color) {
        return this.sheet.book.getPalette().toRgb(color);
    }

    /**
     * Objects without an arrow inherit this, so every arrow getter and setter on them throws code
     * 37.
     */
    ConnectorShape getArrow() throws F1Exception {
        throw new F1Exception((short) 37);
    }

    /**
     * Turns a missing brush into code 37 so that the pattern accessors fail instead of using null.
     */
    private ClipHelper requireBrush() throws F1Exception {
        ClipHelper brush = this.getBrush();
        if (brush == null) {
            throwF1Exception((short) 37);
        }

        return brush;
    }

    public ClipHelper getBrush() {
        return null;
    }

    public PenStyle getPen() {
        return null;
    }

    private PenStyle requirePen() throws F1Exception {
        PenStyle pen = this.getPen();
        if (pen == null) {
            throwF1Exception((short) 37);
        }

        return pen;
    }

    /**
     * Tests whether a point lies inside the width × height box grown by pad on each side. For
     * width 10 and pad 3, x from -3 to 12 passes.
     */
    static boolean isInsideRect(int x, int y, int width, int height, int pad) {
        return x >= -pad && x < width + pad && y >= -pad && y < height + pad;
    }

    /**
     * Measures the point against the ellipse that fills width × height. The point is made relative
     * to the centre with y pointing up, and the ellipse point on the same ray is found through its
     * parametric angle (truncated to int).
     */
    static boolean isNearCircle(int width, int height, int x, int y, boolean edges) {
        double a = width / 2.0D;
        double b = height / 2.0D;
        double fx = x - a;
        double fy = b - y;
        double angle = Math.atan2(a * fy, b * fx);
        double fxi = (double) ((int) (a * Math.cos(angle)));
        double fyi = (double) ((int) (b * Math.sin(angle)));
        boolean outside;
        // With edges, the point must be within 3 horizontally and 9 vertically of that ellipse
        // point. Otherwise, the result is true when the point is no farther from the centre than
        // the ellipse: for width = height = 20, the centre (10, 10) gives 100 ≥ 0, so true.
        if (edges) {
            outside = Math.abs(fxi - fx) <= 3.0D && Math.abs(fyi - fy) <= 9.0D;
        } else {
            outside = fxi * fxi + fyi * fyi >= fx * fx + fy * fy;
        }

        return outside;
    }

    boolean isHandleVisible(Controller controller) {
        // Alt held down turns on the scaled-point path in moveDrag and selectForEdit.
        return controller.getAdapter().isAltDown();
    }

    public void update() {
        this.update(false);
    }

    /**
     * Called by updateObjs for each queued object. Subclasses can change what refreshing means.
     */
    protected void refreshObject() {
        this.update();
    }

    public void update(boolean forceFullUpdate) {
        // Every repaint request goes to the sheet, with the force flag passed through and the last
        // argument false.
        this.sheet.invalidateObject(this, forceFullUpdate, false);
    }

    /**
     * Book-wide lock, shared with every other object of the same book. Each call must be matched
     * by unlock, which this class does in finally blocks.
     */
    void lock() {
        this.sheet.book.getLock();
    }

    void unlock() {
        this.sheet.book.releaseLock();
    }

    int getAltHandleCount() {
        return 9;
    }

    Bounds getBoundsAt(com.f1j.paint.DrawContext dc, int width, int height) {
        return null;
    }

    /**
     * Clones onto the same sheet through copyTo.
     */
    public Obj clone(CopyInfo info) throws F1Exception {
        return this.copyTo(this.sheet, info);
    }

    public void filePrint(Adapter adapter, boolean unused, Object printJob) throws F1Exception {
    }

    /** A copy of this object on sheet, made through copyObject. */
    GRObject copyTo(SheetImpl sheet, CopyInfo info) throws F1Exception {
        return copyObject(sheet, info);
    }

    /** A new object of this type on sheet, with this object's settings. */
    GRObject copyObject(SheetImpl sheet, CopyInfo info) throws F1Exception {
        // createObject picks the implementation from the type code, and the copy then takes this
        // object's settings through copy(GRObject, CopyInfo).
        GRObject copy = createObject(getType(), sheet);
        copy.copy(this, info);
        return copy;
    }

    abstract void draw(DrawContext dc, ControlNode node, int width, int height, Bounds bounds);

    LightWeightComponent createComponent(Adapter adapter) {
        return adapter.createLightWeightComponent();
    }

    void onAttach(ControlNode node) throws F1Exception {
    }

    /**
     * Wraps this object for one view with its pixel rectangle. addLink then stores the node.
     */
    ControlNode createLink(DrawContext dc, int left, int top, int right, int bottom) {
        return new ControlNode(dc, this, left, top, right, bottom);
    }

    void addLink(ControlNode newLink) {
        // Nodes whose component is gone are unlinked first. removeLink leaves node.next unchanged,
        // so the loop can still continue from a removed node.
        for (ControlNode node = this.viewList; node != null; node = node.next) {
            if (node.component == null) {
                this.removeLink(node);
            }
        }

        // The new node becomes the head of the list, and the active component is rebuilt if it
        // belongs to the same view.
        newLink.next = this.viewList;
        this.viewList = newLink;
        this.detachActive(newLink);

    }

    void removeLink(ControlNode node) {
        if (this.viewList != null && node != null) {
            ControlNode last = null;
            ControlNode current = this.viewList;

            // Finds node and its predecessor. When node is at the head, the head moves to the next
            // node.
            while (current != null && current != node) {
                last = current;
                current = current.next;
            }

            if (last != null) {
                last.next = node.next;
            } else if (current != null) {
                this.viewList = current.next;
            }
        }

    }

    /**
     * Both checks require the stream's BIFF5 flag, and they compare the last record id with 11 or
     * 13.
     */
    protected boolean isVersion11(BinaryStream stream) {
        return stream.isBiff5Flag && stream.lastRecordId == 11;
    }

    protected boolean isVersion13(BinaryStream stream) {
        return stream.isBiff5Flag && stream.lastRecordId == 13;
    }

    /**
     * Selects the newer name and formula layout used by writeHeader, writeObj and the data-block
     * methods. It is true for the version-13 case or when the last record id is 5 or 12.
     */
    protected boolean usesUnicodeText(BinaryStream reader) {
        return this.isVersion13(reader) || reader.lastRecordId == 5 || reader.lastRecordId == 12;
    }

    /**
     * Writes a pen as a colour index, style and weight, then an auto flag. The version-13 format
     * keeps the style byte and the full weight short. The older format maps both to coarser codes
     * that readPenFormat converts back.
     */
    protected void writePenFormat(DataWriter stream, PenStyle format) throws Exception {
        byte colourIndex = (byte) stream.selectColorIndex(format.getColor(), 64);
        stream.writeByte(colourIndex);
        if (this.isVersion13(stream)) {
            stream.writeByte((byte) format.getStyle());
            stream.writeShort((short) format.getWeight());
        } else {
            // Older style codes. Styles 2 and 3 both become 2, which readPenFormat reads back as
            // style 3. Unknown styles are written as 0 (read back as style 1).
            switch (format.getStyle()) {
                case 1:
                    stream.writeByte((byte) 0);
                    break;
                case 2:
                case 3:
                    stream.writeByte((byte) 2);
                    break;
                case 4:
                    stream.writeByte((byte) 1);
                    break;
                case 5:
                    stream.writeByte((byte) 3);
                    break;
                case 6:
                    stream.writeByte((byte) 6);
                    break;
                case 7:
                    stream.writeByte((byte) 7);
                    break;
                case 8:
                    stream.writeByte((byte) 8);
                    break;
                case 9:
                    stream.writeByte((byte) 4);
                    break;
                case 255:
                    stream.writeByte((byte) -1);
                    break;
                default:
                    stream.writeByte((byte) 0);
            }

            // Weight is divided by 20 and rounded into four levels. For example, 30 gives 2.0, so
            // byte 2, which is read back as 40. A weight of 9 gives 0.95, so byte 0, which is read
            // back as 0.
            int w = (int) (format.getWeight() / 20.0D + 0.5D);
            if (w < 1) {
                stream.writeByte((byte) 0);
            } else if (w < 2) {
                stream.writeByte((byte) 1);
            } else if (w < 3) {
                stream.writeByte((byte) 2);
            } else {
                stream.writeByte((byte) 3);
            }
        }

        stream.writeByte(format.isAuto() ? (byte) 1 : (byte) 0);
    }

    protected void readPenFormat(BinaryReader reader, PenStyle style) throws Exception {
        // For a version-11 reader that is busy, the pen comes from the reader's drawing data and
        // no bytes are read here.
        if (this.isVersion11(reader) && reader.busy) {
            reader.setStyle(style);
        } else {
            // The first byte is the colour index, converted with slot 0. It is followed by the
            // version-13 style and weight, or the older codes decoded by the switches below.
            int index = BinaryReader.colorIndex(reader.readUByte(), 0);
            style.setColor(index);
            if (this.isVersion13(reader)) {
                style.setStyle(reader.readUByte());
                style.setWeight(reader.readShort());
            } else {
                switch (reader.readUByte()) {
                    case 0:
                        style.setStyle(1);
                        break;
                    case 1:
                        style.setStyle(4);
                        break;
                    case 2:
                        style.setStyle(3);
                        break;
                    case 3:
                        style.setStyle(5);
                        break;
                    case 4:
                        style.setStyle(9);
                        break;
                    case 5:
                    // Old style code 5 and 255 both become style 255. An unknown code leaves the
                    // pen style unchanged.
                    case 255:
                        style.setStyle(255);
                        break;
                    case 6:
                        style.setStyle(6);
                        break;
                    case 7:
                        style.setStyle(7);
                        break;
                    case 8:
                        style.setStyle(8);
                }

                index = reader.readUByte();
                // Weight levels 0 to 3 become 0, 20, 40 and 60. Other values leave the weight
                // unchanged.
                switch (index) {
                    case 0:
                        style.setWeight(0);
                        break;
                    case 1:
                        style.setWeight(20);
                        break;
                    case 2:
                        style.setWeight(40);
                        break;
                    case 3:
                        style.setWeight(60);
                }
            }

            // Only the lowest bit of the last byte is used as the auto flag.
            style.setAuto((reader.readUByte() & 1) != 0);
        }
    }

    public void readBrushURLName(BinaryReader reader) throws Exception {
        // The string is read only when this object has a brush, so objects without a brush do not
        // consume it.
        if (this.getBrush() != null) {
            String text = reader.readString();
            this.getBrush().setText(text);
        }

    }

    /**
     * Writes a brush as background, foreground, pattern and a dirty flag. In the older format, a
     * brush reporting isRef has its two colours swapped before writing, and readBrushFormat undoes
     * that with swapRowCol.
     */
    protected void writeBrushFormat(DataWriter stream, ClipHelper format) throws Exception {
        byte foreground = (byte) stream.selectColorIndex(format.getRow(), 65);
        byte background = (byte) stream.selectColorIndex(format.getCol(), 64);
        boolean version13 = this.isVersion13(stream);
        if (!version13 && format.isRef()) {
            byte pattern = foreground;
            foreground = background;
            background = pattern;
        }

        stream.writeByte(background);
        stream.writeByte(foreground);
        byte patternx = (byte) format.getType();
        // The older format has no patterns above 18, so those are written as pattern 1.
        if (!version13 && patternx > 18) {
            patternx = 1;
        }

        stream.writeByte(patternx);
        stream.writeByte(format.isDirty() ? (byte) 1 : (byte) 0);
        // Remembers the URL (version 13 only) so that writeObj can write it after the header
        // record. Any other case clears the value left by an earlier write.
        if (version13 && format.isText()) {
            this.patternUrl = format.getText();
        } else {
            this.patternUrl = null;
        }

    }

    protected void readBrushFormat(BinaryReader reader, ClipHelper format) throws Exception {
        // Mirror of readPenFormat: a busy version-11 reader supplies the brush itself.
        if (this.isVersion11(reader) && reader.busy) {
            reader.setBrush(format);
        } else {
            // The background byte goes to col (slot 0) and the foreground byte to row (slot 1).
            // Only bit 0 of the fourth byte is used.
            int colour = BinaryReader.colorIndex(reader.readUByte(), 0);
            format.setCol(colour);
            colour = BinaryReader.colorIndex(reader.readUByte(), 1);
            format.setRow(colour);
            int pattern = reader.readUByte();
            format.setType(pattern);
            pattern = reader.readUByte();
            format.setDirty((pattern & 1) != 0);
            if (!this.isVersion13(reader)) {
                format.swapRowCol();
            }

        }
    }

    /**
     * Opens the object record and writes the shared header fields. In the older format, an object
     * for which canDraw returns false is skipped: nothing is written and the method returns false.
     */
    protected boolean writeHeader(DataWriter writer) throws Exception {
        if (!this.usesUnicodeText(writer) && !this.canDraw()) {
            return false;
        } else {
            writer.beginRecord(this.usesUnicodeText(writer) ? (short) 32496 : (short) 93);
            // Each written object takes the writer's current bofType and increments it.
            writer.writeInt(writer.bofType++);
            writer.writeShort(this.getType());
            writer.writeShort((short) this.objectId);
            // Flag bits: 1 movable, 2 autoSize, 4 printable, 16 flipped, 128 linked (not for
            // version 11), 256 locked, 512 visible, 1024 printed. A new object gives 4 | 512 |
            // 1024 = 1540. read() decodes the same bits.
            writer.writeShort((short) ((this.movable ? 1 : 0)
                    | (this.autoSize ? 2 : 0)
                    | (this.printable ? 4 : 0)
                    | (this.flipped ? 16 : 0)
                    | (this.linked && !this.isVersion11(writer) ? 128 : 0)
                    | (this.locked ? 256 : 0)
                    | (this.visible ? 512 : 0)
                    | (this.printed ? 1024 : 0)));
            // Anchor written as column/row values, each followed by its fraction, in the order
            // left, top, right, bottom. read() expects them in this order.
            writer.writeShort((short) this.m_pos.getLeftCol());
            writer.writeColIndex(this.m_pos.fracLeft);
            writer.writeShort((short) this.m_pos.getTopRow());
            writer.writeColIndex(this.m_pos.fracTop);
            writer.writeShort((short) this.m_pos.getRightCol());
            writer.writeColIndex(this.m_pos.fracRight);
            writer.writeShort((short) this.m_pos.getBottomRow());
            writer.writeColIndex(this.m_pos.fracBottom);
            this.writeFormulaLen(writer);
            writer.writeZeros(2);
            String name = this.getNameForWrite(writer);
            // The older format writes the name length here, and writeNameField writes the
            // characters later in the data block. The newer format writes 0 here and puts the name
            // in its own record in writeObj.
            if (name != null && name.length() != 0 && !this.usesUnicodeText(writer)) {
                writer.writeByte((byte) writer.encodeString(name));
                writer.pendingText = null;
            } else {
                writer.writeByte((byte) 0);
            }

            writer.writeZeros(3);
            return true;
        }
    }

    /**
     * Reads from the object id onward. In the normal path the field order matches writeHeader, and
     * the method returns the formula byte count that the caller must still handle.
     */
    int read(BinaryReader reader) throws Exception {
        this.objectId = reader.readUShort();
        int flags = reader.readUShort();
        // A busy version-11 reader uses only the flip and print bits and takes position and name
        // from the drawing data, so 0 formula bytes are returned.
        if (this.isVersion11(reader) && reader.busy) {
            this.flipped = (flags & 1) != 0;
            this.printed = (flags & 16) != 0;
            this.linked = reader.hasDrawing();
            reader.setDrawingSource(this.m_pos);
            this.objectName = reader.getDrawingText();
            return 0;
        } else {
            this.movable = (flags & 1) != 0;
            this.autoSize = (flags & 2) != 0;
            this.printable = (flags & 4) != 0;
            this.flipped = (flags & 16) != 0;
            this.linked = (flags & 128) != 0;
            this.locked = (flags & 256) != 0;
            this.visible = (flags & 512) != 0;
            this.printed = (flags & 1024) != 0;
            int left = reader.readUShort();
            short leftFrac = reader.readShort();
            int top = reader.readUShort();
            short topFrac = reader.readShort();
            int right = reader.readUShort();
            short rightFrac = reader.readShort();
            int bottom = reader.readUShort();
            short bottomFrac = reader.readShort();
            // setAll takes the values in top, left, bottom, right order, so they are passed out of
            // the order they were read in.
            this.m_pos.setAll(top, topFrac, left, leftFrac, bottom, bottomFrac, right, rightFrac);
            this.formulaSize = reader.readUShort();
            reader.skipBytes(2);
            this.nameLen = reader.readUByte();
            reader.skipBytes(3);
            return this.formulaSize;
        }
    }

    /**
     * Turns off the BIFF5 flag and makes sure a text converter (from the book group's code page)
     * and a 64-byte scratch buffer exist. It returns the earlier converter for
     * restoreTextConverter.
     */
    protected TextConverter switchTextConverter(BinaryStream biff5Stream) {
        biff5Stream.isBiff5Flag = false;
        TextConverter saved = biff5Stream.textConverter;
        if (biff5Stream.textConverter == null) {
            biff5Stream.textConverter = Locale.getTextConverter(this.sheet.getBook().getGroup().getCodePage());
        }

        if (biff5Stream.extraBuffer == null) {
            biff5Stream.extraBuffer = new byte[64];
        }

        return saved;
    }

    protected void restoreTextConverter(BinaryStream biff5Stream, TextConverter saved) {
        // Sets the flag back to true whatever its earlier value, and puts the saved converter back
        // even when it was null.
        biff5Stream.isBiff5Flag = true;
        biff5Stream.textConverter = saved;
    }

    public void readName(BinaryReader reader) throws Exception {
        // For record 12, the name is a 16-bit length plus text, read with the code-page converter
        // switched in. Other records use readString.
        if (((BinaryStream) reader).lastRecordId == 12) {
            TextConverter saved = this.switchTextConverter((BinaryStream) reader);

            try {
                int length = reader.readUShort();
                this.setName(reader.readStringOfLength(length));
            } finally {
                this.restoreTextConverter((BinaryStream) reader, saved);
            }
        } else {
            this.setName(reader.readString());
        }
    }

    public boolean writeObj(DataWriter writer) throws Exception {
        // Closes the header record before writing the optional pattern-URL record and the name
        // record. When writeHeader skips the object, nothing else is written and false is
        // returned.
        if (!this.writeHeader(writer)) {
            return false;
        } else {
            writer.endRecord();
            if (this.patternUrl != null && this.patternUrl.length() > 0) {
                writer.beginRecord((short) 32309);
                writer.writeStringValue(this.patternUrl);
                writer.endRecord();
            }

            String name = this.getNameForWrite(writer);
            // The newer format puts the full name in its own record, written the same two ways
            // that readName reads it.
            if (this.usesUnicodeText(writer) && name != null && name.length() > 0) {
                writer.beginRecord((short) 32497);
                if (((BinaryStream) writer).lastRecordId == 12) {
                    TextConverter saved = this.switchTextConverter((BinaryStream) writer);

                    try {
                        writer.writeShort((short) writer.encodeString(name));
                        writer.writeStringData();
                    } finally {
                        this.restoreTextConverter((BinaryStream) writer, saved);
                    }
                } else {
                    writer.writeString(name);
                }

                writer.endRecord();
            }

            return true;
        }
    }

    /**
     * Maps type codes to mapper ids and builds the object with the sheet as its only argument.
     * Unknown codes, including 20 and -79, and any failure while building return null.
     */
    static GRObject createObject(short type, SheetImpl sheet) {
        try {
            int morph;
            switch (type) {
                case 0:
                    morph = 36;
                    break;
                case 1://line
                    morph = 22;
                    break;
                case 2://rectangle
                    morph = 19;
                    break;
                case 3://oval
                    morph = 27;
                    break;
                case 4://arc
                    morph = 26;
                    break;
                case 5://chart
                    morph = 21;
                    break;
                case 6://text
                    morph = 41;
                    break;
                case 7://button
                    morph = 20;
                    break;
                case 8://picture
                    morph = 23;
                    break;
                case 9://polygon
                    morph = 28;
                    break;
                case 11://excel checkbox
                case 102://checkbox
                    morph = 24;
                    break;
                case 101://dropdown
                    morph = 25;
                    break;
                case 12://radiobutton
                    morph = 37;
                    break;
                case 104://listbox
                    morph = 35;
                    break;
                default:
                    return null;
            }

            return (GRObject) Obj.getMapperInstance((short) morph, new Object[]{sheet});
        } catch (Throwable e) {
            return null;
        }
    }

    void readStart(BinaryReader reader) throws Exception {
        // The base read and write hooks only call failEof on the stream.
        reader.failEof();
    }

    void readEnd(BinaryReader reader) throws Exception {
        reader.failEof();
    }

    void readFinish(BinaryReader reader) throws Exception {
        reader.failEof();
    }

    void writeEnd(DataWriter writer) throws Exception {
        writer.failEof();
    }

    void setupComponent(LightWeightComponent component, View view) {
    }

    public void delete() {
        // Only sets the flag. The object stays in the chain, and getNextObject skips it.
        this.m_bDeleted = true;
    }

    void prepareDraw() {
    }

    void clearBounds(com.f1j.paint.DrawContext dc, Bounds bounds) {
        bounds.bottom = 0;
        bounds.right = 0;
        bounds.top = 0;
        bounds.left = 0;
    }

    /**
     * Counts down from getFormulaCount() - 1 to 0. The base count is 0, so nothing is marked.
     */
    void markFormulasUsed() {
        int i = this.getFormulaCount();

        while (i-- > 0) {
            this.getFormula(i).setUsed();
        }

    }

    void queueUpdate() {
        // Only objects shown in at least one view are queued. The object may be queued more than
        // once, and the adapter of the first view in the list is asked to update the GUI later.
        if (this.viewList != null) {
            if (pendingUpdates == null) {
                pendingUpdates = new Vector();
            }

            pendingUpdates.addElement(this);
            this.viewList.view.view.getAdapter().updateGUILater();
        }

    }

    public static void updateObjs() {
        // Objects are refreshed in the order they were queued, each one before it is removed, so
        // an object queued during a refresh is handled in the same call.
        if (pendingUpdates != null && pendingUpdates.size() > 0) {
            while (pendingUpdates.size() > 0) {
                ((GRObject) pendingUpdates.elementAt(0)).refreshObject();
                pendingUpdates.removeElementAt(0);
            }
        }

    }

    void setDataLink(RadioGroup link) {
        this.dataLink = link;
        // linked always follows whether a link is set.
        this.linked = this.dataLink != null;
    }

    RadioGroup getDataLink() {
        return this.dataLink;
    }

    boolean hasDataLink() {
        // linked can also come from a file or a format spec with no RadioGroup attached, so either
        // one counts.
        return this.linked || this.dataLink != null;
    }

    protected void skipBlock(BinaryReader reader) throws Exception {
        // The block is a 16-bit length followed by that many bytes. A zero length skips nothing.
        int length = reader.readUShort();
        if (length > 0) {
            reader.skipBytes(length);
        }

    }

    protected String readStringBlock(BinaryReader reader) throws Exception {
        int length = reader.readUShort();
        // Same layout as skipBlock. A zero length gives null rather than an empty string.
        return length > 0 ? reader.readStringOfLength(length) : null;
    }

    public void removeAllObjects(SelectionModel sel, boolean ungroup) throws F1Exception {
        throwF1Exception((short) 37);
    }

    /**
     * When the new node belongs to the view that holds the active component, the active view is
     * cleared and the component is rebuilt for the node.
     */
    private void detachActive(ControlNode node) {
    	if (this.activePanel != null && this.activePanel == node.view) {
            this.activePanel = null;
            this.createActiveComponent(node);
        }
    }

    LightWeightComponent createActiveComponent(ControlNode node) {
        return null;
    }

    /**
     * Writes the shared fields into the property stream. loadFormat reads them back through field
     * ids 1000 to 1010, in the same order and with the same getter/setter pairs, so a save
     * followed by a load keeps each field.
     */
    protected void saveFormat(PropertyStream stream) {
        stream.setType(this.objectId);
        stream.setName(this.objectName);
        stream.setLocked(this.locked);
        stream.setPrintable(this.visible);
        stream.setSelectable(this.movable);
        stream.setAutoSize(this.autoSize);
        stream.setHorizontalFlip(this.printable);
        stream.setVerticalFlip(this.flipped);
        stream.setCollapsed(this.linked);
        stream.setShadowed(this.printed);
        stream.setPlacement(this.m_pos);
    }

    protected void loadFormat(PropertyStream stream) {
        if (this.canLoadFormat(stream)) {
            try {
                // If converting values to indexes fails, nothing is loaded.
                stream.values2Indexes();
            } catch (F1Exception e) {
                return;
            }

            // Each field is applied only when the stream reports it as present for this object.
            // The others keep their current values.
            if (this.hasFormatField(stream, (short) 1000)) {
                this.objectId = stream.getType();
            }

            if (this.hasFormatField(stream, (short) 1001)) {
                this.objectName = stream.getName();
            }

            if (this.hasFormatField(stream, (short) 1002)) {
                this.locked = stream.isLocked();
            }

            if (this.hasFormatField(stream, (short) 1003)) {
                this.visible = stream.isPrintable();
            }

            if (this.hasFormatField(stream, (short) 1004)) {
                this.movable = stream.isSelectable();
            }

            if (this.hasFormatField(stream, (short) 1005)) {
                this.autoSize = stream.isAutoSize();
            }

            if (this.hasFormatField(stream, (short) 1006)) {
                this.printable = stream.isHorizontalFlip();
            }

            if (this.hasFormatField(stream, (short) 1007)) {
                this.flipped = stream.isVerticalFlip();
            }

            if (this.hasFormatField(stream, (short) 1008)) {
                this.linked = stream.isCollapsed();
            }

            if (this.hasFormatField(stream, (short) 1009)) {
                this.printed = stream.isShadowed();
            }

            if (this.hasFormatField(stream, (short) 1010)) {
                GRObjectPos pos = stream.getPosition();
                // The position is applied from the stream's doubles without the range check that
                // setPos does.
                this.m_pos.setFromDoubles(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
            }
        }

    }

    protected boolean canLoadFormat(PropertyStream stream) {
        return stream.accepts(this);
    }

    protected boolean hasFormatField(PropertyStream stream, short field) {
        return stream.hasField(field, this);
    }

    public ObjectFormatSpec getObjectFormat() {
        // Fills a new stream from this object and converts it to values before it is returned.
        PropertyStream stream = new PropertyStream(this);
        this.saveFormat(stream);
        stream.indexes2Values();
        return stream;
    }

    public void setObjectFormat(ObjectFormatSpec spec) throws F1Exception {
        // spec must be a PropertyStream. The object loads from it only when the stream accepts
        // this object, and loadFormat converts it to indexes again.
        if (this.canLoadFormat((PropertyStream) spec)) {
            ((PropertyStream) spec).values2Indexes();
            this.loadFormat((PropertyStream) spec);
        }

    }

    public int getAutoSizeWidth() {
        return 0;
    }

    public int getAutoSizeHeight() {
        return 0;
    }

    /**
     * In the older format, compiles the formula and writes its length plus 6, then returns the
     * compiled length. For example, 11 compiled bytes write 17 and return 11. A null formula or
     * the newer format writes 0 and returns 0.
     */
    protected int writeFormulaRef(DataWriter writer, CachedRange formula) throws Exception {
        if (formula != null && !this.usesUnicodeText(writer)) {
            if (this.usesUnicodeText(writer)) {
                writer.writeShort((short) 4);
                return 4;
            } else {
                int length = writer.compileFormula(formula, 0, 0, 0);
                writer.writeShort((short) (length + 6));
                return length;
            }

        } else {
            writer.writeShort((short) 0);
            return 0;
        }
    }

    /**
     * Writes the body for the length counted in the header: a 2-byte length, 4 zero bytes and the
     * compiled bytes, which is 6 bytes more than the formula itself.
     */
    protected void writeFormulaBody(DataWriter writer, CachedRange formula, int length) throws Exception {
        if (formula != null && length > 0 && !this.usesUnicodeText(writer)) {
            if (this.usesUnicodeText(writer)) {
                writer.writeFormulaIndex(formula);
            } else {
                writer.writeShort((short) length);
                writer.writeZeros(4);
                writer.writeFormulaBytes();
            }
        }

    }

    protected void readFormulaRef(BinaryReader reader) throws Exception {
        // Skips the formula bytes counted in the header. In the newer format nothing is read here.
        if (!this.usesUnicodeText(reader)) {
            reader.skipBytes(this.formulaSize);
        }
    }

    protected void writeFormulaLen(DataWriter writer) throws Exception {
        this.formulaLen = this.writeFormulaRef(writer, this.formula);
    }

    protected void writeFormulaData(DataWriter writer) throws Exception {
        if (!this.usesUnicodeText(writer)) {
            this.writeFormulaBody(writer, this.formula, this.formulaLen);
        }
    }

    protected void readNameField(BinaryReader reader) throws Exception {
        if (this.nameLen > 0 && !this.usesUnicodeText(reader)) {
            // Name length is a short while the BIFF5 flag is set, and a byte otherwise.
            int length = ((BinaryStream) reader).isBiff5Flag ? reader.readUShort() : reader.readUByte();
            this.setName(reader.readStringOfLength(length));
            // Skips a pad byte after an odd-length name so that the next field starts on an even
            // position. writeNameField writes the same pad.
            if (((BinaryStream) reader).pos % 2 != 0 && reader.remaining() > 0) {
                reader.skipBytes(1);
            }
        }

    }

    protected void writeNameField(DataWriter writer) throws Exception {
        String name = this.getNameForWrite(writer);
        // Writes the name in the older format, using the same length width rule and the same
        // padding as readNameField.
        if (name != null && name.length() > 0 && !this.usesUnicodeText(writer)) {
            if (((BinaryStream) writer).isBiff5Flag) {
                writer.writeShort((short) writer.encodeString(name));
            } else {
                writer.writeByte((byte) writer.encodeString(name));
            }

            writer.writeStringData();
            if (((BinaryStream) writer).pos % 2 != 0) {
                writer.writeByte((byte) 0);
            }
        }

    }

    protected void readDataBlock(BinaryReader reader) throws Exception {
        // Name before formula, in the same order as writeDataBlock. Both are left out in the newer
        // format.
        if (!this.usesUnicodeText(reader)) {
            this.readNameField(reader);
            this.readFormulaRef(reader);
        }
    }

    protected void writeDataBlock(DataWriter writer) throws Exception {
        if (!this.usesUnicodeText(writer)) {
            this.writeNameField(writer);
            this.writeFormulaData(writer);
        }
    }

    public boolean canDoCellUpdate() {
        return false;
    }

    public int getNumObjects() {
        return 0;
    }

    public GRObject getObject(int iObject) {
        return null;
    }

    public SheetImpl getSheet() {
        return this.sheet;
    }

    public BoundsRect getTwipsCoordinates() {
        return null;
    }

    public void draw(com.f1j.paint.DrawContext dc, int where, int what) {
    }

    public int getNextNonGroupObjectID() {
        return -1;
    }

    /**
     * Picks the resource string key for the object type and formats it with the id. Types not
     * listed, such as 11, 20 and -79, use key 16.
     */
    private String getDefaultName(int id) {
        //根据图形类型输出图形默认名称
        int key = 16;
        switch (this.getType()) {
            case eGroup:
                key = 7;
                break;
            case eLine:
                key = 9;
                break;
            case eRectangle:
                key = 14;
                break;
            case eOval:
                key = 11;
                break;
            case eArc:
                key = 2;
                break;
            case eChart:
                key = 4;
                break;
            case eText:
                key = 15;
                break;
            case eButton:
                key = 3;
                break;
            case ePicture:
                key = 8;
                break;
            case ePolygon:
                key = 12;
                break;
            case eRadioButton:
                key = 13;
                break;
            case eDropDown:
                key = 6;
                break;
            case eCheckBox:
                key = 5;
                break;
            case eListBox:
                key = 10;
        }

        return Resources.getResources(this.sheet.getBook().getGroup()).getFormattedString(key, Integer.toString(id));
    }

    boolean isFormula(String where) {
        // True when the trimmed text starts with '='. For example, " =A1" gives true and null
        // gives false.
        return where == null ? false : where.trim().startsWith("=");
    }

    String stripFormula(String what) {
        if (what != null) {
            // Trims and drops one leading '='. For example, "  =A1 " gives "A1" and "==A1" gives
            // "=A1". Text without '=' is returned trimmed, and null is returned as null.
            what = what.trim();
            if (what.startsWith("=")) {
                what = what.substring(what.indexOf("=") + 1);
            }
        }

        return what;
    }

    BookModel getBookModel() {
        // Built on first use around this sheet's book, then reused.
        if (this.bookModel == null) {
            this.bookModel = new BookModelImpl(this.sheet.book);
        }

        return this.bookModel;
    }

    boolean isDefinedName(String name) throws F1Exception {
        if (name != null) {
            String stripped = this.stripFormula(name);

            BookModel model = this.getBookModel();
            if (model != null) {
                int count = model.getDefinedNameCount();
                // Defined names are indexed from 1 to count. A match needs a name shown in the
                // dialog and an exact, case-sensitive equality with the text after stripFormula.
                for (int i = 1; i <= count; ++i) {
                    if (model.isShowDefinedNameInDlg(i) && stripped.equals(model.getDefinedName(i))) {
                        return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    protected CachedRange parseFormula(String text) throws F1Exception {
        // Null or empty text goes to throwF1BadArgument. Otherwise the text is parsed against this
        // sheet at row and column 0, using the group's locale settings, with the book lock held.
        if (text != null && text.length() >= 1) {
            CachedRange formula = null;
            this.lock();

            try {
                formula = this.sheet.book.getCalcEngine().parse(text, this.sheet.book, this.sheet, 0, 0, 0, this.sheet.book.getGroup().getBasicLocaleInfo());
            } finally {
                this.unlock();
            }

            if (formula == null) {
                throwF1BadArgument();
            }

            return formula;
        } else {
            throwF1BadArgument();
            return null;
        }
    }

    protected EvalResult evaluateFormula(CachedRange formula) throws F1Exception {
        // A null formula gives null without taking the lock. Otherwise it is evaluated against
        // this sheet at row and column 0 under the lock.
        if (formula == null) {
            return null;
        }

        this.lock();

        EvalResult result;
        try {
            result = this.sheet.book.getCalcEngine().evaluate(formula, this.sheet, 0, 0, false);
        } finally {
            this.unlock();
        }

        return result;
    }

    /**
     * Evaluates to exactly one range. Code 7 is reported when no ranges, no sheet or no book are
     * found, and code 14 when there is not exactly one range. A null evaluation result gives null.
     */
    protected RangeRef evaluateRange(CachedRange formula) throws F1Exception {
        RangeRef res = null;
        EvalResult result = this.evaluateFormula(formula);
        if (result == null) {
            return res;
        } else {
            this.lock();

            try {
                NameExpression name = new NameExpression();
                if (!result.collectRanges(name) || name.sheet == null || name.sheet.getBook() == null) {
                    throwF1Exception((short) 7);
                }

                if (name.size() != 1) {
                    throwF1Exception((short) 14);
                }

                res = new RangeRef(name.rangeAt(0), name.sheet);
            } finally {
                this.unlock();
            }

            return res;
        }
    }

    public String toString() {
        return super.toString();
    }

    /**
     * The newer format gets the full name. A shortened name makes the writer call
     * markNameTruncated.
     */
    private String getNameForWrite(DataWriter writer) {
        // the older record format only holds 31 characters of the name
        if (!this.usesUnicodeText(writer) && this.objectName != null && this.objectName.length() > 31) {
            writer.markNameTruncated();
            return this.objectName.substring(0, 31);
        }
        return this.objectName;
    }

    static {
        // The update queue starts empty and is created by the first queueUpdate.
        pendingUpdates = null;
    }
}
