package com.f1j.data.query;

/**
 * Both callbacks may throw any Exception back to their caller.
 */
public interface QueryErrorHandler {
  public void onError(Throwable error) throws Exception;

  public void onFailure(Throwable error) throws Exception;
}
