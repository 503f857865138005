package com.f1j.chart;

import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatImpl;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

/**
 * Chart format: adds data label, marker, fill shadow and value-format link properties, ids
 * 500..508, to the base format. Each setter records whether the value differs from the old one,
 * then marks the property defined.
 */
public class ChartFormat extends FormatImpl implements Format {
   private boolean fillShadow;
   private boolean valueFormatLinked;
   private boolean markerAuto;
   private boolean markerBackgroundByColor;
   private boolean markerForegroundByColor;
   private short dataLabelPosition;
   private short dataLabelType;
   private short markerStyle;
   private int markerBackground;
   private int markerBackgroundIndex;
   private int markerForeground;
   private int markerForegroundIndex;
   private int markerSize;
   private ChartModelImpl model;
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
      return this.getFormatSet().getPalette();
   }

   /**
    * -1 passes through unchanged; other indexes are mapped to colors.
    */
   public void indexes2Values() {
      super.indexes2Values();
      this.markerBackground = this.markerBackgroundIndex == -1 ? -1 : this.indexToColor(this.markerBackgroundIndex);
      this.markerForeground = this.markerForegroundIndex == -1 ? -1 : this.indexToColor(this.markerForegroundIndex);
   }

   public boolean hasChangedPattern() {
      return super.hasChangedPattern() || this.isChanged((short)508);
   }

   public boolean hasLabelFormatSet() {
      return this.isDefined((short)500) || this.isDefined((short)501);
   }

   public boolean isFillShadow() {
      return this.fillShadow;
   }

   public boolean isMarkerAuto() {
      return this.markerAuto;
   }

   public boolean hasMarkerFormatSet() {
      return this.isDefined((short)502) || this.isDefined((short)503) || this.isDefined((short)504) || this.isDefined((short)505) || this.isDefined((short)506);
   }

   public boolean isValueFormatLinkedToDataSource() {
      return this.valueFormatLinked;
   }

   public boolean hasUsedValueFormat() {
      return super.hasUsedValueFormat() || this.isDefined((short)507);
   }

   /**
    * The change flag is computed before the assignment; assigning first would always record no
    * change.
    */
   public void setFillShadow(boolean fillShadow) {
      this.setChanged((short)508, this.fillShadow != fillShadow);
      this.fillShadow = fillShadow;
      this.setDefined((short)508, true);
   }

   /**
    * Validates, then delegates to applyDataLabelPosition, which sets the value without the range
    * check.
    */
   public void setDataLabelPosition(short position) throws F1Exception {
      if (!ChartDefaults.isValidLabelPosition(position)) {
         Obj.throwF1BadArgument();
      }

      this.applyDataLabelPosition(position);
   }

   public void applyDataLabelPosition(short position) {
      this.setChanged((short)501, this.dataLabelPosition != position);
      this.dataLabelPosition = position;
      this.setDefined((short)501, true);
   }

   public void setDataLabelType(short type) throws F1Exception {
      if (!ChartDefaults.isValidLabelType(type)) {
         Obj.throwF1BadArgument();
      }

      this.applyDataLabelType(type);
   }

   public void applyDataLabelType(short type) {
      this.setChanged((short)500, this.dataLabelType != type);
      this.dataLabelType = type;
      this.setDefined((short)500, true);
   }

   public void setLineWeight(int weight) throws F1Exception {
      if (!ChartDefaults.isValidLineWeight(weight)) {
         Obj.throwF1BadArgument();
      }

      super.setLineWeight(weight);
   }

   public void setMarkerAuto(boolean markerAuto) {
      this.setChanged((short)506, this.markerAuto != markerAuto);
      this.markerAuto = markerAuto;
      this.setDefined((short)506, true);
   }

   /**
    * Setting by color marks the color as the source, so values2Indexes derives the index from it;
    * the index setters clear that mark.
    */
   public void setMarkerBackground(int color) {
      this.setChanged((short)504, this.markerBackground != color);
      this.markerBackground = color;
      this.markerBackgroundByColor = true;
      this.setDefined((short)504, true);
   }

   public void setMarkerBackgroundIndex(int index) {
      this.setChanged((short)504, this.markerBackgroundIndex != index);
      this.markerBackgroundIndex = index;
      this.markerBackgroundByColor = false;
      this.setDefined((short)504, true);
   }

   public void setMarkerForeground(int color) {
      this.setChanged((short)503, this.markerForeground != color);
      this.markerForeground = color;
      this.markerForegroundByColor = true;
      this.setDefined((short)503, true);
   }

   public void setMarkerForegroundIndex(int index) {
      this.setChanged((short)503, this.markerForegroundIndex != index);
      this.markerForegroundIndex = index;
      this.markerForegroundByColor = false;
      this.setDefined((short)503, true);
   }

   public void setMarkerSize(int size) throws F1Exception {
      if (!ChartDefaults.isValidMarkerSize(size)) {
         Obj.throwF1BadArgument();
      }

      this.applyMarkerSize(size);
   }

   public void applyMarkerSize(int size) {
      this.setChanged((short)505, this.markerSize != size);
      this.markerSize = size;
      this.setDefined((short)505, true);
   }

   public void setMarkerStyle(short style) throws F1Exception {
      if (!ChartDefaults.isValidMarkerStyle(style)) {
         Obj.throwF1BadArgument();
      }

      this.applyMarkerStyle(style);
   }

   public void applyMarkerStyle(short style) {
      this.setChanged((short)502, this.markerStyle != style);
      this.markerStyle = style;
      this.setDefined((short)502, true);
   }

   public void setValueFormatLinkedToDataSource(boolean linked) {
      this.setChanged((short)507, this.valueFormatLinked != linked);
      this.valueFormatLinked = linked;
      this.setDefined((short)507, true);
   }

   /**
    * Only colors that were set directly are mapped back to indexes. When property 16 is set, the
    * marker foreground index is replaced by the line color's index, overriding the value just
    * derived.
    */
   public void values2Indexes() throws F1Exception {
      super.values2Indexes();
      if (this.markerBackgroundByColor) {
         this.markerBackgroundIndex = this.markerBackground == -1 ? -1 : this.colorToIndex(this.markerBackground, 1);
      }

      if (this.markerForegroundByColor) {
         this.markerForegroundIndex = this.markerForeground == -1 ? -1 : this.colorToIndex(this.markerForeground, 0);
      }

      if (this.isPropertySet((short)16)) {
         this.setMarkerForegroundIndex(this.getFormatSet().getColorIndex(this.getLineColor()));
      }

   }

   // Chart-specific properties 500..508 are placed after the base properties
   protected int getPropertyIndex(short property) {
      // Example: 503 maps to the base property count plus 3.
      return property >= 500 && property <= 508 ? super.getPropertyCount() + (property - 500) : super.getPropertyIndex(property);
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

   /**
    * Applies spec only while the value format is linked to the data source; a null spec is
    * ignored.
    */
   void applyLabelFormat(FormatSpec spec) {
      if (this.valueFormatLinked && spec != null) {
         this.applyValueFormat(spec);
      }

   }

   /**
    * markerFont is a scratch font reused across calls. findOrAdd returns the set's shared
    * instance. When that is the scratch font itself, the set now holds it, so the field is cleared
    * and the next call allocates a new font instead of altering the shared one.
    */
   void applyMarkerFormat(ChartAxisData target) {
      if (this.isFormatLinkedStuff() && this.hasMarkerStuff()) {
         Font2 font = target.getTextObj();
         if (this.markerFont == null) {
            this.markerFont = new Font2(this.model.getGroup());
         }

         this.markerFont.copyFrom(font);
         this.applyFont(this.markerFont);
         this.markerFont.key = font.key;
         Font2 shared = this.getFormatSet().findOrAdd(this.markerFont);
         if (shared == this.markerFont) {
            this.markerFont = null;
         }

         target.setFont(shared);
         // The font color index is copied only when property 6 is set on this format.
         if (this.isPropertySet((short)6)) {
            target.setSourceIndex(this.getFontColorIndex());
         }

      }
   }

   private ChartDataSource getFormatSet() {
      return this.model.getLayout();
   }
}
