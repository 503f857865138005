/*
 * Declares no members; RecordStream implements it.
 */
package com.f1j.spreadsheet;

public interface RecordSource
{
}
