package com.f1j.ss.report;

import java.util.EventListener;

/**
 * <p>The <code>ParameterListener</code> interface is informed of
 * parameter events.</p>
 * <p/>
 * <p>When parameters are created, modified, 
 * and/or deleted a registered <code>ParameterListener</code> will be 
 * notified of the change.</p>
 *
 */
public interface ParameterListener extends EventListener
{
	
	/**
	 * Informs the <code>ParameterListener</code> that a
     * <code>ReportParameter</code> has been added.
     * <p/>
	 * @param parameterEvent the parameter event
	 */
	public void onCreated(ReportEvent parameterEvent);

	/**
     * Informs the <code>ParameterListener</code> that an existing
     * <code>ReportParameter</code> has been changed.
	 *
	 * @param parameterEvent the parameter event
	 */
	public void onChanged(ReportEvent parameterEvent);
	

	/**
     * Informs the <code>ParameterListener</code> that an existing report parameter
     * has been removed.
     * <p/>
	 * @param parameterEvent the parameter event
	 */
	public void onDeleted(ReportEvent parameterEvent);

	/**
     * Informs the <code>ParameterListener</code> that the values to some or all
     * of the report parameters may have been refreshed.
	 *
	 * @param parameterEvent the parameter event
	 */
	public void onRefreshed(ReportEvent parameterEvent);

	/**
	 * Informs the <code>ParameterListener</code> that an activity has started.
	 * @param parameterEvent the parameter event
	 */
	public void onStarted(ReportEvent parameterEvent);

	/**
	 * Invoked when an activity has completed.
	 * @param parameterEvent the parameter event
	 */
	public void onFinished(ReportEvent parameterEvent);

}
