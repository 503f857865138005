package com.f1j.deploy;

/**
 * The folder tree of the report server that a file service talks to, from its root down.
 */
public class DataSourceManager {
    private final DataSourceEntry root;

    public DataSourceManager(FileService service) {
        // With no parent, the path is "/" whatever name is given here.
        root = new DataSourceEntry(service, null, "/");
    }

    public DataSourceEntry getRoot() {
        return root;
    }
}
