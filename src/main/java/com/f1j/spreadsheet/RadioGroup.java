package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Vector;

/**
 * A group control that owns its child objects. Radio buttons (type 12) among them are mutually
 * exclusive, and the current choice can be mirrored into one linked cell.
 */
public class RadioGroup
  extends ControlBase
{
  private Vector objects;
  Bounds groupBounds;
  Bounds childBounds;
  private GRObject checkedChild;
  /**
   * Stays -1 until read sets it from the stored record.
   */
  private int nextObjectId;
  
  public RadioGroup(SheetImpl paramSheetImpl)
  {
    super(paramSheetImpl);
    this.objects = new Vector();
    this.groupBounds = new Bounds();
    this.childBounds = new Bounds();
    this.checkedChild = null;
    this.nextObjectId = -1;
  }
  
  public short getType()
  {
    return 0;
  }
  
  void draw(DrawContext paramDrawContext, ControlNode paramControlNode, int paramInt1, int paramInt2, Bounds paramBounds)
  {
    paramDrawContext.computeObjectRect(this.m_pos, this.groupBounds);
    int i = 0;
    // Stops at the first child found outside the group frame. With no children the flag stays 0,
    // so the block below never calls getObject(0) on an empty list.
    for (int j = 0; (j < this.objects.size()) && (i == 0); j++)
    {
      paramDrawContext.computeObjectRect(getObject(j).m_pos, this.childBounds);
      if (this.childBounds.left < this.groupBounds.left) {
        i = 1;
      } else if (this.childBounds.right > this.groupBounds.right) {
        i = 1;
      } else if (this.childBounds.top < this.groupBounds.top) {
        i = 1;
      } else if (this.childBounds.bottom > this.groupBounds.bottom) {
        i = 1;
      }
    }
    int k;
    int m;
    Bounds localBounds;
    // children reaching outside the group frame are scaled back into it
    if (i != 0)
    {
      localBounds = new Bounds();
      paramDrawContext.computeObjectRect(getObject(0).m_pos, localBounds);
      // localBounds grows to the union of all child rects.
      for (int j = 1; j < this.objects.size(); j++)
      {
        paramDrawContext.computeObjectRect(getObject(j).m_pos, this.childBounds);
        if (this.childBounds.left < localBounds.left) {
          localBounds.left = this.childBounds.left;
        }
        if (this.childBounds.right > localBounds.right) {
          localBounds.right = this.childBounds.right;
        }
        if (this.childBounds.top < localBounds.top) {
          localBounds.top = this.childBounds.top;
        }
        if (this.childBounds.bottom > localBounds.bottom) {
          localBounds.bottom = this.childBounds.bottom;
        }
      }
      k = this.groupBounds.right - this.groupBounds.left;
      m = this.groupBounds.bottom - this.groupBounds.top;
      int n = localBounds.right - localBounds.left;
      int i1 = localBounds.bottom - localBounds.top;
      ControlNode localControlNode;
      for (int i2 = 0; i2 < this.objects.size(); i2++)
      {
        paramDrawContext.computeObjectRect(getObject(i2).m_pos, this.childBounds);
        // Maps each edge linearly from the union onto the group frame and rounds to nearest.
        // Example: group left 100 with k 200, union left 50 with n 100; a child edge at 75 gives
        // 100 + 25*200/100 + 0.5 = 150.5, stored as 150.
        this.childBounds.left = ((int)(this.groupBounds.left + (double)((this.childBounds.left - localBounds.left) * k) / n + 0.5D));
        this.childBounds.top = ((int)(this.groupBounds.top + (double)((this.childBounds.top - localBounds.top) * m) / i1 + 0.5D));
        this.childBounds.right = ((int)(this.groupBounds.left + (double)((this.childBounds.right - localBounds.left) * k) / n + 0.5D));
        this.childBounds.bottom = ((int)(this.groupBounds.top + (double)((this.childBounds.bottom - localBounds.top) * m) / i1 + 0.5D));
        // The scaled rect is stored back as the child's position, so it lasts beyond this paint.
        paramDrawContext.setObjectBoundsFrom(getObject(i2).m_pos, this.childBounds);
        // In split views the nodes keep their bounds, because the split branch below paints the
        // children itself.
        if (!paramDrawContext.isSplit()) {
          for (localControlNode = getObject(i2).viewList; localControlNode != null; localControlNode = localControlNode.next) {
            localControlNode.updateBounds(this.childBounds.left, this.childBounds.top, this.childBounds.right, this.childBounds.bottom);
          }
        }
      }
    }
    if (paramDrawContext.isSplit())
    {
      computeRect(paramDrawContext, getPos(), this.groupBounds);
      for (int j = 0; j < this.objects.size(); j++)
      {
        GRObject localGRObject = getObject(j);
        computeRect(paramDrawContext, localGRObject.getPos(), this.childBounds);
        this.childBounds.offset(-this.groupBounds.left, -this.groupBounds.top);
        // Each child paints at its own origin. Painter and clip bounds shift by the child's offset
        // in the group, then shift back after it draws, so the next child starts from the group
        // origin again.
        paramDrawContext.painter.translate(-this.childBounds.left, -this.childBounds.top);
        paramBounds.offset(-this.childBounds.left, -this.childBounds.top);
        localGRObject.draw(paramDrawContext, paramControlNode, this.childBounds.right - this.childBounds.left, this.childBounds.bottom - this.childBounds.top, paramBounds);
        paramDrawContext.painter.translate(this.childBounds.left, this.childBounds.top);
        paramBounds.offset(this.childBounds.left, this.childBounds.top);
      }
    }
  }
  
  GRObject createCopy(SheetImpl paramSheetImpl, CopyInfo paramCopyInfo)
    throws F1Exception
  {
    RadioGroup localRadioGroup = new RadioGroup(paramSheetImpl);
    localRadioGroup.copy(this, paramCopyInfo);
    return localRadioGroup;
  }
  
  void copy(GRObject paramGRObject, CopyInfo paramCopyInfo)
    throws F1Exception
  {
    super.copy(paramGRObject, paramCopyInfo);
    RadioGroup localRadioGroup = (RadioGroup)paramGRObject;
    for (int i = 0; i < localRadioGroup.objects.size(); i++)
    {
      // Children are copied into this group's sheet and linked to the new group, not to the
      // source.
      GRObject localGRObject = localRadioGroup.getObject(i).copyTo(this.sheet, paramCopyInfo);
      this.objects.addElement(localGRObject);
      localGRObject.setDataLink(this);
    }
  }
  
  int read(BinaryReader paramBinaryReader)
    throws Exception
  {
    int i = super.read(paramBinaryReader);
    // After the base header come 4 skipped bytes and the next object id as a short. Only in
    // version 13 with at least 26 bytes left follow 16 skipped bytes, a 2-byte cell type and two
    // 4-byte ints for row and column (16+2+4+4 = 26), then the cell data.
    paramBinaryReader.skipBytes(4);
    this.nextObjectId = paramBinaryReader.readShort();
    if ((!isVersion13(paramBinaryReader)) || (paramBinaryReader.remaining() < 26))
    {
      // Older or shorter records carry no cell link.
      this.cellType = 0;
    }
    else
    {
      paramBinaryReader.skipBytes(16);
      this.cellType = ((short)paramBinaryReader.readUShort());
      this.cellRow = paramBinaryReader.readInt();
      this.cellCol = paramBinaryReader.readInt();
      readCellData(paramBinaryReader, false);
    }
    // The stored position is dropped; requireBrush rebuilds it from the children as they are
    // added.
    setPos(0.0D, 0.0D, 0.0D, 0.0D);
    return i;
  }
  
  void clearState()
  {
    for (int i = 0; i < this.objects.size(); i++) {
      getObject(i).clearState();
    }
  }
  
  protected boolean writeHeader(DataWriter paramDataWriter)
    throws Exception
  {
    // Version 11 output gets no group record of its own, only the children, and the method then
    // returns false even when every child was written.
    boolean bool = isVersion11(paramDataWriter);
    if (!bool)
    {
      if (!super.writeHeader(paramDataWriter)) {
        return false;
      }
      // Mirrors the layout read expects. The id written is the next object's, or 0 when there is
      // none.
      paramDataWriter.writeZeros(4);
      paramDataWriter.writeShort(this.nextObject == null ? 0 : (short)this.nextObject.objectId);
      paramDataWriter.writeZeros(16);
      if (isVersion13(paramDataWriter))
      {
        paramDataWriter.writeShort(this.cellType);
        paramDataWriter.writeInt(this.cellRow);
        paramDataWriter.writeInt(this.cellCol);
        writeCellData(paramDataWriter, false);
      }
      paramDataWriter.endRecord();
    }
    for (int i = 0; i < this.objects.size(); i++) {
      if (!getObject(i).writeObj(paramDataWriter)) {
        return false;
      }
    }
    return !bool;
  }
  
  /**
   * Converts a fractional object position to a pixel rect through a temporary anchor.
   */
  static void computeRect(DrawContext paramDrawContext, GRObjectPos paramGRObjectPos, Bounds paramBounds)
  {
    AnchorWriter localAnchorWriter = new AnchorWriter();
    localAnchorWriter.setFromDoubles(paramGRObjectPos.getX1(), paramGRObjectPos.getY1(), paramGRObjectPos.getX2(), paramGRObjectPos.getY2());
    paramDrawContext.computeObjectRect(localAnchorWriter, paramBounds);
  }
  
  /**
   * Inverse of computeRect: turns pixel edges into a fractional position stored into the given
   * pos.
   */
  static void setPosFromPixels(DrawContext paramDrawContext, GRObjectPos paramGRObjectPos, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    AnchorWriter localAnchorWriter = new AnchorWriter();
    paramDrawContext.setObjectBounds(localAnchorWriter, paramInt1, paramInt2, paramInt3, paramInt4);
    paramGRObjectPos.copyFrom(localAnchorWriter.toObjectPos());
  }
  
  /**
   * Sets the group position to the union of its children's non-degenerate positions, or to all
   * zeros when there are no children.
   */
  void requireBrush()
  {
    try
    {
      if (!this.objects.isEmpty())
      {
        GRObjectPos localGRObjectPos1 = new GRObjectPos(0.0D, 0.0D, 0.0D, 0.0D);
        for (int i = 0; i < this.objects.size(); i++)
        {
          GRObjectPos localGRObjectPos2 = getObject(i).getPos();
          if (!localGRObjectPos2.isDegenerate()) {
            // The first usable child is copied rather than united, so the zero start value does
            // not join the union.
            if (localGRObjectPos1.isDegenerate()) {
              localGRObjectPos1.copyFrom(localGRObjectPos2);
            } else {
              localGRObjectPos1.unionWith(localGRObjectPos2);
            }
          }
        }
        setPos(localGRObjectPos1.getX1(), localGRObjectPos1.getY1(), localGRObjectPos1.getX2(), localGRObjectPos1.getY2());
      }
      else
      {
        setPos(0.0D, 0.0D, 0.0D, 0.0D);
      }
    }
    catch (F1Exception localF1Exception) {}
  }
  
  public void addObject(GRObject paramGRObject)
  {
    // Taken before the child joins, so a checked button (one read from a file) does not count
    // against itself.
    int i = getCheckedIndex();
    this.objects.addElement(paramGRObject);
    paramGRObject.setDataLink(this);
    // A radio button joining a group that already has a checked button is unchecked, which keeps
    // at most one checked.
    if (paramGRObject.getType() == 12) {
      try
      {
        RadioButton localRadioButton = (RadioButton)paramGRObject;
        if (i >= 0) {
          localRadioButton.setChecked(false);
        }
      }
      catch (F1Exception localF1Exception) {}
    }
    // The group now owns the child, so the child leaves the sheet's top-level list.
    if (this.sheet.objectList.indexOf(paramGRObject) != null) {
      this.sheet.objectList.remove(paramGRObject);
    }
    // Both this group and any enclosing group are resized to cover the new child.
    requireBrush();
    if (getDataLink() != null) {
      getDataLink().requireBrush();
    }
    // Chains the previous last child to the new one, keeping nextObject in list order.
    if (this.objects.size() >= 2) {
      getObject(this.objects.size() - 2).nextObject = paramGRObject;
    }
  }
  
  /**
   * Hands every child back to the sheet's object list, unlinked and optionally selected. Only when
   * paramBoolean is true are the children cleared and the group itself removed.
   */
  public void removeAllObjects(SelectionModel paramSelectionModel, boolean paramBoolean)
    throws F1Exception
  {
    for (int i = this.objects.size() - 1; i >= 0; i--)
    {
      GRObject localGRObject = getObject(i);
      localGRObject.setDataLink((RadioGroup)null);
      localGRObject.prevObject = (localGRObject.nextObject = null);
      this.sheet.objectList.append(localGRObject);
      if (paramSelectionModel != null) {
        paramSelectionModel.addObject(localGRObject);
      }
    }
    if (paramBoolean)
    {
      this.objects.removeAllElements();
      this.sheet.removeGRObject(this);
      this.sheet.updateObjects();
    }
  }
  
  ControlNode createLink(DrawContext paramDrawContext, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    return new GroupViewNode(paramDrawContext, this, paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  boolean hit(Controller paramController, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, MouseInteraction paramMouseInteraction)
  {
    this.handleType = 8;
    DrawContext localDrawContext;
    // Handles are tested first, and only when paramBoolean is set.
    if ((paramBoolean) && (hitHandle(paramController, paramInt1, paramInt2, paramInt3, paramInt4, paramMouseInteraction))) {
      return true;
    }
    // Coordinates are relative to the group; anything outside its width and height misses.
    if ((paramInt3 < 0) || (paramInt3 >= paramInt1) || (paramInt4 < 0) || (paramInt4 >= paramInt2)) {
      return false;
    }
    localDrawContext = paramController.view.getPainter(63);
    computeRect(localDrawContext, getPos(), this.groupBounds);
    for (int i = 0; i < this.objects.size(); i++)
    {
      GRObject localGRObject = getObject(i);
      computeRect(localDrawContext, localGRObject.getPos(), this.childBounds);
      // Child rects are made relative to the group, and each child is tested with coordinates
      // relative to its own corner. The first child that accepts wins.
      this.childBounds.offset(-this.groupBounds.left, -this.groupBounds.top);
      if ((paramInt3 >= this.childBounds.left) && (paramInt3 <= this.childBounds.right) && (paramInt4 >= this.childBounds.top) && (paramInt4 <= this.childBounds.bottom) && (localGRObject.hit(paramController, this.childBounds.right - this.childBounds.left, this.childBounds.bottom - this.childBounds.top, paramInt3 - this.childBounds.left, paramInt4 - this.childBounds.top, paramBoolean, paramMouseInteraction))) {
        return true;
      }
    }
    return false;
  }
  
  boolean shouldInvertDrag(Controller paramController)
  {
    // No inversion while this group is itself being dragged.
    return this.dragging ? false : paramController.getAdapter().isInvertOnDrag();
  }
  
  boolean startDrag(Controller paramController, Bounds paramBounds, int paramInt1, int paramInt2)
  {
    for (int i = 0; i < this.objects.size(); i++)
    {
      GRObject localGRObject = getObject(i);
      computeRect(paramController.view.getPainter(63), localGRObject.getPos(), this.childBounds);
      if ((paramInt1 >= this.childBounds.left) && (paramInt1 <= this.childBounds.right) && (paramInt2 >= this.childBounds.top) && (paramInt2 <= this.childBounds.bottom))
      {
        // The child under the point is remembered so later hover and click calls go to it.
        this.checkedChild = localGRObject;
        return localGRObject.startDrag(paramController, this.childBounds, paramInt1, paramInt2);
      }
    }
    return false;
  }
  
  boolean updateHover(Controller paramController, int paramInt1, int paramInt2)
  {
    return this.checkedChild == null ? false : this.checkedChild.updateHover(paramController, paramInt1, paramInt2);
  }
  
  boolean clickAt(Controller paramController, int paramInt1, int paramInt2)
  {
    return this.checkedChild == null ? false : this.checkedChild.clickAt(paramController, paramInt1, paramInt2);
  }
  
  public GRObject getObject(int paramInt)
  {
    return (GRObject)this.objects.elementAt(paramInt);
  }
  
  public int getNumObjects()
  {
    return this.objects.size();
  }
  
  /**
   * Writes the first child's format, then merges each other child's format into it.
   */
  protected void saveFormat(PropertyStream paramPropertyStream)
  {
    if (this.objects.size() > 0)
    {
      getObject(0).saveFormat(paramPropertyStream);
      for (int i = 1; i < this.objects.size(); i++) {
        paramPropertyStream.mergeWith((PropertyStream)getObject(i).getObjectFormat());
      }
    }
  }
  
  protected void loadFormat(PropertyStream paramPropertyStream)
  {
    for (int i = 0; i < this.objects.size(); i++) {
      getObject(i).loadFormat(paramPropertyStream);
    }
  }
  
  /**
   * Only a group that contains a radio button can write to its linked cell.
   */
  public boolean canDoCellUpdate()
  {
    for (int i = 0; i < this.objects.size(); i++) {
      if (getObject(i).getType() == 12) {
        return true;
      }
    }
    return false;
  }
  
  // -79 when the linked cell holds no value
  private int getNumericValue()
  {
    Cell localCell = this.sheet.getCell(this.cellRow, this.cellCol);
    return (localCell != null) && (localCell.hasValue()) ? (int)this.sheet.getNumber(this.cellRow, this.cellCol, false) : -79;
  }
  
  private String getCellText()
  {
    try
    {
      Cell localCell = this.sheet.getCell(this.cellRow, this.cellCol);
      return (localCell != null) && (localCell.hasValue()) ? this.sheet.getCellString(this.cellRow, this.cellCol, false) : "";
    }
    catch (Throwable localThrowable) {}
    return "";
  }
  
  /**
   * Radio buttons are numbered from the end of the list, so the last one is 0; other children are
   * skipped. Example: [radio A, label, radio C] with A checked gives 1. Returns -1 when none is
   * checked or on any error.
   */
  private int getCheckedIndex()
  {
    try
    {
      int i = -1;
      for (int j = this.objects.size() - 1; j >= 0; j--) {
        if (getObject(j).getType() == 12)
        {
          i++;
          if (((RadioButton)getObject(j)).isChecked()) {
            return i;
          }
        }
      }
      return -1;
    }
    catch (Throwable localThrowable) {}
    return -1;
  }
  
  /**
   * Scans from the front and returns "" when none is checked.
   */
  private String getCheckedText()
  {
    try
    {
      for (int i = 0; i < this.objects.size(); i++) {
        if ((getObject(i).getType() == 12) && (((RadioButton)getObject(i)).isChecked())) {
          return ((RadioButton)getObject(i)).getText();
        }
      }
      return "";
    }
    catch (Throwable localThrowable) {}
    return "";
  }
  
  public void pushValueToCell()
  {
    if (canDoCellUpdate())
    {
      lock();
      try
      {
        int i;
        // Type 1 writes the checked index as a number, type 2 the checked button's text, and other
        // types write nothing. The cell is set only when its value differs. Any error is dropped,
        // and finally still releases the lock.
        switch (this.cellType)
        {
        case 1: 
          i = getCheckedIndex();
          if (getNumericValue() != i) {
            this.sheet.setNumber(this.cellRow, this.cellCol, i);
          }
          break;
        case 2: 
          String str = getCheckedText();
          if (!getCellText().equals(str)) {
            this.sheet.setText(this.cellRow, this.cellCol, str);
          }
          break;
        }
      }
      catch (Throwable localThrowable)
      {
        return;
      }
      finally
      {
        unlock();
      }
    }
  }
  
  /**
   * Restores the checked button from the linked cell after loading. An empty or missing cell
   * leaves the buttons as they were read.
   */
  void onPostRead()
    throws F1Exception
  {
    super.onPostRead();
    if (this.cellType != 0)
    {
      Cell localCell = this.sheet.getCell(this.cellRow, this.cellCol);
      if ((localCell != null) && (localCell.hasValue()))
      {
        // Text link: the first radio button whose label equals the cell text is checked.
        if (this.cellType == 2)
        {
          String str = getCellText();
          for (int i = 0; i < this.objects.size(); i++) {
            if (getObject(i).getType() == 12)
            {
              RadioButton localRadioButton = (RadioButton)getObject(i);
              if (str.equals(localRadioButton.getText()))
              {
                localRadioButton.setChecked(true);
                return;
              }
            }
          }
        }
        else
        {
          // Numeric link: uses the same end-first numbering as getCheckedIndex. A negative or too
          // large value checks nothing.
          int j = getNumericValue();
          for (int i = this.objects.size() - 1; i >= 0; i--) {
            if (getObject(i).getType() == 12)
            {
              if (j == 0)
              {
                ((RadioButton)getObject(i)).setChecked(true);
                return;
              }
              j--;
            }
          }
        }
        return;
      }
    }
  }
  
  public int getValue()
    throws F1Exception
  {
    return getCheckedIndex();
  }
  
  public String getText()
    throws F1Exception
  {
    return getCheckedText();
  }
  
  /**
   * Does nothing when that index is already checked. Uses the end-first numbering of
   * getCheckedIndex; an index past the last radio button raises a bad argument error.
   */
  public void setValue(int paramInt)
    throws F1Exception
  {
    if (getCheckedIndex() != paramInt)
    {
      int i;
      // -1 clears the selection
      if (paramInt == -1)
      {
        for (i = 0; i < this.objects.size(); i++) {
          if (getObject(i).getType() == 12) {
            ((RadioButton)getObject(i)).setChecked(false);
          }
        }
        return;
      }
      for (i = this.objects.size() - 1; i >= 0; i--) {
        if (getObject(i).getType() == 12)
        {
          if (paramInt == 0)
          {
            ((RadioButton)getObject(i)).setChecked(true);
            return;
          }
          paramInt--;
        }
      }
      Obj.throwF1BadArgument();
    }
  }
  
  /**
   * An empty string unchecks all buttons. Otherwise the first radio button with that label is
   * checked, and a text matching none raises a bad argument error.
   */
  public void setText(String paramString)
    throws F1Exception
  {
    if (!paramString.equals(getCheckedText()))
    {
      if (paramString.length() < 1)
      {
        for (int i = 0; i < this.objects.size(); i++) {
          if (getObject(i).getType() == 12) {
            ((RadioButton)getObject(i)).setChecked(false);
          }
        }
        return;
      }
      for (int i = 0; i < this.objects.size(); i++) {
        if ((getObject(i).getType() == 12) && (paramString.equals(((RadioButton)getObject(i)).getText())))
        {
          ((RadioButton)getObject(i)).setChecked(true);
          return;
        }
      }
      Obj.throwF1BadArgument();
    }
  }
  
  public int getNextNonGroupObjectID()
  {
    return this.nextObjectId;
  }
  
  public int getFormulaCount()
  {
    int i = 0;
    if (this.objects != null)
    {
      for (int j = 0; j < this.objects.size(); j++) {
        i += getObject(j).getFormulaCount();
      }
      return i;
    }
    return i;
  }
  
  /**
   * Indexes run across the children in list order. Example: formula counts 2 and 3 with index 3;
   * the running total reaches 5 at the second child, which gets local index 3 - (5 - 3) = 1.
   * Indexes past the total give null.
   */
  public CachedRange getFormula(int paramInt)
  {
    if (this.objects != null)
    {
      int i = 0;
      for (int j = 0; j < this.objects.size(); j++)
      {
        int k = getObject(j).getFormulaCount();
        i += k;
        if (i > paramInt) {
          return getObject(j).getFormula(paramInt - (i - k));
        }
      }
      return null;
    }
    return null;
  }
  
  /**
   * Uses the same flattened indexing as getFormula.
   */
  public FormulaContainer getFormulaContainer(int paramInt)
  {
    if (this.objects != null)
    {
      int i = 0;
      for (int j = 0; j < this.objects.size(); j++)
      {
        int k = getObject(j).getFormulaCount();
        i += k;
        if (i > paramInt) {
          return getObject(j).getFormulaContainer(paramInt - (i - k));
        }
      }
      return null;
    }
    return null;
  }
}
