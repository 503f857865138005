package com.calnodor.util;

/**
 * File path helpers.
 */
public class PathUtil {
    /** path with its extension (after the last '.' of the file name) replaced by ext, or added. */
    public static String replaceExtension(String path, String ext) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        // A dot before the last separator belongs to a directory: "a.b/c" with "x" gives
        // "a.b/c.x".
        String base = dot > slash ? path.substring(0, dot) : path;
        return base + "." + ext;
    }
}
