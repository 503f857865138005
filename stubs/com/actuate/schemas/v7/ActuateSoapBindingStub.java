/*
 * A stand-in for the report server's generated port (no registry serves it): each operation is a
 * document/literal SOAP call made through the locator, so the calls carry the locator's headers.
 */
package com.actuate.schemas.v7;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class ActuateSoapBindingStub implements ActuateSoapPort {
    private final Service service;
    private final URL url;

    ActuateSoapBindingStub(Service service, URL url) {
        this.service = service;
        this.url = url;
    }

    public LoginResponse login(Login request) throws RemoteException {
        return (LoginResponse) invoke(service, url, ActuateAPILocator.NS, request, LoginResponse.class);
    }

    public GetFolderItemsResponse getFolderItems(GetFolderItems request) throws RemoteException {
        return (GetFolderItemsResponse) invoke(service, url, ActuateAPILocator.NS, request, GetFolderItemsResponse.class);
    }

    public GetFileDetailsResponse getFileDetails(GetFileDetails request) throws RemoteException {
        return (GetFileDetailsResponse) invoke(service, url, ActuateAPILocator.NS, request, GetFileDetailsResponse.class);
    }

    public AdministrateResponse administrate(Administrate request) throws RemoteException {
        return (AdministrateResponse) invoke(service, url, ActuateAPILocator.NS, request, AdministrateResponse.class);
    }

    /** Sends the request as the body element named after its class and reads the response bean. */
    public static Object invoke(Service service, URL url, String ns, Object request, Class responseClass)
            throws RemoteException {
        Call call;
        try {
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            throw AxisFault.makeFault(e);
        }
        String op = ActuateAPILocator.shortName(request.getClass());
        QName name = new QName(ns, op);
        call.setTargetEndpointAddress(url);
        call.addParameter(name, name, request.getClass(), ParameterMode.IN);
        call.setReturnType(new QName(ns, op + "Response"), responseClass);
        call.setUseSOAPAction(true);
        call.setSOAPActionURI("");
        call.setEncodingStyle(null);
        call.setProperty("sendMultiRefs", Boolean.FALSE);
        call.setProperty("send_type_attr", Boolean.FALSE);
        call.setOperationStyle("document");
        call.setOperationName(name);
        return call.invoke(new Object[] {request});
    }
}
