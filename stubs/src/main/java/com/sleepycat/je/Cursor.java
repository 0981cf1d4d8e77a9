/*
 * Replacement for Berkeley DB Java Edition's Cursor, which is not served here: walks the records
 * of a Database in key order.
 */
package com.sleepycat.je;

import org.h2.mvstore.MVMap;

public class Cursor {
  private Database db;
  private byte[] current;

  Cursor(Database db) {
    this.db = db;
  }

  /**
   * Moves to the record after the current one (the first one on the first call) and reads its key
   * and data; NOTFOUND past the last record.
   */
  public OperationStatus getNext(DatabaseEntry key, DatabaseEntry data, LockMode lockMode)
      throws DatabaseException {
    if (db == null) {
      throw new DatabaseException("Cursor is closed.");
    }
    MVMap<byte[], byte[]> map = db.map();
    byte[] next = current == null ? map.firstKey() : map.higherKey(current);
    byte[] value = next == null ? null : map.get(next);
    if (value == null) {
      return OperationStatus.NOTFOUND;
    }
    current = next;
    key.setData(next);
    data.setData(value);
    return OperationStatus.SUCCESS;
  }

  public void close() throws DatabaseException {
    db = null;
  }
}
