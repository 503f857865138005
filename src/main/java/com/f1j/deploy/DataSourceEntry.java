package com.f1j.deploy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A folder on the report server. Its subfolders are listed on demand and kept until the next
 * refresh; adding and renaming act on the server at once.
 */
public class DataSourceEntry implements PathNode {
    private final FileService service;
    private final DataSourceEntry parent;
    private String name;
    private List children;

    DataSourceEntry(FileService service, DataSourceEntry parent, String name) {
        this.service = service;
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** "/" for the root, "/a/b" below it. */
    public String getPath() {
        if (parent == null) {
            return "/";
        }
        String parentPath = parent.getPath();
        // The root's path already ends in "/", so no second slash is added: child "a" of the root
        // is "/a", and its child "b" is "/a/b".
        return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + name;
    }

    /** The subfolders, asked of the server the first time or when refresh is set. */
    public List getChildren(boolean refresh) throws Exception {
        // A refresh builds a new list of new entries, so entries handed out before are no longer
        // in it.
        if (children == null || refresh) {
            List names = service.listFolderNames(getPath());
            List list = new ArrayList(names.size());
            for (Iterator i = names.iterator(); i.hasNext();) {
                list.add(new DataSourceEntry(service, this, (String) i.next()));
            }
            children = list;
        }
        return children;
    }

    public PathNode getChild(String childName) throws Exception {
        for (Iterator i = getChildren(false).iterator(); i.hasNext();) {
            DataSourceEntry child = (DataSourceEntry) i.next();
            if (child.getName().equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public void addChild(String childName) throws Exception {
        DataSourceEntry child = new DataSourceEntry(service, this, childName);
        service.createFolder(child.getPath());
        // Only a list already fetched is updated; an unfetched one sees the new folder when it is
        // first read from the server.
        if (children != null) {
            children.add(child);
        }
    }

    public void setName(String newName) throws Exception {
        // The root has no name on the server to move.
        if (parent == null) {
            throw new IllegalStateException();
        }
        String oldPath = getPath();
        String oldName = name;
        // The name is set first so that getPath gives the new path, and it is put back if the move
        // fails, so the entry stays in step with the server.
        name = newName;
        try {
            service.moveFile(oldPath, getPath());
        } catch (Exception e) {
            name = oldName;
            throw e;
        }
    }
}
