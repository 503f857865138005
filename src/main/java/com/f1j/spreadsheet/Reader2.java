/*
 * Lists the operations an implementation must supply: getting sheets by id and cached ranges by
 * record index and element number, adding names and formatted text, and setting sheet limits,
 * options, a title and a row range. It also covers adding and removing entries, building a cached
 * range from raw bytes, and reading from a BinaryReader. Only getCachedRange and readStream
 * declare checked exceptions.
 */
package com.f1j.spreadsheet;

public interface Reader2{
  public abstract CachedRange getCachedRange(int recIndex,int elemNo)
       throws Exception;

 public abstract void addName(String name, boolean isLocal, int sheetId);

 public abstract SheetImpl getSheet(int sheetId);
 
 public abstract void addFormatted(SheetImpl sheetImpl,
                                   int format,
                                                                     FormattedText formattedText);
   
 public abstract void setLimits(int sheetIndex,
 int firstRow,
 int lastRow,
 int lastColumn,
 int margin);
 
 public abstract CachedRange readRangeData(byte [] srcBuffer,
                                           int srcOffset,
                                           int length,
                                           int firstCol,
                                           SheetImpl sheetImpl,
                                           int row,
                                           int highCol,
                                           int boolCh);
 
 public abstract void readStream(BinaryReader in) throws Exception;

  public abstract void setOptions(boolean isMath,
                                  boolean vTab,
                                  String system,
                                  String separators[]);

 public abstract void setTitle(String name);
 
 public abstract void addEntry(String obj);

 public abstract void removeEntry(String obj);
 
 public abstract void setRange(int startRow,int numRows);

  }
