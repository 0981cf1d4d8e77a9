package oracle.sdovis;

import java.util.List;

import oracle.mapviewer.share.style.TruetypeFont;
import oracle.sdovis.style.Style;

/**
 * Where a data source keeps its styles (a database view or a file repository): styles by name,
 * as rows or as style objects, and the TrueType fonts stored beside them.
 */
public interface StyleStore
{
  /** The stored row of a style, or null when there is none. */
  StyleRowData getStyleData(String name) throws DataException;

  /** A style object made from the stored definition of the named style. */
  Style getStyleObject(String name) throws DataException;

  /** The named TrueType font, or null when the store has none. */
  TruetypeFont getTTFont(String name) throws DataException;

  /** The names of the stored styles of a type name (all types when null). */
  List getStyleNames(String styleType);
}
