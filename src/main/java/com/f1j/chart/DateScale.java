/*
 * Builds a date or time axis scale whose tick points are serial date numbers running from minimum
 * to maximum, advanced by a unit (second up to year) times a step count. In automatic mode,
 * rebuildPoints derives the unit, step, subdivisions and range from the numeric category cells
 * held by the base scale. Otherwise it snaps the user's range down to unit boundaries. The tick
 * helpers use the cursor, workDate and endDate fields as scratch state, so each call overwrites
 * what the previous one left. Setters that change the unit or range call refresh, which rebuilds
 * the points, invalidates the chart layout and requests an update.
 */
package com.f1j.chart;

import com.f1j.math.MathUtil;
import com.calnodor.util.Array;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Cell;

public class DateScale extends ManualDivisionScale
{
   DateScale(ChartAxis axis)
   {
      super(axis);
   }

   // <copy helper methods>
   public Obj clone(CopyInfo info) throws F1Exception
   {
      // Creates the copy against the copy info's model, then fills it through copy, which ignores
      // the info argument.
      DateScale copy = new DateScale(((ChartCopyInfo)info).model);
      copy.copy(this, info);
      return copy;
   }

   public void copy(Obj obj, CopyInfo info) throws F1Exception{
      // The cast throws ClassCastException if obj is not a DateScale.
      copyFields((DateScale)obj);
   }

   /**
    * Copies the base-class state first, then the date settings; the tick cells, cursor and label
    * format are not copied, so the copy keeps the ones it was constructed with.
    */
   public void copyFields(DateScale other){
      super.copyFields(other);
      minimum = other.minimum;
      maximum = other.maximum;
      step = other.step;
      unit = other.unit;
      automatic = other.automatic;
      axisOffset = other.axisOffset;
   }
   // </copy helper methods>

   public short getUnit() throws F1Exception
   {
      return unit;
   }

   public int getStep() throws F1Exception
   {
      return step;
   }

   /**
    * Gives where the crossing axis sits, in date units: maximum when it crosses at the maximum,
    * minimum when the base is automatic, and the stored baseValue otherwise.
    */
   public double getEffectiveValue()
   {
      if (crossesAtMax)
         return maximum;
      else if (autoBase)
         return minimum;
      else
         return baseValue;
   }

   /**
    * Makes the same three-way choice as getEffectiveValue, expressed as a tick slot index; a
    * manual baseValue is mapped through findPointIndex.
    */
   public double getMaxIndex()
   {
      if (crossesAtMax)
         return getPointCount();
      else if (autoBase)
         return 0.0;
      else
         return findPointIndex(baseValue);
   }

   public double getMaximum() throws F1Exception
   {
      return maximum;
   }

   public double getMinimum() throws F1Exception
   {
      return minimum;
   }

   public short getKind()
   {
      return 2;
   }

   public Cell getPoint(int index)
   {
      return (Cell)points.getObject(index);
   }

   public int getPointSize()
   {
      return points.getSize();
   }

   public boolean isAutomatic() throws F1Exception
   {
      return automatic;
   }

   public void setAutomatic(boolean enabled) throws F1Exception
   {
      // Turning automatic on recomputes the scale at once; turning it off keeps the last computed
      // unit, step and range as the manual values.
      if (automatic != enabled)
      {
         automatic = enabled;
         if (enabled)
            refresh();
      }
   }

   public void setUnit(short newUnit, int newStep) throws F1Exception
   {
      // Validation runs before the automatic check, so bad arguments throw even in automatic mode,
      // where valid ones are ignored.
      if (!ChartDefaults.isValidTypeAndIndex(newUnit, newStep))
         Obj.throwF1BadArgument();

      if (automatic || (unit == newUnit && step == newStep))
         return;

      unit = newUnit;
      step = newStep;
      refresh();
   }

   public void setSubdivisions(int count) throws F1Exception
   {
      // In automatic mode computeAutoScale owns the subdivision count, so a manual value is
      // dropped without error.
      if (!automatic)
         super.setSubdivisions(count);
   }

