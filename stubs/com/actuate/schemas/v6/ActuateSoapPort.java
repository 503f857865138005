/* A stand-in for the older report server client interface (no registry serves it): the one operation the deploy code calls. */
package com.actuate.schemas.v6;

import java.rmi.RemoteException;

public interface ActuateSoapPort {
    void login(Login request) throws RemoteException;
}
