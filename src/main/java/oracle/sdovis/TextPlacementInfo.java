package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Where a label's text goes: its outline and the outline's MBR as laid out at the origin, the
 * device point the text's center moves to, and a rotation about an anchor point.
 */
public class TextPlacementInfo
{
  private Shape textShape = null;
  private Rectangle2D textShapeMBR = null;
  private double textCenterX = 0;
  private double textCenterY = 0;
  private double rotation = 0;
  private double rotationAnchorX = 0;
  private double rotationAnchorY = 0;

  /** @param text the label's text (its outline is given through setTextShape) */
  public TextPlacementInfo(String text)
  {
  }

  public Shape getTextShape() { return textShape; }
  public void setTextShape(Shape textShape) { this.textShape = textShape; }

  public Rectangle2D getTextShapeMBR() { return textShapeMBR; }
  public void setTextShapeMBR(Rectangle2D mbr) { this.textShapeMBR = mbr; }

  public double getTextCenterX() { return textCenterX; }
  public double getTextCenterY() { return textCenterY; }

  public void setTextCenter(double x, double y)
  {
    textCenterX = x;
    textCenterY = y;
  }

  /** The rotation in radians. */
  public double getRotation() { return rotation; }
  public double getRotationAnchorX() { return rotationAnchorX; }
  public double getRotationAnchorY() { return rotationAnchorY; }

  /**
   * @param rotation angle in radians
   * @param anchorX x of the point the text turns about
   * @param anchorY y of the point the text turns about
   */
  public void setRotation(double rotation, double anchorX, double anchorY)
  {
    this.rotation = rotation;
    rotationAnchorX = anchorX;
    rotationAnchorY = anchorY;
  }
}
