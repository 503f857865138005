package com.f1j.chart;

/**
 * Tells whether the series of a host are ready to be painted: all of them, or with requireAll
 * false at least one, must be active. The answer is taken once when a layout and paint cycle
 * begins and holds until it ends.
 */
class SeriesTracker {
    private SeriesHost host;
    private boolean requireAll;
    private int depth;
    private boolean ready;

    SeriesTracker(SeriesHost host, boolean requireAll) {
        this.host = host;
        this.requireAll = requireAll;
    }

    void begin() {
        // Only the outermost begin takes the answer; nested begins reuse it.
        if (this.depth++ == 0) {
            this.ready = check();
        }
    }

    void end() {
        // An unmatched end leaves the depth at 0 instead of going negative.
        if (this.depth > 0) {
            this.depth--;
        }
    }

    /**
     * The series list changed: a cycle in progress takes the answer again.
     */
    void reset() {
        if (this.depth > 0) {
            this.ready = check();
        }
    }

    boolean isReady() {
        // Outside a cycle every call checks the series again.
        return this.depth > 0 ? this.ready : check();
    }

    private boolean check() {
        int n = this.host.getSeriesCount();
        // A host with no series is never ready.
        if (n == 0) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            boolean active = this.host.getSeries(i).isActive();
            // The first series whose state differs from requireAll decides: with requireAll, an
            // inactive one gives false; without it, an active one gives true.
            if (active != this.requireAll) {
                return active;
            }
        }
        return this.requireAll;
    }
}
