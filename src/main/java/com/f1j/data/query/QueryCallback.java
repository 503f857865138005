package com.f1j.data.query;

/**
 * Told when a queued query starts, ends and fails.
 */
public interface QueryCallback {
    void begin() throws Exception;

    /**
     * Both done and failed receive a Throwable, and each method may throw.
     */
    void done(Throwable t) throws Exception;

    void failed(Throwable t) throws Exception;
}
