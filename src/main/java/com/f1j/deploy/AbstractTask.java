/*
 * Holds an optional TaskExecutor and routes listener registration and task execution through it.
 * While no executor is set, send and runAction do nothing, and connect(null) clears the executor.
 */
package com.f1j.deploy;

import com.calnodor.util.Callback;
import com.calnodor.util.Group;

public abstract class AbstractTask
{
  public void setStore(TaskExecutor store) {
    this.store = store;
  }
  
  public TaskExecutor getStore() { return store; }
  
  public void connect(Group group) {
    store = (group == null) ? null : new TaskExecutor(group);
  }
  
  public void send(Callback listener) {
    if (isConnected())
      getStore().setListener(listener);
  }
  
  protected boolean isConnected() {
    return getStore() != null;
  }
  
  /**
   * When not connected, the action is skipped without being executed and without an error.
   */
  protected void runAction(Task action) throws Exception {
    if (isConnected()) {
      getStore().runExclusive(action);
    }
  }
  
  protected TaskExecutor store = null;
}
