package oracle.sdovis;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.theme.CommonThemeAttrs;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

/**
 * Reads theme definitions from the theme database of a file data source
 * ({@link oracle.sdovis.ds.FileDataSource}). Each theme is kept under its
 * upper-cased name (UTF-8 bytes) as a serialized {@link ThemeRowData}; its
 * styling rules are read as in a database theme table. A file data source
 * has no tables, so only themes that read no table are built from it:
 * custom geometry themes (GEOM_CUSTOM) and WMS themes.
 */
public class FileThemeStore implements ThemeStore
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** One stored theme: name, description, base table, geometry column and styling rules XML. */
  public static class ThemeRowData implements Serializable
  {
    public String name;
    public String description;
    public String baseTable;
    public String geometryColumn;
    public String stylingRules;
  }

  private final String dataSource;
  private final FileDataSource fds;

  public FileThemeStore(String dataSource)
  {
    this.dataSource = dataSource;
    fds = FileDataSource.getDataSource(dataSource);
    if (fds == null)
      throw new IllegalArgumentException("Local data source environment not initialized.");
  }

  /** The stored row of the named theme, or null when there is none or it cannot be read. */
  public ThemeRowData getThemeData(String name)
  {
    Database db = fds.getThemeDb();
    try
    {
      StoredClassCatalog classCatalog = new StoredClassCatalog(fds.getClassDb());
      EntryBinding binding = new SerialBinding(classCatalog, ThemeRowData.class);
      DatabaseEntry key = new DatabaseEntry(name.toUpperCase().getBytes("UTF-8"));
      DatabaseEntry data = new DatabaseEntry();
      if (db.get(null, key, data, LockMode.DEFAULT) != OperationStatus.SUCCESS)
      {
        log.fine("No theme named " + name + " found.");
        return null;
      }
      return (ThemeRowData)binding.entryToObject(data);
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Exception getting theme '" + name + "'.", e);
      return null;
    }
  }

  public ThemeDefinition getThemeDefinition(String themeName)
  {
    ThemeRowData row = getThemeData(themeName);
    if (row == null || row.stylingRules == null)
      return null;

    XMLDOMParser parser = new XMLDOMParser();
    if (!parser.parse(row.stylingRules))
    {
      log.severe(RSBundle.getMsg("MAPVIEWER-01014") + " [" + themeName + "]");
      parser.close();
      return null;
    }
    Node elmOwner = parser.getElementNode("styling_rules");
    if (elmOwner == null)
    {
      log.severe(RSBundle.getMsg("MAPVIEWER-01016") + " [" + themeName + "]");
      parser.close();
      return null;
    }
    CommonThemeAttrs commonAttrs = new CommonThemeAttrs();
    commonAttrs.getAttributes(themeName, parser, elmOwner, row.baseTable, row.geometryColumn);

    String type = XMLDOMParser.getAttribute(elmOwner, "theme_type");
    ThemeDefinition theme = null;
    if ("GEOM_CUSTOM".equalsIgnoreCase(type))
    {
      theme = ThemeTable.getCustomGeomTheme(row.name, parser, elmOwner, commonAttrs);
    }
    else if ("WMS".equalsIgnoreCase(type))
    {
      theme = ThemeTable.getWMSThemeDefinition(row.name, parser);
      if (theme != null)
        commonAttrs.updateThemeDefinitionCustomTags(theme);
    }
    else
    {
      log.severe("Theme type " + type + " cannot be read from file data source " + dataSource
                 + " [" + themeName + "]");
    }
    parser.close();
    if (theme == null)
      return null;

    theme.setDataSourceName(dataSource);
    theme.setDescription(row.description);
    theme.setFetchSize(commonAttrs.fetchSize);
    theme.setScaleType(commonAttrs.scaleType);
    theme.setMinRenderScale(commonAttrs.minRenderScale);
    theme.setMaxRenderScale(commonAttrs.maxRenderScale);
    theme.setMinLabelScale(commonAttrs.minLabelScale);
    theme.setMaxLabelScale(commonAttrs.maxLabelScale);
    return theme;
  }
}
