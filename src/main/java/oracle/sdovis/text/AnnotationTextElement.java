package oracle.sdovis.text;

import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.spatial.geometry.JGeometry;

/**
 * One element of an annotation text: its text value, the location it is written at, an optional
 * leader line to the feature it annotates, and its text attributes (font, colour, layout).
 */
public class AnnotationTextElement
{
  private String value = null;
  private JGeometry location = null;
  private JGeometry leaderLine = null;
  private TextAttributesType attributes = null;

  public AnnotationTextElement()
  {
  }

  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }

  public JGeometry getLocation() { return location; }
  public void setLocation(JGeometry location) { this.location = location; }

  public JGeometry getLeaderLine() { return leaderLine; }
  public void setLeaderLine(JGeometry leaderLine) { this.leaderLine = leaderLine; }

  public TextAttributesType getAttributes() { return attributes; }
  public void setAttributes(TextAttributesType attributes) { this.attributes = attributes; }
}
