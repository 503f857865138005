package com.f1j.spreadsheet;

public class MoveTool {

    public MoveTool(Controller controller) {
    }
}
