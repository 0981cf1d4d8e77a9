package oracle.mapviewer.share;

/**
 * A field holding several values of one SQL collection type, bound to a query as an array of that
 * type.
 */
public class FieldArray extends Field
{
  static final long serialVersionUID = 5018839720612235151L;

  protected String sqlFieldType;
  protected Object[] values;

  /**
   * @param sqlFieldType the SQL collection type name, e.g. "MDSYS.STRING_ARRAY"
   * @param values the values
   */
  public FieldArray(String sqlFieldType, Object[] values)
  {
    this.sqlFieldType = sqlFieldType;
    this.values = values;
    this.value = values;
    this.javaType = Object[].class;
  }

  public boolean isArray()
  {
    return true;
  }

  public String getSQLfieldType()
  {
    return sqlFieldType;
  }

  /** Each value as text; a null value stays null. */
  public String[] toStringArray()
  {
    if (values == null)
      return new String[0];
    String[] s = new String[values.length];
    for (int i = 0; i < values.length; i++)
      s[i] = values[i] == null ? null : values[i].toString();
    return s;
  }
}
