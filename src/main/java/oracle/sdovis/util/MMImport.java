package oracle.sdovis.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.MapTable;
import oracle.sdovis.ThemeTable;
import oracle.sdovis.TileLayerTable;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StyleTable;

/**
 * This class imports mapview metadata (styles, themes, base maps and tile
 * layers) from a metadata file into a mapview repository. Records in the file
 * are separated by '|'; a literal '|' inside a field is escaped as "&#124;".
 */

public class MMImport
{
  static Logger       log           = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Record separator for every section. It is passed to StringTokenizer, so every character in it
   * is a delimiter and empty fields between two delimiters are skipped, which shifts all later
   * fields of that record.
   */
  static String       delim         = "|";
  /**
   * Escape for a literal '|' inside a field. It is used as a regular expression in descape, which
   * works only while it holds no regex metacharacters.
   */
  static String       ESC           = "&#124;";

  /**
   * Shared by every import method and by getMetadataNames. importMetadata replaces it for the rest
   * of the JVM's life, so a later main run in the same process would register and remove a
   * different name than the one used by the import.
   */
  static String       DS_NAME       = "MMImport_temp_ds";

  /**
   * Null means no report is collected. Any string, even an empty one, turns on appending in every
   * import method. It is static, so concurrent imports write into the same report.
   */
  static String       outputReport  = null;

  /**
   * Main routine. Prints the usage text and exits if the number of arguments
   * is wrong.
   * 
   */
  static public void main(String[] args) throws Exception
  {

    // Lets the per-object finest messages through on this logger when run from the command line.
    log.setLevel(Level.FINEST);

    // Six arguments import without overwriting. A seventh argument controls overwrite.
    if ((args.length != 6) && (args.length != 7))
    {
      System.out
          .println("Usage: java MMImport <metadata> <host> <sid> <port> <user> <password>\n"
              + "       or\n"
              + "       java MMImport <metadata> <host> <sid> <port> <user> <password> <overwrite>\n"
              + "\n"
              + "       <metadata>: metadata file name\n"
              + "       <host>: host name\n"
              + "       <sid>: database SID name\n"
              + "       <port>: listener port number\n"
              + "       <user>: user name\n"
              + "       <password>: password\n"
              + "       <overwrite>: replace existing metadata (true or false)");

      System.exit(1);
    }

    System.out.println("connecting to " + args[1] + "...");

    // The argument order differs from the command line. Port (args[3]) goes before SID (args[2]).
    // The last value, 3, is passed through as given.
    DSManager.registerOracleJdbcDS(DS_NAME, args[1], args[3], args[2], args[4],
        args[5], "thin", 3);

    System.out.println("connected.");

    importAll(args);

    // Not reached if importAll throws, so the temporary data source stays registered on that path.
    DSManager.remove(DS_NAME);
  }

