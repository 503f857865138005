/*
 * Holds the connection settings and login state for one report server and performs the login.
 * configure stores host, port, volume, user and password, and clears the auth id and port so that
 * the next login starts over. login returns at once while SessionLocator holds an auth id.
 * Otherwise it builds a v7 port, sends the credentials and stores the returned auth id, which
 * SessionLocator then adds as a header to later calls. If the v7 login throws, it tries a v6
 * client and then a raw v6 envelope, and maps the outcome to ActuateException codes.
 */
package com.f1j.deploy;

import com.actuate.schemas.v6.ActuateAPILocator;
import com.actuate.schemas.v7.ActuateSoapPort;
import com.actuate.schemas.v7.Login;
import com.actuate.schemas.v7.LoginResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActuateSession {
    String host;
    int port;
    String domain;
    String user;
    String password;
    /**
     * Null until createSoapPort runs; configure resets it to null.
     */
    ActuateSoapPort soapPort;
    protected SessionLocator locator;

    /**
     * Starts unconfigured with a null host and port -1, so login throws IllegalStateException
     * until configure supplies a host.
     */
    ActuateSession(ActuateFileService service) {
        this(service, null, -1, null, null, null);
    }

    ActuateSession(ActuateFileService service, String host, int port, String volume, String user, String password) {
        this.service = service;
        soapPort = null;
        locator = new SessionLocator();
        // configure also passes the volume to the locator and clears the auth id.
        configure(host, port, volume, user, password);
    }

    /**
     * Login state lives only in the locator's auth id, so clearing it forces a new login.
     */
    boolean isLoggedIn() {
        return locator.hasAuthId();
    }

    public void configure(String host, int port, String volume, String user, String password) {
        this.host = host;
        this.port = port;
        this.domain = volume;
        this.user = user;
        this.password = password;
        locator.setAuthId(null);
        locator.setVolume(domain);
        soapPort = null;
    }

    /**
     * Builds an http URL from host and port with an empty path. Asking the locator for a port also
     * records that URL as the endpoint for calls created later.
     */
    protected void createSoapPort() throws ServiceException {
        try {
            if (host == null) {
                throw new IllegalStateException();
            }
            URL url = new URL("http", host, port, "");
            soapPort = locator.getActuateSoapPort(url);
        } catch (MalformedURLException _ex) {
            return;
        }
    }

    /**
     * Only allowed once a port exists; the locator supplies the call together with its endpoint
     * and headers.
     */
    public Call createCall2() throws ServiceException {
        if (soapPort == null) {
            throw new IllegalStateException();
        }
        return (Call) locator.createCall();
    }

    public void login()
            throws ServiceException, RemoteException, ActuateException {
        if (isLoggedIn()) {
            return;
        }
        // A new port is built on every login attempt, so settings changed by configure take
        // effect.
        createSoapPort();
        Login credentials = new Login();
        credentials.setUser(user);
        credentials.setPassword(password);
        credentials.setDomain(domain);
        try {
            // Storing the auth id is what makes later login calls return at once.
            LoginResponse result = soapPort.login(credentials);
            locator.setAuthId(result.getAuthId());
        } catch (RemoteException e) {
            // A login that succeeds through the v6 protocol is reported as error 5
            if (loginViaV6())
                throw new ActuateException(5);
            // Tried only after the v6 client fails; it posts a raw envelope and looks for a
            // LoginResponse element.
            if (loginRaw())
                throw new ActuateException(5);
            // Neither fallback succeeded, so the original v7 exception is mapped or rethrown.
            handleLoginFault(e);
        }
    }

    /**
     * Posts a hand-built v6 Login envelope with a TargetVolume header and escaped user, password
     * and domain. Returns true only on HTTP 200 with ACTU:LoginResponse in the body. Any
     * Throwable, including a connection failure, yields false, and no auth id is stored.
     */
    private boolean loginRaw() {
        try {
            HttpURLConnection c = (HttpURLConnection) (new URL("http", host, port, "")).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("SOAPAction", "");
            c.setRequestProperty("Content-Type", "text/xml");

            StringBuffer request = new StringBuffer();
            request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            request.append("<SOAP-ENV:Envelope " +
                "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "SOAP-ENV:encodingstyle=\"http://schemas.xmlsoap.org/soap/encoding\" " +
                "xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema\" " +
                "xmlns=\"http://schemas.actuate.com/actuate6\" " +
                "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");
            request.append("<SOAP-ENV:Header><TargetVolume>").append(escapeXml(domain)).append("</TargetVolume>").append("</SOAP-ENV:Header>");
            request.append("<SOAP-ENV:Body><SOAP-ACTU:Login xmlns:SOAP-ACTU=\"http://schemas.actuate.com/actuate6\">");
            // A null value comes back from escapeXml as null, and StringBuffer appends it as the
            // text null.
            request.append("<User>").append(escapeXml(user)).append("</User>").append("<Password>").append(escapeXml(password)).append("</Password>").append("<Domain>").
                    append(escapeXml(domain)).append("</Domain>").append("<UserSetting>true</UserSetting>").append("</SOAP-ACTU:Login>").append("</SOAP-ENV:Body>");
            request.append("</SOAP-ENV:Envelope>");

            c.setDoOutput(true);
            c.setDoInput(true);
            c.connect();

            // Encoded as UTF-8 to match the XML declaration at the start of the request.
            byte[] data = request.toString().getBytes("UTF-8");
            OutputStream os = c.getOutputStream();
            os.write(data);
            os.flush();
            os.close();
            // A non-200 status returns false without reading the body.
            if (c.getResponseCode() == 200) {
                InputStream responseStream = c.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch;
                // Reads the whole response one byte at a time into memory, then decodes it as
                // UTF-8.
                while ((ch = responseStream.read()) != -1)
                    baos.write(ch);
                responseStream.close();
                String response = new String(baos.toByteArray(), "UTF-8");
                if (response.indexOf("ACTU:LoginResponse") != -1)
                    return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Escapes the five XML special characters. For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. A null input returns null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Logs in through the generated v6 client at the same host and port. The anonymous locator
     * adds a Locale header with this session's locale to each call. Returns true on success and
     * false on any Throwable, and discards the login result.
     */
    private boolean loginViaV6() {
        try {
            URL url = new URL("http", host, port, "");
            ActuateAPILocator apiLocator = new ActuateAPILocator() {
                public javax.xml.rpc.Call createCall() throws ServiceException {
                    Call call = (Call) super.createCall();
                    call.addHeader(new SOAPHeaderElement(null, "Locale", locator.getLocale()));
                    return call;
                }
            };
            com.actuate.schemas.v6.ActuateSoapPort v6port = apiLocator.getActuateSoapPort(url);
            com.actuate.schemas.v6.Login credentials = new com.actuate.schemas.v6.Login();
            credentials.setUser(user);
            credentials.setPassword(password);
            credentials.setDomain(domain);
            v6port.login(credentials);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Maps a failed v7 login to an exception. A non-Axis exception is rethrown as is. An Axis
     * fault whose detail is an IOException becomes code 1 with host and port. An ErrorCode detail
     * of 8007 becomes code 2 with domain and host, and 3009 becomes code 3 with user. Anything
     * else rethrows the original fault.
     */
    private void handleLoginFault(RemoteException e) throws RemoteException, ActuateException {
        if (!(e instanceof AxisFault)) {
            throw e;
        } else {
            AxisFault axisFault = (AxisFault) e;
            if (axisFault.detail != null && axisFault.detail instanceof IOException)
                throw new ActuateException(1, host, Integer.toString(port));
            Element details[] = axisFault.getFaultDetails();
            for (int i = 0; i < details.length; i++) {
                Node node = details[i];
                if (node.getLocalName().equals("ErrorCode")) {
                    // The code is parsed as decimal, so non-numeric text throws
                    // NumberFormatException out of login.
                    int err = Integer.parseInt(node.getChildNodes().item(0).getNodeValue(), 10);
                    if (err == 8007)
                        throw new ActuateException(2, domain, host);
                    if (err == 3009)
                        throw new ActuateException(3, user);
                }
            }
            throw e;
        }
    }

    private final ActuateFileService service;
}
