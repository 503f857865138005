/* A stand-in for the report server's client type FileCondition (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class FileCondition {
    private FileField field;
    private String match;

    public FileField getField() {
        return field;
    }

    public void setField(FileField field) {
        this.field = field;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }
}
