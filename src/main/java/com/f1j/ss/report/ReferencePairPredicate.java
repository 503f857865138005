package com.f1j.ss.report;

/**
 * Accepts a data reference and the matching extension reference of a report.
 */
public interface ReferencePairPredicate
{
  /**
   * Accepts a data reference and the matching extension reference.
   *
   * @param dataRef the data reference, or null if there is none
   * @param extensionRef the extension reference
   * @return {@code false} if testing should stop
   */
  public boolean accept(String dataRef, String extensionRef);
}
