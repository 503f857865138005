/*
 * Linked list node holding an index and its own freshly created Cell.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.Cell;

class ChainNode {
    Cell value;
    int index;
    ChainNode next;

    ChainNode() {
        this.value = new Cell();
    }
}
