package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.BookOptions;
import com.f1j.data.query.QueryMetaData;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.ListenerOwner;

/** RangeDispatcher dispatches data to multiple ranges.
  */
public class RangeDispatcher extends ListenerOwner implements CellAdapter
{
  /** The meta data for this query, and the columns being retrieved, etc.
      @see #setQueryMetaData
      */
  QueryMetaData queryMetaData;

  /** The ranges which are being output into.
      @see #setRanges
      */
  protected DataRange[] ranges;

  /** @see #setGroup
  */
  protected Group group = null;

  /**
   * Defaults to a fresh BookOptions so options is never null unless setOptions is given null.
   */
  protected BookOptions options = new BookOptions();

  /** CodeMessage entries reported while reading XML for the ranges. */
  private final java.util.Vector messages = new java.util.Vector();

  /** Writes a field info entry holding the label of each field in the
      meta data.
      @see #setQueryMetaData
      @exception F1Exception Thrown if an error occurred writing a field.
  */
  public void writeFieldLabels() throws F1Exception {
    // Writes one field-info block per field, using the field name as the label. This needs
    // queryMetaData to be set first.
    for (int i = 0; i < queryMetaData.getFieldCount(); i++)
    {
      startFieldInfo();

      setFieldLabel(queryMetaData.getFieldName(i));

      endFieldInfo();
    }
  }

	/**
	  * Test all of the given ranges. Each range will be tested by a call to {@link #validateRange}.
    * @param ranges   The DataRange objects you wish to validate. If ranges is
    *                 null then return.
    * @throws com.calnodor.util.F1Exception
	 */
  public void validateRanges(DataRange[] ranges) throws F1Exception
  {
    if (ranges == null)
      return;
    for (int i=0; i<ranges.length; ++i)
      validateRange(ranges[i]);
  }

	/**
	  *	Checks that the given range can be used with this data source.
	  * This method will be called by {@link #validateRanges}.
    * @param r   The DataRange object you wish to validate.
    * @throws com.calnodor.util.F1Exception if the range uses DRML formatting.
	 */
  protected void validateRange(DataRange range) throws F1Exception
  {
    if (range != null) {
      // Ranges that use DRML formatting are rejected with error 58. Null entries are skipped.
      if (range.isUseDrmlFormatting())
        throw new F1Exception((short) 58);
    }
  }

  /** Set the meta data information for this query and columns to be retrieved etc.
      @param queryMetaData The new metaData describing the query.
      */
  public void setQueryMetaData(QueryMetaData queryMetaData)
  {
    this.queryMetaData = queryMetaData;
  }

  /** This starts the meta data for a chunk of data.
      @see #endMetaData
      */
  public void startMetaData() throws F1Exception
  {
    // Each dispatch method forwards the same event to every range in array order. All of them
    // throw if setRanges was never called or clearRanges ran last.
    for (int i = 0; i < ranges.length; i++)
      ranges[i].startMetaData();
  }

  /** This ends the meta data for a chunk of data.
      @see #startMetaData
      */
  public void endMetaData() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].endMetaData();
  }

  public void startFieldInfo() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].startFieldInfo();
  }

  public void endFieldInfo() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].endFieldInfo();
  }

  public void setFieldName(String fieldName) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setFieldName(fieldName);
  }

  public void setFieldLabel(String fieldLabel) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setFieldLabel(fieldLabel);
  }

  public void setTableName(String tableName) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setTableName(tableName);
  }

  public void clearRanges()
  {
    // Every dispatch method throws after this until setRanges is called again.
    ranges = null;
  }

  public void endCell() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].endCell();
  }

  public void endColumnName() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].endColumnName();
  }

  /**
   * These are no-op hooks here. Subclasses that buffer output override them.
   */
  public void closeDocument() throws F1Exception
  {
  }

  public void endRange() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].endRange();
  }

  public void endRow() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].endRow();
  }

  public void setCell(String data) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setCell(data);
  }

  public void setCell(double data) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setCell(data);
  }

  public void setCell(boolean data) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setCell(data);
  }

  public void setCellAsText(String text) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setCellAsText(text);
  }

  public void setCellHyperlink(String linkName, int displayType, String linkTo) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setCellHyperlink(linkName, displayType, linkTo);
  }

  public void setColumnName(String columnName) throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].setColumnName(columnName);
  }

  /**
   * Plain dispatch has no file mode, so this setting is ignored.
   */
  public void setFileOutput(boolean fileOutput, String fileName) {
    // noop
  }

  public java.util.Vector getMessages()
  {
    return messages;
  }

  public void setMetaData(QueryMetaData metaData)
  {
    setQueryMetaData(metaData);
  }

  public void writeMetaData() throws F1Exception
  {
    writeFieldLabels();
  }

  public void startData() throws F1Exception
  {
    finishDocument();
  }

  public void endData() throws F1Exception
  {
    closeDocument();
  }

  public void prepareRanges(DataRange[] ranges) throws F1Exception
  {
    validateRanges(ranges);
  }

  public void setExportFile(boolean export, String fileName)
  {
    setFileOutput(export, fileName);
  }

  public void setRanges(DataRange[] ranges)
  {
    // The array is stored by reference, not copied. Later changes made by the caller are visible
    // here.
    this.ranges = ranges;
  }

  public void startCell() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].startCell();
  }

  public void startColumnName() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].startColumnName();
  }

  public void finishDocument() throws F1Exception
  {
  }

  public void startRange() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].startRange();
  }

  public void startRow() throws F1Exception
  {
    for (int i = 0; i < ranges.length; i++)
      ranges[i].startRow();
  }

  /** Set the Group within which the data range operation is to take place.
      @see #getGroup
      */
  public void setGroup(Group group) { this.group = group; }

  /** Get the Group within which the data range operation is to take place.
      @see #setGroup
      */
  public Group getGroup() { return group; }

  public void setOptions(BookOptions options) {
    this.options = options;
  }

  public BookOptions getOptions() {
    return options;
  }

}
