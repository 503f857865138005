package com.f1j.spreadsheet;

import com.f1j.paint.ConnectorShape;
import com.f1j.paint.PenStyle;

public class FormatStore {

    public void savePen(PenStyle pen) {
    }

    public void saveStartArrow(ConnectorShape startArrow) {
    }

    public void saveEndArrow(ConnectorShape endArrow) {
    }

    public void loadPen(PenStyle pen) {
    }

    public void loadStartArrow(ConnectorShape startArrow) {
    }

    public void loadEndArrow(ConnectorShape endArrow) {
    }
}
