/*
 * Extends the v7 service locator so that each call it creates targets the last URL given to
 * getActuateSoapPort. Each call also gets AuthId, Locale and TargetVolume headers for whichever of
 * those values are non-null. ActuateSession sets the volume in configure and the auth id after
 * login, and calls created later pick up the new values.
 */
package com.f1j.deploy;

import com.actuate.schemas.v7.ActuateAPILocator;
import com.actuate.schemas.v7.ActuateSoapPort;

import java.net.URL;

import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;

import org.apache.axis.message.SOAPHeaderElement;

public class SessionLocator extends ActuateAPILocator {
    private String authId;
    private String locale;
    private String volume;
    private URL endpoint;

    public SessionLocator() {
        // The locale defaults to en_US and has no setter, so a Locale header is added to every
        // call.
        locale = "en_US"; //$NON-NLS-1$
        endpoint = null;
    }

    public Call createCall() throws ServiceException {
        org.apache.axis.client.Call call = (org.apache.axis.client.Call) super.createCall();
        call.setTargetEndpointAddress(endpoint);
        if (authId != null) {
            SOAPHeaderElement header = new SOAPHeaderElement(null, "AuthId", authId); //$NON-NLS-1$
            call.addHeader(header);
        }
        if (locale != null) {
            SOAPHeaderElement header = new SOAPHeaderElement(null, "Locale", locale); //$NON-NLS-1$
            call.addHeader(header);
        }
        if (volume != null) {
            SOAPHeaderElement header = new SOAPHeaderElement(null, "TargetVolume", volume); //$NON-NLS-1$
            call.addHeader(header);
        }
        return call;
    }

    public ActuateSoapPort getActuateSoapPort(URL url) throws ServiceException {
        // Records the URL before building the port, so calls created afterwards point at it; until
        // then the endpoint is null.
        endpoint = url;
        return super.getActuateSoapPort(url);
    }

    public boolean hasAuthId() {
        return authId != null;
    }

    public void setAuthId(String id) {
        authId = id;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getLocale() {
        return locale;
    }
}
