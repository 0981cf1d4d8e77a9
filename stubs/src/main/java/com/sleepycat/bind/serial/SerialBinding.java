/*
 * Replacement for Berkeley DB Java Edition's SerialBinding, which is not served here. Objects are
 * stored in Java serial form in which each class description is replaced by the class's number in
 * a StoredClassCatalog; reading looks the class up by that number and uses its description as
 * loaded here.
 */
package com.sleepycat.bind.serial;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.je.DatabaseEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class SerialBinding implements EntryBinding {
  private final StoredClassCatalog classCatalog;
  private final Class baseClass;

  public SerialBinding(StoredClassCatalog classCatalog, Class baseClass) {
    this.classCatalog = classCatalog;
    this.baseClass = baseClass;
  }

  public Object entryToObject(DatabaseEntry entry) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(entry.getData())) {
          protected ObjectStreamClass readClassDescriptor() throws IOException,
                                                                   ClassNotFoundException {
            String name;
            try {
              name = classCatalog.getClassName(readInt());
            } catch (Exception e) {
              throw new IOException(e.getMessage(), e);
            }
            return ObjectStreamClass.lookupAny(Class.forName(name, false, classLoader()));
          }
        }) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalArgumentException("Cannot read a stored " + baseClass.getName() + ".", e);
    }
  }

  public void objectToEntry(Object object, DatabaseEntry entry) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes) {
          protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
            try {
              writeInt(classCatalog.getClassID(desc.getName()));
            } catch (Exception e) {
              throw new IOException(e.getMessage(), e);
            }
          }
        }) {
      out.writeObject(object);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot store a " + baseClass.getName() + ".", e);
    }
    entry.setData(bytes.toByteArray());
  }

  private ClassLoader classLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : baseClass.getClassLoader();
  }
}
