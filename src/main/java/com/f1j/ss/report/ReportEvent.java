/*
 * Holds a report range as its source; subclasses override the empty notifyListener to call a
 * ParameterListener.
 */
package com.f1j.ss.report;

import java.util.EventObject;

public class ReportEvent extends EventObject {

    ReportEvent(ReportRange sender) {
        super(sender);
    }
    
    public ReportRange getRange() {
        return (ReportRange)this.getSource();
    }
    
    protected void notifyListener(ParameterListener l) {}
}
