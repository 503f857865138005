package com.f1j.data;

/**
 * A piece of data work run by the book's query pool.
 */
public interface DataSourceCollectionImplClosure {
    /**
     * The closure does no error handling of its own; any exception it throws goes to whatever runs
     * it.
     */
    void run() throws Exception;
}
