package com.calnodor.util;

/**
 * A list of objects.
 */
public class ObjectList extends Array {
}
