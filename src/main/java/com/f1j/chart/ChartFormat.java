/*
 * Holds a chart element's format: on top of the base FormatImpl attributes it keeps data-label,
 * marker, fill-shadow and linked-number-format settings, each tracked under a chart property code
 * from 500 to 508. The changed and defined bits for those codes sit after the base attributes.
 * Every setter first records whether the value changed, then stores it, then marks the property
 * defined, and the has... queries read those bits back in groups. Marker colours can be set either
 * as a colour or as a palette index, and values2Indexes and indexes2Values convert between the two
 * through the palette of the model's layout.
 */
package com.f1j.chart;

import com.f1j.paint.Font2;
import com.f1j.paint.PaintFormat;
import com.f1j.paint.Palette;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatImpl;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

/**
 * Chart property codes used here: 500 label type, 501 label position, 502 marker style, 503 marker
 * foreground, 504 marker background, 505 marker size, 506 marker auto, 507 linked number format,
 * 508 fill shadow.
 */
public class ChartFormat extends FormatImpl implements Format {
   private boolean fillShadow;
   private boolean valueFormatLinked;
   private boolean markerAuto;
   /**
    * True when the marker background was last set as a colour rather than a palette index;
    * values2Indexes derives the index only in that case.
    */
   private boolean markerBackgroundByColor;
   /**
    * Same as markerBackgroundByColor, for the foreground.
    */
   private boolean markerForegroundByColor;
   private short dataLabelPosition;
   private short dataLabelType;
   private short markerStyle;
   private int markerBackground;
   private int markerBackgroundIndex;
   private int markerForeground;
   private int markerForegroundIndex;
   private int markerSize;
   /**
    * Owning model; it supplies the group, and its layout supplies the palette and the style
    * merging used by applyMarkerFormat.
    */
   private ChartModelImpl model;
   /**
    * Scratch font reused across applyMarkerFormat calls until the format set keeps it as the
    * shared style.
    */
   private Font2 markerFont;

   ChartFormat(ChartModelImpl model) {
      this.model = model;
      this.init();
   }

   public short getDataLabelPosition() {
      return this.dataLabelPosition;
   }

   public short getDataLabelType() {
      return this.dataLabelType;
   }

   public Group getGroup() {
      return this.model.getGroup();
   }

   public int getMarkerBackground() {
      return this.markerBackground;
   }

   public int getMarkerBackgroundIndex() {
      return this.markerBackgroundIndex;
   }

   public int getMarkerForeground() {
      return this.markerForeground;
   }

   public int getMarkerForegroundIndex() {
      return this.markerForegroundIndex;
   }

   public int getMarkerSize() {
      return this.markerSize;
   }

   public short getMarkerStyle() {
      return this.markerStyle;
   }

   public Palette getPalette() {
      return this.getFormatSet().getPalette2();
   }

   public void indexes2Values() {
      super.indexes2Values();
      // -1 stays -1 instead of being looked up, here and in values2Indexes.
      this.markerBackground = this.markerBackgroundIndex == -1 ? -1 : this.getPaletteColor(this.markerBackgroundIndex);
      this.markerForeground = this.markerForegroundIndex == -1 ? -1 : this.getPaletteColor(this.markerForegroundIndex);
   }

   public boolean hasChangedPattern() {
      // A fill-shadow change (508) also counts as a pattern change.
      return super.hasChangedPattern() || this.hasChanged((short)508);
   }

   public boolean hasLabelFormatSet() {
      // Label type (500) or label position (501).
      return this.hasDefined((short)500) || this.hasDefined((short)501);
   }

   public boolean isFillShadow() {
      return this.fillShadow;
   }

   public boolean isMarkerAuto() {
      return this.markerAuto;
   }

   /** True when the format sets anything a data point holds: pattern, line or number format. */
   public boolean hasPointFormat() {
      return this.hasUsedPattern() || this.hasUsedLine() || this.hasUsedValueFormat();
   }

