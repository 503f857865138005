/*
 * Contract for a remote file store used for deployment: listing folder names, creating folders,
 * moving, uploading and checking files, and connecting. It also covers applying a profile's
 * settings and reading the session domain. The remote operations declare RMI, XML-RPC service, F1
 * and deploy exceptions, while applySettings and getSessionDomain declare none.
 */
package com.f1j.deploy;

import com.f1j.deploy.profile.ProfileBase;
import com.calnodor.util.F1Exception;

import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

public abstract interface FileService
{
  public abstract List listFolderNames(String directory)
    throws RemoteException, ServiceException, F1Exception, DeployException;
  
  public abstract void createFolder(String path)
    throws RemoteException, ServiceException, F1Exception, DeployException;
  
  public abstract void moveFile(String sourcePath, String targetPath)
    throws RemoteException, ServiceException, F1Exception, DeployException;
  
  public abstract void applySettings(ProfileBase profile);
  
  public abstract String getSessionDomain();
  
  /**
   * RemoteFileClient.disconnect calls this before running its Uploader.
   */
  public abstract void connect()
    throws RemoteException, ServiceException, F1Exception, DeployException;
  
  /**
   * Callers in this package pass replaceExisting and copyPermissions through unchanged to the
   * implementation.
   */
  public abstract void uploadFile(String targetPath, byte[] data, boolean replaceExisting, boolean copyPermissions)
    throws RemoteException, ServiceException, F1Exception, DeployException;
  
  public abstract boolean fileExists(String targetFile)
    throws RemoteException, ServiceException, F1Exception, DeployException;
}
