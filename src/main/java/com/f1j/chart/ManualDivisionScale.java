/*
 * Adds a manual flag that, together with the axis's on-tick-marks setting, decides whether ticks
 * fall between categories or on them. That choice drives the point count, the half-slot offset and
 * the crossing index.
 */
package com.f1j.chart;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class ManualDivisionScale extends DivisionScale
{
   ManualDivisionScale(ChartAxis axis)
   {
      super(axis);
   }

   // <copy helper methods>
   public Obj clone(CopyInfo info) throws F1Exception
   {
      ManualDivisionScale copy = new ManualDivisionScale(((ChartCopyInfo)info).model);
      copy.copyFields(this);
      return copy;
   }

   public void copy(Obj obj, CopyInfo info) throws F1Exception{
      copyFields((ManualDivisionScale)obj);
   }

   public void copyFields(ManualDivisionScale other){
      super.copyFields(other);
      manual = other.manual;
   }
   // </copy helper methods>

   public boolean allowsAutoDivisions()
   {
      // Categories occupy slots when manual, or when the axis does not place them on tick marks.
      return manual || !getAxis().isOnTickMarks();
   }

   public double getMaxIndex()
   {
      // baseValue counts from 1. It is forced to the point count plus 1 when crossing at the
      // maximum or when above that limit, then made 0-based. For example, with 5 points and a
      // baseValue of 9, the limit is 6 and the result is 5.0.
      double index = baseValue;
      int limit = getPointCount() + 1;

      if (crossesAtMax || (baseValue > limit))
         index = limit;

      return index-1.0;
   }

   public int getPointCount()
   {
      // With categories on tick marks, n points give n - 1 intervals, and never fewer than 1.
      return allowsAutoDivisions() ? super.getPointCount() : Math.max(getPointSize()-1, 1);
   }

   public short getKind()
   {
      return 0;
   }

   public boolean isManual() throws F1Exception
   {
      return manual;
   }

   public void setManual(boolean enabled) throws F1Exception
   {
      if (manual != enabled)
      {
         manual = enabled;
         requestUpdate(true);
      }
   }

   /*package*/ boolean isValidPosition(double position)
   {
      return ChartDefaults.isValidIndex( (int)position );
   }

   /*package*/ double getOffset()
   {
      return allowsAutoDivisions() ? 0.5 : 0.0;
   }

   /*package*/ void resetState()
   {
      super.resetState();

      baseValue = 1.0;
      manual = true;
   }

   /*package*/ void initialize()
   {
      ChartDataSource source = getRootModel();
      // The size includes extra slots for the rounded high margin added after the source's
      // entries.
      setSize(ChartModelImpl.roundHalfUp(getChart().getMargin(true)) + source.getCount(), true);

      for (int index = size; index-- > 0; )
         setObject(index, source.getCategoryCell(index));
   }

   public boolean manual;
}
