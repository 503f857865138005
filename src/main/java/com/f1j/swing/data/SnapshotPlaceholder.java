package com.f1j.swing.data;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class SnapshotPlaceholder
{
}
