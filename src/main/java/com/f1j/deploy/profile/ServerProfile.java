package com.f1j.deploy.profile;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.Obj;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A named deployment profile: the report server settings, the application server that is told
 * about a deployment, and the folder that deployed files go to.
 */
public class ServerProfile extends ProfileBase {
    private String name;
    private String appServer;
    /**
     * The same default as ProfileFile uses for a missing appServerPort.
     */
    private int appServerPort = 8700;
    private String contextPath;
    private String folderName;

    public String getName4() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppServer() {
        return appServer;
    }

    public void setAppServer(String appServer) {
        this.appServer = appServer;
    }

    public int getAppServerPort() {
        return appServerPort;
    }

    public void setAppServerPort(int appServerPort) {
        this.appServerPort = appServerPort;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /** The application server's address under the context path. */
    public URL toBaseUrl() throws MalformedURLException {
        String path = contextPath == null ? "" : contextPath.trim();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return new URL("http", appServer, appServerPort, path);
    }

    /** The form sent to the application server: report server, volume and login. */
    public String getQueryString() throws UnsupportedEncodingException {
        return "serverURL=" + encode("http://" + getReportServer() + ":" + getReportServerPort())
            + "&volume=" + encode(getVolumeName()) + "&userID=" + encode(getUserName())
            + "&password=" + encode(getEncryptedPassword());
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Every field is copied, both those of this class and those of ProfileBase.
     */
    public Obj clone(CopyInfo info) {
        ServerProfile profile = new ServerProfile();
        profile.copy(this, info);
        return profile;
    }

    public void copy(Obj obj, CopyInfo info) {
        // The base fields go first, then these; obj must be a ServerProfile.
        super.copy(obj, info);
        ServerProfile other = (ServerProfile) obj;
        name = other.name;
        appServer = other.appServer;
        appServerPort = other.appServerPort;
        contextPath = other.contextPath;
        folderName = other.folderName;
    }
}
