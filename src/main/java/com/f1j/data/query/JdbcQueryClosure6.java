package com.f1j.data.query;

/** 
 * Callback used by a JDBC query.
 */
public interface JdbcQueryClosure6
  extends QueryCallback

{

}
