package com.f1j.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.actuate.standin.ReportServerStandIn;
import com.f1j.BehindTrialCheck;
import com.f1j.deploy.profile.ProfileFile;
import com.f1j.deploy.profile.ProfileList;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.swing.JBook;

/** A workbook deployed to the report server stand-in started on this machine. */
public class DeployTaskTest extends BehindTrialCheck {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File volume;
    ReportServerStandIn server;
    ServerProfile profile;

    @Before
    public void startServer() throws Exception {
        // The home directory is a fresh temporary one before the profile is saved and loaded.
        System.setProperty("user.home", temp.newFolder("home").getPath());
        // Binding port 0 gets a free port from the system. The socket is closed so the server can
        // bind that port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        volume = temp.newFolder("volume");
        // The server takes user designer with password secret and keeps uploaded files under
        // volume.
        server = new ReportServerStandIn(volume, "designer", "secret");
        server.start(port);
        profile = new ServerProfile();
        profile.setName("test server");
        profile.setReportServer("localhost");
        profile.setReportServerPort(port);
        profile.setVolumeName("volume");
        profile.setUserName("designer");
        profile.setEncryptedPassword("secret");
        profile.setFolderName("/reports");
    }

    @After
    public void stopServer() {
        // Stopped after every test so the next test can start its own server.
        server.stop();
    }

    @Test
    public void savedProfileLogsInUploadsAndLists() throws Exception {
        ProfileList profiles = new ProfileList();
        profiles.add(profile);
        ProfileFile.saveProfile(profiles);
        // The deploys use the profile read back from the saved file, not the one built in memory.
        ServerProfile loaded = (ServerProfile) ProfileFile.loadProfile().iterator().next();
        assertEquals("test server", loaded.getName4());

        JBook book = new JBook();
        book.setNumber(0, 0, 42);
        File report = new File(temp.getRoot(), "sales.vts");
        book.write(report.getPath(), com.f1j.spreadsheet.Constants.eFileCurrentFormat);
        new DeployTask(report, loaded).run();
        // The upload lands at the volume path of the profile's folder /reports plus the file name.
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(volume, "reports/sales.vts").toPath()));

        book.setNumber(0, 0, 43);
        book.write(report.getPath(), com.f1j.spreadsheet.Constants.eFileCurrentFormat);
        // Deploying again over the existing file must replace it with the changed bytes.
        new DeployTask(report, loaded).run();
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(volume, "reports/sales.vts").toPath()));

        FileService service = new ActuateFileService();
        service.applySettings(loaded);
        service.createFolder("/archive");
        assertTrue(service.listFolderNames("/").toString(), service.listFolderNames("/").contains("archive"));
        service.moveFile("/reports/sales.vts", "/archive/sales.vts");
        assertTrue(new File(volume, "archive/sales.vts").exists());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        profile.setEncryptedPassword("guess");
        FileService service = new ActuateFileService();
        service.applySettings(profile);
        try {
            service.connect();
            fail("logged in with a wrong password");
        } catch (ActuateException e) {
            // refused as a login error (3), not as an unreachable server (1)
            java.lang.reflect.Field code = DeployException.class.getDeclaredField("errorCode");
            code.setAccessible(true);
            assertEquals(3, code.getInt(e));
        }
    }
}
