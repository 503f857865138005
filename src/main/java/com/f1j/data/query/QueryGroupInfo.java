/*
 * Read-only view of one query group: its index and label.
 */
package com.f1j.data.query;

public interface QueryGroupInfo
{
  public int getIndex();

  public String getLabel();
}
