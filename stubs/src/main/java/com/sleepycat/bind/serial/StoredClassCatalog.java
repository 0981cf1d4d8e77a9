/*
 * Replacement for Berkeley DB Java Edition's StoredClassCatalog, which is not served here. It
 * numbers the classes whose objects are stored and keeps the numbers in its own database, so a
 * stored record names each class by a small number instead of its full name.
 */
package com.sleepycat.bind.serial;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StoredClassCatalog {
  /** Key prefixes: by class name, by number, and the key of the last number given. */
  private static final byte BY_NAME = 'N';
  private static final byte BY_ID = 'I';
  private static final byte[] LAST_ID = { '#' };

  private final Database db;

  public StoredClassCatalog(Database database) {
    this.db = database;
  }

  /** Number of the class named, given now if the class had none. */
  int getClassID(String className) throws DatabaseException {
    byte[] name = className.getBytes(StandardCharsets.UTF_8);
    synchronized (db) {
      DatabaseEntry data = new DatabaseEntry();
      if (db.get(null, new DatabaseEntry(key(BY_NAME, name)), data, LockMode.DEFAULT)
          == OperationStatus.SUCCESS) {
        return ByteBuffer.wrap(data.getData()).getInt();
      }
      int id = 1;
      if (db.get(null, new DatabaseEntry(LAST_ID), data, LockMode.DEFAULT)
          == OperationStatus.SUCCESS) {
        id = ByteBuffer.wrap(data.getData()).getInt() + 1;
      }
      byte[] idBytes = ByteBuffer.allocate(4).putInt(id).array();
      db.put(null, new DatabaseEntry(key(BY_ID, idBytes)), new DatabaseEntry(name));
      db.put(null, new DatabaseEntry(key(BY_NAME, name)), new DatabaseEntry(idBytes));
      db.put(null, new DatabaseEntry(LAST_ID), new DatabaseEntry(idBytes));
      return id;
    }
  }

  /** Name of the class numbered id; DatabaseException when the catalog has no such number. */
  String getClassName(int id) throws DatabaseException {
    DatabaseEntry data = new DatabaseEntry();
    byte[] idBytes = ByteBuffer.allocate(4).putInt(id).array();
    if (db.get(null, new DatabaseEntry(key(BY_ID, idBytes)), data, LockMode.DEFAULT)
        != OperationStatus.SUCCESS) {
      throw new DatabaseException("Class number " + id + " is not in the class catalog.");
    }
    return new String(data.getData(), StandardCharsets.UTF_8);
  }

  private static byte[] key(byte prefix, byte[] rest) {
    byte[] key = new byte[rest.length + 1];
    key[0] = prefix;
    System.arraycopy(rest, 0, key, 1, rest.length);
    return key;
  }
}
