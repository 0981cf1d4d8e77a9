package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * How features of a feature type are labeled.
 */
public class LabelingRule implements Serializable
{
  static final long serialVersionUID = -3525312416106433542L;
}
