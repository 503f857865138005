/*
 * Empty marker interface with no methods; ChartAttributes implements it.
 */
package com.f1j.chart;

public abstract interface ChartDefaultsMarker {
}
