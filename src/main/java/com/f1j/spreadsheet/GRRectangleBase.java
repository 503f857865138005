/*
 * Adds a fill brush, a pen, and shape, lock and print flags to a graphic object. It draws and
 * hit-tests the box, copies the fields, and persists them to binary and property streams. Each of
 * those steps runs the GRObject version first, then handles the extra fields.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.PenStyle;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

abstract class GRRectangleBase extends GRObject {
  ClipHelper brush = new ClipHelper();
  PenStyle pen = new PenStyle();
  short shape;
  boolean locked2;
  boolean printable2;

  GRRectangleBase(SheetImpl sheet) {
    super(sheet);
  }

  boolean hit(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction) {
    // handleType is set before the handle test. The box test runs when handles are unchecked or
    // none is hit, and it is told whether the fill is empty.
    this.handleType = 8;
    return checkHandles && this.hitHandle(controller, width, height, x, y, interaction) ? true : super.isNearBox(x, y, width, height, this.getBrush().isEmpty());
  }

  void draw(DrawContext context, ControlNode node, int width, int height, Bounds clip) {
    context.graphics.setClipState(this.getBrush());
    context.graphics.setPenStyle(this.pen);
    context.graphics.drawBox(0, 0, width, height);
  }

  public ClipHelper getBrush() {
    return this.brush;
  }

  public PenStyle getPen() {
    return this.pen;
  }

  void copy(GRObject object, CopyInfo info) throws F1Exception {
    super.copy(object, info);
    // The source must be a GRRectangleBase, or the cast throws ClassCastException.
    GRRectangleBase base = (GRRectangleBase)object;
    this.getBrush().copyFrom(base.getBrush());
    this.getPen().copyFrom(base.getPen());
    this.shape = base.shape;
    this.locked2 = base.locked2;
    this.printable2 = base.printable2;
  }

  int read(BinaryReader reader) throws Exception {
    int result = super.read(reader);
    // Brush, pen and the flag word are present only for version-13 streams or for objects whose
    // type is not 0. writeHeader applies the same test.
    if (this.isVersion13((BinaryStream) reader) || this.getType() != 0) {
      this.readBrushFormat(reader, this.getBrush());
      this.readPenFormat(reader, this.getPen());
      // A version-11 stream read while reader.busy is set stops before the flag word.
      if (this.isVersion11((BinaryStream) reader) && reader.busy) {
        return result;
      }

      // bits 2-9 hold the shape, bit 0 locked, bit 1 printable
      int bits = reader.readShort();
      // Example: bits 21 gives shape (21 & 1020) >> 2 = 5, locked true and printable false. Only
      // eight bits of shape survive the mask.
      this.shape = (short)((bits & 1020) >> 2);
      this.locked2 = (bits & 1) != 0;
      this.printable2 = (bits & 2) != 0;
    }

    return result;
  }

  protected boolean writeHeader(DataWriter writer) throws Exception {
    if (!super.writeHeader(writer)) {
      return false;
    } else {
      if (this.isVersion13((BinaryStream) writer) || this.getType() != 0) {
        this.writeBrushFormat(writer, this.getBrush());
        this.writePenFormat(writer, this.getPen());
        // Packs the flags the way read expects them: shape 5, locked and not printable gives 20 |
        // 1 = 21.
        short bits = (short)(this.shape << 2);
        if (this.locked2) {
          bits = (short)(bits | 1);
        }

        if (this.printable2) {
          bits = (short)(bits | 2);
        }

        writer.writeShort(bits);
      }

      return true;
    }
  }

  protected void saveFormat(PropertyStream stream) {
    super.saveFormat(stream);
    stream.saveBrush(this.brush);
    stream.savePen(this.pen);
  }

  protected void loadFormat(PropertyStream stream) {
    // Brush and pen are replaced only when the stream holds them; otherwise the current ones stay.
    if (this.canLoadFormat(stream)) {
      super.loadFormat(stream);
      if (stream.hasBrush()) {
        stream.loadBrush(this.brush);
      }

      if (stream.hasPen()) {
        stream.loadPen(this.pen);
      }

    }
  }

  public String toString() {
    return super.toString();
  }
}
