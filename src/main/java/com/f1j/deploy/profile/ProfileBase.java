package com.f1j.deploy.profile;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.Obj;

/**
 * The report server settings of a deployment profile: host, port, volume and login.
 */
public class ProfileBase extends Obj {
    private String reportServer;
    /**
     * A profile has 8000 until it is set; ProfileFile uses the same value when the key is missing.
     */
    private int reportServerPort = 8000;
    private String volumeName;
    private String userName;
    /**
     * Held, copied and sent exactly as set; nothing in these classes changes it.
     */
    private String encryptedPassword;

    public String getReportServer() {
        return reportServer;
    }

    public void setReportServer(String reportServer) {
        this.reportServer = reportServer;
    }

    public int getReportServerPort() {
        return reportServerPort;
    }

    public void setReportServerPort(int reportServerPort) {
        this.reportServerPort = reportServerPort;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * obj must be a ProfileBase, or this throws ClassCastException; info is not used. Every field
     * is overwritten, including nulls.
     */
    public void copy(Obj obj, CopyInfo info) {
        ProfileBase other = (ProfileBase) obj;
        reportServer = other.reportServer;
        reportServerPort = other.reportServerPort;
        volumeName = other.volumeName;
        userName = other.userName;
        encryptedPassword = other.encryptedPassword;
    }
}
