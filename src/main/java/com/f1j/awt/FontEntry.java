/*
 * A cached font and its metrics, plus the name, size and style that key it.
 */
package com.f1j.awt;

import java.awt.Font;
import java.awt.FontMetrics;

class FontEntry
{
	Font font;

	FontMetrics metrics;

	String name;

	boolean bold;

	boolean italic;

	int size;
}
