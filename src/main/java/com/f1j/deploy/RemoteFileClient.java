/*
 * Front end over a FileService and an Uploader. upload and exists build the target path from a
 * folder and a name before calling the service. disconnect calls the service's connect and then
 * runs the Uploader.
 */
package com.f1j.deploy;

import com.calnodor.util.F1Exception;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

public class RemoteFileClient
{
  private FileService service = null;
  private Uploader connection = null;
  
  public RemoteFileClient(FileService service, Uploader connection) {
    this.service = service;
    this.connection = connection;
  }
  
  public void upload(String path, String name, byte[] data, boolean replaceExisting, boolean copyPermissions, String postExportScript, int runFormat) throws RemoteException, ServiceException, F1Exception, DeployException {
    service.uploadFile(joinPath(path, name), data, replaceExisting, copyPermissions);
  }
  
  /**
   * The order matters: if connect throws, the Uploader is never run.
   */
  public void disconnect() throws IOException, ServiceException, DeployException, F1Exception {
    service.connect();
    connection.run();
  }
  
  public boolean exists(String path, String name) throws RemoteException, ServiceException, F1Exception, DeployException {
    return service.fileExists(joinPath(path, name));
  }
  
  /**
   * Concatenates a parent path and one of its children and returns the 
   * new path.
   */
  private static String joinPath(String parent, String child) {
    // A slash is added only when neither side has one. For example, ("/a","b") gives "/a/b", and
    // ("/a/","b") and ("/a","/b") give "/a/b" unchanged.
    if (!parent.endsWith("/") && !child.startsWith("/")) {
      parent = parent + "/";
    }
    return parent + child;
  }
}
