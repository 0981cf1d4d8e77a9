/*
 * Replacement for Berkeley DB Java Edition's OperationStatus, which is not served here: the
 * outcome of a read or a cursor step.
 */
package com.sleepycat.je;

public enum OperationStatus {
  SUCCESS,
  NOTFOUND
}
