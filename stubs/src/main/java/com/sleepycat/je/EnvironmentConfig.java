/*
 * Replacement for Berkeley DB Java Edition's EnvironmentConfig, which is not served here: whether
 * opening an Environment may create its store.
 */
package com.sleepycat.je;

public class EnvironmentConfig {
  private boolean allowCreate = false;

  public void setAllowCreate(boolean allowCreate) {
    this.allowCreate = allowCreate;
  }

  public boolean getAllowCreate() {
    return allowCreate;
  }
}
