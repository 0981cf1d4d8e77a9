package oracle.sdovis.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.MapTable;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeTable;
import oracle.sdovis.TileLayerTable;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.style.AllStyleTable;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleTable;

import org.w3c.dom.Node;

/**
 * Exports styles, themes, maps and tile layers to a dump file for registration at destination server
 */
public class MMExport {

	static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	static String delim = "|";
	static String ESC = "&#124;";

	static String styleTable = "USER_SDO_STYLES";
	static String themeTable = "USER_SDO_THEMES";
	static String mapTable = "USER_SDO_MAPS";
	static String tileTable = "USER_SDO_CACHED_MAPS";

	static String DS_NAME = "MMExport_temp_ds";

	/**
	 * list of selected maps to export
	 */
	static String[] baseMapList = null;

	public static void main(String args[]) throws Exception {

		// Three forms are accepted: 5 args for the default tables, 9 to override all four table
		// names, and 6 for a map selection.
		if (!(args.length == 5 || args.length == 9 || args.length == 6)) {
			System.out
					.println("Usage: java MMExport <host> <sid> <port> <user> <password>\n Or \n       java MMExport <host> <sid> <port> <user> <password> <style_table>"
							+ " <theme_table> <map_table> <tilelayer_table>"
							+ "\n Or \n       java MMExport <host> <sid> <port> <user> <password> maps=basemap1,basemap2");
			System.exit(1);
		}

		// metadata tables may be changed
		if (args.length == 9) {

			styleTable = args[5];
			themeTable = args[6];
			mapTable = args[7];
			tileTable = args[8];
		}

		System.out.println("metadata tables: " + styleTable + "," + themeTable + "," + mapTable);

		// check base maps param
		if (args.length == 6) {

			// substring(5) removes the "maps=" prefix. For example, "maps=a,b" gives ["a", "b"].
			baseMapList = args[5].substring(5).split(",");
		}

		// create a temporary database connection from the command line parameters

		System.out.println("connecting to " + args[0] + "...");

		// The helper takes the port (args[2]) before the SID (args[1]), while the command line
		// gives them in the reverse order.
		DSManager.registerOracleJdbcDS(DS_NAME, args[0], args[2], args[1], args[3], args[4],
				"thin", 3);

		System.out.println("connected.");

		export(args);

		// The temporary data source is removed only after export returns normally.
		DSManager.remove(DS_NAME);

	}

	public static void export(String args[]) throws IOException, SQLException {
		// The output file name is fixed and is created in the working directory.
		FileOutputStream outputStream = new FileOutputStream("mapmeta.dat");
		PrintStream stream = new PrintStream(outputStream);
		try {
			if (baseMapList == null) { // no parameter to specify maps, export
										// all
				exportStyles(stream, null, false);
				exportThemes(stream, null, null);
				exportMaps(stream, null, null);
				exportTileLayers(stream, null, null);
			} else {
				//export maps and related theme, styles
				exportBaseMaps(baseMapList, stream);
			}
		} catch (SQLException ex) {
			// An SQLException is printed and rethrown, so the completion message below is not
			// printed.
			ex.printStackTrace(System.err);
			throw ex;
		} finally {
			stream.close();
		}
		System.out.println("export of map metadata done. output is mapmeta.dat");
	}

