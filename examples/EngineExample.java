/**
 * Example: the engine as the rest of a map server calls it. Puts the example's data into the
 * database stand-in (engine-example.sql beside this file, run through the jdbc:oracle: driver),
 * registers that database as a data source, adds its base map and a JDBC theme to a map maker,
 * and renders the map to target/engine-example.png and target/engine-example.svg.
 */
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.mapviewer.share.MapBounds;
import oracle.sdovis.DBMapMaker;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.PNGMaker;

public class EngineExample
{
  public static void main(String[] args) throws Exception
  {
    // an empty in-memory database for the stand-in, unless the command names another
    if (System.getProperty("oracle.jdbc.h2url") == null)
      System.setProperty("oracle.jdbc.h2url",
          "jdbc:h2:mem:example;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl",
                                                    "scott", "tiger"))
    {
      c.createStatement().execute("RUNSCRIPT FROM 'examples/engine-example.sql'");
    }

    DSManager.registerOracleJdbcDS("example", "localhost", "1521", "orcl", "scott", "tiger",
                                   "thin", 0);
    DBMapMaker mm = new DBMapMaker("example");
    mm.vc.setMasterSRID(8307);
    mm.addPredefinedMap("island");
    // a JDBC theme: the data source's name, then the query whose rows it draws
    mm.addJDBCTheme("main_roads", "example", "SELECT geom FROM roads WHERE kind = 'main'",
                    "GEOM", "8307", "L.ROAD", null, null, false);

    MapBounds window = new MapBounds(0, 0, 10, 10, 8307, false);
    try (OutputStream png = new FileOutputStream("target/engine-example.png"))
    {
      new PNGMaker(png).encode((java.awt.image.RenderedImage)mm.renderMap(window));
    }
    try (Writer svg = new FileWriter("target/engine-example.svg"))
    {
      mm.renderSVGMap(svg, window, true);
    }
    DSManager.remove("example");
    System.out.println("wrote target/engine-example.png and target/engine-example.svg");
  }
}
