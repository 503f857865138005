package com.f1j.deploy;

import com.f1j.deploy.profile.ServerProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Deploys a workbook file to the report server that a profile names: logs in, makes sure the
 * profile's folder exists and uploads the file into it under its own name, replacing an older
 * version.
 */
public class DeployTask {
    private final File report;
    private final ServerProfile target;

    public DeployTask(File report, ServerProfile target) {
        this.report = report;
        this.target = target;
    }

    public void run() throws Exception {
        // The file is read before connecting, so an unreadable file fails before any login.
        byte[] data = readFile(report);
        FileService service = new ActuateFileService();
        service.applySettings(target);
        service.connect();
        String folder = target.getFolderName();
        // A blank or missing folder means the server root.
        if (folder == null || folder.trim().length() == 0) {
            folder = "/";
        }
        // The root already exists, so only a folder below it is created.
        if (!folder.equals("/")) {
            service.createFolder(folder);
        }
        RemoteFileClient client = new RemoteFileClient(service, new HttpUploader());
        client.upload(folder, report.getName(), data, true, false, null, 0);
    }

    private static byte[] readFile(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end; it returns 0 only for an empty buffer, which is never
            // passed here.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
