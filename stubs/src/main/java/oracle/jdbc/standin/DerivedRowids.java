/*
 * Part of the stand-in for the Oracle JDBC driver's SQL rewriting: Oracle gives a subquery over
 * one table the ROWID of that table's rows (alias.ROWID), H2 does not. For each alias.ROWID whose
 * alias names a parenthesized SELECT ... FROM one table, the table's row id is added to that
 * SELECT as the last column ROWID$ and alias.ROWID becomes alias.ROWID$. Bare NULL items of that
 * SELECT are named apart (NULL$1, ...): H2 refuses a subquery with two columns of one name.
 */
package oracle.jdbc.standin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DerivedRowids
{
  private static final Pattern REF = Pattern.compile("(?i)(?<![\\w$#.])([A-Za-z_][\\w$#]*)\\s*\\.\\s*ROWID(?![\\w$#(])");
  private static final Pattern ONE_TABLE = Pattern.compile(
      "(?is)\\s*SELECT\\s+(.*?)\\s+FROM\\s+([A-Za-z_][\\w$#.]*)(\\s+(?!(?:WHERE|ORDER|GROUP)\\b)[A-Za-z_][\\w$#]*)?(\\s+(?:WHERE|ORDER|GROUP)\\b.*)?\\s*");

  private DerivedRowids() {}

  static String rewrite(String sql)
  {
    Matcher m = REF.matcher(sql);
    while (m.find()) {
      String alias = m.group(1);
      Matcher def = Pattern.compile("(?i)\\)\\s*(?:AS\\s+)?" + Pattern.quote(alias) + "(?![\\w$#])").matcher(sql);
      if (!def.find())
        continue;
      int close = def.start(), open = close - 1;
      for (int depth = 0; open >= 0; open--) {
        char c = sql.charAt(open);
        if (c == ')')
          depth++;
        else if (c == '(' && depth-- == 0)
          break;
      }
      Matcher one = open < 0 ? null : ONE_TABLE.matcher(sql.substring(open + 1, close));
      if (one == null || !one.matches())
        continue;
      String table = one.group(3) != null ? one.group(3).trim() : one.group(2);
      String inner = "SELECT " + nullsNamed(one.group(1)) + ", " + table + ".ROWID ROWID$ FROM " + one.group(2)
          + (one.group(3) == null ? "" : one.group(3)) + (one.group(4) == null ? "" : one.group(4));
      sql = sql.substring(0, open + 1) + inner + sql.substring(close);
      sql = Pattern.compile("(?i)(?<![\\w$#.])" + Pattern.quote(alias) + "\\s*\\.\\s*ROWID(?![\\w$#(])")
          .matcher(sql).replaceAll(Matcher.quoteReplacement(alias + ".ROWID$"));
      m = REF.matcher(sql);
    }
    return sql;
  }

  /** The select list with each bare NULL item given its own name. */
  private static String nullsNamed(String list)
  {
    StringBuilder b = new StringBuilder();
    int depth = 0, start = 0, n = 0;
    boolean quoted = false;
    for (int i = 0; i <= list.length(); i++) {
      char c = i < list.length() ? list.charAt(i) : ',';
      if (c == '\'')
        quoted = !quoted;
      else if (!quoted && (c == '(' || c == ')'))
        depth += c == '(' ? 1 : -1;
      else if (!quoted && depth == 0 && c == ',') {
        String item = list.substring(start, i);
        b.append(start > 0 ? "," : "").append(item);
        if (item.trim().equalsIgnoreCase("NULL"))
          b.append(" NULL$").append(++n);
        start = i + 1;
      }
    }
    return b.toString();
  }
}