	/**
	 * Export map metadata in this order: styles, themes, maps, tile layers. Each selected
	 * table is exported entirely.
	 * 
	 * @param connectionName
	 *            in DSManager
	 * @param outputFileName
	 * @param includeStyles
	 * @param includeThemes
	 * @param includeMaps
	 * @param includeTileLayers
	 */
	public static boolean exportMetadata(String connectionName, String outputFileName,
			boolean includeStyles, boolean includeThemes, boolean includeMaps,
			boolean includeTileLayers) throws IOException, SQLException {
		if (connectionName == null || outputFileName == null)
			return false;
		// check if data source exists
		DataSourceI dsource = DSManager.get(connectionName);
		if (dsource == null)
			return false;

		// Every export method reads the static DS_NAME. It has to be set before any of them run,
		// and it keeps this value for later calls, including main.
		DS_NAME = connectionName;

		FileOutputStream outputStream = new FileOutputStream(outputFileName);
		PrintStream stream = new PrintStream(outputStream);
		try {
			if (includeStyles) {
				exportStyles(stream, null, false);
			}
			if (includeThemes) {
				exportThemes(stream, null, null);
			}
			if (includeMaps) {
				exportMaps(stream, null, null);
			}
			if (includeTileLayers) {
				exportTileLayers(stream, null, null);
			}
		}

		catch (SQLException ex) {
			// A database failure is reported as false. The file may be partly written, and it is
			// still closed.
			ex.printStackTrace(System.err);
			return false;
		} finally {
			stream.close();
		}
		log.info("export of map metadata done. output is " + outputFileName);
		return true;
	}

	/**
	 * Exports selected tile layers, maps, themes and styles. If ordered is set, the maps, themes
	 * and styles referenced by the exported entries are added to the export as well. A category
	 * whose name list is empty is not exported.
	 */
	public static boolean exportMetadata(String connectionName, String outputFileName,
			String tileLayerNames[], String mapNames[], String themeNames[], String styleNames[],
			boolean ordered) throws IOException, SQLException {
		if (connectionName == null || outputFileName == null)
			return false;

		// check if at least one of the names array is not null
		if (styleNames == null && themeNames == null && mapNames == null && tileLayerNames == null)
			return false;

		// check if data source exists
		DataSourceI dsource = DSManager.get(connectionName);
		if (dsource == null)
			return false;

		// Same as above: the export methods read this static name.
		DS_NAME = connectionName;

		Hashtable tileLayerNameList = new Hashtable();
		if (tileLayerNames != null) {
			for (int i = 0; i < tileLayerNames.length; i++) {
				// Keys are upper-cased, and every export loop upper-cases the row name before the
				// lookup, so selection ignores case.
				tileLayerNameList.put(tileLayerNames[i].toUpperCase(), tileLayerNames[i]
						.toUpperCase());
			}
		}
		Hashtable mapNameList = new Hashtable();
		if (mapNames != null) {
			for (int i = 0; i < mapNames.length; i++) {
				mapNameList.put(mapNames[i].toUpperCase(), mapNames[i].toUpperCase());
			}
		}
		Hashtable themeNameList = new Hashtable();
		if (themeNames != null) {
			for (int i = 0; i < themeNames.length; i++) {
				themeNameList.put(themeNames[i].toUpperCase(), themeNames[i].toUpperCase());
			}
		}
		Hashtable styleNameList = new Hashtable();
		if (styleNames != null) {
			for (int i = 0; i < styleNames.length; i++) {
				styleNameList.put(styleNames[i].toUpperCase(), styleNames[i].toUpperCase());
			}
		}
		FileOutputStream outputStream = new FileOutputStream(outputFileName);
		PrintStream stream = new PrintStream(outputStream);
		try {
			// Without ordering, only the names passed in are exported, and referenced entries are
			// not followed.
			if (ordered == false) {
				if (tileLayerNameList.size() > 0)
					exportTileLayers(stream, tileLayerNameList, null);
				if (mapNameList.size() > 0)
					exportMaps(stream, mapNameList, null);
				if (themeNameList.size() > 0)
					exportThemes(stream, themeNameList, null);
				if (styleNameList.size() > 0)
					exportStyles(stream, styleNameList, false);
			} else {
				// In ordered mode each step adds names to the next category's list: tile layers
				// add to maps, maps to themes, and themes to styles. The size checks run after the
				// earlier steps, so a category given no names can still be exported through these
				// references. The order tile layers, maps, themes, styles must therefore be kept.
				if (tileLayerNameList.size() > 0)
					exportTileLayers(stream, tileLayerNameList, mapNameList);
				if (mapNameList.size() > 0)
					exportMaps(stream, mapNameList, themeNameList);
				if (themeNameList.size() > 0)
					exportThemes(stream, themeNameList, styleNameList);
				if (styleNameList.size() > 0)
					exportStyles(stream, styleNameList, true);
			}
		}

		catch (SQLException ex) {
			// A database failure is reported as false. The file may be partly written, and it is
			// still closed.
			ex.printStackTrace(System.err);
			return false;
		} finally {
			stream.close();
		}

		log.info("export of map metadata done. output is " + outputFileName);
		return true;
	}

