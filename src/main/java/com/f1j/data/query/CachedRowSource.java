/*
 * Wraps a row source and records every value read through it, or replays rows it already holds,
 * and moves those rows to and from a binary stream. While a source is attached, each successful
 * next() appends an empty Vector as the current row. Each getter then fetches from the source and
 * stores the value, or null, in that row. With no source, as after close() or when built from a
 * reader, next() walks the stored rows and the getters read them back. wasNull checks the cell
 * touched by the latest getter, so call it right after that getter.
 */
package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CachedRowSource extends Obj implements RowSource {

  /**
   * The live source; null means the getters replay the stored rows.
   */
  private RowSource source;
  private QueryMetaData metaData;
  private Vector rows;
  /**
   * Index of the next stored row to replay, which is also the number of rows advanced since the
   * last reset.
   */
  private int cursor;
  /**
   * The row the getters read and write. It is null before the first successful next() and after
   * the last one, and the getters need it set.
   */
  private Vector currentRow;
  /**
   * Column of the latest getValueAt or setValueAt, which wasNull reads again.
   */
  private int lastIndex;

  public CachedRowSource() {
    rows = new Vector();
    cursor = 0;
    currentRow = null;
  }

  public CachedRowSource(RowSource source, QueryMetaData metaData) {
    this();
    this.source = source;
    this.metaData = metaData;
  }

  /**
   * The clone shares this instance's rows Vector and current row, so rows recorded through either
   * object are seen by both.
   */
  public Obj clone(CopyInfo info) {
    CachedRowSource clone = new CachedRowSource();

    clone.source = this.source;
    clone.metaData = this.metaData;
    clone.rows = this.rows;
    clone.currentRow = this.currentRow;
    clone.cursor = this.cursor;

    return clone;
  }

  /**
   * Reads a field count and a row count, then one flag byte per cell; a flag of 1 means a value
   * follows in a form chosen by the field's type code. Passing -1 or a null metaData reads nothing
   * and leaves rows and metaData null.
   */
  public CachedRowSource(QueryMetaData metaData, BinaryReader in, int maxIterations) throws Exception {
      this.metaData = metaData;

      if(maxIterations != -1 && this.metaData != null) {
          int fieldCount = in.readInt();

          int rowCount = in.readInt();
          // Rejects negative counts, more fields than the metadata has, and rows without fields.
          // For example, fieldCount 0 with rowCount 3 throws, while 0 and 0 gives no rows.
          if(fieldCount < 0 || fieldCount > this.metaData.getFieldCount() ||
             rowCount < 0 || (fieldCount == 0 && rowCount > 0)) {
              throw new IOException("Invalid row data");
          }
          rows = new Vector();

          for(int iRow = 0; iRow < rowCount; iRow++) {
              Vector currentRow = new Vector(fieldCount);
              // setSize fills the row with nulls, so any cell whose flag byte is not 1 stays null.
              currentRow.setSize(fieldCount);
              for(int iField = 0; iField < fieldCount; iField++) {
                  switch(this.metaData.getFieldType(iField)) {
                      case 1024:
                      case 2048:
                          if(in.readUByte() == 1) {
                              currentRow.setElementAt(in.readString(), iField);
                          }
                          break;

                      case 16384:
                      case 32768:
                      case 49152:
                          if(in.readUByte() == 1) {
                              DateTime datetime = new DateTime();

                              // The stored number is split into calendar fields by DateTime, and a
                              // local Calendar then turns them into a Date.
                              datetime.numberToDate(in.readDouble(), 3);

                              Calendar calendar = Calendar.getInstance();
                              calendar.set(datetime.m_nYear, datetime.m_nMonth, datetime.m_nDay, datetime.m_nHour, datetime.m_nMinute, datetime.m_nSecond);
                              // Calendar.set with seconds keeps the millisecond of the current
                              // time taken by getInstance, so the millisecond is set explicitly.
                              calendar.set(Calendar.MILLISECOND, datetime.m_nMilliSecond);
                              currentRow.setElementAt(calendar.getTime(), iField);

                          }
                          break;

                      case 1:
                      case 2:
                      case 3:
                      case 16:
                      case 32:
                      case 255:
                          if(in.readUByte() == 1) {
                              currentRow.setElementAt(new Double(in.readDouble()), iField);
                          }
                          break;

                      case 256:
                          if(in.readUByte() == 1) {
                              currentRow.setElementAt(new Boolean(1 == in.readUByte()), iField);
                          }
                          break;

                      // An unrecognized type code consumes only its flag byte and leaves the cell
                      // null.
                      default:
                          in.readUByte();
                          break;
                  }
              }
              rows.addElement(currentRow);
          }
      } else {
          this.metaData = null;
          rows = null;
      }
  }

  public void rewind() {
    cursor = 0;
  }

  /**
   * Writes a leading 0, the field count and the row count, then each cell as a flag byte followed
   * by its value. The getters are reused by pointing currentRow at each stored row; they read
   * those rows only when no source is attached. currentRow is left on the last row written.
   */
  public void writeTo(DataWriter out, int maxIterations) throws Exception {

    out.writeInt(0);
    final int fieldCount = metaData.getFieldCount();
    out.writeInt(fieldCount);
    // With zero fields, a row count of 0 is written and no rows follow.
    if(fieldCount <= 0) {
      out.writeInt(0);
      return;
    }

    int rowCount = rows.size();
    // A non-negative maxIterations caps the rows. With 10 stored rows, maxIterations 3 writes 3,
    // -1 writes all 10 and 0 writes none.
    if(rowCount > maxIterations && maxIterations > -1) {
      rowCount = maxIterations;
    }
    out.writeInt(rowCount);

    for(int iRow = 0; iRow < rowCount; iRow++) {
      currentRow = (Vector)rows.get(iRow);
      // A missing row is written as all-null cells, because an empty row reads null at every
      // column.
      if(currentRow == null) {
        currentRow = new Vector(fieldCount);
      }
      for(int iField = 0; iField < fieldCount; iField++) {

        switch(metaData.getFieldType(iField)) {
          case 1:
          case 2:
          case 3:
          case 16:
          case 32:
          case 255:
            double value = getDouble(iField);
            if(!wasNull()) {
              out.writeByte((byte)1);//value not null!
              out.writeDouble(value);
            } else {
              out.writeByte((byte)0);
            }
            break;

          case 256:
            boolean bvalue = getBoolean(iField);
            if(!wasNull()) {
              out.writeByte((byte)1);//value not null!
              out.writeByte((byte)(bvalue ? 1 : 0));
            } else {
              out.writeByte((byte)0);
            }
            break;

          case 1024:
            String szValue = getString(iField);
            if(szValue == null || wasNull()) {
              out.writeByte((byte)0);
            } else {
              out.writeByte((byte)1);
              out.writeStringValue(szValue);
            }
            break;

          case 2048:
            String szLongValue = getLongString(iField);
            // getLongString turns null into an empty string, so wasNull is what marks such a cell
            // as null.
            if(szLongValue == null || wasNull()) {
              out.writeByte((byte)0);
            } else {
              out.writeByte((byte)1);
              out.writeStringValue(szLongValue);
            }
            break;

          case 16384:
          case 32768:
          case 49152:
            DateTime datetime = new DateTime();

            Date dt = getTimestamp(iField);
            if(wasNull() || dt == null) {
              out.writeByte((byte)0);
            } else {

              Calendar calendar = Calendar.getInstance();
              calendar.setTime(dt);
              datetime.setDate(calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.YEAR));
              datetime.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));

              // If the date-time conversion fails, a field with type 49152 gets a second try
              // through timeToNumber; any failure left after that is written as a null cell.
              boolean success = datetime.dateTimeToNumber();
              if(!success && (metaData.getFieldType(iField) == 49152)) {
                success = datetime.timeToNumber(calendar.get(Calendar.MONTH) == Calendar.JANUARY &&
                                                calendar.get(Calendar.DAY_OF_WEEK) == 0 &&
                                                calendar.get(Calendar.YEAR) == 0);
              }
              if(success) {
                out.writeByte((byte)1);
                out.writeDouble(datetime.m_nNumber);
              } else {
                out.writeByte((byte)0);
              }
            }
            break;

          default:
            out.writeByte((byte)0);
        }
      }
    }
  }

  /**
   * In replay, two stored rows give true (row 0), true (row 1), then false. The false resets the
   * cursor, so the next call starts again at row 0. While recording, each true from the source
   * appends a fresh empty row for the getters to fill.
   */
  public boolean next() throws F1Exception {
    boolean moreData = false;
    if(source == null) {
      moreData = (cursor < rows.size());
      if(moreData) {
        currentRow = (Vector)rows.elementAt(cursor);
      }
    } else {
      moreData = source.next();
      if(moreData) {
        currentRow = new Vector();
        rows.addElement(currentRow);
      }
    }
    if(moreData) {
      ++cursor;
    } else {
      currentRow = null;
      cursor = 0;
    }
    return moreData;
  }

  /**
   * Dropping the source switches to replay, so later next() calls walk the rows recorded so far.
   */
  public void close() throws F1Exception {
    currentRow = null;
    cursor = 0;
    if(source != null) {
      source.close();
      source = null;
    }
  }

  /**
   * Checks the stored cell rather than asking the source. This works in both modes because the
   * recording getters store null whenever the source reports null.
   */
  public boolean wasNull() throws F1Exception {
    return getValueAt(lastIndex) == null;
  }

  public String getString(int index) throws F1Exception {
    String value = null;
    // A non-null value is thrown away when the source reports null, and the result is stored in
    // the current row either way.
    if(source != null) {
      value = source.getString(index);
      if(value != null && source.wasNull()) {
        value = null;
      }
      setValueAt(value, index);
    } else {
      value = (String)getValueAt(index);
    }
    return value;
  }

  public boolean getBoolean(int index) throws F1Exception {
    boolean value = false;
    Boolean bvalue;
    if(source != null) {
      value = source.getBoolean(index);
      bvalue = (source.wasNull() ? null : new Boolean(value));
      setValueAt(bvalue, index);
    } else {
      bvalue = (Boolean)getValueAt(index);
      // A stored null reads as false, and getDouble likewise returns 0 for one; only wasNull tells
      // them apart.
      value = (bvalue == null ? false : bvalue.booleanValue());
    }
    return value;
  }

  public double getDouble(int index) throws F1Exception {
    double value = 0;
    Double dvalue;
    if(source != null) {
      value = source.getDouble(index);
      dvalue = (source.wasNull() ? null : new Double(value));
      setValueAt(dvalue, index);
    } else {
      dvalue = (Double)getValueAt(index);
      value = (dvalue == null ? 0D : dvalue.doubleValue());
    }
    return value;
  }

  public java.util.Date getTimestamp(int index) throws F1Exception {
    Date value = null;
    if(source != null) {
      value = source.getTimestamp(index);
      if(value != null && source.wasNull()) {
        value = null;
      }
      setValueAt(value, index);
    } else {
      value = (Date)getValueAt(index);
    }
    return value;
  }

  public String getLongString(int index) throws F1Exception {
    Object value = null;
    if(source != null) {
      value = source.getLongString(index);
      if(value != null && source.wasNull()) {
        value = null;
      }
      setValueAt(value, index);
    } else {
      value = getValueAt(index);
    }
    // Null becomes an empty string only in the return value; the row itself still holds null.
    return (value == null ? "" : value.toString());
  }

  /**
   * A column beyond the current row's size reads as null.
   */
  private Object getValueAt(int iColumn) {
    lastIndex = iColumn;
    if(iColumn >= currentRow.size()) {
      return null;
    }
    return currentRow.elementAt(iColumn);
  }

  /**
   * Grows the row with nulls as needed: on an empty row, setting column 2 gives [null, null,
   * value].
   */
  private void setValueAt(Object value, int iColumn) {
    lastIndex = iColumn;
    if(iColumn >= currentRow.size()) {
      currentRow.setSize(iColumn + 1);
    }
    currentRow.set(iColumn, value);
  }
}
