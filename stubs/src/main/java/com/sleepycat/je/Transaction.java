/*
 * Replacement for Berkeley DB Java Edition's Transaction, which is not served here. The stand-in
 * store runs without transactions: callers pass null wherever a transaction is asked for.
 */
package com.sleepycat.je;

public class Transaction {
  private Transaction() {
  }
}
