package com.f1j.spreadsheet;

public class FillTool {

    public FillTool(Controller controller) {
    }
}