	public static void exportStyles(PrintStream stream, Hashtable styleNameList,
			boolean getDependencies) throws SQLException, IOException {
		log.info("exporting styles...");

		/**
		 * read styles and their dependency child styles if styleNameList is not null and style
		 * dependency flag is set
		 */
		Hashtable ta = new Hashtable(); // temporary hashtable for dependent style
										// names
		if (styleNameList != null && getDependencies) {
			// Dependencies are only collected when this connection is registered and has a style
			// cache. Otherwise only the named styles are exported.
			DataSourceI dsource = DSManager.get(DS_NAME);
			if (dsource != null) {
				StyleCache styleCache = dsource.getStyleCache();
				if (styleCache != null) {
					Enumeration enumarate = styleNameList.keys();
					while (enumarate.hasMoreElements()) {
						String name = (String) enumarate.nextElement();
						// Any failure while resolving a style's dependencies is ignored. The named
						// style is still exported, but without its dependents.
						try {
							Style styleObject = styleCache.getStyleStore().getStyleObject(name);

							if (styleObject != null) {
								String depenedents[] = styleObject.getModel().getStyleDependency();

								if (depenedents != null && depenedents.length > 0) {
									for (int i = 0; i < depenedents.length; i++) {
										ta.put(depenedents[i].toUpperCase(), depenedents[i]
												.toUpperCase());
									}
								}
							}

						} catch (Exception ex) {
						}
					}
				}
			}
		}

		stream.println("--------STYLES BEGIN--------");
		StyleTable st = null;
		// ALL_SDO_STYLES is read through AllStyleTable; any other table name is read through
		// StyleTable.
		if (styleTable.equalsIgnoreCase("ALL_SDO_STYLES")) {
			st = new AllStyleTable(DS_NAME, styleTable);
		} else {
			st = new StyleTable(DS_NAME, styleTable);
		}
		st.query("select * from " + styleTable);
		int st_count = 0;
		try {
		while (st.next()) {
			String name = st.getName();
			name = name.toUpperCase();

			// export only name referenced style if styleNameList is not null
			if (styleNameList != null && styleNameList.get(name) == null && ta.get(name) == null)
				continue;

			// Record format: each field is on its own line and ends with delim. Free-text fields
			// pass through escape so that an embedded '|' cannot be taken for a field end.
			stream.println(st.getName() + delim);
			stream.println(StyleUtils.getTypeNameFromCode(st.getType()) + delim);
			stream.println(escape(st.getDescription()) + delim);
			stream.println(escape(st.getDefinition().toString()) + delim);
			byte[] im_data = st.getImageData();

			if (im_data == null) {
				// The literal text "null" marks a missing image, which keeps the field count of
				// each record fixed.
				stream.println("null" + delim);
			} else {
				ByteArrayOutputStream _tmp = new ByteArrayOutputStream();
				Base64OutputStream b64stream = new Base64OutputStream(_tmp, false);
				b64stream.write(im_data);
				b64stream.flush();
				// The buffer is read after flush so that the encoded bytes written so far are
				// included. The stream is closed only afterwards.
				stream.println(_tmp.toString() + delim);
				b64stream.close();
			}
			st_count++;
		}
		} finally {
			st.closeQuery();
		}
		stream.println("--------STYLES END--------");
		log.info("# of Styles exported: " + st_count);
	}

