/*
 * Keeps one label per data-source entry and tracks tick spacing (subdivisions) and label spacing
 * (divisions). The label spacing is either set by hand or taken from a computed count while
 * autoDivisions is true; setting a count by hand turns auto off. Setters validate first and call
 * requestUpdate(false) only on a real change.
 */
package com.f1j.chart;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class DivisionScale extends ChartElement2
{
   DivisionScale(ChartAxis axis)
   {
      super(axis);
   }

   // <copy helper methods>
   public Obj clone(CopyInfo info) throws F1Exception
   {
      // Fills the copy with copyFields directly.
      DivisionScale copy = new DivisionScale(((ChartCopyInfo)info).model);
      copy.copyFields(this);
      return copy;
   }

   public void copy(Obj obj, CopyInfo info) throws F1Exception{
      copyFields((DivisionScale)obj);
   }

   public void copyFields(DivisionScale other){
      super.copyBase(other);
      computedDivisions = other.computedDivisions;
      divisions = other.divisions;
      subdivisions = other.subdivisions;
      autoDivisions = other.autoDivisions;
   }
   // </copy helper methods>

   public boolean allowsAutoDivisions()
   {
      return true;
   }

   public int getDivisions() throws F1Exception
   {
      // While auto is on, the computed count wins over the stored manual one.
      return autoDivisions ? computedDivisions : divisions;
   }

   public int getComputedDivisions()
   {
      return computedDivisions;
   }

   public int getPointCount()
   {
      // Never below 1; an empty scale counts as one slot.
      return Math.max(getPointSize(), 1);
   }

   /** The slots of the scale: one a category; a date scale has one a base unit. */
   public int getPointSize()
   {
      return getSize();
   }

   /** The extent of the scale: its point count. */
   public int getFormatIndex()
   {
      return getPointCount();
   }

   /** The label spacing: every n-th category gets a label. */
   public int getLevel()
   {
      return autoDivisions ? computedDivisions : divisions;
   }

   public boolean isNumeric()
   {
      return false;
   }

   /** Defined once labels have been loaded from the data source. */
   public boolean isDefined()
   {
      return size > 0;
   }

   public int getTickFrequency()
   {
      return subdivisions;
   }

   public void setTickFrequency(int n) throws F1Exception
   {
      setSubdivisions(n);
   }

   public int getTickLabelFrequency() throws F1Exception
   {
      return getDivisions();
   }

   public void setTickLabelFrequency(int n) throws F1Exception
   {
      setDivisions(n);
   }

   public int getSubdivisions()
   {
      return subdivisions;
   }

   public int getSubdivisionCount()
   {
      return subdivisions;
   }

   public short getKind()
   {
      return 3;
   }

   public boolean isAutoDivisions()
   {
      return autoDivisions;
   }

   public void setDivisions(int count) throws F1Exception
   {
      if (!ChartDefaults.isValidIndex(count))
         Obj.throwF1BadArgument();

      // An equal count still applies when auto is on, to switch the scale to manual.
      if (divisions != count || autoDivisions)
      {
         autoDivisions = false;
         divisions = count;
         requestUpdate(false);
      }
   }

   // -1 falls back to the manually set division count
   public void setComputedDivisions(int count)
   {
      // For example, with divisions 3, passing -1 stores 3; no update is requested either way.
      computedDivisions = count == -1 ? divisions : count;
   }

   public void setSubdivisions(int count) throws F1Exception
   {
      if (!ChartDefaults.isValidIndex(count))
         Obj.throwF1BadArgument();

      // Unlike setDivisions, this leaves autoDivisions unchanged.
      if (subdivisions != count)
      {
         subdivisions = count;
         requestUpdate(false);
      }
   }

   /*package*/ void resetState()
   {
      super.resetState();

      subdivisions = 1;
      divisions = 1;
      computedDivisions = 1;
      autoDivisions = true;
   }

   /*package*/ void initialize()
   {
      // Sizes the list to the source's entry count, then fills the labels from last to first.
      ChartDataSource source = getRootModel();
      setSize(source.getCount(), true);

      for (int index = size; index-- > 0; )
         setObject(index, source.getLabel(index));
   }

   public int divisions;
   public int subdivisions;
   public boolean autoDivisions;

   private int computedDivisions;
   /**
    * Aliases that keep the major and minor names mapped onto divisions and subdivisions.
    */
   public int getMajorDivisions() throws F1Exception {
      return this.getDivisions();
   }

   public void setMajorDivisions(int count) throws F1Exception {
      this.setDivisions(count);
   }

   public int getMinorDivisions() throws F1Exception {
      return this.getSubdivisions();
   }

   public void setMinorDivisions(int count) throws F1Exception {
      this.setSubdivisions(count);
   }
}
