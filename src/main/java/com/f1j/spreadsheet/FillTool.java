package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;

/** The controller's tool for dragging the selection's fill handle; it does not arm by itself. */
public class FillTool extends MouseInteraction {

    public FillTool(Controller controller) {
        super(controller, (short) 14, false);
    }
}
