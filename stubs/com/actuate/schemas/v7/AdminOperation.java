/* A stand-in for the report server's client type AdminOperation (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class AdminOperation {
    private CreateFolder createFolder;
    private MoveFile moveFile;

    public CreateFolder getCreateFolder() {
        return createFolder;
    }

    public void setCreateFolder(CreateFolder createFolder) {
        this.createFolder = createFolder;
    }

    public MoveFile getMoveFile() {
        return moveFile;
    }

    public void setMoveFile(MoveFile moveFile) {
        this.moveFile = moveFile;
    }
}
