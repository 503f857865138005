package com.f1j.ss.report;

import com.f1j.data.plugin.F1PlugInException;

/**
 * Makes report parameters for data plug-ins.
 */
public interface ParameterFactory {
    /**
     * Makes a parameter with this name and type, under the given constraints text.
     */
    ReportParameter factory(String name, short type, String constraints) throws F1PlugInException;
}
