package com.f1j.chart;

/**
 * The series of a pie chart group.
 */
class Type6Series extends PieSeries {
    Type6Series(ChartRenderer owner) {
        super(owner);
    }

    public boolean supportsType(short type) {
        return type == 6;
    }
}
