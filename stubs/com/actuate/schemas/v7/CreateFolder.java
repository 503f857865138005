/* A stand-in for the report server's client type CreateFolder (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class CreateFolder {
    private String folderName;
    private Boolean ignoreDup;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public Boolean getIgnoreDup() {
        return ignoreDup;
    }

    public void setIgnoreDup(Boolean ignoreDup) {
        this.ignoreDup = ignoreDup;
    }
}