	public static void exportThemes(PrintStream stream, Hashtable themeList, Hashtable styleList)
			throws SQLException {
		log.info("exporting themes...\n");
		stream.println("--------THEMES BEGIN--------");
		ThemeTable tt = new ThemeTable(DS_NAME, themeTable);
		tt.query("select * from " + themeTable);
		int tt_count = 0;
		while (tt.next()) {
			String name = tt.getName();
			name = name.toUpperCase();

			// export only name selected theme if themeList is not null
			if (themeList != null && themeList.get(name) == null)
				continue;

			stream.println(tt.getName() + delim);
			stream.println(escape(tt.getDescription()) + delim);
			stream.println(tt.getBaseTable() + delim);
			stream.println(tt.getSpatialColumn() + delim);
			stream.println(escape(tt.getStylingRules()) + delim);

			// populate style list if style list is not null
			if (themeList != null && styleList != null)
				populateStyleList(tt.getStylingRules(), styleList);

			tt_count++;
		}
		tt.closeQuery();
		stream.println("--------THEMES END--------");
		log.info("# of Themes exported: " + tt_count);
	}

	public static void exportMaps(PrintStream stream, Hashtable mapList, Hashtable themeList)
			throws SQLException {
		log.info("exporting base maps...");
		stream.println("--------MAPS BEGIN--------");
		MapTable bmt = new MapTable(DS_NAME, mapTable);
		bmt.query("select * from " + mapTable);
		int bmt_count = 0;
		while (bmt.next()) {
			String name = bmt.getName();

			name = name.toUpperCase();

			// process only map name in the list
			if (mapList != null && mapList.get(name) == null)
				continue;
			stream.println(bmt.getName() + delim);
			stream.println(bmt.getDescription() + delim);
			stream.println(bmt.getMapDefinition() + delim);

			// prepare a list of theme definition
			if (mapList != null && themeList != null)
				populateThemeList(bmt.getMapDefinition(), themeList);
			bmt_count++;
		}
		bmt.closeQuery();
		stream.println("--------MAPS END--------");
		log.info("# of Base maps exported: " + bmt_count);
	}

	public static void exportTileLayers(PrintStream stream, Hashtable tileLayerList,
			Hashtable mapList) throws SQLException, IOException {
		log.info("exporting tile layers...");
		stream.println("--------TILELAYERS BEGIN--------");
		TileLayerTable ct = new TileLayerTable(DS_NAME, tileTable);
		ct.query("select * from " + tileTable);
		int ct_count = 0;
		while (ct.next()) {
			String name = ct.getName();
			name = name.toUpperCase();

			if (tileLayerList != null && tileLayerList.get(name) == null)
				continue;

			stream.println(ct.getName() + delim);
			stream.println(escape(ct.getDescription()) + delim);
			stream.println(ct.getTilesTable() + delim);
			stream.println(ct.isOnline() + delim);
			stream.println(ct.isInternal() + delim);
			stream.println(escape(ct.getDefinition().toString()) + delim);
			stream.println(ct.getBaseMap() + delim);

			byte[] ba_adapter = ct.getMapAdapter();

			if (ba_adapter == null) {
				// The literal "null" marks a missing map adapter, keeping the record length fixed.
				stream.println("null" + delim);
			} else {
				ByteArrayOutputStream _tmp = new ByteArrayOutputStream();
				Base64OutputStream ba = new Base64OutputStream(_tmp, false);
				ba.write(ba_adapter);
				ba.flush();
				// Same pattern as the style image: the buffer is read after flush, before close.
				stream.println(_tmp.toString() + delim);
				ba.close();
			} // end else

			// Add the associated base map name to the list
			if (tileLayerList != null && mapList != null && ct.getBaseMap() != null)
				mapList.put(ct.getBaseMap().toUpperCase(), ct.getBaseMap().toUpperCase());

			ct_count++;
		}
		ct.closeQuery();
		stream.println("--------TILELAYERS END--------");
		log.info("# of tile layers exported: " + ct_count);
	}

