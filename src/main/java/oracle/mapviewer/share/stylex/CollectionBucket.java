package oracle.mapviewer.share.stylex;

import java.util.ArrayList;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.XMLUtil;

/**
 * A bucket of listed values; a value "#DEFAULT#" makes it the bucket of every value that no
 * other bucket takes.
 */
public class CollectionBucket extends Bucket
{
  static final long serialVersionUID = 3489301556622207018L;

  public static final String DEFAULT_VALUE = "#DEFAULT#";

  /** The values, as Fields. */
  protected ArrayList values;
  protected String delimiter = ",";
  protected String type;
  protected boolean keepWhiteSpace = false;

  public CollectionBucket(String id, ArrayList values)
  {
    super(id);
    this.values = values == null ? new ArrayList() : values;
  }

  public ArrayList getValues() { return values; }
  public void setDelimiter(String d) { delimiter = d; }
  public void setType(String t) { type = t; }
  public void setKeepWhiteSpace(boolean k) { keepWhiteSpace = k; }

  /** True when one of the values is "#DEFAULT#". */
  public boolean isDefault()
  {
    for (int i = 0; i < values.size(); i++) {
      Field f = (Field)values.get(i);
      if (f != null && DEFAULT_VALUE.equals(f.getValue()))
        return true;
    }
    return false;
  }

  /** True when a listed value equals the value, as numbers when both are, else as text. */
  public boolean contains(Field value)
  {
    if (value == null || value.isNoData())
      return false;
    String s = value.getString();
    for (int i = 0; i < values.size(); i++) {
      Field f = (Field)values.get(i);
      if (f == null || f.isNoData())
        continue;
      if (f.getValue() instanceof Number) {
        try {
          if (f.getDouble() == value.getDouble())
            return true;
          continue;
        }
        catch (NumberFormatException e) {
        }
      }
      if (keepWhiteSpace ? f.getString().equals(s) : f.getString().trim().equals(s.trim()))
        return true;
    }
    return false;
  }

  public String toXMLString()
  {
    String s = "<CollectionBucket" + commonAttributes();
    if (type != null)
      s += " type=\"" + XMLUtil.replaceXMLEntities(type) + "\"";
    if (delimiter != null && !delimiter.equals(","))
      s += " delimiter=\"" + XMLUtil.replaceXMLEntities(delimiter) + "\"";
    if (keepWhiteSpace)
      s += " keep_white_space=\"true\"";
    s += ">";
    for (int i = 0; i < values.size(); i++) {
      Field f = (Field)values.get(i);
      s += (i > 0 ? (delimiter == null ? "," : delimiter) : "") +
           XMLUtil.replaceXMLEntities(f == null ? "" : f.getString());
    }
    return s + "</CollectionBucket>";
  }
}
