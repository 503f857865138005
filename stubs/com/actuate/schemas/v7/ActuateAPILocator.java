/*
 * A stand-in for the report server's client locator (no registry serves it): an Axis service
 * that knows the client types as document/literal beans and hands out a port for a server URL.
 */
package com.actuate.schemas.v7;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.encoding.ser.SimpleSerializerFactory;

public class ActuateAPILocator extends Service {
    static final String NS = "http://schemas.actuate.com/actuate7";

    private static final Class[] BEANS = {
        Login.class, LoginResponse.class, GetFolderItems.class, GetFolderItemsResponse.class,
        ArrayOfFile.class, File.class, FileSearch.class, FileCondition.class, CreateFolder.class,
        MoveFile.class, AdminOperation.class, Administrate.class, AdministrateResponse.class,
        GetFileDetails.class, GetFileDetailsResponse.class, NewFile.class, Attachment.class,
        UploadFile.class, UploadFileResponse.class, ArrayOfString.class
    };

    public ActuateAPILocator() {
        TypeMapping tm = getTypeMappingRegistry().getDefaultTypeMapping();
        for (int i = 0; i < BEANS.length; i++) {
            QName q = new QName(NS, shortName(BEANS[i]));
            tm.register(BEANS[i], q, new BeanSerializerFactory(BEANS[i], q), new BeanDeserializerFactory(BEANS[i], q));
        }
        QName q = new QName(NS, "FileField");
        tm.register(FileField.class, q, new SimpleSerializerFactory(FileField.class, q), null);
    }

    static String shortName(Class c) {
        return c.getName().substring(c.getName().lastIndexOf('.') + 1);
    }

    public ActuateSoapPort getActuateSoapPort(URL url) throws ServiceException {
        return new ActuateSoapBindingStub(this, url);
    }
}
