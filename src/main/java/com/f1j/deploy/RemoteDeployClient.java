/*
 * Implements FileService by forwarding to an ActuateFileService built in the constructor. Each
 * remote operation is wrapped in a local Task whose execute calls the delegate, and it is run
 * through the inherited runAction, which hands it to the TaskExecutor's runExclusive. Results come
 * back through a field on the task, read after runAction returns. When no executor is connected,
 * nothing runs. listFolderNames then returns null, fileExists returns false and the void
 * operations do nothing. applySettings and getSessionDomain skip the executor and call the
 * delegate directly.
 */
package com.f1j.deploy;

import com.f1j.deploy.profile.ProfileBase;
import com.calnodor.util.F1Exception;

import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

public class RemoteDeployClient
  extends AbstractTask
  implements FileService
{
  public RemoteDeployClient()
  {
    delegate = new ActuateFileService();
  }
  
  /**
   * F1, deploy, service, remote and runtime exceptions are rethrown unchanged. Any other checked
   * exception from the task becomes an UnsupportedOperationException with no message or cause.
   */
  protected void runAction(Task action) throws RemoteException, ServiceException, F1Exception, DeployException {
    try {
      super.runAction(action);
    } catch (F1Exception ex) {
      throw ex;
    } catch (DeployException ex) {
      throw ex;
    } catch (ServiceException ex) {
      throw ex;
    } catch (RemoteException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception e) {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Set once in the constructor and reached by the local task classes through getDelegate.
   */
  private FileService delegate;
  
  public List listFolderNames(final String directory) throws ServiceException, RemoteException, F1Exception, DeployException
  {
    // result stays null until execute runs and stores the delegate's list.
    class ListTask
      implements Task
    {
      private final String directory;
      private final RemoteDeployClient client;
      List result;
      
      ListTask(RemoteDeployClient client, String directory) {
        this.client = client;
        this.directory = directory;
        result = null;
      }
      
      public void execute() throws Exception {
        result = getDelegate(client).listFolderNames(directory);
      }
    }
    
    
    // If not connected, execute never runs and task.result is still null when returned.
    ListTask task = new ListTask(this, directory);
    runAction(task);
    return task.result;
  }
  
  public void createFolder(final String path) throws ServiceException, RemoteException, F1Exception, DeployException {
    // Task that calls the delegate's createFolder with the captured path.
    class DeleteTask implements Task {
      private final String path;
      private final RemoteDeployClient client;
      
      DeleteTask(RemoteDeployClient client, String path) {
        this.client = client;
        this.path = path;
      }
      
      public void execute() throws Exception {
        getDelegate(client).createFolder(path);
      }
    }
    
    
    DeleteTask task = new DeleteTask(this, path);
    runAction(task);
  }
  
  public void moveFile(final String sourcePath, final String targetPath) throws ServiceException, RemoteException, F1Exception, DeployException {
    class MoveTask implements Task {
      private final String targetPath;
      private final String sourcePath;
      private final RemoteDeployClient client;
      
      MoveTask(RemoteDeployClient client, String sourcePath, String targetPath) {
        this.client = client;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
      }
      
      public void execute() throws Exception {
        getDelegate(client).moveFile(sourcePath, targetPath);
      }
    }
    
    
    MoveTask task = new MoveTask(this, sourcePath, targetPath);
    runAction(task);
  }
  
  /**
   * Runs on the calling thread without going through the executor, even when not connected.
   */
  public void applySettings(ProfileBase profile) {
    delegate.applySettings(profile);
  }
  
  public String getSessionDomain() {
    return delegate.getSessionDomain();
  }
  
  public void connect() throws ServiceException, RemoteException, F1Exception, DeployException {
    // Task that calls the delegate's connect.
    class LogoutTask implements Task {
      private final RemoteDeployClient client;
      
      LogoutTask(RemoteDeployClient client) {
        this.client = client;
      }
      
      public void execute() throws Exception {
        getDelegate(client).connect();
      }
    }
    
    
    LogoutTask task = new LogoutTask(this);
    runAction(task);
  }
  
  public void uploadFile(final String targetPath, final byte[] data, final boolean replaceExisting, final boolean copyPermissions) throws ServiceException, RemoteException, F1Exception, DeployException {
    class UploadTask implements Task {
      private final String targetPath;
      private final byte[] data;
      private final boolean replaceExisting;
      private final boolean copyPermissions;
      private final RemoteDeployClient client;
      
      /**
       * The data array is captured by reference and handed to the delegate as is.
       */
      UploadTask(RemoteDeployClient client, String targetPath, byte[] data, boolean replaceExisting, boolean copyPermissions) {
        this.client = client;
        this.targetPath = targetPath;
        this.data = data;
        this.replaceExisting = replaceExisting;
        this.copyPermissions = copyPermissions;
      }
      
      public void execute() throws Exception {
        getDelegate(client).uploadFile(targetPath, data, replaceExisting, copyPermissions);
      }
    }
    
    
    UploadTask task = new UploadTask(this, targetPath, data, replaceExisting, copyPermissions);
    runAction(task);
  }
  
  public boolean fileExists(final String targetFile) throws RemoteException, ServiceException, F1Exception, DeployException {
    class FileExistsTask implements Task {
      private final String targetFile;
      private final RemoteDeployClient client;
      boolean exists;
      
      FileExistsTask(RemoteDeployClient client, String targetFile) {
        this.client = client;
        this.targetFile = targetFile;
        exists = false;
      }
      
      public void execute() throws Exception {
        exists = getDelegate(client).fileExists(targetFile);
      }
    }
    
    
    // Returns false when not connected, because exists keeps its initial value if execute never
    // runs.
    FileExistsTask task = new FileExistsTask(this, targetFile);
    runAction(task);
    return task.exists;
  }
  
  /**
   * Static accessor that lets the local task classes read the private delegate of the given
   * client.
   */
  static FileService getDelegate(RemoteDeployClient client) {
    return client.delegate;
  }
}