   public boolean hasMarkerFormatSet() {
      // Any of marker style, foreground, background, size or auto (502 to 506).
      return this.hasDefined((short)502) || this.hasDefined((short)503) || this.hasDefined((short)504) || this.hasDefined((short)505) || this.hasDefined((short)506);
   }

   public boolean isValueFormatLinkedToDataSource() {
      return this.valueFormatLinked;
   }

   public boolean hasUsedValueFormat() {
      // A linked number format (507) counts as a used value format even when the base class
      // reports none.
      return super.hasUsedValueFormat() || this.hasDefined((short)507);
   }

   public void setFillShadow(boolean fillShadow) {
      // The changed bit compares against the old value, so it must be computed before the
      // assignment; setting the same value still marks the property defined.
      this.markChanged((short)508, this.fillShadow != fillShadow);
      this.fillShadow = fillShadow;
      this.markDefined((short)508, true);
   }

   public void setDataLabelPosition(short position) throws F1Exception {
      // The set... variants check through ChartDefaults and throw F1Exception on a bad argument;
      // the apply... variants store without checking.
      if (!ChartDefaults.isValidLabelPosition(position)) {
         Obj.throwF1BadArgument();
      }

      this.applyDataLabelPosition(position);
   }

   public void applyDataLabelPosition(short position) {
      this.markChanged((short)501, this.dataLabelPosition != position);
      this.dataLabelPosition = position;
      this.markDefined((short)501, true);
   }

   public void setDataLabelType(short type) throws F1Exception {
      if (!ChartDefaults.isValidLabelType(type)) {
         Obj.throwF1BadArgument();
      }

      this.applyDataLabelType(type);
   }

   public void applyDataLabelType(short type) {
      this.markChanged((short)500, this.dataLabelType != type);
      this.dataLabelType = type;
      this.markDefined((short)500, true);
   }

   public void setLineWeight(int weight) throws F1Exception {
      // Adds the chart's own weight check before the base setter runs.
      if (!ChartDefaults.isValidLineWeight(weight)) {
         Obj.throwF1BadArgument();
      }

      super.setLineWeight(weight);
   }

   public void setMarkerAuto(boolean markerAuto) {
      this.markChanged((short)506, this.markerAuto != markerAuto);
      this.markerAuto = markerAuto;
      this.markDefined((short)506, true);
   }

   public void setMarkerBackground(int color) {
      this.markChanged((short)504, this.markerBackground != color);
      this.markerBackground = color;
      // Colour and index share property 504; the flag records which one came last so
      // values2Indexes knows whether to derive the index.
      this.markerBackgroundByColor = true;
      this.markDefined((short)504, true);
   }

   public void setMarkerBackgroundIndex(int index) {
      this.markChanged((short)504, this.markerBackgroundIndex != index);
      this.markerBackgroundIndex = index;
      // The stored colour keeps its old value until indexes2Values recomputes it from this index.
      this.markerBackgroundByColor = false;
      this.markDefined((short)504, true);
   }

   public void setMarkerForeground(int color) {
      this.markChanged((short)503, this.markerForeground != color);
      this.markerForeground = color;
      this.markerForegroundByColor = true;
      this.markDefined((short)503, true);
   }

   public void setMarkerForegroundIndex(int index) {
      this.markChanged((short)503, this.markerForegroundIndex != index);
      this.markerForegroundIndex = index;
      this.markerForegroundByColor = false;
      this.markDefined((short)503, true);
   }

   public void setMarkerSize(int size) throws F1Exception {
      if (!ChartDefaults.isValidMarkerSize(size)) {
         Obj.throwF1BadArgument();
      }

      this.applyMarkerSize(size);
   }

   public void applyMarkerSize(int size) {
      this.markChanged((short)505, this.markerSize != size);
      this.markerSize = size;
      this.markDefined((short)505, true);
   }

   public void setMarkerStyle(short style) throws F1Exception {
      if (!ChartDefaults.isValidSymbol(style)) {
         Obj.throwF1BadArgument();
      }

      this.applyMarkerStyle(style);
   }

   public void applyMarkerStyle(short style) {
      this.markChanged((short)502, this.markerStyle != style);
      this.markerStyle = style;
      this.markDefined((short)502, true);
   }

