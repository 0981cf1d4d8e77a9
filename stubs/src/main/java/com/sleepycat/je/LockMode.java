/*
 * Replacement for Berkeley DB Java Edition's LockMode, which is not served here. The stand-in
 * store takes no record locks, so the mode is accepted and not used.
 */
package com.sleepycat.je;

public enum LockMode {
  DEFAULT
}
