/*
 * Replacement for Berkeley DB Java Edition's Database, which is not served here: one named map of
 * byte keys to byte records in its environment's H2 MVStore, keys ordered byte by byte as unsigned
 * values.
 */
package com.sleepycat.je;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.WriteBuffer;
import org.h2.mvstore.type.BasicDataType;
import org.h2.mvstore.type.ByteArrayDataType;

public class Database {
  /** Byte-array keys stored as H2 stores byte arrays, compared as unsigned bytes. */
  static final BasicDataType<byte[]> KEY_TYPE = new BasicDataType<byte[]>() {
    public int getMemory(byte[] key) {
      return ByteArrayDataType.INSTANCE.getMemory(key);
    }

    public void write(WriteBuffer buff, byte[] key) {
      ByteArrayDataType.INSTANCE.write(buff, key);
    }

    public byte[] read(ByteBuffer buff) {
      return ByteArrayDataType.INSTANCE.read(buff);
    }

    public byte[][] createStorage(int size) {
      return new byte[size][];
    }

    public int compare(byte[] a, byte[] b) {
      return Arrays.compareUnsigned(a, b);
    }
  };

  private final Environment env;
  private final String name;
  private MVMap<byte[], byte[]> map;

  Database(Environment env, String name, MVMap<byte[], byte[]> map) {
    this.env = env;
    this.name = name;
    this.map = map;
  }

  MVMap<byte[], byte[]> map() throws DatabaseException {
    if (map == null || map.isClosed()) {
      throw new DatabaseException("Database is closed: " + name);
    }
    return map;
  }

  /** Reads the record of the key into data; NOTFOUND when there is none. */
  public OperationStatus get(Transaction txn, DatabaseEntry key, DatabaseEntry data,
                             LockMode lockMode) throws DatabaseException {
    byte[] value = map().get(key.getData());
    if (value == null) {
      return OperationStatus.NOTFOUND;
    }
    data.setData(value);
    return OperationStatus.SUCCESS;
  }

  /** Stores data under the key, replacing any record it had, and writes it to the store. */
  public OperationStatus put(Transaction txn, DatabaseEntry key, DatabaseEntry data)
      throws DatabaseException {
    map().put(key.getData(), data.getData());
    env.commit();
    return OperationStatus.SUCCESS;
  }

  public Cursor openCursor(Transaction txn, CursorConfig config) throws DatabaseException {
    return new Cursor(this);
  }

  public void close() throws DatabaseException {
    map = null;
  }
}
