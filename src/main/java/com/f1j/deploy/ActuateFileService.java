/*
 * Wraps a report server's v7 SOAP interface as a FileService that lists subfolders, creates
 * folders, moves and uploads files, and tests whether a file exists. Every public operation except
 * applySettings and getSessionDomain first calls ensureLoggedIn, so the shared ActuateSession logs
 * in on first use and reuses its auth id afterwards. applySettings has to run before the first
 * operation, because the session throws IllegalStateException when it has no host to build a port
 * from. Folder and move requests go through administer as one-element admin batches. Uploads skip
 * the generated port and use a hand-built Axis call, so the file bytes can travel as a MIME
 * attachment.
 */
package com.f1j.deploy;

import com.actuate.schemas.v7.AdminOperation;
import com.actuate.schemas.v7.Administrate;
import com.actuate.schemas.v7.ArrayOfString;
import com.actuate.schemas.v7.Attachment;
import com.actuate.schemas.v7.CreateFolder;
import com.actuate.schemas.v7.File;
import com.actuate.schemas.v7.FileCondition;
import com.actuate.schemas.v7.FileField;
import com.actuate.schemas.v7.FileSearch;
import com.actuate.schemas.v7.GetFileDetails;
import com.actuate.schemas.v7.GetFolderItems;
import com.actuate.schemas.v7.GetFolderItemsResponse;
import com.actuate.schemas.v7.MoveFile;
import com.actuate.schemas.v7.NewFile;
import com.actuate.schemas.v7.UploadFile;
import com.actuate.schemas.v7.UploadFileResponse;
import com.f1j.deploy.profile.ProfileBase;
import com.calnodor.util.F1Exception;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.utils.JavaUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActuateFileService implements FileService {
    /**
     * Created without a host; it holds the port, the credentials and the auth id that every
     * request in this class reuses.
     */
    protected ActuateSession session = new ActuateSession(this);

    /**
     * Returns the names of the latest-version directory entries in directory, in the order the
     * server lists them.
     */
    public List listFolderNames(String directory) throws RemoteException, ServiceException, ActuateException {
        ensureLoggedIn();

        // These are the result columns requested for each item; only Name is read below.
        ArrayOfString resultDef = toArrayOfString(new String[]{
            "FileType", "Name", "ID"
        });

        GetFolderItems request = new GetFolderItems();
        request.setFolderName(directory);
        request.setLatestVersionOnly(Boolean.TRUE);
        request.setResultDef(resultDef);
        FileSearch search = new FileSearch();
        FileCondition condition = new FileCondition();
        // Filters on file type so that only entries matching Directory are returned.
        condition.setField(FileField.FileType);
        condition.setMatch("Directory");
        search.setCondition(condition);
        search.setFetchDirection(Boolean.TRUE);
        request.setSearch(search);

        GetFolderItemsResponse response = session.soapPort.getFolderItems(request);
        File[] list = response.getItemList().getFile();

        // A null file array is treated as zero entries, so the caller gets an empty list rather
        // than null.
        int length = (list != null) ? list.length : 0;
        List names = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            names.add(list[i].getName());
        }
        return names;
    }

    /**
     * Creates one folder at path through a single admin operation, with the IgnoreDup flag always
     * set to true on the request.
     */
    public void createFolder(String path) throws RemoteException, ServiceException, ActuateException {
        ensureLoggedIn();
        CreateFolder cf = new CreateFolder();
        cf.setFolderName(path);
        cf.setIgnoreDup(Boolean.TRUE);
        AdminOperation ao = new AdminOperation();
        ao.setCreateFolder(cf);
        administer(ao);
    }

    /**
     * Moves sourcePath to targetPath as one admin operation; nothing is returned, so failures
     * surface only as exceptions from administer.
     */
    public void moveFile(String sourcePath, String targetPath) throws RemoteException, ServiceException, ActuateException {
        ensureLoggedIn();
        MoveFile fm = new MoveFile();
        fm.setName(sourcePath);
        fm.setTarget(targetPath);
        AdminOperation ao = new AdminOperation();
        ao.setMoveFile(fm);
        administer(ao);
    }

    /**
     * Only forces a login, so a bad host or bad credentials show up here before any file work
     * starts.
     */
    public void connect() throws RemoteException, ServiceException, ActuateException {
        ensureLoggedIn();
    }

    /**
     * Sends data as an application/octet-stream MIME attachment that the UploadFile body refers to
     * by content id. The handler's name is set on both the Attachment element and the Axis part so
     * that the two carry the same id.
     */
    public void uploadFile(String targetPath, byte[] data, boolean replaceExisting, boolean copyPermissions)
            throws RemoteException, ServiceException, ActuateException {
        ensureLoggedIn();
        NewFile newFile = new NewFile();
        newFile.setName(targetPath);
        // When replaceExisting is false, the server decides what happens if targetPath already
        // exists.
        newFile.setReplaceExisting(new Boolean(replaceExisting));
        DataHandler handler = new DataHandler(new ByteArrayDataSource(data, "application/octet-stream"));
        Attachment attachment = new Attachment();
        attachment.setContentId(handler.getName());
        UploadFile request = new UploadFile();
        request.setNewFile(newFile);
        request.setContent(attachment);
        // When copyPermissions is set, the request lists Description, ArchiveRules and Permissions
        // as the properties to copy from the latest version.
        if (copyPermissions) {
            ArrayOfString props = toArrayOfString(new String[]{
                "Description", "ArchiveRules", "Permissions"
            });
            request.setCopyFromLatestVersion(props);
        }
        
        // The part carries the actual bytes, and sendUpload adds it to a hand-built call.
        AttachmentPart part = new AttachmentPart();
        part.setDataHandler(handler);
        part.setContentId(handler.getName());
        sendUpload(request, part);
    }

    /**
     * Reconfiguring the session also clears its auth id and port, so the next operation logs in
     * again with the new settings.
     */
    public void applySettings(ProfileBase profile) {
        if (profile == null) {
            throw new IllegalArgumentException();
        }
        session.configure(profile.getReportServer(), profile.getReportServerPort(),
            profile.getVolumeName(), profile.getUserName(), profile.getEncryptedPassword());
    }

    public String getSessionDomain() {
        return session.getDomain();
    }

    /**
     * A successful details request counts as the file existing. A RemoteException that is not an
     * AxisFault propagates unchanged.
     */
    public boolean fileExists(String targetFile) throws RemoteException, ServiceException, F1Exception, ActuateException {
        ensureLoggedIn();

        GetFileDetails request = new GetFileDetails();
        request.setFileName(targetFile);
        try {
            session.soapPort.getFileDetails(request);
            return true;
        } catch (AxisFault axisFault) {
            // Error code 3072 in the fault details means the file is missing
            Element[] details = axisFault.getFaultDetails();
            // Scans every fault detail for an ErrorCode element and compares its first child's
            // text as an exact string.
            for (int i = 0; i < details.length; i++) {
                Node node = details[i];
                if (node.getLocalName().equals("ErrorCode"))
                    if (node.getFirstChild().getNodeValue().equals("3072"))
                        return false;
            }
            // Faults without the missing-file code are rethrown unchanged to the caller.
            throw axisFault;
        }
    }

    /**
     * Sends one operation as a single-element Administrate batch on the session's port; soapPort
     * is only set after ensureLoggedIn has built it.
     */
    protected void administer(AdminOperation operation) throws RemoteException {
        Administrate activity = new Administrate();
        activity.setAdminOperation(new AdminOperation[]{operation});
        session.soapPort.administrate(activity);
    }

    protected void ensureLoggedIn() throws ServiceException, RemoteException, ActuateException {
        session.login();
    }

    /**
     * The session throws IllegalStateException if no port exists yet; otherwise the call comes
     * from SessionLocator with its endpoint and header values.
     */
    protected Call createCall() throws ServiceException {
        return session.createCall2();
    }

    /**
     * Builds a document-style UploadFile call by hand: empty SOAPAction, no encoding style, no
     * multi-refs or type attributes, and the attachment part added before invoke.
     */
    protected UploadFileResponse sendUpload(UploadFile request, AttachmentPart part)
            throws RemoteException, ServiceException {
        org.apache.axis.client.Call call;
        call = createCall();
        QName qName = new QName("http://schemas.actuate.com/actuate7", "UploadFile");
        // The parameter class is loaded on first use and stored in the static field by the
        // assignment inside the conditional.
        call.addParameter(qName, qName, uploadFileClass == null
            ? uploadFileClass = loadClass("com.actuate.schemas.v7.UploadFile") : uploadFileClass,
            ParameterMode.IN);
        call.setReturnType(new QName("http://schemas.actuate.com/actuate7", "UploadFileResponse"));
        call.setUseSOAPAction(true);
        call.setSOAPActionURI("");
        call.setEncodingStyle(null);
        call.setProperty("sendMultiRefs", Boolean.FALSE);
        call.setProperty("send_type_attr", Boolean.FALSE);
        call.setOperationStyle("document");
        call.setOperationName(new QName("http://schemas.actuate.com/actuate7", "UploadFile"));
        call.addAttachmentPart(part);

        Object resp = call.invoke(new Object[]{
            request
        });
        // A RemoteException returned as the result object is thrown rather than cast.
        if (resp instanceof RemoteException) {
            throw (RemoteException) resp;
        } else {
            // If the direct cast throws, JavaUtils.convert turns the result into the response
            // class, which is also loaded once and cached.
            try {
                return (UploadFileResponse) resp;
            } catch (Exception e) {
                return (UploadFileResponse) JavaUtils.convert(resp,
                    uploadFileResponseClass == null
                        ? (uploadFileResponseClass = loadClass("com.actuate.schemas.v7.UploadFileResponse"))
                        : uploadFileResponseClass);
            }
        }
    }

    private static ArrayOfString toArrayOfString(String[] values) {
        ArrayOfString result = new ArrayOfString();
        result.setString(values);
        return result;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so callers need not
     * declare a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException _ex) {
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }

    /**
     * Filled on first use by sendUpload and reused after that.
     */
    static Class uploadFileClass;
    static Class uploadFileResponseClass;
}
