package oracle.ord.im;

import java.io.File;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BFILE;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Stand-in for the interMedia image type's Java class OrdImage: an ORDSYS.ORDIMAGE value read
 * from a column. Its first attribute is the image source (an ORDSYS.ORDSOURCE: local data BLOB,
 * source type, source location, source name, update time, local flag); the content is in the
 * local BLOB, or for a non-local image in the file the source names (type FILE, location a
 * directory path on this machine, name the file).
 */
public class OrdImage implements CustomDatum {
  private final STRUCT value;
  private final Object[] source;

  private OrdImage(STRUCT value) throws SQLException {
    this.value = value;
    Object src = value.getAttributes()[0];
    this.source = src instanceof STRUCT ? ((STRUCT) src).getAttributes() : new Object[6];
  }

  /** Makes OrdImage objects from ORDSYS.ORDIMAGE values; null for SQL NULL. */
  public static CustomDatumFactory getFactory() {
    return new CustomDatumFactory() {
      public CustomDatum create(Datum d, int sqlType) throws SQLException {
        if (d == null) {
          return null;
        }
        if (!(d instanceof STRUCT)) {
          throw new SQLException("Not an ORDIMAGE value: " + d.getClass().getName());
        }
        return new OrdImage((STRUCT) d);
      }
    };
  }

  public Datum toDatum(Connection conn) {
    return value;
  }

  /** Whether the content is held in the local BLOB: the local flag, else whether there is one. */
  public boolean isLocal() {
    Object local = source.length > 5 ? source[5] : null;
    if (local instanceof Number) {
      return ((Number) local).intValue() != 0;
    }
    return source[0] != null;
  }

  /** The file holding a non-local image. */
  public BFILE getBFILE() throws SQLException {
    if (source[2] == null || source[3] == null) {
      throw new SQLException("The image names no source file");
    }
    return new BFILE(new File(source[2].toString()), source[3].toString());
  }

  /** The content of the local BLOB, or null when there is none. */
  public byte[] getDataInByteArray() throws SQLException {
    if (!(source[0] instanceof Blob)) {
      return null;
    }
    Blob b = (Blob) source[0];
    return b.getBytes(1, (int) b.length());
  }
}
