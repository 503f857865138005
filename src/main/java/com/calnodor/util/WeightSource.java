package com.calnodor.util;

/**
 * Something that gives characters their sort and parse weights.
 */
public interface WeightSource {
}
