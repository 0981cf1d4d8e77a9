package oracle.mapviewer.share.theme;

import java.io.Serializable;

/**
 * The settings a map request or base map adds to a theme: its rendering and labeling scale ranges
 * (a scale is drawn when maxScale <= scale <= minScale), label options, fetch size, opacity, SVG
 * interaction, workspace, tiling and timeout options.
 */
public class ThemeDecorator implements Serializable, Cloneable
{
  static final long serialVersionUID = -4404217457016436815L;

  /** The largest scale (denominator) at which the theme is drawn; no limit by default. */
  public double minScale = Double.POSITIVE_INFINITY;
  /** The smallest scale (denominator) at which the theme is drawn; no limit by default. */
  public double maxScale = Double.NEGATIVE_INFINITY;
  public boolean upsideDownLabels = false;
  public boolean noRepetitiveLabel = false;
  public boolean allowNakedPoints = true;
  /** The largest and smallest scales at which the theme is labeled; no limits by default. */
  public double minLabelScale = Double.POSITIVE_INFINITY;
  public double maxLabelScale = Double.NEGATIVE_INFINITY;

  protected boolean labelAlwaysOn = false;
  protected double minDistBetweenPoints = 0;
  protected boolean fixedSVGLabel = false;
  protected boolean fastUnpickle = false;
  protected boolean reorientLines = false;
  protected String[] infoColumns = null;
  protected int fetchSize = 0;
  protected String scaleType = null;
  protected int minimumFeatureSizePx = 0;
  protected float opacity = 1.0f;
  protected boolean simplifiedShapes = false;
  protected long requestTimeout = 0;
  protected boolean snapToTileScale = false;
  protected String tileResizingOption = null;
  protected int currentThreads = 0;
  protected boolean selectableInSVG = false;
  protected String onClickInSVG = null;
  protected String onMouseMoveInSVG = null;
  protected String onMouseOutInSVG = null;
  protected String onMouseOverInSVG = null;
  protected String workspaceName = null;
  protected String workspaceSavedPoint = null;
  protected String workspaceDate = null;
  protected String workspaceDateFormat = null;
  protected String workspaceDateNlsParam = null;
  protected boolean workspaceDateTsWtz = false;
  /** Set once the theme's features are fetched for the current map. */
  protected boolean prepared = false;
  /** Whether the features are sorted by the order of their bucket style's buckets. */
  protected boolean sortingNeeded = false;

  public void setMinScale(double s) { minScale = s; }
  public void setMaxScale(double s) { maxScale = s; }

  public void setLabelAlwaysOn(boolean v) { labelAlwaysOn = v; }
  public void setLabelMinScale(double v) { minLabelScale = v; }
  public void setLabelMaxScale(double v) { maxLabelScale = v; }
  public void setMinDistBetweenPoints(double v) { minDistBetweenPoints = v; }
  public void setFixedSVGLabel(boolean v) { fixedSVGLabel = v; }
  public boolean isFastUnpickle() { return fastUnpickle; }
  public void setFastUnpickle(boolean v) { fastUnpickle = v; }
  public boolean isReorientLines() { return reorientLines; }
  public void setReorientLines(boolean v) { reorientLines = v; }
  public void setInfoColumns(String[] v) { infoColumns = v; }
  public int getFetchSize() { return fetchSize; }
  public void setFetchSize(int v) { fetchSize = v; }
  public String getScaleType() { return scaleType; }
  public void setScaleType(String v) { scaleType = v; }
  public int getMinimumFeatureSizePx() { return minimumFeatureSizePx; }
  public void setMinimumFeatureSizePx(int v) { minimumFeatureSizePx = v; }
  public float getOpacity() { return opacity; }
  public void setOpacity(float v) { opacity = v; }
  public boolean isSimplifiedShapes() { return simplifiedShapes; }
  public void setSimplifiedShapes(boolean v) { simplifiedShapes = v; }
  public long getRequestTimeout() { return requestTimeout; }
  public void setRequestTimeout(long v) { requestTimeout = v; }
  public boolean getSnapToTileScale() { return snapToTileScale; }
  public void setSnapToTileScale(boolean v) { snapToTileScale = v; }
  public String getTileResizingOption() { return tileResizingOption; }
  public void setTileResizingOption(String v) { tileResizingOption = v; }
  public int getCurrentThreads() { return currentThreads; }
  public void setCurrentThreads(int v) { currentThreads = v; }
  public void setSelectableInSVG(boolean v) { selectableInSVG = v; }
  public void setOnClickInSVG(String v) { onClickInSVG = v; }
  public void setOnMouseMoveInSVG(String v) { onMouseMoveInSVG = v; }
  public void setOnMouseOutInSVG(String v) { onMouseOutInSVG = v; }
  public void setOnMouseOverInSVG(String v) { onMouseOverInSVG = v; }
  public String getWorkspaceName() { return workspaceName; }
  public void setWorkspaceName(String v) { workspaceName = v; }
  public String getWorkspaceSavedPoint() { return workspaceSavedPoint; }
  public void setWorkspaceSavedPoint(String v) { workspaceSavedPoint = v; }
  public String getWorkspaceDate() { return workspaceDate; }
  public void setWorkspaceDate(String v) { workspaceDate = v; }
  public String getWorkspaceDateFormat() { return workspaceDateFormat; }
  public void setWorkspaceDateFormat(String v) { workspaceDateFormat = v; }
  public String getWorkspaceDateNlsParam() { return workspaceDateNlsParam; }
  public void setWorkspaceDateNlsParam(String v) { workspaceDateNlsParam = v; }
  public boolean isWorkspaceDateTsWtz() { return workspaceDateTsWtz; }
  public void setWorkspaceDateTsWtz(boolean v) { workspaceDateTsWtz = v; }

  public boolean isPrepared() { return prepared; }
  public void setPrepared(boolean v) { prepared = v; }
  public boolean isSortingNeeded() { return sortingNeeded; }

  /** True when the scale is within the labeling range. */
  public boolean withinLabelScaleLimits(double scale)
  {
    return scale <= minLabelScale && scale >= maxLabelScale;
  }

  /** True when the scale is within the rendering range. */
  public boolean withinRenderScaleLimits(double scale)
  {
    return scale <= minScale && scale >= maxScale;
  }

  public Object clone()
  {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
