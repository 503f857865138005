package com.f1j.ss.report;

import com.f1j.spreadsheet.BookModel;

/**
 * A class named as a book's report callback: told when a report run starts and ends.
 */
public interface ReportCallback {
    /**
     * Called as a report run starts, with the book it runs on.
     */
    void start(BookModel book, Object context) throws Exception;

    void end(BookModel book, Object context) throws Exception;
}
