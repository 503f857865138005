/*
 * Callbacks for a report node being changed or removed.
 */
package com.f1j.ss.report;

import java.util.EventListener;

public interface ReportNodeListener extends EventListener {

	void onChanged();

	void onRemoved();

}
