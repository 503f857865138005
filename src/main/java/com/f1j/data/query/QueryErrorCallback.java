/*
 * One method receiving an error, its ThrowingTask and a QueryErrorHandler.
 */
package com.f1j.data.query;

import com.calnodor.util.ThrowingTask;

public interface QueryErrorCallback {
  public void handle(Throwable error, ThrowingTask task, QueryErrorHandler handler);
}
