/*
 * Mutable holder of the settings for joining an NS data provider's results to a map theme. It
 * keeps the provider id and parameters, the two join columns, the join method, case sensitivity,
 * the attributes to render, a custom render style, context objects and two status flags. Every
 * value is stored and returned by reference without checks, so callers share the arrays,
 * Properties and Hashtable they pass in. setContextObjects is the only setter with extra logic: it
 * empties the table it replaces.
 */
package oracle.mapviewer.share.ext;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Container class to store NS data provider related information. This class is not thread safe.
 * 
 */
public class NsDpInfo
{
  private String dpId; // NS data provider name
  private Properties dpParams;
  private Hashtable contextObjects;

  private String[] renderableDPAttributes; // NS data provider attributes 
  private String joinColumnDP; // column in NS data provider to join with theme
  private String joinColumnSpatial; // column in the theme to join with NS data provider
  private String joinMethod;
  /**
   * Defaults to false, so joins are treated as case-insensitive unless a caller sets this.
   */
  private boolean caseSensitive = false; 
  private String customRenderStyle;
  private String theme;

  /**
   * Both flags start false; processed changes only through setProcessed, and nothing here resets
   * it.
   */
  private boolean showUnmatched = false;
  private boolean processed = false;
  
  public NsDpInfo()
  {
  }

  /* methods to set/get data members */
  public void setTheme(String theme)
  {
    this.theme = theme;
  }

  public String getTheme()
  {
    return theme;
  }

  public void setDpId(String dpId)
  {
    this.dpId = dpId;
  }

  public String getDpId()
  {
    return dpId;
  }

  public void setDpParams(Properties dpParams)
  {
    this.dpParams = dpParams;
  }

  public Properties getDpParams()
  {
    return dpParams;
  }
  
  public void setRenderableDPAttributes(String[] renderableDPAttributes)
  {
    this.renderableDPAttributes = renderableDPAttributes;
  }

  public String[] getRenderableDPAttributes()
  {
    return renderableDPAttributes;
  }

  public void setJoinColumnDP(String joinColumnDP)
  {
    this.joinColumnDP = joinColumnDP;
  }

  public String getJoinColumnDP()
  {
    return joinColumnDP;
  }

  public void setJoinColumnSpatial(String joinColumnSpatial)
  {
    this.joinColumnSpatial = joinColumnSpatial;
  }

  public String getJoinColumnSpatial()
  {
    return joinColumnSpatial;
  }

  public void setJoinMethod(String joinMethod)
  {
    this.joinMethod = joinMethod;
  }

  public String getJoinMethod()
  {
    return joinMethod;
  }

  public void setCaseSensitive(boolean caseSensitive)
  {
    this.caseSensitive = caseSensitive;
  }

  public boolean isCaseSensitive()
  {
    return caseSensitive;
  }

  public void setCustomRenderStyle(String customRenderStyle)
  {
    this.customRenderStyle = customRenderStyle;
  }

  public String getCustomRenderStyle()
  {
    return customRenderStyle;
  }

  public void setContextObjects(Hashtable contextObjects)
  {
    // The old table is cleared before it is replaced, so any caller still holding it sees it
    // empty. Passing in the table already held clears it and then keeps it, leaving it empty.
    if (this.contextObjects != null && this.contextObjects.size() > 0)
      this.contextObjects.clear();
    // A null argument is accepted and leaves the field null, and getContextObjects then returns
    // null.
    this.contextObjects = contextObjects;
  }

  public Hashtable getContextObjects()
  {
    return contextObjects;
  }
  
  public void setShowUnmatched(boolean showUnmatched)
  {
    this.showUnmatched = showUnmatched;
  }

  public boolean isShowUnmatched()
  {
    return showUnmatched;
  }  

  public void setProcessed(boolean processed)
  {
    this.processed = processed;
  }

  public boolean isProcessed()
  {
    return processed;
  }

}
