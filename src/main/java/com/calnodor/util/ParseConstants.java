package com.calnodor.util;

/**
 * Marks the classes that take part in parsing and formatting text.
 */
public interface ParseConstants {
}
