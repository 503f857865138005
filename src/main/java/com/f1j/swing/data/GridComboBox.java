package com.f1j.swing.data;

import java.util.Vector;

import javax.swing.JComboBox;

/**
 * Borderless combo box used as a cell editor in the query grid; its keys go to the grid.
 */
class GridComboBox extends JComboBox {
    GridComboBox(Object[] items, QueryGridTable grid) {
        super(items);
        init(grid);
    }

    GridComboBox(Vector items, QueryGridTable grid) {
        super(items);
        init(grid);
    }

    private void init(QueryGridTable grid) {
        // No border, so the box fits inside the grid cell.
        setBorder(null);
        setLightWeightPopupEnabled(true);
        // Keys typed in the editor also reach the grid's key listener.
        addKeyListener(grid);
    }
}