  /**
   * Import all metadata
   */
  public static void importAll(String[] args) throws IOException
  {

    byte[] mdb = Util.readFile(args[0]);
    // Decodes with the platform default charset, so non-ASCII text in the file depends on the
    // JVM's locale.
    String mdstring = new String(mdb);

    String stylesbegin = "--------STYLES BEGIN--------";
    String stylesend = "--------STYLES END--------";
    String themesbegin = "--------THEMES BEGIN--------";
    String themesend = "--------THEMES END--------";
    String mapsbegin = "--------MAPS BEGIN--------";
    String mapsend = "--------MAPS END--------";
    String tileslayerbegin = "--------TILELAYERS BEGIN--------";
    String tileslayerend = "--------TILELAYERS END--------";

    // Only the first occurrence of each marker counts. If END comes before BEGIN, substring throws
    // StringIndexOutOfBoundsException.
    int idxStyleBegin = mdstring.indexOf(stylesbegin);
    int idxStyleEnd = mdstring.indexOf(stylesend);

    // Checking END > 0 instead of >= 0 is equivalent here, because a section needs BEGIN before
    // END. A missing marker yields null, and the section is skipped rather than treated as empty.
    String styles = (idxStyleBegin >= 0 && idxStyleEnd > 0) ? mdstring
        .substring(idxStyleBegin + stylesbegin.length(), idxStyleEnd) : null;

    int idxThemeBegin = mdstring.indexOf(themesbegin);
    int idxThemeEnd = mdstring.indexOf(themesend);

    String themes = (idxThemeBegin >= 0 && idxThemeEnd > 0) ? mdstring
        .substring(idxThemeBegin + themesbegin.length(), idxThemeEnd) : null;

    int idxMapBegin = mdstring.indexOf(mapsbegin);

    int idxMapEnd = mdstring.indexOf(mapsend);

    String maps = (idxMapBegin >= 0 && idxMapEnd > 0) ? mdstring.substring(
        idxMapBegin + mapsbegin.length(), idxMapEnd) : null;

    int idxTileLayerBegin = mdstring.indexOf(tileslayerbegin);
    int idxTileLayerEnd = mdstring.indexOf(tileslayerend);

    String tileslayers = (idxTileLayerBegin >= 0 && idxTileLayerEnd > 0) ? mdstring
        .substring(idxTileLayerBegin + tileslayerbegin.length(),
            idxTileLayerEnd)
        : null;

    // if true, delete/import existing metadata objects,
    // if false, ignore existing metadata objects and import the new ones
    boolean overwrite = (args.length == 7 && args[6]
        .equalsIgnoreCase("true")) ? true : false;

    // Styles are imported first, then themes, maps and tile layers. Themes refer to styles, base
    // maps to themes, and tile layers to base maps, so each object can find its referenced names
    // already present.
    if (styles != null)
    {
      importStyles(styles, overwrite);
    }

    if (themes != null)
    {
      importThemes(themes, overwrite);
    }

    if (maps != null)
    {
      importMaps(maps, overwrite);
    }

    if (tileslayers != null)
    {
      importTileLayers(tileslayers, overwrite);
    }

    log.info("import of map metadata done. ");

  }

