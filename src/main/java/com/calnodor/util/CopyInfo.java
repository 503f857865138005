package com.calnodor.util;

/**
 * Shared state of one clone or copy operation, handed to every object copied in it. Subclasses
 * carry what their objects need, such as the target book or sheet.
 */
public class CopyInfo {
}
