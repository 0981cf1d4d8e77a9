package oracle.sdovis;

import java.awt.Color;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;

/**
 * Styles every data source has without storing them, found by name through its StyleCache; so
 * far the colour that highlights selected features.
 */
public class BuiltinStyles
{
  /** The name of the highlight style: a half-transparent yellow fill with a red border. */
  public static final String highlightColorStyleName = "MV_BUILTIN_HIGHLIGHT_COLOR";

  /** The built-in style of a name (case does not matter), or null when there is none. */
  public static Style get(String name)
  {
    if (highlightColorStyleName.equalsIgnoreCase(name)) {
      StyleColor s = new StyleColor(new Color(255, 255, 0, 128), Color.red);
      s.setStrokeWidth(2);
      s.getModel().setName(highlightColorStyleName);
      return s;
    }
    return null;
  }
}
