package com.f1j.io;

/**
 * Opens the compound document storage in which workbooks are kept.
 */
public class StorageFactory {
    /**
     * Both overloads hand their source and mode to OleFile unchanged.
     */
    public static StreamStorage open(SeekableInput input, int mode) throws Exception {
        return OleFile.openStorage(input, mode);
    }

    public static StreamStorage open(SeekableBuffer buffer, int mode) throws Exception {
        return OleFile.openStorage(buffer, mode);
    }
}
