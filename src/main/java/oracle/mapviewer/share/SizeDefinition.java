package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A size with an optional unit, such as "12", "12px", "10pt" or "25m". A null, "px" or "pt" unit
 * is a size in pixels; any other unit is a distance on the ground.
 */
public class SizeDefinition implements Serializable, Cloneable
{
  static final long serialVersionUID = 3163553262232520051L;

  protected double value;
  protected String unit;

  public SizeDefinition(double value, String unit)
  {
    this.value = value;
    this.unit = unit;
  }

  public double getValue()
  {
    return value;
  }

  public void setValue(double value)
  {
    this.value = value;
  }

  public void setValue(int value)
  {
    this.value = value;
  }

  public String getUnit()
  {
    return unit;
  }

  public void setUnit(String unit)
  {
    this.unit = unit;
  }

  public boolean isPixelUnit()
  {
    return isPixelUnit(unit);
  }

  /**
   * True for a null, empty, "px" or "pt" unit.
   */
  public static boolean isPixelUnit(String unit)
  {
    return unit == null || unit.trim().length() == 0 ||
           unit.trim().equalsIgnoreCase("px") || unit.trim().equalsIgnoreCase("pt");
  }

  /**
   * Parses a number followed by an optional unit, e.g. "10.5km" gives 10.5 and "km".
   * @return the size, or null when the text does not start with a number
   */
  public static SizeDefinition parse(String s)
  {
    if (s == null)
      return null;
    s = s.trim();
    int i = numberEnd(s);
    if (i == 0)
      return null;
    try {
      double v = Double.parseDouble(s.substring(0, i));
      String u = s.substring(i).trim();
      return new SizeDefinition(v, u.length() == 0 ? null : u);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Index just past the leading number of s (sign, digits, point, exponent).
   */
  static int numberEnd(String s)
  {
    int i = 0, n = s.length();
    if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+'))
      i++;
    boolean digits = false;
    while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
      digits |= Character.isDigit(s.charAt(i));
      i++;
    }
    if (!digits)
      return 0;
    // an exponent only when digits follow it, so "5em" keeps its unit
    if (i + 1 < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
      int j = i + 1;
      if (j < n && (s.charAt(j) == '-' || s.charAt(j) == '+'))
        j++;
      if (j < n && Character.isDigit(s.charAt(j))) {
        while (j < n && Character.isDigit(s.charAt(j)))
          j++;
        i = j;
      }
    }
    return i;
  }

  public Object clone()
  {
    return new SizeDefinition(value, unit);
  }

  public String toString()
  {
    return (value == Math.rint(value) ? String.valueOf((long)value) : String.valueOf(value)) +
           (unit == null ? "" : unit);
  }
}