   public void setDivisions(int count) throws F1Exception
   {
      if (!automatic)
         super.setDivisions(count);
   }

   public boolean setMaximum(double newMaximum)
   {
      // Only stores the value and reports whether it changed; the caller decides whether to
      // refresh.
      if (maximum != newMaximum)
      {
         maximum = newMaximum;
         return true;
      }
      else
         return false;
   }

   public boolean setMinimum(double newMinimum)
   {
      if (minimum != newMinimum)
      {
         minimum = newMinimum;
         return true;
      }
      else
         return false;
   }

   public void setRange(double start, double end) throws F1Exception
   {
      // Rejects reversed bounds and invalid dates; equal bounds are allowed and give a single
      // tick.
      if (start > end || !DateTime.isValidDate(start) || !DateTime.isValidDate(end))
        Obj.throwF1BadArgument();

      if (automatic)
         return;

      // Both bounds are applied before a single refresh, so changing both rebuilds only once.
      boolean changed = false;

      if (setMinimum(start))
         changed = true;

      if (setMaximum(end))
         changed = true;

      if (changed)
         refresh();
   }

   /*package*/ boolean isValidPosition(double position)
   {
      return DateTime.isValidDate(position);
   }

   /*package*/ int findIndexAt(int index)
   {
      loadPoint(index);
      return findPointIndex(cursor.value);
   }

   /*package*/ FormatSpec getFormatter(int index)
   {
      return labelFormat;
   }

   /*package*/ double getOffset()
   {
      // In automatic mode the result is the distance from minimum to the truncated first data date
      // in steps. For example, with a step length of 1.0, a first date of 10 and a minimum of 8,
      // it gives 2.0, plus 0.5 when auto divisions are allowed, for 2.5.
      double offset;

      if (automatic)
      {
         offset = allowsAutoDivisions() ? 0.5 : 0.0;
         // Converts the gap between the minimum and the truncated first data date into slot units
         // by dividing by the length of one step.
         return (truncateDate(computeExtremum(true)) - minimum) / getBaseDate() + offset;
      }
      else
      {
         // In manual mode, offset is the rounded low margin in step lengths. For example, with a
         // margin of 2, a step of 1, a first date of 10 and a minimum of 9: start is 8 and the
         // result is 2 - (9 - 8) + 0.5 = 1.5, never below half.
         offset = ChartModelImpl.roundHalfUp(getChart().getMargin(false)) * getBaseDate();
         double start = truncateDate(computeExtremum(true)) - offset;
         double half = allowsAutoDivisions() ? 0.5 : 0.0;
         return Math.max(half, offset - (minimum - start) + half);
      }
   }

   /*package*/ double getLimitMax()
   {
      double offset;

      // Automatic scales have no upper limit; manual ones mirror getOffset at the high end. For
      // example, with a margin of 1, a last date of 20 and a maximum of 20, end is 21 and the
      // result is 1 - 1 + 0.5 = 0.5.
      if (automatic)
         return Double.MAX_VALUE;
      else
      {
         offset = ChartModelImpl.roundHalfUp(getChart().getMargin(true)) * getBaseDate();
         double end = truncateDate(computeExtremum(false)) + offset;
         double half = allowsAutoDivisions() ? 0.5 : 0.0;
         return Math.max(half, offset - (end - maximum) + half);
      }
   }

   /*package*/ void resetState()
   {
      super.resetState();

      // Defaults to automatic one-day steps; the label format is rebuilt because it depends on the
      // unit.
      minimum = 1.0;
      maximum = 1.0;
      step = 1;
      unit = 3;
      automatic = true;

      updateLabelFormat();
   }

   /*package*/ void refresh()
   {
      // The points are rebuilt before the layout is invalidated, so the next layout sees the new
      // ticks.
      rebuildPoints();
      getChart().invalidateLayout();
      super.requestUpdate(true);
   }

