package com.f1j.chart;

/**
 * The series of a doughnut chart group: every series is a ring, the first innermost, around the
 * hole the group's doughnut percent leaves.
 */
class Type7Series extends Type6Series {
    Type7Series(ChartRenderer owner) {
        super(owner);
    }

    public boolean supportsType(short type) {
        return type == 7;
    }

    int getRingCount() {
        // Every series of the host is a ring, so all of them are drawn.
        return getHost().getSeriesCount();
    }

    int getHolePercent() {
        // The hole size comes from the group's doughnut percent, not a fixed 0.
        return getSource().getDoughnutPercent();
    }
}
