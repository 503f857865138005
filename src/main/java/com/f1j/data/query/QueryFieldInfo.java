/*
 * Read-only view of one query field: name, type code and group index.
 */
package com.f1j.data.query;

public interface QueryFieldInfo
{
  public int getType();

  public String getName();

  public int getGroupIndex2();
}