   /*package*/ boolean isPointInRange(int index)
   {
      // Cells that are not numeric are out of range. Otherwise the truncated date is checked
      // against the first and last tick values, which assumes the tick list is not empty.
      if (!loadPoint(index))
         return false;
      else
      {
         double date = truncateDate(cursor.value);
         return date >= getPointValue(0) && date <= getPointValue(getPointSize()-1);
      }
   }

   /*package*/ void initialize()
   {
      // The base class loads the category cells first; rebuildPoints reads them through
      // computeExtremum.
      super.initialize();
      rebuildPoints();
   }

   private void rebuildPoints()
   {
      int count = 0;

      // Both paths set the final unit before updateLabelFormat, which picks the format from that
      // unit.
      if (automatic)
         computeAutoScale();
      else
         computeFixedScale();
      updateLabelFormat();

      // The first tick is always minimum, even if it is above maximum; later ticks are added while
      // they stay at or below maximum.
      for (Tick tick = startCursor(); tick != null; tick = nextCursor())
      {
         // Existing Cell objects are reused; a new one is appended only when the list is full.
         if (count == getPointSize())
            points.add(new Cell());

         getPoint(count++).setNumber(tick.value);
      }

      // Trims leftover cells when the new tick list is shorter than the previous one.
      points.setSize(count, false);
   }

   private Tick startCursor()
   {
      cursor.reset(true);
      cursor.value = minimum;
      return cursor;
   }

   private Tick nextCursor()
   {
      cursor.value = advanceDate(cursor.value);
      return cursor.value <= maximum ? cursor : null;
   }

   /**
    * Time units step through the date-time fields; day and longer units step through the date
    * fields only. A week adds step times 7 days and a quarter adds step times 3 months.
    */
   private double advanceDate(double date)
   {
      if (isTimeUnit())
      {
         workDate.numberToDateTime(date, 0);

         switch (unit)
         {
            case 2:
               workDate.m_nHour += step;
               break;

            case 1:
               workDate.m_nMinute += step;
               break;

            case 0:
               workDate.m_nSecond += step;
               break;
         }

         workDate.dateTimeToNumber();
      }
      else
      {
         workDate.numberToDate(date, 0);

         switch (unit)
         {
            case 3:
               workDate.m_nDay += step;
               break;

            case 4:
               workDate.m_nDay += step*7;
               break;

            case 5:
               workDate.m_nMonth += step;
               break;

            case 6:
               workDate.m_nMonth += step*3;
               break;

            case 7:
               workDate.m_nYear += step;
               break;
         }

         workDate.dateToNumber();
      }

      return workDate.m_nNumber;
   }

   private double truncateDate(double date)
   {
      if (isTimeUnit())
      {
         workDate.numberToDateTime(date, 0);

         // fall through: coarser units also clear the finer fields
         switch (unit)
         {
            case 2:
               workDate.m_nMinute = 0;

            case 1:
               workDate.m_nSecond = 0;

            case 0:
               workDate.m_nMilliSecond = 0;
         }

         workDate.dateTimeToNumber();
      }
      else
      {
         workDate.numberToDate(date, 0);

         // Day units leave the date fields as loaded. A week moves back to weekday 1, a quarter to
         // day 1 of its first month, and a year to January 1.
         switch (unit)
         {
            case 4:
               workDate.m_nDay -= workDate.m_nWeekday-1;
               break;

            case 5:
               workDate.m_nDay = 1;
               break;

            case 6:
               workDate.m_nMonth = workDate.getFirstMonthOfQuarter();
               workDate.m_nDay = 1;
               break;

            case 7:
               workDate.m_nMonth = 1;
               workDate.m_nDay = 1;
               break;
         }

         workDate.dateToNumber();
      }

      return workDate.m_nNumber;
   }

