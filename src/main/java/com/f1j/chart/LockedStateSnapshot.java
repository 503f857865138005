package com.f1j.chart;

import com.f1j.mvc.Edit;
import com.calnodor.util.F1Exception;

/**
 * Edit that keeps a copy of a chart model's state; executing or rolling
 * back swaps the model's current state with the stored copy.
 */
public class LockedStateSnapshot implements Edit {

    private ChartModelImpl snapshot;
    private ChartModelImpl model;
    private String name;

    public LockedStateSnapshot(ChartModelImpl chart, String name) throws F1Exception {
        model = chart;
        snapshot = new ChartModelImpl();
        snapshot.copyFrom(model);
        this.name = name;
    }

    public void cancel() {
        snapshot = null;
        model = null;
    }

    public String getName() {
        return name;
    }

    public void execute() throws F1Exception {
        applyState();
    }

    public void rollback() throws F1Exception {
        applyState();
    }

    private void applyState() throws F1Exception {
        model.getLock();
        try {
            ChartModelImpl currentState = new ChartModelImpl();
            currentState.copyFrom(model);
            model.copyFrom(snapshot);
            snapshot.copyFrom(currentState);
        }
        finally {
            model.releaseLock();
        }
    }
}
