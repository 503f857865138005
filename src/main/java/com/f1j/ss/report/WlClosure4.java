/*
 * Carries a cell view as its source and an owning node; subclasses define dispatch to a callback.
 */
package com.f1j.ss.report;

import java.util.EventObject;

abstract class WlClosure4 extends EventObject {

    private final ReportNode owner;

    WlClosure4(ReportNode owner, CellView view) {
        super(view);
        this.owner = owner;
    }

    abstract void dispatch(CellViewCallback callback);

}
