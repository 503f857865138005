package com.f1j.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive of named entries to a stream.
 */
public class ArchiveWriter {
    private final ZipOutputStream zip;

    public ArchiveWriter(OutputStream out) {
        zip = new ZipOutputStream(out);
    }

    /** Adds an entry with the data read from in. */
    public void addEntry(String name, InputStream in) throws IOException {
        // A second entry with the same name makes ZipOutputStream throw a ZipException.
        zip.putNextEntry(new ZipEntry(name));
        byte[] buf = new byte[8192];
        int n;
        // The loop ends when read returns -1; in stays open for the caller to close.
        while ((n = in.read(buf)) > 0)
            zip.write(buf, 0, n);
        zip.closeEntry();
    }

    /** Adds an entry with the content of the file at path. */
    public void addFile(String name, String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            addEntry(name, in);
        } finally {
            in.close();
        }
    }

    /** Ends the archive; the stream stays open. */
    public void finish() throws IOException {
        // Without finish the archive lacks its central directory and cannot be read.
        zip.finish();
    }
}
