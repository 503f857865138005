package com.f1j.spreadsheet;

/**
 * Declares a record that reports its type, version, size and bytes, and can be cleared or checked
 * for emptiness. It reads and writes its header, body and extra parts through a DataWriter, and
 * each of these calls may throw.
 */
public interface Writer {
    int getByteSize(SheetImpl sheet);

    byte[] getBytes();

    int getRecordType();

    int getVersion();

    boolean isEmpty();

    int computeSize(CachedRange range, int row1, int col1, int row2, int col2);

    void clear();

    void readRecord(SheetImpl sheet, DataWriter out) throws Exception;

    void readBody(DataWriter out) throws Exception;

    void writeRecord(DataWriter out) throws Exception;

    void writeBody(DataWriter out) throws Exception;

    void readHeader(DataWriter out) throws Exception;

    void writeHeader(DataWriter out) throws Exception;

    void writeExtra(DataWriter out) throws Exception;
}
