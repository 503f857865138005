/* A stand-in for the report server's client type GetFolderItems (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class GetFolderItems {
    private String folderName;
    private Boolean latestVersionOnly;
    private ArrayOfString resultDef;
    private FileSearch search;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public Boolean getLatestVersionOnly() {
        return latestVersionOnly;
    }

    public void setLatestVersionOnly(Boolean latestVersionOnly) {
        this.latestVersionOnly = latestVersionOnly;
    }

    public ArrayOfString getResultDef() {
        return resultDef;
    }

    public void setResultDef(ArrayOfString resultDef) {
        this.resultDef = resultDef;
    }

    public FileSearch getSearch() {
        return search;
    }

    public void setSearch(FileSearch search) {
        this.search = search;
    }
}
