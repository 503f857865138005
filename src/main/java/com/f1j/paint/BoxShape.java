package com.f1j.paint;

/**
 * The rectangle a chart point is drawn in and hit in.
 */
public class BoxShape extends Bounds {
}
