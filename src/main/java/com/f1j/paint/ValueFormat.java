package com.f1j.paint;

/**
 * The number format of a displayed value.
 */
public class ValueFormat {
}
