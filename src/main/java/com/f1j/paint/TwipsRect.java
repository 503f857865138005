package com.f1j.paint;

/**
 * A rectangle whose edges are in twips.
 */
public class TwipsRect extends Bounds {
}
