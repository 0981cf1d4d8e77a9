package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * One attribute of a feature: a name, an optional display name, a value and its Java type (and
 * SQL type where it came from a database column). A field made with no value is a no-data field
 * whose Java type is void.
 */
public class Field implements Serializable, Cloneable
{
  static final long serialVersionUID = -4419385462541395301L;

  protected String name;
  protected String displayName;
  protected Object value;
  protected Class javaType = Void.TYPE;
  protected int sqlType = java.sql.Types.NULL;

  /** A no-data field. */
  public Field()
  {
  }

  public Field(String value)
  {
    setValue(value, String.class);
  }

  public Field(boolean value)
  {
    setValue(Boolean.valueOf(value), Boolean.class);
  }

  public Field(short value)
  {
    setValue(Short.valueOf(value), Short.class);
  }

  public Field(int value)
  {
    setValue(Integer.valueOf(value), Integer.class);
  }

  public Field(long value)
  {
    setValue(Long.valueOf(value), Long.class);
  }

  public Field(float value)
  {
    setValue(Float.valueOf(value), Float.class);
  }

  public Field(double value)
  {
    setValue(Double.valueOf(value), Double.class);
  }

  /** A date, time or timestamp value; its Java type is the value's own class. */
  public Field(java.util.Date value)
  {
    setValue(value, value == null ? java.util.Date.class : value.getClass());
  }

  public Field(byte[] value)
  {
    setValue(value, byte[].class);
  }

  public Field(String name, String value)
  {
    this(value);
    this.name = name;
  }

  public Field(String name, double value)
  {
    this(value);
    this.name = name;
  }

  private void setValue(Object v, Class type)
  {
    value = v;
    javaType = type;
  }

  /**
   * Makes a field of the named type from its text: "short", "integer"/"int", "long", "float",
   * "double"/"number", "boolean", "date", "time", "timestamp"; any other or null type gives a
   * string field. A date or time is its text in JDBC escape form or a number of milliseconds.
   */
  public static Field createField(String text, String typeName)
  {
    String t = typeName == null ? "string" : typeName.trim().toLowerCase();
    if (t.startsWith("java.lang."))
      t = t.substring(10);
    if (text == null || t.equals("string") || t.equals("varchar") || t.equals("char"))
      return new Field(text);
    String s = text.trim();
    if (s.equalsIgnoreCase("#DEFAULT#"))
      return new Field(text);
    if (t.equals("short"))
      return new Field((short)Double.parseDouble(s));
    if (t.equals("integer") || t.equals("int"))
      return new Field((int)Double.parseDouble(s));
    if (t.equals("long"))
      return new Field((long)Double.parseDouble(s));
    if (t.equals("float"))
      return new Field(Float.parseFloat(s));
    if (t.equals("double") || t.equals("number") || t.equals("decimal"))
      return new Field(Double.parseDouble(s));
    if (t.equals("boolean"))
      return new Field(Boolean.valueOf(s).booleanValue());
    if (t.equals("date"))
      return new Field(isNumber(s) ? new java.sql.Date((long)Double.parseDouble(s)) : java.sql.Date.valueOf(s));
    if (t.equals("time"))
      return new Field(isNumber(s) ? new java.sql.Time((long)Double.parseDouble(s)) : java.sql.Time.valueOf(s));
    if (t.equals("timestamp"))
      return new Field(isNumber(s) ? new java.sql.Timestamp((long)Double.parseDouble(s)) : java.sql.Timestamp.valueOf(s));
    return new Field(text);
  }

  private static boolean isNumber(String s)
  {
    try {
      Double.parseDouble(s);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /** The display name, or the name when none was set. */
  public String getDisplayName()
  {
    return displayName != null ? displayName : name;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public Object getValue()
  {
    return value;
  }

  public Class getJavaType()
  {
    return javaType;
  }

  public void setJavaType(Class javaType)
  {
    this.javaType = javaType;
  }

  /** The simple name of the Java type, such as "String", "Double" or "void". */
  public String getShortJavaTypeName()
  {
    return javaType == null ? "void" : javaType.getSimpleName();
  }

  public void setSqlType(int sqlType)
  {
    this.sqlType = sqlType;
  }

  /** True for a field that holds no value. */
  public boolean isNoData()
  {
    return value == null;
  }

  /** False; a FieldArray holds several values. */
  public boolean isArray()
  {
    return false;
  }

  /** The value as text, or null when there is none. */
  public String getString()
  {
    if (value == null)
      return null;
    if (value instanceof byte[])
      return new String((byte[])value);
    return value.toString();
  }

  /**
   * The value as a number: a number's value, a date's milliseconds, 1 or 0 for a boolean, or the
   * text parsed as a number.
   * @throws NumberFormatException for text that is not a number or a field with no value
   */
  public double getDouble()
  {
    if (value instanceof Number)
      return ((Number)value).doubleValue();
    if (value instanceof java.util.Date)
      return ((java.util.Date)value).getTime();
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue() ? 1 : 0;
    if (value == null)
      throw new NumberFormatException("no data");
    return Double.parseDouble(getString().trim());
  }

  public int getInt()
  {
    return (int)getDouble();
  }

  public long getLong()
  {
    return value instanceof Number ? ((Number)value).longValue() : (long)getDouble();
  }

  public float getFloat()
  {
    return (float)getDouble();
  }

  /**
   * The value as a date: a date's own time, a number of milliseconds, or text in the
   * yyyy-mm-dd form; null when there is no value.
   */
  public java.sql.Date getDate()
  {
    if (value == null)
      return null;
    if (value instanceof java.util.Date)
      return new java.sql.Date(((java.util.Date)value).getTime());
    if (value instanceof Number)
      return new java.sql.Date(((Number)value).longValue());
    return java.sql.Date.valueOf(getString().trim());
  }

  public Object clone()
  {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString()
  {
    return String.valueOf(value);
  }
}
