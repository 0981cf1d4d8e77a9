/*
 * Replacement for Berkeley DB Java Edition's DatabaseEntry, which is not served here: the bytes of
 * one key or one record, given by the caller or filled in by a read.
 */
package com.sleepycat.je;

public class DatabaseEntry {
  private byte[] data;

  public DatabaseEntry() {
  }

  public DatabaseEntry(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }
}
