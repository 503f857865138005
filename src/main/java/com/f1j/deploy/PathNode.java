package com.f1j.deploy;

/**
 * A named node in a tree of folders, addressed by a '/'-separated path.
 */
public interface PathNode {
    String getName();

    /**
     * The path from the root, with '/' between the names.
     */
    String getPath();

    /** The child with this name, or null. */
    PathNode getChild(String name) throws Exception;

    /** Creates a child with this name. */
    void addChild(String name) throws Exception;

    /** Renames this node. */
    void setName(String name) throws Exception;
}
