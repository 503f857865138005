/*
 * Keeps at most one QueryPool per context, and finds the context for a Group in that group's
 * thread-local storage.
 */
package com.f1j.data.query;

import com.calnodor.util.Callback;
import com.calnodor.util.Group;
import com.calnodor.util.Mapper;

public class QueryContext2 {

  private QueryPool query = null;

  /**
   * Returns null when the group stores no context, and getQuery needs one to be stored.
   */
  public static QueryContext2 getCurrent(Group group) {
    return (QueryContext2) group.getTLS(Mapper.m_strMap[68]);
  }

  public static QueryPool getQuery(Group group, Callback callback) {
    return getCurrent(group).createQuery(group, callback);
  }

  public QueryPool createQuery(Group group, Callback callback) {
    // The pool is created once and reused until resetQuery. The callback is applied only when the
    // pool is created, so callbacks passed on later calls are ignored. With a group, the group's
    // thread pool is enabled first and the new pool is tied to that group.
    if(query == null) {
      if(group == null) {
        query = new QueryPool(this);
      } else {
        group.useThreadPool();
        query = new QueryPool(this, group.getThreadPool());
        query.group = group;
      }
      query.setCallback(callback);
    }
    return query;
  }
  
  protected void resetQuery() {
    query = null;
  }
}
