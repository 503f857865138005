/* A stand-in for the report server's client type FileSearch (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class FileSearch {
    private FileCondition condition;
    private Boolean fetchDirection;

    public FileCondition getCondition() {
        return condition;
    }

    public void setCondition(FileCondition condition) {
        this.condition = condition;
    }

    public Boolean getFetchDirection() {
        return fetchDirection;
    }

    public void setFetchDirection(Boolean fetchDirection) {
        this.fetchDirection = fetchDirection;
    }
}
