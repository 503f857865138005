package com.f1j.deploy.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Reads and writes the user's deployment profiles as a properties file in the home folder, one
 * "profile.N.field" key per setting.
 */
public class ProfileFile {
    static File getFile() {
        // One file per user, in the home folder.
        return new File(System.getProperty("user.home"), "f1j_deploy_profiles.properties");
    }

    /** The saved profiles, or the default list when none have been saved. */
    public static ProfileList loadProfile() throws IOException {
        File file = getFile();
        // A missing file is not an error: the user gets the one default profile. An existing file
        // with no profiles gives an empty list.
        if (!file.exists()) {
            return createDefaultProfile();
        }
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        ProfileList list = new ProfileList();
        // Indexes are read from 0 upward and stop at the first one without a name, so a gap drops
        // every profile after it.
        for (int i = 0; props.getProperty("profile." + i + ".name") != null; i++) {
            String key = "profile." + i + ".";
            ServerProfile p = new ServerProfile();
            p.setName(props.getProperty(key + "name"));
            p.setAppServer(props.getProperty(key + "appServer"));
            // A missing port falls back to the field default; a value that is not a number throws
            // NumberFormatException.
            p.setAppServerPort(Integer.parseInt(props.getProperty(key + "appServerPort", "8700")));
            p.setContextPath(props.getProperty(key + "contextPath"));
            p.setReportServer(props.getProperty(key + "reportServer"));
            p.setReportServerPort(Integer.parseInt(props.getProperty(key + "reportServerPort", "8000")));
            p.setVolumeName(props.getProperty(key + "volume"));
            p.setUserName(props.getProperty(key + "user"));
            p.setEncryptedPassword(props.getProperty(key + "password"));
            p.setFolderName(props.getProperty(key + "folder"));
            list.add(p);
        }
        return list;
    }

    /** One profile for a server on this machine at the default ports. */
    public static ProfileList createDefaultProfile() {
        ServerProfile p = new ServerProfile();
        p.setName("localhost");
        p.setAppServer("localhost");
        p.setReportServer("localhost");
        p.setContextPath("");
        p.setFolderName("/");
        ProfileList list = new ProfileList();
        list.add(p);
        return list;
    }

    public static void saveProfile(ProfileList list) throws IOException {
        Properties props = new Properties();
        int i = 0;
        // Indexes restart at 0 with no gaps, and the whole file is rewritten, so a profile removed
        // from the list is also removed from the file.
        for (Iterator it = list.iterator(); it.hasNext(); i++) {
            ServerProfile p = (ServerProfile) it.next();
            String key = "profile." + i + ".";
            // A null name is written as "" so that the name key always exists; loading stops at
            // the first index without one, so leaving it out would lose this profile and all later
            // ones.
            put(props, key + "name", p.getName4() == null ? "" : p.getName4());
            put(props, key + "appServer", p.getAppServer());
            put(props, key + "appServerPort", Integer.toString(p.getAppServerPort()));
            put(props, key + "contextPath", p.getContextPath());
            put(props, key + "reportServer", p.getReportServer());
            put(props, key + "reportServerPort", Integer.toString(p.getReportServerPort()));
            put(props, key + "volume", p.getVolumeName());
            put(props, key + "user", p.getUserName());
            put(props, key + "password", p.getEncryptedPassword());
            put(props, key + "folder", p.getFolderName());
        }
        OutputStream out = new FileOutputStream(getFile());
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * A null value leaves the key out; on load it comes back null, or as the default for the two
     * ports.
     */
    private static void put(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }
}
