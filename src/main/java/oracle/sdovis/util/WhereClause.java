/*
 * Turns an SQL-style attribute condition into a tree of Operator nodes, then writes that tree as
 * an OGC filter, either as indented XML elements with the ogc prefix or as one unprefixed line.
 * parse must run first. It tokenizes the text, then a recursive descent through parseOr, parseAnd,
 * parseNot and parseComparison builds the tree, with OR binding loosest and NOT tightest. The
 * tokens list and pos are the cursor that this descent shares. The writers walk the tree from
 * root, recursing through logical operators and writing one element per comparison and one line
 * per term. A failed parse logs a warning and leaves root null, so both writers then return an
 * empty string.
 */
package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * An attribute condition written like an SQL where clause (comparisons =, <>, !=, <, >, <=, >=,
 * LIKE, IS [NOT] NULL, BETWEEN … AND …, joined by AND, OR, NOT and parentheses) read into an
 * operator tree and written as an OGC filter expression for a WFS request.
 */
public class WhereClause
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** One node of the condition: a logical operator over its operands, or a comparison. */
  public static class Operator
  {
    /** AND, OR, NOT, =, <>, <, >, <=, >=, LIKE, NULL or BETWEEN. */
    final String op;
    /** Sub-conditions of AND, OR, NOT. */
    final ArrayList operands = new ArrayList();
    /** The terms of a comparison: properties are String[] {name}, literals plain Strings. */
    final ArrayList terms = new ArrayList();

    /**
     * For comparisons op is the token text itself, with != already turned into <> by tokenize, so
     * write only has to match the six symbols of COMPARISONS.
     */
    Operator(String op)
    {
      this.op = op;
    }
  }

  /**
   * Set only by a successful parse; each parse call clears it first, so a failed parse after a
   * good one leaves no stale tree behind.
   */
  private Operator root = null;
  /**
   * Token list and read position of the current parse; peek, accept and parseTerm move pos
   * forward, and parse checks that it reached the end.
   */
  private ArrayList tokens;
  private int pos;

  /**
   * Reads the condition. Returns false, and leaves no root operator, when it cannot be read.
   */
  public boolean parse(String condition)
  {
    root = null;
    // A null, empty or whitespace-only condition fails without logging.
    if (condition == null || condition.trim().length() == 0)
      return false;
    try
    {
      tokens = tokenize(condition);
      pos = 0;
      Operator op = parseOr();
      // A condition that parses only in part is refused: for "a = 1 b" parseOr stops after the
      // comparison with pos at 3, the token b remains, and the whole condition fails.
      if (pos != tokens.size())
        throw new IllegalArgumentException("unexpected " + tokens.get(pos));
      root = op;
      return true;
    }
    catch (RuntimeException e)
    {
      // Tokenizer and parser both report errors as IllegalArgumentException, so every parse error
      // ends here as a logged warning and false.
      log.warning("cannot parse condition \"" + condition + "\": " + e.getMessage());
      return false;
    }
  }

  /** The root of the parsed condition; null when none was read. */
  public Operator getRootOperator()
  {
    return root;
  }

  /**
   * The condition as an OGC filter expression with the ogc prefix, one element a line indented
   * by the given number of spaces. Property names qualified by the feature name
   * ("feature.column") lose that qualifier and get the namespace alias as prefix, if one is given.
   */
  public String getAsWFSxml(int indent, String featureName, String nsAlias)
  {
    // No tree gives an empty string, not an empty filter element.
    if (root == null)
      return "";
    StringBuffer sb = new StringBuffer();
    write(sb, root, indent, "ogc:", featureName, nsAlias);
    return sb.toString();
  }

  /** The condition as a filter expression without prefixes, for a GET request. */
  public String getAsWFSstring()
  {
    if (root == null)
      return "";
    StringBuffer sb = new StringBuffer();
    // An indent of -1 stays negative at every depth, so line adds no spaces or newlines and the
    // whole filter comes out on one line; no feature name or alias is passed, so property names
    // are written as parsed.
    write(sb, root, -1, "", null, null);
    return sb.toString();
  }

  // ---------------------------------------------------------------------- writing

  private static final String[][] COMPARISONS = {
    {"=", "PropertyIsEqualTo"}, {"<>", "PropertyIsNotEqualTo"}, {"<", "PropertyIsLessThan"},
    {">", "PropertyIsGreaterThan"}, {"<=", "PropertyIsLessThanOrEqualTo"},
    {">=", "PropertyIsGreaterThanOrEqualTo"}};

  /**
   * Appends o and its subtree: AND, OR and NOT become And, Or and Not elements around their
   * operands, nested two spaces deeper; a comparison becomes one element with each term on its own
   * inner line.
   */
  private void write(StringBuffer sb, Operator o, int indent, String p, String featureName,
                     String nsAlias)
  {
    int inner = indent < 0 ? -1 : indent + 2;
    if (o.op.equals("AND") || o.op.equals("OR") || o.op.equals("NOT"))
    {
      String name = o.op.equals("AND") ? "And" : o.op.equals("OR") ? "Or" : "Not";
      line(sb, indent, "<" + p + name + ">");
      for (int i = 0; i < o.operands.size(); i++)
        write(sb, (Operator)o.operands.get(i), inner, p, featureName, nsAlias);
      line(sb, indent, "</" + p + name + ">");
      return;
    }
    String element;
    String attributes = "";
    if (o.op.equals("LIKE"))
    {
      element = "PropertyIsLike";
      // The LIKE pattern keeps SQL's wildcards, declared as the filter's wildCard % and singleChar
      // _, with a single backslash as escape character.
      attributes = " wildCard=\"%\" singleChar=\"_\" escape=\"\\\"";
    }
    else if (o.op.equals("NULL"))
      element = "PropertyIsNull";
    else if (o.op.equals("BETWEEN"))
      element = "PropertyIsBetween";
    else
    {
      // The parser builds comparison operators only from symbols found in COMPARISONS, so this
      // loop finds an element name for each of them.
      element = null;
      for (int i = 0; i < COMPARISONS.length; i++)
      {
        if (COMPARISONS[i][0].equals(o.op))
          element = COMPARISONS[i][1];
      }
    }
    line(sb, indent, "<" + p + element + attributes + ">");
    for (int i = 0; i < o.terms.size(); i++)
    {
      String term = term(o.terms.get(i), p, featureName, nsAlias);
      // BETWEEN has three terms, the property then the lower and upper bound: x BETWEEN 1 AND 5
      // writes the PropertyName x, then
      // <ogc:LowerBoundary><ogc:Literal>1</ogc:Literal></ogc:LowerBoundary>, then the upper one
      // with 5.
      if (o.op.equals("BETWEEN") && i > 0)
      {
        String boundary = i == 1 ? "LowerBoundary" : "UpperBoundary";
        term = "<" + p + boundary + ">" + term + "</" + p + boundary + ">";
      }
      line(sb, inner, term);
    }
    line(sb, indent, "</" + p + element + ">");
  }

  /**
   * Properties arrive as String[] and literals as plain String, as parseTerm builds them.
   */
  private static String term(Object t, String p, String featureName, String nsAlias)
  {
    if (t instanceof String[])
    {
      String name = ((String[])t)[0];
      int dot = name.lastIndexOf('.');
      // dot > 0 leaves a name that starts with a dot unchanged; the qualifier is compared after
      // Util.normalize and ignoring case, and on a match only the column after the last dot
      // remains.
      if (dot > 0 && featureName != null
          && Util.normalize(name.substring(0, dot)).equalsIgnoreCase(featureName))
        name = name.substring(dot + 1);
      // A name that already has a prefix keeps it; otherwise NAME with alias ns becomes ns:NAME.
      if (nsAlias != null && name.indexOf(':') < 0)
        name = nsAlias + ":" + name;
      return "<" + p + "PropertyName>" + escape(name) + "</" + p + "PropertyName>";
    }
    return "<" + p + "Literal>" + escape((String)t) + "</" + p + "Literal>";
  }

  private static void line(StringBuffer sb, int indent, String s)
  {
    // Negative indent appends s bare; otherwise indent spaces, s and a newline.
    if (indent < 0)
    {
      sb.append(s);
      return;
    }
    for (int i = 0; i < indent; i++)
      sb.append(' ');
    sb.append(s).append('\n');
  }

  private static String escape(String s)
  {
    // The ampersand is replaced first, so the & of the entities added afterwards is not escaped a
    // second time.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---------------------------------------------------------------------- parsing

  /** Tokens: String[] {"S", text} for quoted strings, else the word, number or symbol. */
  private static ArrayList tokenize(String s)
  {
    // Whitespace is skipped; double-quoted names become {"N", name}, a form the doc line above
    // leaves out; parentheses, comma, = and comparison symbols become single tokens.
    ArrayList list = new ArrayList();
    int i = 0, n = s.length();
    while (i < n)
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c))
        i++;
      else if (c == '\'')
      {
        StringBuffer sb = new StringBuffer();
        i++;
        while (true)
        {
          if (i >= n)
            throw new IllegalArgumentException("unterminated string");
          char d = s.charAt(i++);
          if (d == '\'')
          {
            // Two quotes in a row inside a string stand for one quote, as in SQL: 'it''s' reads as
            // it's.
            if (i < n && s.charAt(i) == '\'')
            {
              sb.append('\'');
              i++;
            }
            else
              break;
          }
          else
            sb.append(d);
        }
        list.add(new String[] {"S", sb.toString()});
      }
      else if ("()=,".indexOf(c) >= 0)
      {
        list.add(String.valueOf(c));
        i++;
      }
      else if (c == '<' || c == '>' || c == '!')
      {
        // Looks one character ahead for a two-character operator; at the end of the input two is
        // empty, so a final < or > stays a single token.
        String two = i + 1 < n ? s.substring(i, i + 2) : "";
        if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!="))
        {
          // != is stored as <>, so only one spelling reaches the parser and COMPARISONS.
          list.add(two.equals("!=") ? "<>" : two);
          i += 2;
        }
        else if (c == '!')
          throw new IllegalArgumentException("unexpected !");
        else
        {
          list.add(String.valueOf(c));
          i++;
        }
      }
      else if (c == '"')
      {
        int end = s.indexOf('"', i + 1);
        if (end < 0)
          throw new IllegalArgumentException("unterminated name");
        // The first closing double quote ends the name; there is no doubled-quote escape inside
        // names.
        list.add(new String[] {"N", s.substring(i + 1, end)});
        i = end + 1;
      }
      else
      {
        int start = i;
        // A word ends at whitespace or any symbol, so a<5 gives a, < and 5 without spaces.
        while (i < n && !Character.isWhitespace(s.charAt(i)) && "()=,<>!'\"".indexOf(s.charAt(i)) < 0)
          i++;
        list.add(s.substring(start, i));
      }
    }
    return list;
  }

  private Object peek()
  {
    return pos < tokens.size() ? tokens.get(pos) : null;
  }

  /**
   * Matches only plain String tokens, ignoring case, so a quoted 'and' never acts as a keyword.
   */
  private boolean accept(String word)
  {
    Object t = peek();
    if (t instanceof String && ((String)t).equalsIgnoreCase(word))
    {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(String word)
  {
    if (!accept(word))
      throw new IllegalArgumentException("expected " + word);
  }

  private Operator parseOr()
  {
    // AND binds tighter than OR: a = 1 OR b = 2 AND c = 3 becomes OR(a = 1, AND(b = 2, c = 3)); a
    // chain such as x OR y OR z becomes one OR operator with three operands, not nested pairs.
    Operator left = parseAnd();
    if (!accept("OR"))
      return left;
    Operator or = new Operator("OR");
    or.operands.add(left);
    do
      or.operands.add(parseAnd());
    while (accept("OR"));
    return or;
  }

  private Operator parseAnd()
  {
    Operator left = parseNot();
    if (!accept("AND"))
      return left;
    Operator and = new Operator("AND");
    and.operands.add(left);
    do
      and.operands.add(parseNot());
    while (accept("AND"));
    return and;
  }

  private Operator parseNot()
  {
    // NOT recurses into parseNot, so it applies only to the next comparison or parenthesised
    // group, and NOT NOT x nests two Not nodes.
    if (accept("NOT"))
      return not(parseNot());
    // Parentheses restart at parseOr, so any full condition can appear inside them.
    if (accept("("))
    {
      Operator o = parseOr();
      expect(")");
      return o;
    }
    return parseComparison();
  }

  private static Operator not(Operator o)
  {
    Operator not = new Operator("NOT");
    not.operands.add(o);
    return not;
  }

  /**
   * The left side is read as a term first; then IS [NOT] NULL, [NOT] LIKE, [NOT] BETWEEN or one of
   * the six symbols picks the operator, and each negated form is wrapped in a NOT node.
   */
  private Operator parseComparison()
  {
    Object left = parseTerm();
    if (accept("IS"))
    {
      boolean negated = accept("NOT");
      expect("NULL");
      Operator o = new Operator("NULL");
      o.terms.add(left);
      return negated ? not(o) : o;
    }
    boolean negated = accept("NOT");
    if (accept("LIKE"))
    {
      Operator o = new Operator("LIKE");
      o.terms.add(left);
      o.terms.add(parseTerm());
      return negated ? not(o) : o;
    }
    if (accept("BETWEEN"))
    {
      Operator o = new Operator("BETWEEN");
      o.terms.add(left);
      o.terms.add(parseTerm());
      // This AND is consumed as the BETWEEN separator before parseAnd sees it, so x BETWEEN 1 AND
      // 5 AND y = 2 keeps y = 2 as a second conjunct.
      expect("AND");
      o.terms.add(parseTerm());
      return negated ? not(o) : o;
    }
    if (negated)
      throw new IllegalArgumentException("expected LIKE or BETWEEN after NOT");
    // Comparison symbols arrive as plain String tokens; a quoted string or name here is a String[]
    // and leads to the error below.
    Object t = peek();
    String op = t instanceof String ? (String)t : null;
    boolean known = false;
    for (int i = 0; op != null && i < COMPARISONS.length; i++)
      known |= COMPARISONS[i][0].equals(op);
    if (!known)
      throw new IllegalArgumentException("expected a comparison operator");
    pos++;
    Operator o = new Operator(op);
    o.terms.add(left);
    o.terms.add(parseTerm());
    return o;
  }

  /** A property (String[] {name}) or a literal (String). */
  private Object parseTerm()
  {
    Object t = peek();
    // Running out of tokens where a term belongs, as in "a =", ends here.
    if (t == null)
      throw new IllegalArgumentException("unexpected end");
    pos++;
    if (t instanceof String[])
    {
      String[] st = (String[])t;
      // Single-quoted strings become literals and double-quoted names become properties.
      return st[0].equals("S") ? (Object)st[1] : new String[] {st[1]};
    }
    String s = (String)t;
    // A symbol where a term belongs, as in "= 5", fails.
    if ("()=,<>".indexOf(s.charAt(0)) >= 0)
      throw new IllegalArgumentException("unexpected " + s);
    char c = s.charAt(0);
    // A bare word starting with a digit, sign or dot is a number literal; any other bare word is a
    // property name, so abc unquoted is a column, not a value.
    if (Character.isDigit(c) || c == '-' || c == '+' || c == '.')
      return s;
    return new String[] {s};
  }
}
