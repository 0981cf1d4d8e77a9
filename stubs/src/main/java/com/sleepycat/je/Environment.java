/*
 * Replacement for Berkeley DB Java Edition's Environment, which is not served here. The
 * environment is a folder holding one H2 MVStore file; each database is one map of that store,
 * named as the database. Handles opened on the same folder in one process share the store, which
 * is committed and closed when the last of them closes.
 */
package com.sleepycat.je;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

public class Environment {
  /** Name of the store file inside the environment's folder. */
  static final String STORE_FILE = "je.mv.db";

  private static final Map<String, Shared> openStores = new HashMap<>();

  private static class Shared {
    MVStore store;
    int users;
  }

  private final String path;
  private Shared shared;

  /**
   * The folder must exist. Without allowCreate the store file must exist too; with it a missing
   * store is created.
   */
  public Environment(File envHome, EnvironmentConfig config) throws DatabaseException {
    if (!envHome.isDirectory()) {
      throw new DatabaseException("Environment home not found: " + envHome);
    }
    File file = new File(envHome, STORE_FILE);
    try {
      path = file.getCanonicalPath();
    } catch (IOException e) {
      throw new DatabaseException("Cannot resolve environment home " + envHome, e);
    }
    synchronized (openStores) {
      Shared s = openStores.get(path);
      if (s == null) {
        if (!file.exists() && (config == null || !config.getAllowCreate())) {
          throw new DatabaseException("No environment found in " + envHome);
        }
        s = new Shared();
        try {
          s.store = new MVStore.Builder().fileName(path).open();
        } catch (RuntimeException e) {
          throw new DatabaseException("Cannot open environment in " + envHome, e);
        }
        openStores.put(path, s);
      }
      s.users++;
      shared = s;
    }
  }

  private MVStore store() throws DatabaseException {
    if (shared == null) {
      throw new DatabaseException("Environment is closed: " + path);
    }
    return shared.store;
  }

  /**
   * Opens the database named; without allowCreate it must exist already. The transaction is not
   * used.
   */
  public Database openDatabase(Transaction txn, String databaseName, DatabaseConfig config)
      throws DatabaseException {
    MVStore store = store();
    synchronized (openStores) {
      if (!store.hasMap(databaseName) && (config == null || !config.getAllowCreate())) {
        throw new DatabaseException("Database not found: " + databaseName);
      }
      return new Database(this, databaseName, openMap(store, databaseName));
    }
  }

  /**
   * Drops every record of the database named, which must exist, and returns how many were dropped
   * when returnCount is true, else 0.
   */
  public long truncateDatabase(Transaction txn, String databaseName, boolean returnCount)
      throws DatabaseException {
    MVStore store = store();
    synchronized (openStores) {
      if (!store.hasMap(databaseName)) {
        throw new DatabaseException("Database not found: " + databaseName);
      }
      MVMap<byte[], byte[]> map = openMap(store, databaseName);
      long count = map.sizeAsLong();
      map.clear();
      store.commit();
      return returnCount ? count : 0;
    }
  }

  /** Writes what this handle's databases changed to the store file. */
  void commit() throws DatabaseException {
    store().commit();
  }

  /** Releases this handle; the store is committed and closed with its last handle. */
  public void close() throws DatabaseException {
    synchronized (openStores) {
      if (shared == null) {
        return;
      }
      Shared s = shared;
      shared = null;
      if (--s.users == 0) {
        openStores.remove(path);
        try {
          s.store.close();
        } catch (RuntimeException e) {
          throw new DatabaseException("Error closing environment " + path, e);
        }
      }
    }
  }

  private static MVMap<byte[], byte[]> openMap(MVStore store, String name) {
    return store.openMap(name, new MVMap.Builder<byte[], byte[]>()
                                 .keyType(Database.KEY_TYPE)
                                 .valueType(org.h2.mvstore.type.ByteArrayDataType.INSTANCE));
  }
}
