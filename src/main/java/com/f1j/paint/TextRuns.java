package com.f1j.paint;

/**
 * The font runs of a cell's rich text, as the painter draws them.
 */
public class TextRuns extends FontSet {
}
