/*
 * Holds the display settings of an edit session's map: background color, antialiasing and
 * scale-bar flags, map center and height, and the workspace name. Center and height start as NaN,
 * which means no extent is set. EditSessionDescriptor.hasValidArea reports no valid area if any of
 * the three is NaN, and clearCenterAndSize puts them back into that state.
 */
package oracle.sdovis.edit.session;

import java.awt.Color;

public class EditSessionView {

  private Color backgroundColor = new Color(166, 202, 240);
  private boolean antialiasing = true;
  private boolean isScaleBarVisible = true;

  private double mapCenterX = Double.NaN;
  private double mapCenterY = Double.NaN;
  private double mapHeight = Double.NaN;

  private String workspaceName = "LIVE";

  public EditSessionView() {
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(Color color) {
    // A null color is ignored and the previous color is kept, so getBackgroundColor never returns
    // null.
    if (color == null)
      return;

    backgroundColor = color;
  }

  public boolean getAntialiasing() {
    return antialiasing;
  }

  public void setAntialiasing(boolean antialiasing) {
    this.antialiasing = antialiasing;
  }

  public boolean isScaleBarVisible() {
    return isScaleBarVisible;
  }

  public void setScaleBarVisible(boolean bVal) {
    this.isScaleBarVisible = bVal;
  }

  /**
   * Stores all three extent values as given, with no checks, so NaN or negative values pass
   * through unchanged.
   */
  public void setMapCenterAndHeigh(double cx, double cy, double height) {
    mapCenterX = cx;
    mapCenterY = cy;
    mapHeight = height;
  }

  public double getMapCenterX() {
    return mapCenterX;
  }

  public void setMapCenterX(double mapCenterX) {
    this.mapCenterX = mapCenterX;
  }

  public double getMapCenterY() {
    return mapCenterY;
  }

  public void setMapCenterY(double mapCenterY) {
    this.mapCenterY = mapCenterY;
  }

  public double getMapHeight() {
    return mapHeight;
  }

  public void setMapHeight(double height) {
    this.mapHeight = height;
  }

  public String getWorkspaceName() {
    return workspaceName;
  }

  public void setWorkspaceName(String wsName) {
    // Null falls back to the default "LIVE", so the workspace name is never null.
    // EditSessionDescriptor.setWorkspace forwards here, so a descriptor with a null workspace
    // still shows "LIVE".
    if (wsName == null)
      this.workspaceName = "LIVE";
    else
      this.workspaceName = wsName;
  }

  public void clearCenterAndSize() {
    mapCenterX = Double.NaN;
    mapCenterY = Double.NaN;
    mapHeight = Double.NaN;
  }
}
