/*
 * Carries a database sequence's name, value range and increment as a serializable bean; unset
 * bounds stay 0 and the increment stays 1.
 */
package oracle.mapviewer.share;

/**
 * A database sequence: its name, range and increment.
 */
public class Sequence implements java.io.Serializable
{
  static final long serialVersionUID = 2967316040930251129L;

  protected String name;
  protected double minValue = 0;
  protected double maxValue = 0;
  protected int incrementBy = 1;

  public void setName(String v) { name = v; }
  public void setMinValue(double v) { minValue = v; }
  public void setMaxValue(double v) { maxValue = v; }
  public void setIncrementBy(int v) { incrementBy = v; }
}