  /**
   * Import metadata into a mapview repository from a metadata file. Users can
   * select which objects (styles, themes, base maps, and tile layers) are to
   * be imported into an mapview repository, as well as to indicate a policy to
   * handle the import of existing metadata objects (objects with the same name).
   * 
   * 
   * @param dsName A datasource name to an mapview repository
   * @param fileName Metadata file
   * @param styles True if the styles in the metadata file should be imported
   * @param themes True if the themes in the metadata file should be imported
   * @param maps True if the base maps in the metadata file should be imported
   * @param tileLayers True if the tile layers in the metadata file should be
   *          imported
   * @param overwrite If an existing metadata object has the same name, true if
   *          it should be replaced by the newly imported metadata, or false
   *          otherwise
   * @return false if a name is null or the data source is unknown, true
   *         otherwise
   * 
   * @throws IOException
   */
  public static boolean importMetadata(
      String dsName,
      String fileName,
      boolean styles,
      boolean themes,
      boolean maps,
      boolean tileLayers,
      boolean overwrite) throws IOException
  {

    // Returns without side effects, and DS_NAME is not changed on these early exits.
    if (dsName == null || fileName == null)
      return false;

    if (DSManager.get(dsName) == null)
      return false;

    // Static state, so it also redirects any later calls to importAll or the import methods.
    DS_NAME = dsName; // the import uses the given data source from now on
    
    byte[] mdb = Util.readFile(fileName);

    String mdstring = new String(mdb);

    String stylesbegin = "--------STYLES BEGIN--------";
    String stylesend = "--------STYLES END--------";
    String themesbegin = "--------THEMES BEGIN--------";
    String themesend = "--------THEMES END--------";
    String mapsbegin = "--------MAPS BEGIN--------";
    String mapsend = "--------MAPS END--------";
    String tileslayerbegin = "--------TILELAYERS BEGIN--------";
    String tileslayerend = "--------TILELAYERS END--------";

    int idxStyleBegin = mdstring.indexOf(stylesbegin);
    int idxStyleEnd = mdstring.indexOf(stylesend);

    // Same marker parsing as importAll, but each section is also gated by its caller flag.
    String style = (styles && idxStyleBegin >= 0 && idxStyleEnd > 0) ? mdstring
        .substring(idxStyleBegin + stylesbegin.length(), idxStyleEnd) : null;

    int idxThemeBegin = mdstring.indexOf(themesbegin);
    int idxThemeEnd = mdstring.indexOf(themesend);

    String theme = (themes && idxThemeBegin >= 0 && idxThemeEnd > 0) ? mdstring
        .substring(idxThemeBegin + themesbegin.length(), idxThemeEnd) : null;

    int idxMapBegin = mdstring.indexOf(mapsbegin);

    int idxMapEnd = mdstring.indexOf(mapsend);

    String map = (maps && idxMapBegin >= 0 && idxMapEnd > 0) ? mdstring
        .substring(idxMapBegin + mapsbegin.length(), idxMapEnd) : null;

    int idxTileLayerBegin = mdstring.indexOf(tileslayerbegin);
    int idxTileLayerEnd = mdstring.indexOf(tileslayerend);

    String tileslayer = (tileLayers && idxTileLayerBegin >= 0 && idxTileLayerEnd > 0) ? mdstring
        .substring(idxTileLayerBegin + tileslayerbegin.length(),
            idxTileLayerEnd)
        : null;

    if (style != null)
    {
      importStyles(style, overwrite);
    }

    if (theme != null)
    {
      importThemes(theme, overwrite);
    }

    if (map != null)
    {
      importMaps(map, overwrite);
    }

    if (tileslayer != null)
    {
      importTileLayers(tileslayer, overwrite);
    }

    log.info("import of map metadata done. ");

    return true;
  }

