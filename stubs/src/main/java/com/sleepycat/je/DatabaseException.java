/*
 * Replacement for Berkeley DB Java Edition's DatabaseException, which is not served here: thrown
 * when an environment or database cannot be opened, used or closed.
 */
package com.sleepycat.je;

public class DatabaseException extends Exception {
  public DatabaseException(String message) {
    super(message);
  }

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