   /**
    * Works only on the tick list. Dates before minimum map to slot 0, and dates at or after the
    * last tick map to the last slot.
    */
   private int findPointIndex(double date)
   {
      if (date < minimum)
         return 0;

      int size = getPointSize();

      if (size > 1)
      {
         // Estimates the start slot by linear interpolation, less one, then scans forward. For
         // example, with ticks 0, 10, ..., 100 (11 points) and date 55: 55/100*11 - 1 = 5.05, so
         // the scan starts at 5 and returns 5 because 50 <= 55 < 60.
         int start = (int)Math.max((date-minimum)/(maximum-minimum)*size - 1.0, 0.0);
         int last = size-1;

         for (int index = start; index < last; index++)
         {
            if (date >= getPointValue(index) && date < getPointValue(index+1))
               return index;
         }

         return last;
      }
      else
         return 0;
   }

   private boolean isTimeUnit()
   {
      return (unit == 2 || unit == 1 || unit == 0);
   }

   private void computeAutoScale()
   {
      int newStep = 1;
      int newSubdivisions = 1;
      int minSubStep = -1;
      double low = computeExtremum(true);
      double high = computeExtremum(false);

      // Collapses to a zero span when the low extreme lies above the high one.
      if (low > high)
         low = high;

      double span = high-low;

      if (span == 0.0)
         unit = 3;
      else if (span < 1.0)
      {
         // Spans up to a minute use seconds and spans up to an hour use minutes; longer spans
         // under a day use hours. In each case the step aims at about 8 steps and minSubStep at
         // about 40 parts of the span. For example, half a day is 12 hours: the step is (int)(1.5
         // + 0.5) = 2 and minSubStep is 0.
         if (span <= 1.0/1440.0)
         {
            unit = 0;
            minSubStep = (int)(span*24.0*60.0*60.0/40.0 + 0.5);
            newStep = (int)(span*24.0*60.0*60.0/8.0 + 0.5);
         }
         else if (span <= 1.0/24.0)
         {
            unit = 1;
            minSubStep = (int)(span*24.0*60.0/40.0 + 0.5);
            newStep = (int)(span*24.0*60.0/8.0 + 0.5);
         }
         else
         {
            unit = 2;
            minSubStep = (int)(span*24.0/40.0 + 0.5);
            newStep = (int)(span*24.0/8.0 + 0.5);
         }
      }
      else
      {
         workDate.numberToDate(low, 0);
         workDate.dateToNumber();
         endDate.numberToDate(high, 0);
         endDate.dateToNumber();

         // Counts the calendar days inclusively and compares them with the month, quarter, year,
         // 3-year and 5-year lengths measured from the low date. Only spans beyond 5 years get a
         // step larger than one year.
         double days = endDate.m_nNumber-workDate.m_nNumber + 1.0;

         if (days <= workDate.getDaysInMonth())
            unit = 3;
         else if (days <= workDate.getDaysInQuarter())
            unit = 4;
         else if (days <= workDate.getDaysInYear())
            unit = 5;
         else if (days <= workDate.getDaysInYears(3))
            unit = 6;
         else if (days <= workDate.getDaysInYears(5))
            unit = 7;
         else
         {
            unit = 7;
            minSubStep = (int)(days/365.0/40.0 + 0.5);
            newStep = (int)(days/365.0/8.0 + 0.5);
         }
      }

      // make sure step isn't zero
      if ( newStep <= 0 )
         newStep = 1;

      if (minSubStep > 0)
      {
         int divisor;

         // Picks the largest divisor from 6 down to 2 that splits the step evenly into parts of at
         // least minSubStep. For example, with 80 years: the step is 10 and minSubStep is 2,
         // divisor 6 fails (10/6 = 1), and divisor 5 gives subdivisions of 2.
         for (divisor = 6; divisor >= 2; divisor--)
         {
            if (minSubStep <= newStep/divisor && newStep % divisor == 0)
            {
               newSubdivisions = newStep/divisor;
               break;
            }
         }

         if (divisor < 2)
            newSubdivisions = 1;
      }

      // The range is snapped to unit boundaries, then each side is widened by its rounded chart
      // margin in step lengths and clamped.
      divisions = 1;
      subdivisions = newSubdivisions;
      step = newStep;
      minimum = truncateDate(low);
      maximum = truncateDate(high);

      double margin;

      margin = getChart().getMargin(false);

      if (margin != 0.0)
      {
         minimum -= ChartModelImpl.roundHalfUp(margin) * getBaseDate();
         minimum = clampToRange(minimum);
      }

      margin = getChart().getMargin(true);

      if (margin != 0.0)
      {
         maximum += ChartModelImpl.roundHalfUp(margin) * getBaseDate();
         maximum = clampToRange(maximum);
      }
   }

