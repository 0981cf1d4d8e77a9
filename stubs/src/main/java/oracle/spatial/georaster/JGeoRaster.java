package oracle.spatial.georaster;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Stand-in for the GeoRaster API's JGeoRaster: an SDO_GEORASTER value (raster type, spatial
 * extent, raster data table, raster id, metadata document) with its parsed metadata and the
 * image object that reads its cells from the raster data table over the value's connection.
 */
public class JGeoRaster {
  private final JGeometry spatialExtent;
  private final String rasterDataTable;
  private final Long rasterID;
  private final JGeoRasterMeta meta;
  private final GeoRasterImage image;

  public JGeoRaster(STRUCT struct) throws Exception {
    Object[] a = struct.getAttributes();
    spatialExtent = a[1] instanceof STRUCT ? JGeometry.load((STRUCT) a[1]) : null;
    rasterDataTable = a[2] == null ? null : a[2].toString();
    rasterID = a[3] == null ? null : Long.valueOf(((Number) a[3]).longValue());
    meta = new JGeoRasterMeta(text(a[4]));
    Connection conn = struct.getJavaSqlConnection();
    image = new GeoRasterImage(conn, rasterDataTable, rasterID, meta);
  }

  private static String text(Object o) throws Exception {
    if (o instanceof Clob) {
      Clob c = (Clob) o;
      return c.getSubString(1, (int) c.length());
    }
    if (o instanceof Reader) {
      StringBuilder b = new StringBuilder();
      char[] buf = new char[4096];
      for (int n; (n = ((Reader) o).read(buf)) > 0; ) {
        b.append(buf, 0, n);
      }
      return b.toString();
    }
    if (o == null) {
      throw new SQLException("GeoRaster object without metadata");
    }
    return o.toString();
  }

  public JGeoRasterMeta getMetadataObject() {
    return meta;
  }

  public Long getRasterID() {
    return rasterID;
  }

  public String getRasterDataTable() {
    return rasterDataTable;
  }

  public JGeometry getSpatialExtent() {
    return spatialExtent;
  }

  public GeoRasterImage getGeoRasterImageObject() {
    return image;
  }
}