  /**
   * Insert styles into USER_SDO_STYLES table
   * 
   * @param styles Style records from the metadata file
   * @param overwrite Whether should overwrite existing metadata
   * 
   */
  public static void importStyles(String styles, boolean overwrite)
      throws IOException
  {

    log.info("importing styles...");
    if (outputReport != null)
      outputReport += "\n" + "\n" + "Importing styles...";

    // A single table object is reused for every record. All setters are applied again for each
    // style, so no field leaks from the previous record.
    StyleTable styleTable = new StyleTable(DS_NAME, "USER_SDO_STYLES");

    @SuppressWarnings("unused")
    String test = null;

    // Null when the table is empty or the query fails. In both cases every style goes straight to
    // insert, and an existing name then fails with SQLException.
    ArrayList existingStyles = getMetadataNames("USER_SDO_STYLES");

    int s_imported = 0;
    int s_counted = 0;
    boolean nullimport = false;

    // Each style record is five tokens: name, type, description, definition, base64 image. The
    // loop ends at the first NoSuchElementException, so a trailing partial record is silently
    // dropped.
    StringTokenizer st = new StringTokenizer(styles, delim);

    String name;
    String type;
    String desc;
    String definition;
    String imageb64;

    byte[] image = null;
    byte[] buf;
    int imageLength;

    while (!nullimport)
    {
      try
      {
        name = st.nextToken().trim();
        type = st.nextToken().trim();
        desc = descape(st.nextToken().trim());
        // The literal text "null" in the file stands for a SQL NULL description.
        if (desc.equals("null"))
          desc = null;

        definition = descape(st.nextToken().trim());
        imageb64 = st.nextToken().trim();

        // type can never be null here (nextToken does not return null). Only the text "null"
        // rejects the record, and that record is not counted.
        if (type != null && !type.equalsIgnoreCase("null"))
        {

          image = null;

          if (imageb64.equals("null") == false)
          {

            buf = imageb64.getBytes();

            Base64InputStream bi64is = new Base64InputStream(
                new ByteArrayInputStream(buf));

            // Decoded base64 is about 3/4 of its input, so an input-sized buffer always fits. For
            // example, 8 base64 chars decode to 6 bytes. A single read call is assumed to return
            // everything.
            byte[] temp = new byte[buf.length];

            // An image that decodes to nothing skips the whole style without counting or reporting
            // it.
            if ((imageLength = bi64is.read(temp)) <= 0)
              continue;

            image = new byte[imageLength];

            System.arraycopy(temp, 0, image, 0, imageLength);

          }

          log.finest("Importing style " + name + " of type " + type + " ...");

          styleTable.setName(name);
          styleTable.setType(type);
          styleTable.setDescription(desc);
          styleTable.setDefinition(new StringBuffer(definition));
          styleTable.setImage(image);

          try
          {
            if (overwrite && existingStyles != null
                && existingStyles.contains(name))
            {
              // Replaced by update(), so a row that fails keeps the old one.
              styleTable.update();
            } else if (!overwrite && existingStyles != null
                && existingStyles.contains(name))
            {
              log.finest("Style " + name + " already exists. Ignored.");
              if (outputReport != null)
                outputReport += "\n" + "Style " + name
                    + " already exists. Ignored.";

              // Skipped duplicates count as processed but not as imported.
              s_counted++;
              continue;
            } else
            {
              styleTable.insert();
            }
            s_imported++;
            log.finest("Style " + name + ": success.");
            if (outputReport != null)
              outputReport += "\n" + "Style " + name + ": success.";

          } catch (SQLException e)
          {
            log.finest("Style " + name + ": failed - " + e.getMessage());
            if (outputReport != null)
              outputReport += "\n" + "Style " + name + ": failed - "
                  + e.getMessage();
          }
          // Also reached after a failed insert, so processed counts failures too.
          s_counted++;

        } else
        {
          log.info("Null type for style " + name + ". Style ignored");
          if (outputReport != null)
            outputReport += "\n" + "Null type for style " + name
                + ". Style ignored";
        }
      } catch (NoSuchElementException e)
      {
        nullimport = true;
      }
    }

    log.info("# Styles processed: " + s_counted);
    log.info("# Styles imported: " + s_imported);

    if (outputReport != null)
    {
      outputReport += "\n# Styles processed: " + s_counted;
      outputReport += "\n# Styles imported: " + s_imported;
    }
  }

  /**
   * Insert themes into user_sdo_themes table
   * 
   * @param themes Theme records from the metadata file
   * @param overwrite Whether should overwrite existing metadata
   */

