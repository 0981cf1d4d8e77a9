/*
 * Replacement for Berkeley DB Java Edition's EntryBinding, which is not served here: turns a
 * record's bytes into an object and back.
 */
package com.sleepycat.bind;

import com.sleepycat.je.DatabaseEntry;

public interface EntryBinding {
  Object entryToObject(DatabaseEntry entry);

  void objectToEntry(Object object, DatabaseEntry entry);
}
