/*
 * Replacement for the Oracle Spatial Java API's shapefile feature reader, which is not served
 * here: joins one record of a .dbf file and the shape of the same number in the .shp file into a
 * table of attribute values and geometry.
 */
package oracle.spatial.util;

import java.io.IOException;
import java.util.Hashtable;

public class ShapefileFeatureJGeom {

  /** The attribute names of the dbf fields, upper-cased, in field order. */
  public static String[] getOraFieldNames(DBFReaderJGeom dbf, byte[] fType, int fColumns) {
    String[] names = new String[fColumns];
    for (int i = 0; i < fColumns; i++) {
      names[i] = dbf.getFieldName(i).toUpperCase();
    }
    return names;
  }

  /**
   * Reads record row (from 0): under each field's upper-cased name its value, by the type letter
   * in fType: a String for C, L and D, an Integer for I, a Double for N, F and O; and under
   * "geometry" the shape with the SRID given. Empty values, null shapes and memo or binary fields
   * are left out.
   */
  public static Hashtable fromRecordToFeature(DBFReaderJGeom dbf, ShapefileReaderJGeom shp,
                                              byte[] fType, int fColumns, int row, int srid)
      throws IOException {
    Hashtable tuple = new Hashtable();
    byte[] record = dbf.getRecord(row);
    for (int i = 0; i < fColumns; i++) {
      String text = dbf.getFieldData(i, record);
      if (text.length() == 0) {
        continue;
      }
      Object value = null;
      try {
        switch (fType[i]) {
          case 'C':
          case 'L':
          case 'D':
            value = text;
            break;
          case 'I':
            value = Integer.valueOf(text);
            break;
          case 'N':
          case 'F':
          case 'O':
            value = Double.valueOf(text);
            break;
          default:
            break;
        }
      } catch (NumberFormatException e) {
        value = null; // a malformed number, such as dBase's '*' overflow marks, is left out
      }
      if (value != null) {
        tuple.put(dbf.getFieldName(i).toUpperCase(), value);
      }
    }
    Object geometry = shp.getGeometry(row, srid);
    if (geometry != null) {
      tuple.put("geometry", geometry);
    }
    return tuple;
  }
}
