package oracle.mapviewer.share.ext;

import java.awt.geom.Rectangle2D;
import java.util.Properties;

import oracle.mapviewer.share.Field;

/**
 * A source of spatial features outside the database (a shapefile, an OGR data source, a Teradata
 * table, ...) that a custom geometry theme draws: it is set up once with its init parameters and
 * then builds data sets for a window from runtime parameters.
 */
public interface SDataProvider
{
  /** The names of the parameters init takes. */
  String[] getInitParameterNames();

  /** The names of the runtime parameters buildDataSet and the others take. */
  String[] getRuntimeParameterNames();

  /** A hint for the value of a runtime parameter, or null. */
  String getRuntimeParameterHintValue(String parameterName);

  /** Sets the provider up; false when it cannot work. */
  boolean init(Properties initParameters);

  /**
   * The features in a window.
   * @param extent the window, or null for all
   * @param fieldNames the attributes to load, or null for none
   * @param condition a filter whose ":name" bindings take the bind values, or null
   * @param bindParameters the bind values, or null
   * @param parameters the runtime parameters
   * @return the data set, or null on failure
   */
  SDataSet buildDataSet(Rectangle2D extent, String[] fieldNames, String condition,
                        Object[] bindParameters, Properties parameters);

  /** The attributes (names and types) of the data the parameters name. */
  Field[] getAttributeList(Properties parameters);

  /** The extent of the data the parameters name. */
  Rectangle2D getDataExtents(Properties parameters);

  /** Drops whatever the provider keeps between requests (open files, pooled connections). */
  void clearCache();

  /** Whether buildSpatialIndex can work for this provider. */
  boolean canBuildSpatialIndex();

  /** Builds a spatial index on the data the parameters name; false when it cannot. */
  boolean buildSpatialIndex(Properties parameters);

  /** The names of the parameters getSpatialTables needs. */
  String[] getParametersToQuerySpatialMetadata();

  /** The spatial tables the provider offers: each a {table, spatial column} pair. */
  String[][] getSpatialTables(Properties parameters);
}
