package oracle.mapviewer.share.style;

import java.awt.Font;
import java.io.Serializable;

/**
 * A TrueType font stored with the styles: its name, description, the font file's bytes and the
 * font made from them.
 */
public class TruetypeFont implements Serializable
{
  static final long serialVersionUID = 6722470394587133384L;

  protected String name;
  protected String description;
  protected byte[] fontData;
  protected Font font;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setFontData(byte[] fontData)
  {
    this.fontData = fontData;
  }

  public Font getFont()
  {
    return font;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }
}
