/* A stand-in for the report server's client interface ActuateSoapPort (no registry serves it): the operations the deploy code calls. */
package com.actuate.schemas.v7;

import java.rmi.RemoteException;

public interface ActuateSoapPort {
    LoginResponse login(Login request) throws RemoteException;

    GetFolderItemsResponse getFolderItems(GetFolderItems request) throws RemoteException;

    GetFileDetailsResponse getFileDetails(GetFileDetails request) throws RemoteException;

    AdministrateResponse administrate(Administrate request) throws RemoteException;
}
