/* A stand-in for the report server's client type FileField (no registry serves it): the file attribute a search condition tests. */
package com.actuate.schemas.v7;

public class FileField {
    public static final FileField FileType = new FileField("FileType");

    private final String value;

    private FileField(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
