package oracle.mapviewer.share.ext;

import java.io.Serializable;

/**
 * The rows a non-spatial data provider returned for a theme.
 */
public class NSDataSet implements Serializable
{
  static final long serialVersionUID = -8931577710625092640L;

  protected NSRow[] rows;

  public NSDataSet(NSRow[] rows)
  {
    this.rows = rows == null ? new NSRow[0] : rows;
  }

  public NSRow[] getRows()
  {
    return rows;
  }

  public int size()
  {
    return rows.length;
  }
}
