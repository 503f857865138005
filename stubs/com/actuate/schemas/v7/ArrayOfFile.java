/* A stand-in for the report server's client type ArrayOfFile (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class ArrayOfFile {
    private File[] file;

    public File[] getFile() {
        return file;
    }

    public void setFile(File[] file) {
        this.file = file;
    }
}
