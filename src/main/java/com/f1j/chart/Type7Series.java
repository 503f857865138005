package com.f1j.chart;

/**
 * The series of a doughnut chart group.
 */
class Type7Series extends DoughnutSeries {
    Type7Series(ChartRenderer owner) {
        super(owner);
    }

    public boolean supportsType(short type) {
        return type == 7;
    }
}
