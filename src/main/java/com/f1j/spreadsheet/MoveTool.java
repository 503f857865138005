package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;

/** The controller's tool for dragging the selected cells by their border; it does not arm by itself. */
public class MoveTool extends MouseInteraction {

    public MoveTool(Controller controller) {
        super(controller, (short) 15, false);
    }
}