  public static void importThemes(String themes, boolean overwrite)
  {

    log.info("importing themes...");
    if (outputReport != null)
      outputReport += "\n" + "\n" + "Importing themes...";

    @SuppressWarnings("unused")
    String test = null;

    ArrayList existingThemes = getMetadataNames("user_sdo_themes");

    int t_imported = 0;
    int t_counted = 0;
    boolean nullimport = false;

    // Theme record: name, description, base table, spatial column, styling rules. Only the
    // description and styling rules are unescaped.
    StringTokenizer st = new StringTokenizer(themes, delim);

    ThemeTable themeTable = new ThemeTable(DS_NAME, "user_sdo_themes");

    while (!nullimport)
    {
      try
      {
        String t_name = st.nextToken().trim();
        String t_desc = descape(st.nextToken().trim());
        // The literal "null" means no description.
        if (t_desc.equals("null"))
          t_desc = null;

        String t_base_table = st.nextToken().trim();
        String t_spatial_column = st.nextToken().trim();
        String t_stylingRules = descape(st.nextToken().trim());

        themeTable.setName(t_name);
        themeTable.setDescription(t_desc);
        themeTable.setBaseTable(t_base_table);
        themeTable.setSpatialColumn(t_spatial_column);
        themeTable.setStylingRules(t_stylingRules);

        log.finest("Importing theme: " + t_name + " ...");

        try
        {

          // Overwrite updates the old row, which stays as it was if the update fails.
          if (overwrite && existingThemes != null
              && existingThemes.contains(t_name))
          {
            themeTable.update();
          } else if (!overwrite && existingThemes != null
              && existingThemes.contains(t_name))
          {
            log.finest("Theme " + t_name + " already exists. Ignored.");
            if (outputReport != null)
              outputReport += "\n" + "Theme " + t_name
                  + " already exists. Ignored.";

            // Counted as processed, not imported.
            t_counted++;
            continue;
          } else
          {
            themeTable.insert();
          }

          t_imported++;

          log.finest("Theme " + t_name + ": success.");
          if (outputReport != null)
            outputReport += "\n" + "Theme " + t_name + ": success.";
        }

        catch (SQLException e)
        {
          log.finest("Theme " + t_name + ": failed - " + e.getMessage());
          if (outputReport != null)
            outputReport += "\n" + "Theme " + t_name + ": failed - "
                + e.getMessage();

        }

        // Counts both successes and SQL failures.
        t_counted++;
      } catch (NoSuchElementException e)
      {
        nullimport = true;
      }
    }

    log.info("# Themes processed: " + t_counted);
    log.info("# of Themes imported: " + t_imported);

    if (outputReport != null)
    {
      outputReport += "\n# Themes processed: " + t_counted;
      outputReport += "\n# Themes imported: " + t_imported;
    }
  }

  /**
   * Insert maps into user_sdo_maps table
   * 
   * @param maps Base map records from the metadata file
   * @param overwrite Whether should overwrite existing metadata
   */

  public static void importMaps(String maps, boolean overwrite)
  {
    log.info("importing base maps...");
    if (outputReport != null)
      outputReport += "\n" + "\n" + "Importing base maps...";

    int m_imported = 0;
    int m_counted = 0;

    boolean nullimport = false;

    MapTable mapTable = new MapTable(DS_NAME, "user_sdo_maps");

    @SuppressWarnings("unused")
    String test = null;

    ArrayList existingMaps = getMetadataNames("user_sdo_maps");

    // Map record: name, description, definition. Unlike the other sections, no field is unescaped,
    // so "&#124;" stays literal here.
    StringTokenizer st = new StringTokenizer(maps, delim);

    while (!nullimport)
    {
      try
      {
        String m_name = st.nextToken().trim();
        String m_desc = st.nextToken().trim();
        if (m_desc.equals("null"))
          m_desc = null;

        String m_def = st.nextToken().trim();

        log.finest("Importing base map: " + m_name + " ...");
        mapTable.setName(m_name);
        mapTable.setDescription(m_desc);
        mapTable.setMapDefinition(m_def);

        try
        {

          // Replaced by update(), whose delete is rolled back when the new row fails.
          if (overwrite && existingMaps != null && existingMaps.contains(m_name))
          {
            mapTable.update();
          } else if (!overwrite && existingMaps != null
              && existingMaps.contains(m_name))
          {
            log.finest("Base map " + m_name + " already exists. Ignored.");
            if (outputReport != null)
              outputReport += "\n" + "Base map " + m_name
                  + " already exists. Ignored.";
            // Counted as processed, not imported.
            m_counted++;
            continue;
          } else
          {
            mapTable.insert();
          }
          m_imported++;
          log.finest("Base map " + m_name + ": success.");
          if (outputReport != null)
            outputReport += "\n" + "Base map " + m_name + ": success.";
        }

        catch (SQLException e)
        {
          log.finest("Base map " + m_name + ": failed - " + e.getMessage());
          if (outputReport != null)
            outputReport += "\n" + "Base map " + m_name + ": failed - "
                + e.getMessage();

        }

        // Includes failed inserts.
        m_counted++;
      } catch (NoSuchElementException e)
      {
        nullimport = true;
      }
    }

    log.info("# Base maps processed: " + m_counted);
    log.info("# of Base maps imported: " + m_imported);

    if (outputReport != null)
    {
      outputReport += "\n" + "# Base maps processed: " + m_counted;
      outputReport += "\n" + "# Base maps imported: " + m_imported;
    }

  }

