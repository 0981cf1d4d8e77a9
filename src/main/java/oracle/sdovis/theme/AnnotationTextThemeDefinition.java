package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.JDBCUtil;

/**
 * The definition of an annotation text theme: the table and column holding
 * the annotation text (each element placed with its own text attributes),
 * a key column and styling rules. A predefined theme (from the theme table)
 * selects from its base table; a dynamic one selects from a table or query
 * given to it. The annotation metadata of the text column (default text
 * expression, text attributes, map base scale) is read from the database the
 * first time it is asked for.
 */
public class AnnotationTextThemeDefinition extends VectorThemeDefinition
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** True for a theme of the theme table. */
  protected boolean isPredefined;
  /** A dynamic theme's query goes out as given, without a spatial filter. */
  protected boolean passThrough;
  protected String table;
  protected String baseTable;
  protected String textColumn;
  protected String otherColumns;
  protected String keyColumn;
  protected StylingRule[] stylingRules;
  protected String baseColumnAlias;
  protected String leaderLineStyle;
  protected String defaultTextExpressionColumn;
  protected boolean filterUse;

  private AnnotationTextMetadata metadata;
  private boolean metadataRead;
  private ArrayList tableColumns;

  /** A predefined theme over the base table's text column. */
  public AnnotationTextThemeDefinition(String name, String dataSource, String baseTable,
                                       String textColumn, String keyColumn,
                                       StylingRule[] rules, int srid)
  {
    this.name = name;
    this.dataSource = dataSource;
    this.baseTable = baseTable;
    this.table = baseTable;
    this.textColumn = textColumn;
    this.keyColumn = keyColumn;
    this.stylingRules = rules;
    this.srid = srid;
    this.isPredefined = true;
  }

  /**
   * A dynamic theme.
   * @param table the table (or query) holding the annotation text
   * @param baseTable the table the annotation text belongs to
   * @param textColumn the annotation text column
   * @param passThrough whether the query goes out without a spatial filter
   */
  public AnnotationTextThemeDefinition(String name, String dataSource, String table,
                                       String baseTable, String textColumn, int srid,
                                       boolean passThrough)
  {
    this(name, dataSource, table, baseTable, textColumn, null, srid, passThrough);
  }

  /**
   * A dynamic theme that also selects the other columns (a comma-separated list).
   */
  public AnnotationTextThemeDefinition(String name, String dataSource, String table,
                                       String baseTable, String textColumn, String otherColumns,
                                       int srid, boolean passThrough)
  {
    this.name = name;
    this.dataSource = dataSource;
    this.table = table;
    this.baseTable = baseTable;
    this.textColumn = textColumn;
    this.otherColumns = otherColumns;
    this.srid = srid;
    this.passThrough = passThrough;
    this.filterUse = passThrough;
    this.isPredefined = false;
  }

  public boolean isPredefined() { return isPredefined; }

  /** The dynamic theme's query: the table's text column (and other columns), or the query given. */
  public String getQuery()
  {
    if (table == null)
      return null;
    if (table.trim().toUpperCase().startsWith("SELECT "))
      return table;
    String cols = (otherColumns == null || otherColumns.trim().length() == 0)
                  ? "*" : textColumn + "," + otherColumns;
    return "SELECT " + cols + " FROM " + table;
  }

  public String getBaseTable() { return baseTable; }

  public String getTextColumn() { return textColumn; }

  public String getKeyColumn() { return keyColumn; }

  public StylingRule[] getStylingRules() { return stylingRules; }

  /** The name the text column goes by in a dynamic query, or null for its own name. */
  public String getBaseColumnAlias() { return baseColumnAlias; }

  /** The style of the leader lines, or null. */
  public String getLeaderLineStyle() { return leaderLineStyle; }

  /** The column of a dynamic query holding each row's text expression, or null. */
  public String getDefaultTextExpressionColumn() { return defaultTextExpressionColumn; }

  /** When true, the whole table is read without a spatial filter. */
  public boolean getFilterUse() { return filterUse; }

  /** The default text expression of the annotation metadata, or null. */
  public String getMetadataExpression()
  {
    AnnotationTextMetadata md = getMetadata();
    return md == null ? null : md.getTextExpression();
  }

  /** The default text attributes (XML) of the annotation metadata, or null. */
  public String getMetadataAttributes()
  {
    AnnotationTextMetadata md = getMetadata();
    return md == null ? null : md.getTextAttributes();
  }

  /** The scale the text sizes are given at, or NaN when none is set. */
  public double getMapBaseScale()
  {
    AnnotationTextMetadata md = getMetadata();
    return md == null ? Double.NaN : md.getMapBaseScale();
  }

  /** The names of the base table's columns, or null when they cannot be read. */
  public synchronized ArrayList getTableColumns()
  {
    if (tableColumns != null || baseTable == null)
      return tableColumns;
    Connection c = null;
    try
    {
      c = DSUtil.getDBConnection(dataSource, null);
      int dot = baseTable.indexOf('.');
      String owner = dot > 0 ? baseTable.substring(0, dot).toUpperCase() : null;
      String tab = baseTable.substring(dot + 1).toUpperCase();
      ResultSet rs = c.getMetaData().getColumns(null, owner, tab, null);
      ArrayList cols = new ArrayList();
      while (rs.next())
        cols.add(rs.getString("COLUMN_NAME"));
      rs.close();
      tableColumns = cols;
    }
    catch (Exception e)
    {
      log.warning("cannot read the columns of " + baseTable + ": " + e.getMessage());
    }
    finally
    {
      try { if (c != null) c.close(); } catch (Exception e) {}
    }
    return tableColumns;
  }

  private synchronized AnnotationTextMetadata getMetadata()
  {
    if (metadataRead)
      return metadata;
    metadataRead = true;
    if (baseTable == null || textColumn == null)
      return null;
    Connection c = null;
    try
    {
      c = DSUtil.getDBConnection(dataSource, null);
      metadata = JDBCUtil.getAnnotationTextMetadata(c, baseTable, textColumn);
    }
    catch (Exception e)
    {
      log.warning("no annotation text metadata for " + baseTable + "." + textColumn + ": " + e.getMessage());
    }
    finally
    {
      try { if (c != null) c.close(); } catch (Exception e) {}
    }
    return metadata;
  }

  public String getThemeType() { return "ANNOTATION"; }

  public String getXMLDefinition()
  {
    StringBuffer b = new StringBuffer(1024);
    b.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n<styling_rules theme_type=\"ANNOTATION\"");
    if (keyColumn != null && keyColumn.trim().length() > 0)
      b.append(" key_column=\"" + keyColumn + "\"");
    b.append(">\n");
    for (int i = 0; stylingRules != null && i < stylingRules.length; i++)
    {
      b.append("  <rule" + PredGeomThemeDefinition.getRuleAttributes(stylingRules[i]) + ">\n");
      b.append(PredGeomThemeDefinition.getRuleFeatures(stylingRules[i]));
      b.append(PredGeomThemeDefinition.getRuleLabel(stylingRules[i]));
      b.append("  </rule>\n");
    }
    b.append("</styling_rules>");
    return b.toString();
  }

  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo info = new BasicThemeInfo();
    info.setName(getName());
    info.setType("ANNOTATION");
    info.setBaseTable(baseTable);
    info.setKeyColumn(keyColumn);
    info.setSrid(srid);
    info.setSpatialColumn(textColumn);
    return info;
  }

  /** The feature styles of the styling rules, or null when there are none. */
  public String[] getRenderingStyles()
  {
    ArrayList names = new ArrayList();
    for (int i = 0; stylingRules != null && i < stylingRules.length; i++)
      if (stylingRules[i].getFeatureStyleName() != null)
        names.add(stylingRules[i].getFeatureStyleName().toUpperCase());
    if (leaderLineStyle != null)
      names.add(leaderLineStyle.toUpperCase());
    return names.isEmpty() ? null : (String[])names.toArray(new String[names.size()]);
  }

  /** Annotation text carries its own text attributes; there are no labeling styles. */
  public String[] getLabelingStyles() { return null; }

  public String[] getLabelColumns()
  {
    return textColumn == null ? null : new String[]{textColumn};
  }
}
