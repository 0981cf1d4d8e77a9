/*
 * Replacement for Berkeley DB Java Edition's CursorConfig, which is not served here. Cursors of
 * the stand-in have no settings: callers pass null.
 */
package com.sleepycat.je;

public class CursorConfig {
  private CursorConfig() {
  }
}