  /**
   * Insert tile layers into USER_SDO_CACHED_MAPS table
   * 
   * @param tilelayers Tile layer records from the metadata file
   * @param overwrite Whether should overwrite existing metadata
   * 
   */
  public static void importTileLayers(String tilelayers, boolean overwrite)
      throws IOException
  {

    log.info("importing tile layers...");
    if (outputReport != null)
      outputReport += "\n" + "\n" + "Importing tile layers...";

    TileLayerTable tileLayerTable = new TileLayerTable(DS_NAME,
        "USER_SDO_CACHED_MAPS");

    @SuppressWarnings("unused")
    String test = null;

    // Null means nothing exists or the lookup failed. Either way, every layer is inserted.
    ArrayList existingTiles = getMetadataNames("USER_SDO_CACHED_MAPS");

    int tl_imported = 0;
    int tl_counted = 0;
    boolean nullimport = false;

    // Tile layer record of eight tokens: name, description, tiles table, online flag, internal
    // flag, definition, base map, base64 adapter. The file stores online before internal.
    StringTokenizer st = new StringTokenizer(tilelayers, delim);

    String name;
    String description;
    String tilesTable;
    String isInternal;
    String isOnLine;
    String baseMap;
    String adapter_class;
    String adapter_def;

    byte[] adapter = null;
    byte[] buf;
    int adapterLength;

    while (!nullimport)
    {
      try
      {
        name = st.nextToken().trim();
        description = descape(st.nextToken().trim());
        if (description.equals("null"))
          description = null;

        tilesTable = st.nextToken().trim();

        // The literal "null" means no tiles table.
        if (tilesTable.equals("null"))
          tilesTable = null;

        isOnLine = st.nextToken().trim();
        isInternal = st.nextToken().trim();
        adapter_def = descape(st.nextToken().trim());
        baseMap = st.nextToken().trim();
        if (baseMap.equals("null"))
          baseMap = null;
        // base64-encoded map adapter, or "null"
        adapter_class = st.nextToken().trim();

        adapter = null;

        if (adapter_class.equals("null") == false)
        {
          buf = adapter_class.getBytes();
          Base64InputStream bi64is = new Base64InputStream(
              new ByteArrayInputStream(buf));

          // The buffer is sized to the base64 text, which always exceeds the decoded length. For
          // example, 12 chars decode to 9 bytes.
          byte[] temp = new byte[buf.length];

          // An empty decoded adapter drops the layer without counting or reporting it.
          if ((adapterLength = bi64is.read(temp)) <= 0)
            continue;

          adapter = new byte[adapterLength];

          System.arraycopy(temp, 0, adapter, 0, adapterLength);
        }

        log.finest("Importing tile layer " + name + " ...");

        tileLayerTable.setName(name);
        tileLayerTable.setDescription(description);
        tileLayerTable.setTilesTable(tilesTable);
        tileLayerTable.setIsOnline(isOnLine);
        tileLayerTable.setIsInternal(isInternal);
        tileLayerTable.setDefinition(new StringBuffer(adapter_def));
        tileLayerTable.setBaseMap(baseMap);
        tileLayerTable.setMapAdapter(adapter);

        try
        {
          if (overwrite && existingTiles != null
              && existingTiles.contains(name))
          {
            // Replaced by update(), as base maps are.
            tileLayerTable.update();
          } else if (!overwrite && existingTiles != null
              && existingTiles.contains(name))
          {
            log.finest("Tile layer " + name + " already exists. Ignored.");
            if (outputReport != null)
              outputReport += "\n" + "Tile layer " + name
                  + " already exists. Ignored.";

            // Counted as processed, not imported.
            tl_counted++;
            continue;
          } else
          {
            tileLayerTable.insert();
          }
          tl_imported++;

          log.finest("Tile layer " + name + ": success.");
          if (outputReport != null)
            outputReport += "\n" + "Tile layer " + name + ": success.";

        }

        catch (SQLException e)
        {
          log.finest("Tile layer " + name + ": failed - " + e.getMessage());
          if (outputReport != null)
            outputReport += "\n" + "Tile layer" + name + ": failed - "
                + e.getMessage();
        }
        // Counts failures as well as successes.
        tl_counted++;

      } catch (NoSuchElementException e)
      {
        nullimport = true;
      }
    }

    log.info("# Tile layers processed: " + tl_counted);
    log.info("# Tile layers imported: " + tl_imported);

    if (outputReport != null)
    {
      outputReport += "\n# Tile layers processed: " + tl_counted;
      outputReport += "\n# Tile layers imported: " + tl_imported;
    }
  }

