/*
 * Part of the stand-in for the Oracle JDBC driver: turns the Oracle SQL text this project sends
 * into what H2 (in Oracle mode) parses. Outside quoted literals and quoted names it makes :name
 * binds into ? (remembering the names), ROWID into _ROWID_, attribute access on an object column
 * (t.geom.sdo_srid, t.geom.sdo_point.x, a.col.tg_id, grt.raster.rasterdatatable) into calls of
 * MDSYS.SDO_ATTR/SDO_NUM_ATTR/SDO_TEXT_ATTR, drops the XMLType method .getClobVal() (the value
 * is its text), drops "MDSYS." before SDO_CS. (H2 reads it as a database name) and drops
 * optimizer hints. DerivedRowids first gives a subquery over one table the ROWID of its rows.
 */
package oracle.jdbc.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlRewriter
{
  /** Attributes of object types whose values are numbers; the others are objects. */
  private static final String NUM_ATTRS = "SDO_GTYPE|SDO_SRID|X|Y|Z|TG_ID|TG_LAYER_ID|TOPOLOGY_ID|TG_TYPE|RASTERID";
  private static final String OBJ_ATTRS = "SDO_POINT|SDO_ELEM_INFO|SDO_ORDINATES|PRIVATEENVELOPE|SPATIALEXTENT|METADATA";
  /** Attributes whose values are text. */
  private static final String TEXT_ATTRS = "RASTERDATATABLE";
  private static final Pattern ATTR = Pattern.compile(
      "(?i)\\b([A-Za-z_][\\w$#]*\\.[A-Za-z_][\\w$#]*)((?:\\.(?:" + OBJ_ATTRS + "))*\\.(?:" + NUM_ATTRS + "|" + TEXT_ATTRS + "|" + OBJ_ATTRS + "))\\b");
  private static final Pattern BIND = Pattern.compile("(?<![:\\w]):([\\w$#]+)|\\?");
  private static final Pattern ROWID = Pattern.compile("(?i)(?<![\\w$#])ROWID(?![\\w$#(])");
  private static final Pattern CS = Pattern.compile("(?i)\\bMDSYS\\s*\\.\\s*(SDO_CS\\s*\\.)");
  private static final Pattern CLOBVAL = Pattern.compile("(?i)\\.\\s*getClobVal\\s*\\(\\s*\\)");
  private static final Pattern HINT = Pattern.compile("/\\*\\+.*?\\*/", Pattern.DOTALL);
  private static final Pattern FOR_UPDATE = Pattern.compile(
      "(?is)^\\s*SELECT\\s+(.*?)\\s+FROM\\s+(.*\\bFOR\\s+UPDATE\\b.*)$");

  /** The H2 text. */
  public final String sql;
  /** The bind names in placeholder order, null for a ? placeholder (upper case). */
  public final List<String> binds = new ArrayList<String>();
  /** Whether the statement selects rows FOR UPDATE: their _ROWID_ is then the last column. */
  public final boolean forUpdate;

  public SqlRewriter(String oracleSql)
  {
    String s = DerivedRowids.rewrite(HINT.matcher(oracleSql).replaceAll(" "));
    StringBuilder out = new StringBuilder();
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      if (c == '\'' || c == '"') {
        int j = i + 1;
        while (j < n && !(s.charAt(j) == c && (j + 1 >= n || s.charAt(j + 1) != c)))
          j += s.charAt(j) == c ? 2 : 1;
        j = Math.min(j + 1, n);
        out.append(s, i, j);
        i = j;
      }
      else {
        int j = i;
        while (j < n && s.charAt(j) != '\'' && s.charAt(j) != '"')
          j++;
        out.append(plain(s.substring(i, j)));
        i = j;
      }
    }
    String r = out.toString();
    Matcher m = FOR_UPDATE.matcher(r);
    forUpdate = m.matches();
    sql = forUpdate ? "SELECT " + m.group(1) + ", _ROWID_ FROM " + m.group(2) : r;
  }

  private String plain(String s)
  {
    s = CS.matcher(s).replaceAll("$1");
    s = CLOBVAL.matcher(s).replaceAll("");
    s = ROWID.matcher(s).replaceAll("_ROWID_");
    Matcher m = ATTR.matcher(s);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String e = m.group(1);
      String[] attrs = m.group(2).substring(1).split("\\.");
      for (int k = 0; k < attrs.length; k++)
        e = (k < attrs.length - 1 ? "MDSYS.SDO_ATTR(" : attrs[k].toUpperCase().matches(NUM_ATTRS) ? "MDSYS.SDO_NUM_ATTR("
             : attrs[k].toUpperCase().matches(TEXT_ATTRS) ? "MDSYS.SDO_TEXT_ATTR(" : "MDSYS.SDO_ATTR(")
            + e + ", '" + attrs[k].toUpperCase() + "')";
      m.appendReplacement(sb, Matcher.quoteReplacement(e));
    }
    m.appendTail(sb);
    m = BIND.matcher(sb.toString());
    sb = new StringBuffer();
    while (m.find()) {
      binds.add(m.group(1) == null ? null : m.group(1).toUpperCase());
      m.appendReplacement(sb, "?");
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
