/* A stand-in for the report server's client type UploadFile (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class UploadFile {
    private NewFile newFile;
    private Attachment content;
    private ArrayOfString copyFromLatestVersion;

    public NewFile getNewFile() {
        return newFile;
    }

    public void setNewFile(NewFile newFile) {
        this.newFile = newFile;
    }

    public Attachment getContent() {
        return content;
    }

    public void setContent(Attachment content) {
        this.content = content;
    }

    public ArrayOfString getCopyFromLatestVersion() {
        return copyFromLatestVersion;
    }

    public void setCopyFromLatestVersion(ArrayOfString copyFromLatestVersion) {
        this.copyFromLatestVersion = copyFromLatestVersion;
    }
}
