package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * One attribute on which a feature differs between a workspace and its parent: the feature key,
 * the attribute, both values, whether the record was deleted in either workspace, and which
 * workspace ("parent" or "child") wins when the conflict is resolved.
 */
public class FeatureConflictDescriptor implements Serializable
{
  static final long serialVersionUID = 3316946096781412203L;

  protected String key;
  protected String attribute;
  protected Object parentValue;
  protected Object childValue;
  protected String parentDeleted;
  protected String childDeleted;
  protected String resolveWorkspace;

  /**
   * @param parentDeleted the parent's deleted flag as read ("1"/"Y"/"true" for deleted)
   * @param childDeleted the child's deleted flag as read
   */
  public FeatureConflictDescriptor(String key, String attribute, Object parentValue,
                                   Object childValue, String parentDeleted, String childDeleted,
                                   String resolveWorkspace)
  {
    this.key = key;
    this.attribute = attribute;
    this.parentValue = parentValue;
    this.childValue = childValue;
    this.parentDeleted = parentDeleted;
    this.childDeleted = childDeleted;
    this.resolveWorkspace = resolveWorkspace;
  }

  public String getKey() { return key; }
  public String getAttribute() { return attribute; }
  public Object getParentValue() { return parentValue; }
  public String getResolveWorkspace() { return resolveWorkspace; }

  public boolean isParentRecordDeleted() { return isSet(parentDeleted); }

  private static boolean isSet(String flag)
  {
    if (flag == null)
      return false;
    String f = flag.trim();
    return f.equals("1") || f.equalsIgnoreCase("Y") || f.equalsIgnoreCase("YES") || f.equalsIgnoreCase("TRUE");
  }
}
