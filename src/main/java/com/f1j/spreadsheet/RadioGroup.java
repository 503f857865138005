/*
 * Groups child drawing objects, radio buttons among them, in an ordered Vector and links each
 * child to itself through setDataLink. The group's position is kept as the union of its children's
 * positions by requireBrush. Drawing, hit-testing and dragging are handed down to the children in
 * pixel rectangles, with groupBounds and childBounds as shared scratch space. When cellType is 1
 * or 2, the checked button is mirrored to a linked cell, either as an index counted from the last
 * radio button or as the button's text. pushValueToCell writes that value and onPostRead restores
 * it after loading. Formula queries are flattened across the children.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Vector;

public class RadioGroup
  extends ControlBase
{
  private Vector objects;
  /**
   * Scratch rectangles overwritten by draw, hit and startDrag; their values only hold within one
   * such call.
   */
  Bounds groupBounds;
  Bounds childBounds;
  /**
   * Child under the last startDrag; updateHover and clickAt go to it, and do nothing while it is
   * null.
   */
  private GRObject checkedChild;
  /**
   * Read from the file and returned by getNextNonGroupObjectID; -1 until read.
   */
  private int nextObjectId;
  
  public RadioGroup(SheetImpl sheet)
  {
    super(sheet);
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
  
  void draw(DrawContext dc, ControlNode node, int width, int height, Bounds bounds)
  {
    dc.computeObjectRect(this.m_pos, this.groupBounds);
    int outside = 0;
    // Stops at the first child whose rect crosses any edge of the group's rect.
    for (int j = 0; (j < this.objects.size()) && (outside == 0); j++)
    {
      dc.computeObjectRect(getObject(j).m_pos, this.childBounds);
      if (this.childBounds.left < this.groupBounds.left) {
        outside = 1;
      } else if (this.childBounds.right > this.groupBounds.right) {
        outside = 1;
      } else if (this.childBounds.top < this.groupBounds.top) {
        outside = 1;
      } else if (this.childBounds.bottom > this.groupBounds.bottom) {
        outside = 1;
      }
    }
    int groupWidth;
    int groupHeight;
    Bounds union;
    // children reaching outside the group frame are scaled back into it
    if (outside != 0)
    {
      union = new Bounds();
      // outside can only be set by the loop above, so there is at least one child to start the
      // union from.
      dc.computeObjectRect(getObject(0).m_pos, union);
      // union grows to cover all child rects.
      for (int j = 1; j < this.objects.size(); j++)
      {
        dc.computeObjectRect(getObject(j).m_pos, this.childBounds);
        if (this.childBounds.left < union.left) {
          union.left = this.childBounds.left;
        }
        if (this.childBounds.right > union.right) {
          union.right = this.childBounds.right;
        }
        if (this.childBounds.top < union.top) {
          union.top = this.childBounds.top;
        }
        if (this.childBounds.bottom > union.bottom) {
          union.bottom = this.childBounds.bottom;
        }
      }
      groupWidth = this.groupBounds.right - this.groupBounds.left;
      groupHeight = this.groupBounds.bottom - this.groupBounds.top;
      int unionWidth = union.right - union.left;
      int unionHeight = union.bottom - union.top;
      ControlNode viewNode;
      for (int j = 0; j < this.objects.size(); j++)
      {
        dc.computeObjectRect(getObject(j).m_pos, this.childBounds);
        // Maps each edge linearly from the union onto the group frame and rounds to nearest.
        // Example: group left 100 and width 200, union left 50 and width 100; a child edge at
        // 75 gives 100 + 25*200/100 + 0.5 = 150.5, stored as 150.
        this.childBounds.left = ((int)(this.groupBounds.left + (double)((this.childBounds.left - union.left) * groupWidth) / unionWidth + 0.5D));
        this.childBounds.top = ((int)(this.groupBounds.top + (double)((this.childBounds.top - union.top) * groupHeight) / unionHeight + 0.5D));
        this.childBounds.right = ((int)(this.groupBounds.left + (double)((this.childBounds.right - union.left) * groupWidth) / unionWidth + 0.5D));
        this.childBounds.bottom = ((int)(this.groupBounds.top + (double)((this.childBounds.bottom - union.top) * groupHeight) / unionHeight + 0.5D));
        dc.setObjectBoundsFrom(getObject(j).m_pos, this.childBounds);
        // Without split, the child's view nodes are moved to the new bounds too; in split mode the
        // children are drawn below instead.
        if (!dc.isSplit()) {
          for (viewNode = getObject(j).viewList; viewNode != null; viewNode = viewNode.next) {
            viewNode.updateBounds(this.childBounds.left, this.childBounds.top, this.childBounds.right, this.childBounds.bottom);
          }
        }
      }
    }
    if (dc.isSplit())
    {
      computeRect(dc, getPos(), this.groupBounds);
      for (int j = 0; j < this.objects.size(); j++)
      {
        GRObject child = getObject(j);
        computeRect(dc, child.getPos(), this.childBounds);
        // Each child is drawn with the painter origin shifted by its group-relative offset. The
        // translation and bounds are restored after every child, so the next child starts from the
        // group's origin.
        this.childBounds.offset(-this.groupBounds.left, -this.groupBounds.top);
        dc.painter.translate(-this.childBounds.left, -this.childBounds.top);
        bounds.offset(-this.childBounds.left, -this.childBounds.top);
        child.draw(dc, node, this.childBounds.right - this.childBounds.left, this.childBounds.bottom - this.childBounds.top, bounds);
        dc.painter.translate(this.childBounds.left, this.childBounds.top);
        bounds.offset(this.childBounds.left, this.childBounds.top);
      }
    }
  }
  
  GRObject createCopy(SheetImpl sheet, CopyInfo copyInfo)
    throws F1Exception
  {
    RadioGroup group = new RadioGroup(sheet);
    group.copy(this, copyInfo);
    return group;
  }
  
  void copy(GRObject source, CopyInfo copyInfo)
    throws F1Exception
  {
    super.copy(source, copyInfo);
    RadioGroup sourceGroup = (RadioGroup)source;
    // Each child is copied onto this group's sheet and linked to the new group.
    for (int i = 0; i < sourceGroup.objects.size(); i++)
    {
      GRObject child = sourceGroup.getObject(i).copyTo(this.sheet, copyInfo);
      this.objects.addElement(child);
      child.setDataLink(this);
    }
  }
  
  int read(BinaryReader reader)
    throws Exception
  {
    int formulaSize = super.read(reader);
    reader.skipBytes(4);
    this.nextObjectId = reader.readShort();
    // Linked-cell data is read only for version 13 with at least 26 bytes left, which covers the
    // 16 skipped bytes, the 2-byte type and two 4-byte ints. Otherwise cellType 0 is set, which
    // onPostRead and pushValueToCell ignore.
    if ((!isVersion13(reader)) || (reader.remaining() < 26))
    {
      this.cellType = 0;
    }
    else
    {
      reader.skipBytes(16);
      this.cellType = ((short)reader.readUShort());
      this.cellRow = reader.readInt();
      this.cellCol = reader.readInt();
      readCellData(reader, false);
    }
    // The frame starts empty; requireBrush rebuilds it from the children as addObject adds them.
    setPos(0.0D, 0.0D, 0.0D, 0.0D);
    return formulaSize;
  }
  
  void clearState()
  {
    for (int i = 0; i < this.objects.size(); i++) {
      getObject(i).clearState();
    }
  }
  
  protected boolean writeHeader(DataWriter writer)
    throws Exception
  {
    boolean version11 = isVersion11(writer);
    // Version 11 writes no group record of its own, only the children, and then reports false.
    if (!version11)
    {
      if (!super.writeHeader(writer)) {
        return false;
      }
      // Mirrors read: 4 zero bytes, the next object's id (0 when none), 16 zero bytes and, for
      // version 13, the cell link.
      writer.writeZeros(4);
      writer.writeShort(this.nextObject == null ? 0 : (short)this.nextObject.objectId);
      writer.writeZeros(16);
      if (isVersion13(writer))
      {
        writer.writeShort(this.cellType);
        writer.writeInt(this.cellRow);
        writer.writeInt(this.cellCol);
        writeCellData(writer, false);
      }
      writer.endRecord();
    }
    for (int i = 0; i < this.objects.size(); i++) {
      // Stops and reports false at the first child that fails to write.
      if (!getObject(i).writeObj(writer)) {
        return false;
      }
    }
    return !version11;
  }
  
  static void computeRect(DrawContext dc, GRObjectPos pos, Bounds bounds)
  {
    // Converts the stored double coordinates to an anchor so the draw context can turn them into
    // pixels; setPosFromPixels goes the other way.
    AnchorWriter anchor = new AnchorWriter();
    anchor.setFromDoubles(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
    dc.computeObjectRect(anchor, bounds);
  }
  
  static void setPosFromPixels(DrawContext dc, GRObjectPos pos, int x1, int y1, int x2, int y2)
  {
    AnchorWriter anchor = new AnchorWriter();
    dc.setObjectBounds(anchor, x1, y1, x2, y2);
    pos.copyFrom(anchor.toObjectPos());
  }
  
  void requireBrush()
  {
    try
    {
      if (!this.objects.isEmpty())
      {
        GRObjectPos union = new GRObjectPos(0.0D, 0.0D, 0.0D, 0.0D);
        for (int i = 0; i < this.objects.size(); i++)
        {
          GRObjectPos childPos = getObject(i).getPos();
          // Degenerate child positions are skipped, and the first usable one seeds the union. If
          // every child is degenerate, the group ends up at all zeros.
          if (!childPos.isDegenerate()) {
            if (union.isDegenerate()) {
              union.copyFrom(childPos);
            } else {
              union.unionWith(childPos);
            }
          }
        }
        setPos(union.getX1(), union.getY1(), union.getX2(), union.getY2());
      }
      else
      {
        setPos(0.0D, 0.0D, 0.0D, 0.0D);
      }
    }
    catch (F1Exception e) {}
  }
  
  public void addObject(GRObject object)
  {
    // Taken before the child joins, so a checked button (one read from a file) does not count
    // against itself.
    int checkedIndex = getCheckedIndex();
    this.objects.addElement(object);
    object.setDataLink(this);
    if (object.getType() == eRadioButton) {
      try
      {
        RadioButton button = (RadioButton)object;
        if (checkedIndex >= 0) {
          button.setChecked(false);
        }
      }
      catch (F1Exception e) {}
    }
    // The child now belongs to the group, so it leaves the sheet's top-level object list.
    if (this.sheet.objectList.indexOf(object) != null) {
      this.sheet.objectList.remove(object);
    }
    requireBrush();
    // Refits this group, then the group this one is linked to, if any, so nested frames follow the
    // new child.
    if (getDataLink() != null) {
      getDataLink().requireBrush();
    }
    if (this.objects.size() >= 2) {
      // Chains the previous last child to the new one, keeping nextObject in list order.
      getObject(this.objects.size() - 2).nextObject = object;
    }
  }
  
  /**
   * Hands every child back to the sheet's object list, unlinked and optionally selected. Only when
   * ungroup is true are the children cleared and the group itself removed.
   */
  public void removeAllObjects(SelectionModel sel, boolean ungroup)
    throws F1Exception
  {
    // Walks from the last child back, so the children are appended to the sheet's list in reverse
    // order.
    for (int i = this.objects.size() - 1; i >= 0; i--)
    {
      GRObject child = getObject(i);
      child.setDataLink((RadioGroup)null);
      child.prevObject = (child.nextObject = null);
      this.sheet.objectList.append(child);
      if (sel != null) {
        sel.addObject(child);
      }
    }
    if (ungroup)
    {
      this.objects.removeAllElements();
      this.sheet.removeGRObject(this);
      this.sheet.updateObjects();
    }
  }
  
  ControlNode createLink(DrawContext dc, int left, int top, int right, int bottom)
  {
    return new GroupViewNode(dc, this, left, top, right, bottom);
  }
  
  boolean hit(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction)
  {
    this.handleType = 8;
    DrawContext dc;
    // Handles are tested first, and only when checkHandles is set.
    if ((checkHandles) && (hitHandle(controller, width, height, x, y, interaction))) {
      return true;
    }
    // x and y are relative to the group's own rect of size width by height; points outside it
    // miss.
    if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
      return false;
    }
    dc = controller.view.getPainter(63);
    computeRect(dc, getPos(), this.groupBounds);
    for (int i = 0; i < this.objects.size(); i++)
    {
      GRObject child = getObject(i);
      computeRect(dc, child.getPos(), this.childBounds);
      // Child rects are made relative to the group, and the point is shifted into the child's
      // frame. Example: group left 100, child left 130 and x 40 give the child x 10. The first
      // child that accepts the hit wins.
      this.childBounds.offset(-this.groupBounds.left, -this.groupBounds.top);
      if ((x >= this.childBounds.left) && (x <= this.childBounds.right) && (y >= this.childBounds.top) && (y <= this.childBounds.bottom) && (child.hit(controller, this.childBounds.right - this.childBounds.left, this.childBounds.bottom - this.childBounds.top, x - this.childBounds.left, y - this.childBounds.top, checkHandles, interaction))) {
        return true;
      }
    }
    return false;
  }
  
  boolean shouldInvertDrag(Controller controller)
  {
    return this.dragging ? false : controller.getAdapter().isInvertOnDrag();
  }
  
  boolean startDrag(Controller controller, Bounds bounds, int x, int y)
  {
    for (int i = 0; i < this.objects.size(); i++)
    {
      GRObject child = getObject(i);
      computeRect(controller.view.getPainter(63), child.getPos(), this.childBounds);
      // Unlike in hit, the child rects here are not offset by the group's position, so x and y are
      // compared in the coordinates computeRect returns.
      if ((x >= this.childBounds.left) && (x <= this.childBounds.right) && (y >= this.childBounds.top) && (y <= this.childBounds.bottom))
      {
        this.checkedChild = child;
        return child.startDrag(controller, this.childBounds, x, y);
      }
    }
    return false;
  }
  
  boolean updateHover(Controller controller, int x, int y)
  {
    return this.checkedChild == null ? false : this.checkedChild.updateHover(controller, x, y);
  }
  
  boolean clickAt(Controller controller, int x, int y)
  {
    return this.checkedChild == null ? false : this.checkedChild.clickAt(controller, x, y);
  }
  
  public GRObject getObject(int index)
  {
    return (GRObject)this.objects.elementAt(index);
  }
  
  public int getNumObjects()
  {
    return this.objects.size();
  }
  
  protected void saveFormat(PropertyStream stream)
  {
    if (this.objects.size() > 0)
    {
      // The first child's format is saved, then each other child's format is merged into the same
      // stream; loadFormat applies one stream to every child.
      getObject(0).saveFormat(stream);
      for (int i = 1; i < this.objects.size(); i++) {
        stream.mergeWith((PropertyStream)getObject(i).getObjectFormat());
      }
    }
  }
  
  protected void loadFormat(PropertyStream stream)
  {
    for (int i = 0; i < this.objects.size(); i++) {
      getObject(i).loadFormat(stream);
    }
  }
  
  public boolean canDoCellUpdate()
  {
    for (int i = 0; i < this.objects.size(); i++) {
      if (getObject(i).getType() == eRadioButton) {
        return true;
      }
    }
    return false;
  }
  
  // -79 when the linked cell holds no value
  private int getNumericValue()
  {
    // The number is truncated to int. getCheckedIndex never returns below -1, so an empty cell
    // never matches it and pushValueToCell writes.
    Cell cell = this.sheet.getCell(this.cellRow, this.cellCol);
    return (cell != null) && (cell.hasValue()) ? (int)this.sheet.getNumber(this.cellRow, this.cellCol, false) : -79;
  }
  
  private String getCellText()
  {
    try
    {
      Cell cell = this.sheet.getCell(this.cellRow, this.cellCol);
      return (cell != null) && (cell.hasValue()) ? this.sheet.getCellString(this.cellRow, this.cellCol, false) : "";
    }
    catch (Throwable e) {}
    return "";
  }
  
  private int getCheckedIndex()
  {
    try
    {
      int i = -1;
      // Counts radio buttons from the end of the list, so the last one is index 0. Example: [A
      // radio, label, B radio, C radio] with A checked scans C as 0, B as 1 and A as 2, and
      // returns 2. Returns -1 when none is checked or a call throws.
      for (int j = this.objects.size() - 1; j >= 0; j--) {
        if (getObject(j).getType() == eRadioButton)
        {
          i++;
          if (((RadioButton)getObject(j)).isChecked()) {
            return i;
          }
        }
      }
      return -1;
    }
    catch (Throwable e) {}
    return -1;
  }
  
  private String getCheckedText()
  {
    try
    {
      // Scans from the front and returns the first checked button's text; empty when none is
      // checked.
      for (int i = 0; i < this.objects.size(); i++) {
        if ((getObject(i).getType() == eRadioButton) && (((RadioButton)getObject(i)).isChecked())) {
          return ((RadioButton)getObject(i)).getText();
        }
      }
      return "";
    }
    catch (Throwable e) {}
    return "";
  }
  
  public void pushValueToCell()
  {
    // Groups with no radio button never touch the cell.
    if (canDoCellUpdate())
    {
      lock();
      try
      {
        int index;
        switch (this.cellType)
        {
        case 1: 
          index = getCheckedIndex();
          // Writes only when the cell differs, so an unchanged choice causes no cell update; a
          // cellType other than 1 or 2 writes nothing.
          if (getNumericValue() != index) {
            this.sheet.setNumber(this.cellRow, this.cellCol, index);
          }
          break;
        case 2: 
          String text = getCheckedText();
          if (!getCellText().equals(text)) {
            this.sheet.setText(this.cellRow, this.cellCol, text);
          }
          break;
        }
      }
      catch (Throwable e)
      {
        // Any failure ends the push silently; finally still unlocks.
        return;
      }
      finally
      {
        unlock();
      }
    }
  }
  
  void onPostRead()
    throws F1Exception
  {
    super.onPostRead();
    if (this.cellType != 0)
    {
      Cell cell = this.sheet.getCell(this.cellRow, this.cellCol);
      // An empty linked cell, or a value that matches no button, leaves the buttons as read from
      // the file.
      if ((cell != null) && (cell.hasValue()))
      {
        if (this.cellType == 2)
        {
          String text = getCellText();
          for (int i = 0; i < this.objects.size(); i++) {
            if (getObject(i).getType() == eRadioButton)
            {
              RadioButton button = (RadioButton)getObject(i);
              if (text.equals(button.getText()))
              {
                button.setChecked(true);
                return;
              }
            }
          }
        }
        else
        {
          int index = getNumericValue();
          // Same counting as getCheckedIndex: index 0 checks the last radio button, and a negative
          // index matches none.
          for (int i = this.objects.size() - 1; i >= 0; i--) {
            if (getObject(i).getType() == eRadioButton)
            {
              if (index == 0)
              {
                ((RadioButton)getObject(i)).setChecked(true);
                return;
              }
              index--;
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
  
  public void setValue(int value)
    throws F1Exception
  {
    if (getCheckedIndex() != value)
    {
      int i;
      // -1 clears the selection
      if (value == -1)
      {
        for (i = 0; i < this.objects.size(); i++) {
          if (getObject(i).getType() == eRadioButton) {
            ((RadioButton)getObject(i)).setChecked(false);
          }
        }
        return;
      }
      // Counts down from the last radio button. Example: with three buttons, value 0 checks the
      // last and value 2 the first; value 3 runs out and throws a bad-argument error.
      for (i = this.objects.size() - 1; i >= 0; i--) {
        if (getObject(i).getType() == eRadioButton)
        {
          if (value == 0)
          {
            ((RadioButton)getObject(i)).setChecked(true);
            return;
          }
          value--;
        }
      }
      Obj.throwF1BadArgument();
    }
  }
  
  public void setText(String text)
    throws F1Exception
  {
    if (!text.equals(getCheckedText()))
    {
      // An empty string unchecks all buttons; otherwise the first button whose text matches is
      // checked, and no match throws.
      if (text.length() < 1)
      {
        for (int i = 0; i < this.objects.size(); i++) {
          if (getObject(i).getType() == eRadioButton) {
            ((RadioButton)getObject(i)).setChecked(false);
          }
        }
        return;
      }
      for (int i = 0; i < this.objects.size(); i++) {
        if ((getObject(i).getType() == eRadioButton) && (text.equals(((RadioButton)getObject(i)).getText())))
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
    int count = 0;
    if (this.objects != null)
    {
      for (int j = 0; j < this.objects.size(); j++) {
        count += getObject(j).getFormulaCount();
      }
      return count;
    }
    return count;
  }
  
  public CachedRange getFormula(int index)
  {
    if (this.objects != null)
    {
      int total = 0;
      // Maps a flat index onto a child by running totals of formula counts. Example: counts [2, 0,
      // 3] and index 3 reach a total of 5 at child 2, which gets index 3 - (5 - 3) = 1. An index
      // past the total gives null.
      for (int j = 0; j < this.objects.size(); j++)
      {
        int childCount = getObject(j).getFormulaCount();
        total += childCount;
        if (total > index) {
          return getObject(j).getFormula(index - (total - childCount));
        }
      }
      return null;
    }
    return null;
  }
  
  public FormulaContainer getFormulaContainer(int index)
  {
    if (this.objects != null)
    {
      int total = 0;
      // Same running-total mapping as getFormula.
      for (int j = 0; j < this.objects.size(); j++)
      {
        int childCount = getObject(j).getFormulaCount();
        total += childCount;
        if (total > index) {
          return getObject(j).getFormulaContainer(index - (total - childCount));
        }
      }
      return null;
    }
    return null;
  }
}
