package com.f1j.io;

import java.io.File;
import java.io.IOException;

/**
 * A workbook file opened for reading ("r") or reading and writing ("rw").
 */
public class RandomAccessStream extends SeekableFile {
    /**
     * mode goes to SeekableFile unchanged; only "r" and "rw" are meant.
     */
    public RandomAccessStream(File file, String mode) throws IOException {
        super(file, mode);
    }
}