	/**
	 * Replaces '|' with escape sequence for '|'
	 */
	public static String escape(String s) {
		if (s == null)
			return null;

		// The replacement escapes every '|'. For example, "a|b" becomes "a&#124;b". A null input
		// stays null and prints as "null".
		return s.replaceAll("\\|", ESC);
	}

	/**
	 * Export selected base maps and their themes and styles.
	 * 
	 * @param selectedBaseMapList
	 * @param stream
	 * @throws SQLException
	 * @throws IOException
	 */
	public static void exportBaseMaps(String selectedBaseMapList[], PrintStream stream)
			throws SQLException, IOException {
		// Each section is written to its own in-memory buffer. This lets the file order differ
		// from the order in which the dependency lists have to be built.
		ByteArrayOutputStream styleOutputStream = new ByteArrayOutputStream(16000);
		ByteArrayOutputStream themeOutputStream = new ByteArrayOutputStream(16000);
		ByteArrayOutputStream mapOutputStream = new ByteArrayOutputStream(4000);

		PrintStream mapStream = new PrintStream(mapOutputStream);
		PrintStream styleStream = new PrintStream(styleOutputStream);
		PrintStream themeStream = new PrintStream(themeOutputStream);

		log.info("Exporting selected base maps: " + selectedBaseMapList.length);
		mapStream.println("--------MAPS BEGIN--------");
		MapTable bmt = new MapTable(DS_NAME, mapTable);
		bmt.query("select * from " + mapTable);
		int bmt_count = 0;
		Hashtable themeNameList = new Hashtable(37);
		Hashtable styleNameList = new Hashtable(37);
		while (bmt.next()) {
			String name = bmt.getName();
			// process only the map name in selectedBaseMapList
			boolean found = false;
			for (int i = 0; i < selectedBaseMapList.length; i++) {
				String mapName = selectedBaseMapList[i];
				if (mapName.equalsIgnoreCase(name)) {
					found = true;
					break;
				}
			}
			if (!found)
				continue;

			log.info("exporting base map '" + name + "' ...");
			mapStream.println(bmt.getName() + delim);
			mapStream.println(bmt.getDescription() + delim);
			mapStream.println(bmt.getMapDefinition() + delim);

			// prepare a list of theme definition
			populateThemeList(bmt.getMapDefinition(), themeNameList);
			bmt_count++;
		}
		bmt.closeQuery();
		mapStream.println("--------MAPS END--------");

		// Themes must be exported before styles, because exportThemes fills styleNameList from the
		// styling rules of the selected themes. Reversing these two calls would make exportStyles
		// see an empty filter and export nothing.
		exportThemes(themeStream, themeNameList, styleNameList);
		exportStyles(styleStream, styleNameList, true);

		// write them to the print stream
		mapStream.flush();
		themeStream.flush();
		styleStream.flush();
		mapOutputStream.close();
		themeOutputStream.close();
		styleOutputStream.close();

		// The buffered sections are written styles first, then themes, then maps. This is the
		// reverse of the order in which they were collected, so a reader of the dump can register
		// each style before any theme that uses it, and each theme before any map.
		stream.println(styleOutputStream.toString());
		stream.println(themeOutputStream.toString());
		stream.println(mapOutputStream.toString());
	}

