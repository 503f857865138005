package com.f1j.spreadsheet;

/**
 * Maps the low byte of a record id to its full id and, where known, a fixed record size.
 */
class RecordTable
  {
  /**
   * Both tables start at 0xff, which means no entry, so a fixed size must stay in 0..254.
   */
  byte []idMap= new byte[256];
  byte []sizeMap= new byte[256];

  RecordTable()
  {
    for (int i=0; i<256; i++)
      sizeMap[i] = idMap[i] = (byte)0xff;
  }

   final boolean hasSize(short id)
     {
     return (sizeMap[id&0xff] &0xff)<0xff ;
     }

  /**
   * Any size already stored for this low byte is kept.
   */
  final void setIdOnly(short file)
  {
    idMap[file&0xff] = (byte)(file >>8);
  }

  final void setIdAndSize(short file, int fileSize)
  {
    idMap[file&0xff] = (byte)(file >>8);
    sizeMap[file&0xff] = (byte)fileSize;
  }


   final short mapId(short id)
     {
     return (short)(((idMap[id&0xff]&0xff)<<8)|(id&0xff));
     }

  final short mapSize(short id)
  {
    return (short)(sizeMap[id&0xff] &0xff);
  }

  }