   public void setValueFormatLinkedToDataSource(boolean linked) {
      this.markChanged((short)507, this.valueFormatLinked != linked);
      this.valueFormatLinked = linked;
      this.markDefined((short)507, true);
   }

   public void values2Indexes() throws F1Exception {
      super.values2Indexes();
      // An index that was set directly is kept as it is.
      if (this.markerBackgroundByColor) {
         this.markerBackgroundIndex = this.markerBackground == -1 ? -1 : this.convertPaletteIndex(this.markerBackground, 1);
      }

      if (this.markerForegroundByColor) {
         this.markerForegroundIndex = this.markerForeground == -1 ? -1 : this.convertPaletteIndex(this.markerForeground, 0);
      }

      // When property 16 is defined, the foreground index is overwritten with the palette index of
      // the line colour, after the conversion above; going through setMarkerForegroundIndex also
      // marks 503 changed and defined and clears markerForegroundByColor.
      if (this.hasDefined((short)16)) {
         this.setMarkerForegroundIndex(this.getPalette().getColorIndex(this.getLineColor()));
      }

   }

   // Chart-specific properties 500..508 are placed after the base properties
   protected int toBitIndex(short property) {
      // Example: with a base attribute count of 40, property 503 maps to bit 43; every other code
      // goes to the base mapping.
      return property >= 500 && property <= 508 ? super.getAttributeCount() + (property - 500) : super.toBitIndex(property);
   }

   protected boolean isSupportedProperty(short property) {
      return ChartDefaults.isSupportedProperty(property);
   }

   protected boolean isLineProperty(short property) {
      return ChartDefaults.isLineProperty(property);
   }

   protected boolean isFillProperty(short property) {
      return ChartDefaults.isFillProperty(property);
   }

   void applyLabelFormat(FormatSpec spec) {
      // Nothing happens unless the number format is linked to the data source, and a null spec is
      // ignored.
      if (this.valueFormatLinked && spec != null) {
         this.setValueFormatObject(spec);
      }

   }

   void applyMarkerFormat(ChartAxisData target) {
      if (this.hasUsedFont() && this.hasChangedFont()) {
         Font2 font = target.getTextObj();
         if (this.markerFont == null) {
            this.markerFont = new Font2(this.model.getGroup());
         }

         // The target's current font is copied, this format's font attributes are written over it
         // and the target's key is kept, so the merge sees the target's font with only these
         // changes.
         this.markerFont.copyFrom(font);
         this.writeFont(this.markerFont);
         this.markerFont.key = font.key;
         Font2 shared = this.getFormatSet().mergeStyle(this.markerFont);
         // When the format set keeps this very object as the shared style, the reference is
         // dropped so a later call cannot modify it; otherwise the scratch font is reused.
         if (shared == this.markerFont) {
            this.markerFont = null;
         }

         target.setTextObj(shared);
         // With property 6 defined, the target also takes this format's font colour index.
         if (this.hasDefined((short)6)) {
            target.setSourceIndex(this.getFontColorIndex());
         }

      }
   }

   /**
    * A chart line's pattern, color index, weight and auto flag go into the line attributes; a
    * value the setters reject leaves that attribute as it was.
    */
   void putPaintFormat(PaintFormat line) {
      try {
         // If the style setter throws, the weight setter is skipped too; the colour index and auto
         // flag below are applied in any case.
         this.setLineStyle((short)line.getPattern());
         this.setLineWeight(line.getWeight());
      } catch (F1Exception e) {
      }
      this.setLineColorIndex(line.getColor());
      this.setLineAuto(line.isAuto());
   }

   boolean hasPaintFormat() {
      return this.hasUsedLine();
   }

   void copyPaintFormatTo(PaintFormat line) {
      // Reverse of putPaintFormat: all four line attributes go into the given PaintFormat in one
      // call.
      line.set(this.getLineStyle(), this.getLineColorIndex(), this.getLineWeight(), this.isLineAuto());
   }

   private ChartDataSource getFormatSet() {
      return this.model.getLayout();
   }
}
