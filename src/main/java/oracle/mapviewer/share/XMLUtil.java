package oracle.mapviewer.share;

/**
 * XML text helpers for the style models.
 */
public class XMLUtil
{
  /**
   * Escapes the five XML special characters so that s can stand in an attribute or element
   * text; null gives "".
   */
  public static String replaceXMLEntities(String s)
  {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
