/*
 * Base for row sources that read text rows from a stream: the constructor opens a TextStreamReader
 * on it with the given encoding, and a subclass's next() reads characters from parser, calling
 * resetRow and then addValue for each field. Values are kept as strings for the current row;
 * fields past the row's count read as "" or 0.0. The boolean, timestamp and long string getters
 * always throw with code 48.
 */
package com.f1j.data.query;

import com.f1j.io.InputStreamAdapter;
import com.f1j.io.TextStreamReader;
import com.calnodor.util.F1Exception;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Base for row sources that read text values from a stream.
 */
public abstract class QueryReader implements RowSource
{

  private QueryMetaData metaData;
  private String values[];
  /**
   * The largest value count any row has reached so far; -1 until the first value.
   */
  private int lastIndex;
  private int valueCount = 0;
  private short encoding;

  protected TextStreamReader parser;
  private InputStream stream;

  public QueryReader(QueryMetaData metaData, short encoding, InputStream stream)
  {
    this.encoding = encoding;
    this.stream = stream;

    parser = new TextStreamReader();
    InputStreamAdapter adapter = new InputStreamAdapter(stream);

    try
    {
      parser.open(adapter, this.encoding);
    } catch (Exception e)
    {
      // An open failure becomes an unchecked IllegalStateException that keeps the cause.
      throw new IllegalStateException("Cannot open text stream", e);
    }
    ;

    if (metaData != null)
    {
      // One slot per metadata field, each preset to ""; addValue grows the array when a row has
      // more values.
      values = new String[metaData.getFieldCount()];
      for (int i=0; i<values.length; i++)
        values[i] = new String("");
    }
    else
    {
      values = new String[0];
    }
    this.metaData = metaData;
    lastIndex = -1;
  }

  public int getLastIndex()
  {
    return lastIndex;
  }

  public abstract boolean next() throws F1Exception;

  protected void resetRow()
  {
    // Only the count is reset; old values stay in the array, but the getters never read at or past
    // valueCount.
    valueCount = 0;
  }

  protected void addValue(String value)
  {
    if (valueCount >= values.length)
    {
      // Grows by ten beyond the current count: with 3 slots, the fourth value gives an array of
      // 13.
      String valuesBigger[] = new String[valueCount+10];
      for (int i=0; i<values.length; i++)
        valuesBigger[i] = values[i];
      for (int i=values.length; i<valuesBigger.length; i++)
        valuesBigger[i] = new String("");
      values = valuesBigger;
    }
    values[valueCount] = value;
    valueCount++;
    if (valueCount > lastIndex)
      lastIndex = valueCount;
  }

  public void close() throws F1Exception
  {
    try
    {
      // Closes the stream given to the constructor; an IOException becomes code 12.
      stream.close();
    } catch (IOException e)
    {
      throw new F1Exception((short) 12);
    }

  }

  public boolean wasNull() throws F1Exception
  {
    return false;
  }

  public String getString(int index) throws F1Exception
  {
    if (index < valueCount)
      return values[index];
    else
      return "";
  }

  public boolean getBoolean(int index) throws F1Exception
  {
    throw new F1Exception((short) 48);
  }

  public double getDouble(int index) throws F1Exception
  {
    double d = 0.0;
    if (index < valueCount)
    {
      try
      {
        // Text that does not parse, including an empty field, gives NaN; a field past the row's
        // count gives 0.0.
        d = Double.parseDouble(values[index]);
      }
      catch (NumberFormatException e)
      {
        d = Double.NaN;
      }
    }
    else
    {
      d = 0.0;
    }
    return d;
  }

  public Date getTimestamp(int index) throws F1Exception
  {
    throw new F1Exception((short) 48);
  }

  public String getLongString(int index) throws F1Exception
  {
    throw new F1Exception((short) 48);
  }

}