  // turns the escaped delimiter back into '|'
  static String descape(String desc)
  {

    if (desc == null)
    {
      return null;
    } else
    {
      // The escape is a regex pattern, and the replacement "\\|" yields a plain '|', because a
      // backslash in the replacement escapes the next character.
      return desc.replaceAll(ESC, "\\" + delim);
    }

  }

  /**
   * Lists the existing names in a repository table, so duplicates can be detected. Returns null
   * both when the lookup fails and when the table has no rows, so callers cannot tell these cases
   * apart. The table name is concatenated into the SQL, so it must come from this class's fixed
   * names.
   */
  private static ArrayList<String> getMetadataNames(String pTableName)
  {
    if (pTableName == null)
      return null;
    ArrayList<String> lReturn = new ArrayList<String>();
    Connection lConn = null;
    PreparedStatement lPstmt = null;
    ResultSet lRs = null;
    try
    {
      // Uses whatever DS_NAME is set at call time. A missing data source causes a
      // NullPointerException, which the catch turns into null.
      AbstractDBDataSource lDs = (AbstractDBDataSource) DSManager.get(DS_NAME);
      lConn = lDs.getConnection();
      lPstmt = lConn.prepareStatement("select name from "
          + pTableName + " order by name");
      lRs = lPstmt.executeQuery();
      while (lRs.next())
      {
        lReturn.add(lRs.getString(1));
      }
    } catch (Exception e)
    {
      // Any failure, including a bad table or connection, becomes null. Imports then proceed as if
      // nothing existed.
      lReturn = null;
    } finally
    {
      if (lRs != null)
        try
        {
          lRs.close();
        } catch (Exception e)
        {
        }
      ;
      if (lPstmt != null)
        try
        {
          lPstmt.close();
        } catch (Exception e)
        {
        }
      ;
      if (lConn != null)
      {
        try
        {
          lConn.close();
        } catch (Exception e)
        {
        }
      }
    }
    if (lReturn != null)
    {
      // An empty result is reported as null, the same as a failure.
      if (lReturn.size() == 0)
      {
        lReturn = null;
      }
    }
    return lReturn;
  }

  /**
   * Enables or disables the collection of an import report.
   * @param enabled true to start an empty report, false to disable it
   */
  public static void setOutputReport(boolean enabled)
  {
    // Enabling starts an empty report. Calling it again discards what was collected.
    outputReport = enabled ? "" : null;
  }
  
  /**
   * Clears the import report if it is enabled.
   */
  public static void resetOutputReport()
  {
    // Keeps the report disabled if it was off.
    if (outputReport != null)
      outputReport = "";
  }

  /**
   * Returns the import report.
   * 
   * @return the report, or null if it is disabled
   */
  public static String getOutputReport()
  {
    return outputReport;
  }

}
