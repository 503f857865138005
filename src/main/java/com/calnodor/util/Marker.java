package com.calnodor.util;

/**
 * Marker interface.
 */

public interface Marker {
}
