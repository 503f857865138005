/*
 * A stand-in for the older report server client locator (no registry serves it): an Axis
 * service whose port sends the older protocol's Login.
 */
package com.actuate.schemas.v6;

import com.actuate.schemas.v7.ActuateSoapBindingStub;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

public class ActuateAPILocator extends Service {
    static final String NS = "http://schemas.actuate.com/actuate6";

    public ActuateAPILocator() {
        QName q = new QName(NS, "Login");
        getTypeMappingRegistry().getDefaultTypeMapping().register(Login.class, q,
            new BeanSerializerFactory(Login.class, q), new BeanDeserializerFactory(Login.class, q));
    }

    public ActuateSoapPort getActuateSoapPort(final URL url) throws ServiceException {
        return new ActuateSoapPort() {
            public void login(Login request) throws RemoteException {
                ActuateSoapBindingStub.invoke(ActuateAPILocator.this, url, NS, request, Object.class);
            }
        };
    }
}
