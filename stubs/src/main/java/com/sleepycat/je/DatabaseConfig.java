/*
 * Replacement for Berkeley DB Java Edition's DatabaseConfig, which is not served here: whether
 * opening a Database may create it.
 */
package com.sleepycat.je;

public class DatabaseConfig {
  private boolean allowCreate = false;

  public void setAllowCreate(boolean allowCreate) {
    this.allowCreate = allowCreate;
  }

  public boolean getAllowCreate() {
    return allowCreate;
  }
}
