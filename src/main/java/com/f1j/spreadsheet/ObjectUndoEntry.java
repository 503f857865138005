/*
 * Holds one object, its saved copy and sheet number, as a list.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

class ObjectUndoEntry extends Obj
{
    Obj copy;
    Obj target;
    int sheetNumber;
    ObjectUndoEntry next;
}