   private void computeFixedScale()
   {
      // Keeps the user's range but snaps both ends down to unit boundaries; a mid-month maximum
      // with a month unit becomes the 1st of that month.
      minimum = truncateDate(minimum);
      maximum = truncateDate(maximum);
   }

   /**
    * Scans the base class's category cells, skips those that are not numeric, and clamps the
    * result.
    */
   private double computeExtremum(boolean lowest)
   {
      double result = lowest ? Double.MAX_VALUE : Double.MIN_VALUE;

      for (int index = 0; index < size; index++)
      {
         if (loadPoint(index))
            result = lowest ? Math.min(cursor.value, result) : Math.max(cursor.value, result);
      }

      return clampToRange(result);
   }

   /**
    * Reads through the superclass getPoint, which bypasses this class's override that returns tick
    * cells; the cursor changes only when the cell is numeric.
    */
   private boolean loadPoint(int index)
   {
      Cell cell = super.getPoint(index);

      if (cell != null && cell.isNumber())
      {
         cursor.value = cell.getNumber();
         return true;
      }

      return false;
   }

   private double getPointValue(int index)
   {
      return getPoint(index).getNumber();
   }

   /**
    * The length of one step measured from serial date 0; for month, quarter and year units it
    * depends on the calendar at that origin.
    */
   private double getBaseDate()
   {
      return advanceDate(0.0);
   }

   // 2958465 is the serial number of the last supported date
   private double clampToRange(double date)
   {
      return MathUtil.clamp(0.0, date, 2.958465E06);
   }

   private void updateLabelFormat()
   {
      // Second, minute and hour units get their own time formats, day and week share one, month
      // and quarter share one, and year has its own.
      int format = -1;
      Group group = getSeriesGroup();

      switch (unit)
      {
         case 2:
            format = 3;
            break;

         case 1:
            format = 4;
            break;

         case 0:
            format = 5;
            break;

         case 3:
         case 4:
            format = 2;
            break;

         case 5:
         case 6:
            format = 1;
            break;

         case 7:
            format = 0;
            break;
      }

      ChartModelImpl.initFormatSpec(labelFormat, group, group.getExtendedLocaleInfo().getTimeScaleFormat((short)format));
   }

   /**
    * minimum and maximum are serial date numbers bounding the tick list.
    */
   public double minimum;
   public double maximum;
   // 0 second, 1 minute, 2 hour, 3 day, 4 week, 5 month, 6 quarter, 7 year
   public short unit;
   public int step;
   public boolean automatic;
   /** Offset of the axis, as stored in the file. */
   public int axisOffset;

   /**
    * Scratch tick reused by the cursor loop, loadPoint and findIndexAt.
    */
   private Tick cursor = new Tick();
   /**
    * Holds the tick cells, one per tick, separate from the category cells kept by the base class.
    */
   private Array points = new Array();
   /**
    * Scratch date for all date arithmetic; endDate is used only by computeAutoScale.
    */
   private DateTime workDate = new DateTime();
   private DateTime endDate = new DateTime();
   private FormatSpec labelFormat = new FormatSpec((short)0,false);
   /**
    * Alias of getStep.
    */
   public int getUnitInterval() throws F1Exception {
      return this.getStep();
   }

   public void setUnitAndInterval(short unit, int interval) throws F1Exception {
      this.setUnit(unit, interval);
   }
}