	/**
	 * Populate a list of themes with the given definition from a base map.
	 * 
	 * @param mapDefinition
	 * @param themeNames
	 */
	protected static void populateThemeList(String mapDefinition, Hashtable themeNames) {

		log.info("Map definition is:\n" + mapDefinition);
		XMLDOMParser p = new XMLDOMParser();
		// An unparsable map definition adds no themes. The map itself has already been written by
		// the caller.
		if (!p.parse(mapDefinition)) {
			System.err.println("Error: cannot parse base map definition!");
			return;
		}

		// go through themes to get theme names
		p.getDocument();
		Node mapDefNode = p.getElementNode("map_definition");

		ArrayList themeNodes = XMLDOMParser.getSubElements(mapDefNode, "theme");

		// A map with no theme elements adds nothing to the list.
		if (themeNodes == null || themeNodes.size() == 0)
			return;
		int count = 0;
		// populate a list of theme names
		for (int i = 0; i < themeNodes.size(); i++) {
			Node themeNode = (Node) themeNodes.get(i);
			String themeName = XMLDOMParser.getAttribute(themeNode, "name");
			// Theme names are stored upper-cased to match the upper-cased lookup in exportThemes.
			themeNames.put(themeName.toUpperCase(), themeName.toUpperCase());
			count++;
		}
		log.info("" + count + " themes added to list for export.");
	}

	/**
	 * Look for style names in the given theme definition.
	 * 
	 * @param themeDefinition
	 * @param styleNames
	 */
	protected static void populateStyleList(String themeDefinition, Hashtable styleNames) {
		log.info("Theme definition is:\n" + themeDefinition);
		int start = 0;
		int end = 0;
		int count = 0;

		// The definition is upper-cased, so the search tokens and the collected names are upper
		// case. This matches the upper-cased keys used elsewhere.
		themeDefinition = themeDefinition.toUpperCase();
		// extract style attribute from data <rendering>
		int pos1 = themeDefinition.indexOf("STYLE=\"");
		while (pos1 > 0) {
			end = themeDefinition.indexOf("\"", pos1 + 8);
			String styleName = themeDefinition.substring(pos1 + "STYLE=\"".length(), end);
			// Names containing ':' are not added to the style list.
			if (styleName != null && styleName.length() > 0 && styleName.indexOf(":") < 0) {
				styleNames.put(styleName.toUpperCase(), styleName.toUpperCase());
				count++;
			}

			// Dropping everything up to the closing quote moves the next indexOf past the match
			// just read. The loop always moves forward and ends when no further match is found.
			themeDefinition = themeDefinition.substring(end + 1);
			pos1 = themeDefinition.indexOf("STYLE=\"");
		}

		// extract style and substyle names for advanced style
		pos1 = themeDefinition.indexOf("<RENDERING");
		// The advanced-style scan runs only when a <RENDERING element is found in the text left
		// over after the STYLE=" loop.
		if (pos1 > 0) {
			// extract concatenated style name
			String renderingDefinition = themeDefinition;
			pos1 = themeDefinition.indexOf("<STYLE NAME=\"");
			while (pos1 > 0) {
				end = themeDefinition.indexOf("\"", pos1 + "<STYLE NAME=\"".length() + 1);
				String styleName = themeDefinition.substring(
						pos1 + "<STYLE NAME=\"".length(), end);
				if (styleName != null && styleName.length() > 0 && styleName.indexOf(":") < 0) {
					styleNames.put(styleName.toUpperCase(), styleName.toUpperCase());
					count++;
				}

				themeDefinition = themeDefinition.substring(end + 1);
				// iterate for all style names in a style string
				pos1 = themeDefinition.indexOf("<STYLE NAME=\"");
			}

			// extract substyle names
			themeDefinition = renderingDefinition;
			pos1 = themeDefinition.indexOf("<SUBSTYLE NAME=\"");
			while (pos1 > 0) {
				end = themeDefinition.indexOf("\"", pos1 + "<SUBSTYLE NAME=\"".length() + 1);
				String styleName = themeDefinition.substring(pos1 + "<SUBSTYLE NAME=\"".length(),
						end);
				if (styleName != null && styleName.length() > 0 && styleName.indexOf(":") < 0) {
					styleNames.put(styleName.toUpperCase(), styleName.toUpperCase());
					count++;
				}

				themeDefinition = themeDefinition.substring(end + 1);
				// iterate for all substyle names in a substyle string
				pos1 = themeDefinition.indexOf("<SUBSTYLE NAME=\"");
			}

		}
		log.info("" + count + " styles added to list for export.");
	}

}
