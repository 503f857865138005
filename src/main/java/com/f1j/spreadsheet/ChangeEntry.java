package com.f1j.spreadsheet;

/** One saved change of an undo record: the target, the value to swap back into it, and the next entry. */
public class ChangeEntry {
    ChangeTarget change;
    /**
     * This value is handed to the target's exchangeValue on undo.
     */
    Object value;
    ChangeEntry next;
}
