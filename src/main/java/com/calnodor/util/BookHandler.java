package com.calnodor.util;

/**
 * Handles a book's requests to its host application.
 */
public interface BookHandler {
}
