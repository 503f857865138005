package com.f1j.data.query;

/**
 * Both callbacks may throw any Exception back to their caller.
 */
public interface QueryErrorHandler {
  public void onError(Throwable error) throws Exception;

  public void onFailure(Throwable error) throws Exception;

  /** Told the result of a finished job; nothing by default. */
  default void complete(Object result) throws Exception {
  }

  /** Told the result so far of a job; nothing by default. */
  default void update(Object result) throws Exception {
  }
}
