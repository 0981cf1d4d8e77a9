package oracle.mapviewer.share;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Hints on where a label goes relative to its anchor: for oriented points, for text along a line
 * and for the alignment of multi-line text. Keys and values are the shared constants below and are
 * compared by identity, so a deserialized constant resolves back to the same instance.
 */
public class LabelingHints extends Hashtable
{
  static final long serialVersionUID = -6004946331219862163L;

  /**
   * A named key or value; equal only to itself.
   */
  public static final class Hint implements Serializable
  {
    static final long serialVersionUID = 1L;
    private static final java.util.HashMap ALL = new java.util.HashMap();
    private final String name;

    private Hint(String name)
    {
      this.name = name;
      ALL.put(name, this);
    }

    public String toString()
    {
      return name;
    }

    private Object readResolve() throws ObjectStreamException
    {
      Object o = ALL.get(name);
      return o == null ? this : o;
    }
  }

  public static final Object KEY_OPOINT_HALIGN = new Hint("opoint.halign");
  public static final Object KEY_OPOINT_VALIGN = new Hint("opoint.valign");
  public static final Object KEY_LINE_HALIGN = new Hint("line.halign");
  public static final Object KEY_LINE_VALIGN = new Hint("line.valign");
  public static final Object KEY_MULTILINE_TEXT_ALIGN = new Hint("multiline.text-align");

  public static final Object VALUE_OPOINT_HALIGN_START = new Hint("opoint.halign.start");
  public static final Object VALUE_OPOINT_HALIGN_CENTER = new Hint("opoint.halign.center");
  public static final Object VALUE_OPOINT_HALIGN_END = new Hint("opoint.halign.end");
  public static final Object VALUE_OPOINT_VALIGN_TOP = new Hint("opoint.valign.top");
  public static final Object VALUE_OPOINT_VALIGN_MIDDLE = new Hint("opoint.valign.middle");
  public static final Object VALUE_OPOINT_VALIGN_BASELINE = new Hint("opoint.valign.baseline");
  public static final Object VALUE_OPOINT_VALIGN_BOTTOM = new Hint("opoint.valign.bottom");

  public static final Object VALUE_LINE_HALIGN_START = new Hint("line.halign.start");
  public static final Object VALUE_LINE_HALIGN_CENTER = new Hint("line.halign.center");
  public static final Object VALUE_LINE_HALIGN_END = new Hint("line.halign.end");
  public static final Object VALUE_LINE_VALIGN_TOP = new Hint("line.valign.top");
  public static final Object VALUE_LINE_VALIGN_MIDDLE = new Hint("line.valign.middle");
  public static final Object VALUE_LINE_VALIGN_BASELINE = new Hint("line.valign.baseline");
  public static final Object VALUE_LINE_VALIGN_BOTTOM = new Hint("line.valign.bottom");

  public static final Object VALUE_MULTILINE_TEXT_ALIGN_LEFT = new Hint("multiline.left");
  public static final Object VALUE_MULTILINE_TEXT_ALIGN_CENTER = new Hint("multiline.center");
  public static final Object VALUE_MULTILINE_TEXT_ALIGN_RIGHT = new Hint("multiline.right");

  public LabelingHints()
  {
    super(7);
  }
}
